/*
 * Wraps an enum's constants array in an EnumEntries list that reads that same array, without
 * copying it.
 */
package enums;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public final class EnumEntriesKt
{
	public static final <E extends Enum<E>> EnumEntries<E> enumEntries( E[] entries )
	{
		Intrinsics.checkNotNullParameter( entries, "entries" );
		return new EnumEntryList<>( entries );
	}
}
