/*
 * Mutable holder for a book's description fields. Every field stays null until its setter runs.
 */
package fictionbook.model;

public class DescriptionInfo {
    private String genre;
    private String title;
    private String keywords;
    private String language;
    /**
     * The date is kept as a plain string and is never parsed or checked.
     */
    private String date;
    /**
     * setSequences stores the caller's array itself, so later changes to that array show through
     * here. There is no getter for it in this class.
     */
    private Sequence[] sequences;

    public String getGenre() {
        return genre;
    }

    public String getTitle() {
        return title;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getLanguage() {
        return language;
    }

    public String getDate() {
        return date;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSequences(Sequence[] sequences) {
        this.sequences = sequences;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
