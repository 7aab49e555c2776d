package sort;

import app.reader.model.BookMeta;

import java.util.Comparator;

/** Orders the reading list by the date each book was added, the newest first. */
public class DefaultComparator implements Comparator<BookMeta>
{
	@Override
	public int compare(final BookMeta a, final BookMeta b)
	{
		return Long.compare(b.dateAdded, a.dateAdded);
	}
}
