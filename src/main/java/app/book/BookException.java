/*
 * Checked exception that carries only a message string, with no cause.
 */
package app.book;

public class BookException extends Exception
{
	public BookException(String s)
	{
		super(s);
	}
}
