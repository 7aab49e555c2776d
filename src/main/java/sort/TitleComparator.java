package sort;

import app.reader.model.BookMeta;

import java.text.Collator;
import java.util.Comparator;

/** Orders the reading list by title, as the user's language sorts words. */
public class TitleComparator implements Comparator<BookMeta>
{
	private final Collator collator = Collator.getInstance();

	@Override
	public int compare(final BookMeta a, final BookMeta b)
	{
		return collator.compare(a.title, b.title);
	}
}
