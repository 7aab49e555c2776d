/*
 * Holds one pack entry that Gson reads from the compact JSON keys n, o and d. It also has two
 * transient fields, display name and language, which Gson ignores and which are set or derived
 * afterwards.
 */
package app.auth;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Data structure for a sound pack.
 */
public class SoundPack {
    // Short field names used in JSON.
    @SerializedName("n")
    private final String id;
    @SerializedName("o")
    private final int owned;
    @SerializedName("d")
    private final Date date;

    private transient String displayName;
    private transient String language;

    public SoundPack(String id, String language, int owned, Date date) {
        this.id = id;
        this.language = language;
        this.owned = owned;
        this.date = date;
    }

    public static String formatName(String realName) {
        if (!realName.isEmpty()) {
            // Only the first character is uppercased and underscores after it become spaces:
            // "forest_rain" becomes "Forest rain". A null name throws NullPointerException.
            return realName.substring(0, 1).toUpperCase() + realName.substring(1).replace("_", " ");
        } else {
            return "";
        }
    }

    public String getLanguage() {
        return language;
    }

    public String getDisplayName() {
        // Derived from id on first use and cached; a name set through setDisplayName takes
        // precedence.
        if (displayName == null) {
            displayName = formatName(id);
        }
        return displayName;
    }

    public Date getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public boolean isOwned() {
        // Only the value 1 counts as owned; e.g. 2 gives false.
        return owned == 1;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * For displaying purposes only.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
