/*
 * Holds the language, description and text of an ID3 comment frame and carries them across a
 * Parcel. writeToParcel writes the three strings in the order the Parcel constructor reads them
 * back, so a change to one must be made to the other. equals and hashCode use the same three
 * fields.
 */
package id3;

import android.os.Parcel;
import android.os.Parcelable;

import util.Util;

/**
 * Comment (COMM) ID3 frame.
 */
public final class CommentFrame extends Id3Frame
{

	public static final Parcelable.Creator<CommentFrame> CREATOR = new Parcelable.Creator<CommentFrame>()
	{

		@Override
		public CommentFrame createFromParcel( Parcel in )
		{
			return new CommentFrame( in );
		}

		@Override
		public CommentFrame[] newArray( int size )
		{
			return new CommentFrame[size];
		}

	};

	public final String language;
	public final String description;
	public final String text;

	public CommentFrame( String language, String description, String text )
	{
		super( "COMM" );
		this.language = language;
		this.description = description;
		this.text = text;
	}

	CommentFrame( Parcel in )
	{
		super( "COMM" );
		language = Util.castNonNull( in.readString() );
		description = Util.castNonNull( in.readString() );
		text = Util.castNonNull( in.readString() );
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
		CommentFrame other = (CommentFrame) obj;
		// The fields are compared in a different order than they are hashed, but it is the same
		// set, so equal frames hash equal.
		return Util.areEqual( description, other.description)
				&& Util.areEqual( language, other.language)
				&& Util.areEqual( text, other.text);
	}

	@Override
	public int hashCode()
	{
		// Seed 17 and multiplier 31 mix the fields in order, so the same strings in swapped fields
		// usually hash differently, and a null field adds 0.
		int result = 17;
		result = 31 * result + (language != null ? language.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (text != null ? text.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return frameId + ": language=" + language + ", description=" + description + ", text=" + text;
	}

	// Parcelable implementation

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( language );
		dest.writeString( description );
		dest.writeString( text );
	}

}
