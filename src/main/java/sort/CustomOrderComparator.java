package sort;

import app.reader.model.BookMeta;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders the reading list as the user arranged it: by each book's saved index. Books with no index
 * (added since) come first, the newest of them first.
 */
public class CustomOrderComparator implements Comparator<BookMeta>
{
	private final Map<String, Integer> order;
	private final Comparator<BookMeta> unordered = new DefaultComparator();

	public CustomOrderComparator()
	{
		this(Collections.emptyMap());
	}

	public CustomOrderComparator(final Map<String, Integer> order)
	{
		this.order = order;
	}

	@Override
	public int compare(final BookMeta a, final BookMeta b)
	{
		final Integer ia = order.get(a.bookKey);
		final Integer ib = order.get(b.bookKey);
		if (ia == null && ib == null) return unordered.compare(a, b);
		if (ia == null) return -1;
		if (ib == null) return 1;
		return Integer.compare(ia, ib);
	}
}
