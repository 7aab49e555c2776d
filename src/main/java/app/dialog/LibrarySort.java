package app.dialog;

import app.reader.model.BookMeta;

import sort.AuthorComparator;
import sort.CustomOrderComparator;
import sort.DefaultComparator;
import sort.TitleComparator;

import java.util.Comparator;

/** The orders the reading list can be sorted in. */
public enum LibrarySort
{
	BY_DATE, BY_TITLE, BY_AUTHOR, CUSTOM;

	/**
	 * @return The comparator of this order. CUSTOM gives an empty CustomOrderComparator, which the
	 * reading list replaces with one built from the saved order.
	 */
	public Comparator<BookMeta> getComparator()
	{
		switch (this)
		{
			case BY_TITLE: return new TitleComparator();
			case BY_AUTHOR: return new AuthorComparator();
			case CUSTOM: return new CustomOrderComparator();
			default: return new DefaultComparator();
		}
	}
}
