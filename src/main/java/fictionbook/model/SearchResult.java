/*
 * Holds a title with a match percentage that starts at 100. toString appends the percentage only
 * when it is below 100.
 */
package fictionbook.model;

public class SearchResult {
    private String title;
    private int matchPercent = 100;

    public SearchResult(String title) {
        this.title = title;
    }

    public void setMatchPercent(int matchPercent) {
        this.matchPercent = matchPercent;
    }

    @Override
    public String toString() {
        // For example, a percentage of 85 gives "Title; match=85%", while 100 or more gives just
        // the title.
        return (matchPercent < 100) ? title + "; match=" + matchPercent + "%" : title;
    }
}
