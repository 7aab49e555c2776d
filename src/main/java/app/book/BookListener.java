package app.book;

/**
 * Told about the background work on an open book (the text extraction of PDF pages).
 */
public interface BookListener
{
	/** A page's text is ready. */
	void onPageDone(int page);

	/** All work is done. */
	void onComplete();

	/** The work stopped on an error. */
	void onError(Throwable error);

	/** The book is ready at once, with no background work; the same as onComplete. */
	default void onReady()
	{
		onComplete();
	}
}
