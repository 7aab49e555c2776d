package app.reader.model;

import app.book.BookParseException;

import app.errors.BookContentException;
import app.errors.OcrException;

import app.sentences.SpannableBuilder;
import app.sentences.WordSegmenter;

import logging.Log;

/**
 * Subclass of chapter to treat a page in a PDF as a chapter,
 * with lazy loading of text.
 */
public class PageChapter extends Chapter {

    public final int pageIndex;

    /**
     * start is 0 and url is empty, because each page's text is loaded on its own and offsets are
     * relative to the page.
     */
    public PageChapter(final int pageIndex, final int end, final String title, final WordSegmenter parser) {
        super(0, "", title, end, parser);
        this.pageIndex = pageIndex;
    }

    /**
     * Checks if the text ends with a sentence end mark (。, ., !, ?),
     * optionally followed by a closing quote and/or a space.
     */
    private boolean isSentenceEnd(final String text) {
        // "Done." and "Done.” " match; "Done" does not. matches() needs the whole string and "."
        // does not cross line breaks, so text containing a newline never matches.
        return text != null && text.matches(".*[。.?!]['\"”’›»]?\\h?$");
    }

    @Override
    public synchronized void parse() {
        if(!hasText) return;

        if(!parsed && !text.isEmpty()) {
            // super.parse sets parsed. The last sentence is then flagged incomplete when it lacks
            // an end mark.
            super.parse();

            if (parsed) {
                try {
                    final int count = sentences.size();

                    if (count > 0) {
                        final int index = count - 1;
                        final Segment last = sentences.get(index);
                        final String text = getSentenceText(index);

                        if (!isSentenceEnd(text)) {
                            last.complete = false;
                        }
                    }
                } catch (Exception ex) {
                    // A failure here is logged, and the parsed sentences stay as they are.
                    if(Log.isLoggable(TAG, android.util.Log.ERROR))
                        Log.error(TAG, "Error while detecting if last sentence on page is complete.", ex);
                }
            }
        }
    }

    /**
     * Ensures that the page text is loaded.
     */
    public void ensureLoaded(final PageTextSource source) throws BookParseException, BookContentException, OcrException {
        // Loads only once. If the source returns null, hasText stays false and the next call tries
        // again.
        if(!hasText) {
            setPageText(source.getPageText(pageIndex));
        }
    }

    /**
     * Fills in the text and length when the page is actually read.
     * @param pageText The text to assign.
     */
    public void setPageText(final SpannableBuilder pageText) {
        // A null page is ignored, so the chapter keeps its earlier state.
        if(pageText == null) return;

        this.text = pageText;
        this.length = pageText.length();
        this.hasText = true;
    }
}
