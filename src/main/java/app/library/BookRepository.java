package app.library;

import app.book.Book;
import app.files.FileManager;
import app.reader.model.BookMeta;

/** Finds the books of the reading list. */
public class BookRepository
{
	/** @return The reference of the reading-list book with that key, or null. */
	public static Book findBook(final String bookKey)
	{
		for (BookMeta meta : FileManager.loadLibrary())
		{
			if (meta.bookKey.equals(bookKey)) return meta.getSource();
		}
		return null;
	}
}
