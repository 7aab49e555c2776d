package app.reader.model;

import app.sentences.SpannableBuilder;
import app.sentences.WordSegmenter;

import android.text.SpannableStringBuilder;

import logging.Log;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Handles a chapter in epub/pdf.
 */

public class Chapter {
    protected static final String TAG = "CHAPTER";

    /**
     * The start of the section
     */
    protected final int start;

    /**
     * The position of the end of this section or start of next section if no end tag provided.
     */
    protected final int end;

    /**
     * The list of individual sentences that make up this section.
     */
    protected List<Segment> sentences = Collections.emptyList();

    /**
     * Cached text of the section.
     */
    protected SpannableBuilder text = new SpannableBuilder();

    /**
     * Volatile so the unsynchronized hasText() and isReadable() see values written by assignText
     * or the synchronized parse.
     */
    protected volatile boolean parsed = false;
    protected volatile boolean hasText = false;

    /**
     * Length of the section's text.
     */
    int length = 0;

    /**
     * Cached result of the image check.
     */
    private Boolean noImages = null;

    private WordSegmenter parser;

    /**
     * Title of the section.
     */
    protected String title;

    /**
     * path to the section's file within the epub.
     */
    protected final String url;

    /**
     * Stores the styled text for switching between styled and unstyled views.
     */
    private SpannableStringBuilder styledText;

    /**
     * Basic constructor to store information about a chapter.
     * @param url   The path to the section within the book. i.e., index.html.
     * @param end The end position of the section within the book's text.
     */
    public Chapter(final int start, final String url, final String title, final int end, final WordSegmenter parser) {
        // url and title must be non-null. PageChapter passes "" for url.
        Objects.requireNonNull(url, "Chapter url cannot be null.");
        Objects.requireNonNull(title, "Chapter title cannot be null.");

        this.start = start;
        this.url = url;
        this.title = title;
        this.end = end;
        this.parser = parser;
    }

    /**
     * A new segmenter drops the current sentences and forces a re-parse on the next access.
     */
    public void setParser(final WordSegmenter parser) {
        this.parser = parser;

        sentences = Collections.emptyList();
        parsed = false;
    }

    /**
     * Checks the chapter text for image marks.
     * @return False if the text is not empty or contains image marks.
     */
    public boolean isImageFree() {
        if(!text.isEmpty()) return false;

        // Any failure during the span lookup counts as image-free, so the chapter stays readable.
        try {
            final ImageSpan2[] images = text.getSpans(0, text.length(), ImageSpan2.class);

            if (images != null && images.length != 0) return false;

            return true;
        } catch (Exception ex) {
            // Catch here in case exception is thrown. Assume the chapter is readable for now.
            if(Log.isLoggable(TAG, android.util.Log.ERROR))
                Log.error(TAG, "Cannot check image marks.", ex);
        }

        return true;
    }

    /**
     * Used to clear the styled text when text style is restored to default.
     */
    public void clearStyledText() { styledText = null; }

    public String getUrl() { return url; }

    /**
     * Gets the length of this section.
     * @return The length of the section based on parse data.
     */
    public int getLength() { return length; }

    public int getSentenceCount() {
        parse();

        return getSentences().size();
    }

    /**
     * Gets the styled text of the chapter.
     * @return A SpannableStringBuilder with styling applied.
     */
    public SpannableStringBuilder getStyledText() { return styledText; }

    /**
     * Does not call parse, so it returns null until the chapter is parsed. Out-of-range indexes
     * also return null after logging.
     */
    public Segment getSentence(final int index) {
        Segment sentence = null;
        try {
            sentence = sentences.get(index);
        } catch(Exception ex) {
            // Log exception. Ok to continue.
            if(Log.isLoggable(TAG, android.util.Log.ERROR))
                Log.error(TAG, "Invalid sentence " + index, ex);
        }

        return sentence;
    }

    /**
     * Gets the text for the specified sentence.
     * @param index The index of the sentence to get.
     * @return The sentence's text
     */
    public String getSentenceText(final int index) {
        parse();

        String sentTxt = "";

        // A bad index or bad segment bounds yields "" rather than an exception.
        try {
            final Segment sent = sentences.get(index);
            sentTxt = this.text.substring(sent.start,
                    sent.end);
        } catch(Exception ex) {
            // Ok to continue. Return empty string.
        }

        return sentTxt;
    }

    /**
     * Gets a list of sentences in this section.
     *
     * @return The list of sentences for this section.
     */
    public List<Segment> getSentences() {
        parse();

        return sentences;
    }

    public int getStart() {
        return start;
    }

    public SpannableBuilder getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public int getEnd() {
        return end;
    }

    /**
     * A chapter with no assigned text counts as readable. The image check runs once and its result
     * is cached in noImages.
     */
    public boolean isReadable() {
        if(!hasText) return true;

        if(null == noImages) noImages = isImageFree();

        return noImages;
    }

    public boolean hasText() {
        return hasText;
    }

    /**
     * Parsers the text content for this section into sentences.
     */
    public synchronized void parse() {
        // Until text is assigned, parse does nothing and parsed stays false, so a later call still
        // segments.
        if(!hasText) return;

        // Empty text still sets parsed, leaving an empty sentence list.
        if(!parsed && !text.isEmpty()) {
            final long startTime = System.currentTimeMillis();
            final String txtValue = text.toString();

            if(null == noImages) noImages = isImageFree();

            // parser must be non-null here; the constructor does not check it.
            sentences = parser.segment(txtValue);

            if(Log.isLoggable(TAG, android.util.Log.INFO)) {
                final long endTime = System.currentTimeMillis();
                final long ms = endTime - startTime;

                Log.info(TAG, "Chapter '" + title + "' parsed in " + ms + "ms, " + sentences.size() + " sentences.");
            }
        }

        parsed = true;
    }

    /**
     * offset is the chapter's end in the whole-book text. The chapter keeps [start, offset).
     * Example: start 100, offset 250 gives length 150.
     */
    public void assignText(final int offset, final SpannableBuilder text) {
        hasText = true;
        length = offset - start;

        // When offset <= start, length is 0 and the previous text is kept.
        if (length <= 0) {
            length = 0;
        } else {
            try {
                // If subSequence fails, length keeps the computed value while text is unchanged.
                this.text = (SpannableBuilder) text.subSequence(start, offset);
            } catch (Exception ex) {
                // Ok to continue. There may be no text for this chapter.
                if(Log.isLoggable(TAG, android.util.Log.ERROR))
                    Log.error(TAG, "Error while getting chapter text.", ex);
            }
        }
    }

    /**
     * Sets the styled text associated with this section.
     * @param styledText The text to save for 1 or more styles.
     */
    public void setStyledText(final SpannableStringBuilder styledText) { this.styledText = styledText; }

    /**
     * Sets the title of the chapter.
     * @param title The new title.
     */
    public void setTitle(final String title) {
        this.title = title;
    }

}
