package app.reader.model;

import app.book.Sentence;

import app.dialog.ColorScheme;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an annotated sentence/bookmark in the reading material.
 */
public class Annotation  {
   /**
    * Bookmark of the saved section
    */
    public final Sentence bookmark;
    private String chapterTitle;
    private String note;
    public final String excerpt;
    private ColorScheme type;
    public final Long time;

    /**
     * Basic constructor.
     */
    public Annotation(final Sentence bookmark, final String chapterTitle, final String note, final String excerpt, final ColorScheme type) {
        // Stamps creation time. Annotations read from JSON use the private constructor to keep
        // their stored time.
        this.bookmark = new Sentence(bookmark);
        this.chapterTitle = chapterTitle;
        this.note = note;
        this.excerpt = excerpt;
        this.type = type;
        time = System.currentTimeMillis();
    }

    /**
     * Loads a new annotation from a JSONObject;
     * @param jsonObject The json object to load.
     * @return The object to create.
     */
    public static Annotation fromJson(final JSONObject jsonObject) throws JSONException {
        // bookmark, note, excerpt and type are required. JSONObject.get throws JSONException when
        // a key is missing.
        final Sentence bookmark = Sentence.parse((String)jsonObject.get("bookmark"));
        String chapterTitle = null;

        // chapterTitle is optional and stays null when absent or not a String.
        try {
            chapterTitle = (String) jsonObject.get("chapterTitle");
        } catch(Exception ex) {
            // Value may not exist. ok to continue.
        }

        final String note = (String)jsonObject.get("note");
        final String excerpt = (String)jsonObject.get("excerpt");
        final ColorScheme type = ColorScheme.fromString((String) jsonObject.get("type"));

        // A missing or unparsable time leaves 0, which sorts as the oldest in compareByTime.
        long time = 0;

        try {
            time = Long.parseLong((String)jsonObject.get("time"));
        } catch(Exception ex) {
            // Time value may not be set. Ok to continue.
        }

        return new Annotation(bookmark, chapterTitle, note, excerpt, type, time);
    }

    /**
     * Ascending by chapter index, then by sentence index within the chapter.
     */
    public int compareByPosition(final Annotation annotation) {
        int diff = Integer.compare(bookmark.chapter, annotation.bookmark.chapter);

        if(diff == 0) {
            diff = Integer.compare(bookmark.page, annotation.bookmark.page);
        }

        return diff;
    }

    /**
     * Newest first, because the arguments are swapped. Equal times fall back to position in
     * reverse order.
     */
    public int compareByTime(final Annotation annotation) {
        int diff = Long.compare(annotation.time, time);

        if(diff == 0) {
            diff = annotation.compareByPosition(this);
        }

        return diff;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public String getNote() {
        return note;
    }

    public ColorScheme getType() {
        return type;
    }

    public void setChapterTitle(final String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public void setNote(final String note) {
        this.note = note;
    }

    public void setType(final ColorScheme type) {
        this.type = type;
    }

    /**
     * Converts the annotation to a JSONObject for serialization.
     * @return The JSONObject representation
     * @throws JSONException Possible error thrown when constructing the JSON object.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("bookmark", bookmark.serialize());
        jsonObject.put("chapterTitle", chapterTitle);
        jsonObject.put("note", note);
        jsonObject.put("excerpt", excerpt);
        jsonObject.put("type", type.toString());
        // Time is written as a String to match the Long.parseLong in fromJson.
        jsonObject.put("time", time.toString());

        return jsonObject;
    }

    /**
     * Used by fromJson so the stored bookmark and time are kept as given.
     */
    private Annotation(final Sentence bookmark, final String chapterTitle, final String note,
                       final String excerpt, final ColorScheme type,
                       final Long time) {
        this.bookmark = bookmark;
        this.chapterTitle = chapterTitle;
        this.note = note;
        this.excerpt = excerpt;
        this.type = type;
        this.time = time;
    }
}
