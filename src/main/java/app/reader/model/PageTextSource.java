package app.reader.model;

import app.book.BookParseException;

import app.errors.BookContentException;
import app.errors.OcrException;

import app.sentences.SpannableBuilder;

/**
 * Callback used to lazily load page text from a book source.
 */
public interface PageTextSource {

    /**
     * pageIndex matches PageChapter.pageIndex. Parse, content and OCR failures are thrown to the
     * caller.
     */
    SpannableBuilder getPageText(final int pageIndex) throws BookParseException, BookContentException, OcrException;
}
