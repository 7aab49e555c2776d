package app.reader.model;

import app.book.BookException;
import app.book.BookListener;

import app.errors.AccessDeniedException;
import app.errors.BookContentException;
import app.errors.CoverException;
import app.errors.PasswordProtectedException;

import app.book.BookParseException;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Interface for getting book-specific information.
 */
public interface BookContent extends PageTextSource {

    /**
     * Imports the book content.
     * @param bookUri The book file.
     * @param meta The book meta data.
     * @param cacheDir The working directory for the book.
     * @param bookKey The key of the book to import.
     * @param useOcr True if OCR should be used.
     */
    void importBook(final Uri bookUri, final BookMeta meta, final File cacheDir,
                    final String bookKey, final boolean useOcr)
            throws PasswordProtectedException, CoverException, AccessDeniedException, BookContentException;

    /**
     * Gets the list of chapters in this book.
     */
    Collection<PageChapter> getChapters();

    /**
     * Closes the book content.
     */
    void close();

    /**
     * Renders one page at the given width, scale and image-size limit. Parse failures are thrown,
     * not returned.
     */
    Bitmap renderPage(final int index, final int pageWidth, final float preferredScale, final int maxImageSize)
            throws BookParseException, BookException;

    /**
     * Page indexes come in a ConcurrentLinkedDeque, so the same deque can be shared across
     * threads.
     */
    void startExtraction(final BookListener listener, final ConcurrentLinkedDeque<Integer> pageQueue);

    void setLocale(final Locale locale);
}
