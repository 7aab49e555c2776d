/*
 * Holds an ID3 table of contents entry, with its element id, whether it is the root, whether its
 * children are ordered, the ids of its child elements and its nested frames, and carries it across
 * a Parcel. The Parcel constructor reads back what writeToParcel writes, in the same order: id,
 * two flag bytes, the child id array, the sub-frame count and each sub-frame. equals covers every
 * field, while hashCode uses only the flags and the id, which still keeps equal frames hashing
 * equal.
 */
package id3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import util.Util;

/**
 * Table of Contents (CTOC) ID3 frame.
 */
public final class TableOfContentsFrame extends Id3Frame
{

	public static final Parcelable.Creator<TableOfContentsFrame> CREATOR =
			new Parcelable.Creator<TableOfContentsFrame>()
			{

				@Override
				public TableOfContentsFrame createFromParcel( Parcel in )
				{
					return new TableOfContentsFrame( in );
				}

				@Override
				public TableOfContentsFrame[] newArray( int size )
				{
					return new TableOfContentsFrame[size];
				}

			};

	public final String elementId;
	public final boolean isRoot;
	public final boolean isOrdered;
	public final String[] childElementIds;
	private final Id3Frame[] subFrames;

	public TableOfContentsFrame( String elementId, boolean isRoot, boolean isOrdered, String[] childElementIds, Id3Frame[] subFrames )
	{
		super( "CTOC" );
		this.elementId = elementId;
		this.isRoot = isRoot;
		this.isOrdered = isOrdered;
		this.childElementIds = childElementIds;
		this.subFrames = subFrames;
	}

	TableOfContentsFrame( Parcel in )
	{
		super( "CTOC" );
		elementId = Util.castNonNull( in.readString() );
		// Flags travel as bytes; the writer emits 1 or 0, and any nonzero byte reads back as true.
		isRoot = in.readByte() != 0;
		isOrdered = in.readByte() != 0;
		childElementIds = Util.castNonNull( in.createStringArray() );
		int subFrameCount = in.readInt();
		subFrames = new Id3Frame[subFrameCount];
		for ( int i = 0; i < subFrameCount; i++ )
		{
			// Id3Frame's class loader lets each nested frame come back as its own concrete type.
			subFrames[i] = in.readParcelable( Id3Frame.class.getClassLoader() );
		}
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
		{
			return true;
		}
		if ( obj == null || getClass() != obj.getClass() )
		{
			return false;
		}

		TableOfContentsFrame other = (TableOfContentsFrame) obj;
		return isRoot == other.isRoot && isOrdered == other.isOrdered && Util.areEqual( elementId, other.elementId )
				&& Arrays.equals( childElementIds, other.childElementIds ) && Arrays.equals( subFrames, other.subFrames );
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + (isRoot ? 1 : 0);
		result = 31 * result + (isOrdered ? 1 : 0);
		result = 31 * result + (elementId != null ? elementId.hashCode() : 0);
		return result;
	}

	// Parcelable implementation

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( elementId );
		dest.writeByte( (byte) (isRoot ? 1 : 0) );
		dest.writeByte( (byte) (isOrdered ? 1 : 0) );
		dest.writeStringArray( childElementIds );
		dest.writeInt( subFrames.length );
		for ( Id3Frame frame : subFrames )
		{
			dest.writeParcelable( frame, 0 );
		}
	}

}
