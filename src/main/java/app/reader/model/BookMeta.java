/*
 * Holds one book's metadata as public mutable fields plus an immutable bookKey, and converts it to
 * and from a java.util.Properties map of string values. loadProperties overwrites only the fields
 * whose key is present and not the literal text "null", so defaults survive for missing keys;
 * toProperties writes the same keys back. Chapter download states live in a concurrent map, but
 * only COMPLETE entries are persisted, as a JSON array of chapter indexes under "downloaded".
 * Equality and hashing depend on bookKey alone.
 */
package app.reader.model;

import android.net.Uri;

import app.book.Book;
import app.download.DownloadState;
import logging.Log;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Represents book meta data.
 */
public class BookMeta {

    private static final String TAG = "META";

    /**
     * Read with Boolean.parseBoolean, so a missing key resets this to false instead of keeping the
     * current value.
     */
    public boolean hasSsml = false;

    // The title of the book.
    public String title = "";
    public String authors = "";
    public String publishingInfo = "";
    public String displayName = "";

    // location of book file.
    public Uri uri = Uri.parse("");

    // The book type
    public String mimeType = "text/plain";
    /**
     * The only field used by equals and hashCode, so two metas with the same key match even if
     * every other field differs.
     */
    public final String bookKey;

    public boolean isPrerecorded = false;
    public String preRecSpeechEngine = "";
    public String preRecVoice = "";
    public String preRecLanguage = "";
    public int preRecLongPause;
    public int preRecShortPause;
    public int preRecSpeechRate;
    public boolean preRecSoftVoice;
    public String preRecStyle = "default";
    public boolean preRecVariablePause;
    public String originalFileName;
    /**
     * Defaults to the creation time and is replaced by the stored value when loadProperties finds
     * one.
     */
    public long dateAdded = System.currentTimeMillis();

    // Download state of each chapter, keyed by chapter index.
    public final Map<Integer, DownloadState> chapterStates = new ConcurrentHashMap<>();
    /**
     * Not written by toProperties or read by loadProperties, so these positions do not survive a
     * save and load.
     */
    public final Map<Integer, Integer> chapterPositions = new ConcurrentHashMap<>();

    /**
     * Replaced by the stored version when present, so older saved metadata keeps its own number.
     */
    public int version = 130203;

    // Will OCR be used?
    public boolean useOcr = false;
    public String ocrScript = "NotSet";
    public int percentComplete;

    // Should the reader reflow text?
    public boolean reflowText = true;

    // Should chapter parser look for duplicate text?
    public boolean detectDuplicateText = false;

    // Sort pdf text by position?
    public boolean sortByPosition = false;

    // Run the cleanup phase?
    public Boolean cleanUp = null;

    // Show the import settings dialog box?
    public boolean showPreferencesDialog = true;

    /**
     * Not handled by either properties method.
     */
    public String extraText;

    public BookMeta(final String bookKey) {
        this.bookKey = bookKey;
    }

    /**
     * Loads a set of properties into the book meta fields.
     *
     * @param props The field: value map to load.
     */
    public void loadProperties(final Properties props) {
        // Each string field follows this pattern: an absent key or the text "null" leaves the
        // field unchanged.
        String val = (String) props.get("title");
        if (val != null && !"null".equals(val)) title = val;

        val = (String) props.get("authors");
        if (val != null && !"null".equals(val)) authors = val;

        val = (String) props.get("publishingInfo");
        if (val != null && !"null".equals(val)) publishingInfo = val;

        val = (String) props.get("displayName");
        if (val != null && !"null".equals(val)) displayName = val;

        hasSsml = Boolean.parseBoolean((String) props.get("hasSsml"));

        val = (String) props.get("dateAdded");
        // Long.parseLong throws NumberFormatException for non-numeric text, and nothing here
        // catches it; the integer fields below behave the same way.
        if (val != null && !"null".equals(val)) dateAdded = Long.parseLong(val);

        val = (String) props.get("version");
        if (val != null && !"null".equals(val)) version = Integer.parseInt(val);

        val = (String) props.get("uri");
        if (val != null && !"null".equals(val)) uri = Uri.parse(val);

        val = (String) props.get("mimeType");
        if (val != null && !"null".equals(val)) mimeType = val;

        val = (String) props.get("downloaded");
        // Existing chapterStates entries are not cleared first, so loaded indexes are added to
        // whatever the map already holds.
        if (val != null && !"null".equals(val)) {
            // read the indexes of the downloaded chapters from the json array.
            try {
                // For example "[0,2]" marks chapters 0 and 2 as COMPLETE. If parsing fails
                // partway, the entries already put stay in the map and the error is only logged.
                JSONArray array = new JSONArray(val);

                final int len = array.length();
                for(int i = 0; i < len; i++) {
                    final int index = array.getInt(i);
                    chapterStates.put(index, DownloadState.COMPLETE);
                }
            } catch (JSONException e) {
                if (Log.isLoggable(TAG, android.util.Log.ERROR))
                    Log.error(TAG, "Error reading the chapter download state from the meta file.", e);
            }
        }

        // Like hasSsml, a missing key sets this to false, unlike useOcr below, which keeps its
        // default.
        isPrerecorded = Boolean.parseBoolean((String) props.get("isPrerecorded"));

        val = (String) props.get("preRecSpeechEngine");
        if (val != null && !"null".equals(val)) preRecSpeechEngine = val;

        val = (String) props.get("preRecVoice");
        if (val != null && !"null".equals(val)) preRecVoice = val;

        val = (String) props.get("preRecLanguage");
        if (val != null && !"null".equals(val)) preRecLanguage = val;

        val = (String) props.get("preRecLongPause");
        if (val != null && !"null".equals(val)) preRecLongPause = Integer.parseInt(val);

        val = (String) props.get("preRecShortPause");
        if (val != null && !"null".equals(val)) preRecShortPause = Integer.parseInt(val);

        val = (String) props.get("preRecSpeechRate");
        if (val != null && !"null".equals(val)) preRecSpeechRate = Integer.parseInt(val);

        preRecSoftVoice = Boolean.parseBoolean((String) props.get("preRecSoftVoice"));

        val = (String) props.get("preRecStyle");
        if (val != null && !"null".equals(val)) preRecStyle = val;

        preRecVariablePause = Boolean.parseBoolean((String) props.get("preRecVariablePause"));

        val = (String) props.get("originalFileName");
        if (val != null && !"null".equals(val)) originalFileName = val;

        val = (String) props.get("percentComplete");
        if (val != null && !"null".equals(val)) percentComplete = Integer.parseInt(val);

        // A value other than "true" (ignoring case) sets this to false; only absence keeps the
        // default.
        val = (String) props.get("useOcr");
        if (val != null && !"null".equals(val)) useOcr = Boolean.parseBoolean(val);

        val = (String) props.get("ocrScript");
        if (val != null && !"null".equals(val)) ocrScript = val;

        val = (String) props.get("reflowText");
        if (val != null && !"null".equals(val)) reflowText = Boolean.parseBoolean(val);

        val = (String) props.get("detectDuplicateText");
        if (val != null && !"null".equals(val)) detectDuplicateText = Boolean.parseBoolean(val);

        val = (String) props.get("sortByPosition");
        if (val != null && !"null".equals(val)) sortByPosition = Boolean.parseBoolean(val);

        val = (String) props.get("cleanUp");
        // A present value turns cleanUp from null into a definite Boolean; when the key is absent
        // it stays null, meaning unset.
        if (val != null && !"null".equals(val)) cleanUp = Boolean.parseBoolean(val);

        val = (String) props.get("showPreferencesDialog");
        if (val != null && !"null".equals(val)) showPreferencesDialog = Boolean.parseBoolean(val);
    }

    /**
     * Gets the source for the book file associated with this meta data.
     *
     * @return A new Book object.
     */
    public Book getSource() {
        return new Book(uri, mimeType, true);
    }

    /**
     * Saves the book meta data to the properties's map.
     */
    public Properties toProperties() {
        // Every value is stored as a String because loadProperties casts each lookup to String.
        Properties properties = new Properties();

        // save the book data.
        properties.put("title", title);
        properties.put("authors", authors);
        properties.put("publishingInfo", publishingInfo);
        properties.put("displayName", displayName);
        // store an SSML flag.
        properties.put("hasSsml", "" + hasSsml);
        // Concatenating with "" turns primitives into text such as "1234" or "true" that the
        // matching parse calls read back.
        properties.put("dateAdded", "" + dateAdded);
        properties.put("version", "" + version);
        // The default Uri.parse("") is written as an empty string, which loadProperties parses
        // back to an empty Uri.
        properties.put("uri", uri.toString());
        properties.put("mimeType", mimeType);

        properties.put("isPrerecorded", "" + isPrerecorded);
        properties.put("preRecSpeechEngine", preRecSpeechEngine);
        properties.put("preRecVoice", preRecVoice);
        properties.put("preRecLanguage", preRecLanguage);
        properties.put("preRecLongPause", "" + preRecLongPause);
        properties.put("preRecShortPause", "" + preRecShortPause);
        properties.put("preRecSpeechRate", "" + preRecSpeechRate);
        properties.put("preRecSoftVoice", "" + preRecSoftVoice);
        properties.put("preRecStyle", preRecStyle);
        properties.put("preRecVariablePause", "" + preRecVariablePause);
        // Properties is a Hashtable and rejects null values, so fields that may be null are
        // written only when set; an unset cleanUp is therefore simply absent after a round trip.
        if(originalFileName != null) properties.put("originalFileName", originalFileName);
        properties.put("percentComplete", "" + percentComplete);
        properties.put("useOcr", "" + useOcr);
        properties.put("ocrScript", ocrScript);
        properties.put("reflowText", "" + reflowText);
        properties.put("detectDuplicateText", "" + detectDuplicateText);
        properties.put("sortByPosition", "" + sortByPosition);
        if(cleanUp != null) properties.put("cleanUp", "" + cleanUp);
        properties.put("showPreferencesDialog", "" + showPreferencesDialog);

        // Iterating a ConcurrentHashMap does not throw if other threads change chapter states
        // meanwhile, though those changes may or may not be included.
        final Set<Map.Entry<Integer, DownloadState>> set = chapterStates.entrySet();

        JSONArray array = new JSONArray();
        for(Map.Entry<Integer, DownloadState> entry : set) {
            // Other states are dropped: {0: COMPLETE, 1: another state} is saved as "[0]", so
            // chapter 1 has no entry after loading.
            if(DownloadState.COMPLETE.equals(entry.getValue())) {
                array.put((int) entry.getKey());
            }
        }

        properties.put("downloaded", array.toString());

        return properties;
    }

    @Override
    public boolean equals(final Object other) {
        // A null argument fails the instanceof test and returns false.
        if(other instanceof BookMeta) {
            final BookMeta meta = (BookMeta) other;

            // book keys are unique.
            if(meta.bookKey.equals(bookKey)) return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals so equal metas share a hash and work as keys in hash-based
        // collections.
        return bookKey == null ? 0 : bookKey.hashCode();
    }

}
