package sort;

import app.reader.model.BookMeta;

import java.text.Collator;
import java.util.Comparator;

/** Orders the reading list by author, then by title. */
public class AuthorComparator implements Comparator<BookMeta>
{
	private final Collator collator = Collator.getInstance();

	@Override
	public int compare(final BookMeta a, final BookMeta b)
	{
		final int byAuthor = collator.compare(a.authors, b.authors);
		return byAuthor != 0 ? byAuthor : collator.compare(a.title, b.title);
	}
}
