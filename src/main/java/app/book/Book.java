package app.book;

import android.net.Uri;

import org.json.JSONObject;

import java.util.Objects;

/**
 * A reference to a book: where it is (a file, content or web Uri), its MIME type, whether it was
 * already resolved to a local copy of known type, and its title. Two references to one Uri are
 * equal. Its string form (serialize / deserialize) is what the preferences, the reading list and
 * the main screen pass around.
 */
public class Book
{
	/** The welcome book that comes with the app. */
	public static final Book WELCOME =
			new Book(Uri.parse("evie://Evie.epub"), "application/epub+zip", true);

	private final Uri uri;
	private final String mimeType;
	private final boolean resolved;
	private String title;

	public Book(final Uri uri, final String mimeType, final boolean resolved)
	{
		this(uri, mimeType, resolved, null);
	}

	public Book(final Uri uri, final String mimeType, final boolean resolved, final String title)
	{
		this.uri = uri;
		this.mimeType = mimeType;
		this.resolved = resolved;
		this.title = title;
	}

	public Uri getUri()
	{
		return uri;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public boolean isResolved()
	{
		return resolved;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public String serialize()
	{
		try
		{
			final JSONObject json = new JSONObject();
			json.put("uri", uri.toString());
			if (mimeType != null) json.put("mime", mimeType);
			json.put("resolved", resolved);
			if (title != null) json.put("title", title);
			return json.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** @return The reference written by serialize, or null for text that is not one. */
	public static Book deserialize(final String text)
	{
		try
		{
			final JSONObject json = new JSONObject(text);
			return new Book(Uri.parse(json.getString("uri")), json.optString("mime", null),
					json.optBoolean("resolved"), json.optString("title", null));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public boolean equals(final Object o)
	{
		return o instanceof Book && Objects.equals(uri, ((Book) o).uri);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(uri);
	}

	@Override
	public String toString()
	{
		return String.valueOf(uri);
	}
}
