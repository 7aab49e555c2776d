/*
 * Keeps a frame of any id together with its raw bytes. Since the id varies, writeToParcel writes
 * it before the bytes, and the Parcel constructor reads it first to hand to the base class. equals
 * and hashCode go by the id and the byte contents rather than array identity.
 */
package id3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import util.Util;

/**
 * ID3 frame carrying raw binary data.
 */
public final class PrivateFrame extends Id3Frame
{

	public static final Parcelable.Creator<PrivateFrame> CREATOR = new Parcelable.Creator<PrivateFrame>()
	{

		@Override
		public PrivateFrame createFromParcel( Parcel in )
		{
			return new PrivateFrame( in );
		}

		@Override
		public PrivateFrame[] newArray( int size )
		{
			return new PrivateFrame[size];
		}

	};

	public final byte[] privateData;

	public PrivateFrame( String id, byte[] privateData )
	{
		super( id );
		this.privateData = privateData;
	}

	PrivateFrame( Parcel in )
	{
		super( Util.castNonNull( in.readString() ) );
		// createByteArray reads back the length and bytes that writeByteArray stored.
		privateData = Util.castNonNull( in.createByteArray() );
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
		PrivateFrame other = (PrivateFrame) obj;
		return frameId.equals( other.frameId ) && Arrays.equals( privateData, other.privateData );
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + frameId.hashCode();
		result = 31 * result + Arrays.hashCode( privateData );
		return result;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( frameId );
		dest.writeByteArray( privateData );
	}

}
