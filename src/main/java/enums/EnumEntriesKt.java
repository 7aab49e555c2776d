package enums;

import V5.l_2;

public final class EnumEntriesKt
{
	/**
	 * Wraps the given array as an EnumEntries list without copying it.
	 */
	public static final <E extends Enum<E>> EnumEntries<E> enumEntries( E[] entries )
	{
		l_2.f( entries, "entries" );
		return new EnumEntryList<>( entries );
	}
}
