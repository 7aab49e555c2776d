package enums;

import J5.b_2;
import J5.f_2;

import V5.l_2;

import java.io.Serializable;

/**
 * Read-only list view over an enum's constants, backed by the given array.
 */
final class EnumEntryList<T extends Enum<T>> extends b_2<T> implements EnumEntries<T>, Serializable
{
	private final T[] entries;

	public EnumEntryList( T[] entries )
	{
		super();
		l_2.f( entries, "entries" );
		this.entries = entries;
	}

	@Override
	public int b()
	{
		return entries.length;
	}

	@Override
	public final boolean contains( Object element )
	{
		if ( !( element instanceof Enum<?> ) )
			return false;
		return containsElement( (T)(Enum<?>)element );
	}

	public boolean containsElement( T element )
	{
		l_2.f( element, "element" );
		// Compares by identity against the entry at the element's ordinal. This assumes array
		// index equals ordinal.
		return f_2.p( entries, element.ordinal() ) == element;
	}

	@Override
	public T get( int index )
	{
		b_2.m.b( index, entries.length );
		return entries[index];
	}

	public int indexOfElement( T element )
	{
		l_2.f( element, "element" );
		final int ordinal = element.ordinal();
		// Gives -1 when the slot at that ordinal holds a different constant.
		return f_2.p( entries, ordinal ) != element ? -1 : ordinal;
	}

	public int lastIndexOfElement( T element )
	{
		l_2.f( element, "element" );
		// Enum constants are unique, so the last index is the same as the first.
		return indexOf( element );
	}

	@Override
	public final int indexOf( Object element )
	{
		if ( !( element instanceof Enum<?> ) )
			return -1;
		return indexOfElement( (T) (Enum<?>) element );
	}

	@Override
	public final int lastIndexOf( Object element )
	{
		if ( !( element instanceof Enum<?> ) )
			return -1;
		return lastIndexOfElement( (T) (Enum<?>) element );
	}
}
