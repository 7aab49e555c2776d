/*
 * Makes an ArrayList whose overridden mutators each call ensureMutable before changing anything,
 * so the subclass decides whether changes are allowed. Reads are not guarded, and only the methods
 * overridden here pass through the check.
 */
package immutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public abstract class ImmutableArrayList<E> extends ArrayList<E>
{
	public ImmutableArrayList( int capacity )
	{
		super( capacity );
	}

	/**
	 * Runs before every guarded change; to refuse one it must throw, and because the call comes
	 * first, the list is then left untouched.
	 */
	public abstract void ensureMutable();

	@Override
	public void add( int index, final E element )
	{
		ensureMutable();
		super.add( index, element );
	}

	@Override
	public boolean addAll( int index, Collection<? extends E> c )
	{
		ensureMutable();
		return super.addAll( index, c );
	}

	@Override
	public void clear()
	{
		ensureMutable();
		super.clear();
	}

	@Override
	public E remove( int index )
	{
		ensureMutable();
		return super.remove( index );
	}

	@Override
	public boolean removeAll( Collection<?> c )
	{
		ensureMutable();
		return super.removeAll( c );
	}

	@Override
	protected void removeRange( int fromIndex, int toIndex )
	{
		ensureMutable();
		super.removeRange( fromIndex, toIndex );
	}

	@Override
	public boolean retainAll( Collection<?> c )
	{
		ensureMutable();
		return super.retainAll( c );
	}

	@Override
	public E set( int index, final E element )
	{
		ensureMutable();
		return super.set( index, element );
	}

	@Override
	public boolean add( E item )
	{
		ensureMutable();
		return super.add( item );
	}

	@Override
	public boolean addAll( Collection<? extends E> c )
	{
		ensureMutable();
		return super.addAll( c );
	}

	@Override
	public boolean remove( Object o )
	{
		ensureMutable();
		return super.remove( o );
	}

	@Override
	public boolean removeIf( Predicate<? super E> filter )
	{
		ensureMutable();
		return super.removeIf( filter );
	}

	/**
	 * replaceAll and sort keep the size but rewrite or reorder elements, so they are guarded as
	 * well.
	 */
	@Override
	public void replaceAll( UnaryOperator<E> operator )
	{
		ensureMutable();
		super.replaceAll( operator );
	}

	@Override
	public void sort( Comparator<? super E> c )
	{
		ensureMutable();
		super.sort( c );
	}
}
