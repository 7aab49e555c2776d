/*
 * Presents an enum's constants array as a read-only list whose lookups use the ordinal instead of
 * scanning. contains and indexOf turn away anything that is not an enum. They then accept an
 * element only if the array slot at its ordinal holds that very constant, so the array must be in
 * ordinal order.
 */
package enums;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

final class EnumEntryList<T extends Enum<T>> extends AbstractList<T> implements EnumEntries<T>, Serializable
{
	private final T[] entries;

	public EnumEntryList( T[] entries )
	{
		super();
		Intrinsics.checkNotNullParameter( entries, "entries" );
		this.entries = entries;
	}

	@Override
	public int getSize()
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
		Intrinsics.checkNotNullParameter( element, "element" );
		// getOrNull yields null past the end, so a constant of another enum with a larger ordinal
		// gives false, and one with a smaller ordinal fails the identity test.
		return ArraysKt.getOrNull( entries, element.ordinal() ) == element;
	}

	@Override
	public T get( int index )
	{
		AbstractList.Companion.checkElementIndex$kotlin_stdlib( index, entries.length );
		return entries[index];
	}

	public int indexOfElement( T element )
	{
		Intrinsics.checkNotNullParameter( element, "element" );
		final int ordinal = element.ordinal();
		return ArraysKt.getOrNull( entries, ordinal ) != element ? -1 : ordinal;
	}

	public int lastIndexOfElement( T element )
	{
		Intrinsics.checkNotNullParameter( element, "element" );
		// Each constant sits in one slot only, so the last index equals the first.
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
