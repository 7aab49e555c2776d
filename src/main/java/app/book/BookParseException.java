package app.book;

/** The book's file could not be read as its format. */
public class BookParseException extends Exception
{
	public BookParseException(final String message)
	{
		super(message);
	}
}
