/*
 * Holds one chapter of an ID3 tag, with its id, start and end offsets, start and end times and the
 * frames nested inside it, and carries it across a Parcel. writeToParcel and the Parcel
 * constructor must keep the same order: id, two ints, two longs, the sub-frame count, then each
 * sub-frame. equals compares every field including the sub-frames, while hashCode leaves the
 * sub-frames out, which still keeps equal frames hashing equal.
 */
package id3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import util.Util;

/**
 * Chapter (CHAP) ID3 frame.
 */
public final class ChapterFrame extends Id3Frame
{

	public static final Parcelable.Creator<ChapterFrame> CREATOR = new Parcelable.Creator<ChapterFrame>()
	{

		@Override
		public ChapterFrame createFromParcel( Parcel in )
		{
			return new ChapterFrame( in );
		}

		@Override
		public ChapterFrame[] newArray( int size )
		{
			return new ChapterFrame[size];
		}

	};

	public final String chapterId;
	public final int startOffset;
	public final int endOffset;
	public final long startTime;
	public final long endTime;
	private final Id3Frame[] subFrames;

	public ChapterFrame( String chapterId, int startOffset, int endOffset, long startTime, long endTime, Id3Frame[] subFrames )
	{
		super( "CHAP" );
		this.chapterId = chapterId;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.startTime = startTime;
		this.endTime = endTime;
		this.subFrames = subFrames;
	}

	ChapterFrame( Parcel in )
	{
		super( "CHAP" );
		chapterId = Util.castNonNull( in.readString() );
		startOffset = in.readInt();
		endOffset = in.readInt();
		startTime = in.readLong();
		endTime = in.readLong();
		int subFrameCount = in.readInt();
		subFrames = new Id3Frame[subFrameCount];
		for ( int i = 0; i < subFrameCount; i++ )
		{
			// Id3Frame's class loader lets each nested frame be rebuilt as its own concrete type.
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

		ChapterFrame other = (ChapterFrame) obj;
		return startOffset == other.startOffset && endOffset == other.endOffset && startTime == other.startTime && endTime == other.endTime
				&& Util.areEqual( chapterId, other.chapterId ) && Arrays.equals( subFrames, other.subFrames );
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + startOffset;
		result = 31 * result + endOffset;
		// The cast keeps only the low 32 bits, so times that differ only above them hash alike,
		// which equals still tells apart.
		result = 31 * result + (int) startTime;
		result = 31 * result + (int) endTime;
		result = 31 * result + (chapterId != null ? chapterId.hashCode() : 0);
		return result;
	}

	// Parcelable implementation


	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( chapterId );
		dest.writeInt( startOffset );
		dest.writeInt( endOffset );
		dest.writeLong( startTime );
		dest.writeLong( endTime );
		// The count must come before the frames because the reader sizes its array from it.
		dest.writeInt( subFrames.length );
		for ( Id3Frame subFrame : subFrames )
		{
			dest.writeParcelable( subFrame, 0 );
		}
	}

}
