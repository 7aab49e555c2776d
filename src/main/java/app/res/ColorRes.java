/*
 * Maps the colour names used across the app to their generated R.color ids, so callers use
 * ColorRes fields instead of R. Each field holds a resource id, not a colour value. A caller must
 * resolve it through a Context or Resources to get the colour.
 */
package app.res;

import com.velvara.evoicereader.R;

/** Colour resource ids under the names the callers use, bound to R. */
public final class ColorRes {
    /**
     * The fields are static but not final, so they are not compile-time constants. They can't be
     * used as switch case labels, and any code that assigns one changes the id every later reader
     * gets.
     */
    public static int current_read_position_sentence_color = R.color.current_read_position_sentence_color;
    public static int default_background = R.color.default_background;
    public static int default_text = R.color.default_text;
    public static int defaultReadingBackground = R.color.default_reading_background;
    public static int defaultReadingForeground = R.color.default_reading_foreground;
    public static int highlighted_word_color = R.color.highlighted_word_color;
    public static int inactive_screen_background_color = R.color.inactive_screen_background_color;
    public static int inactive_screen_text_color = R.color.inactive_screen_text_color;
    public static int m = R.color.m;
    public static int pageHighlight = R.color.page_highlight;
    public static int pageLabel = R.color.page_label;
    public static int pageLabelActive = R.color.page_label_active;
    public static int phoneme_label = R.color.phoneme_label;
    public static int readingBackground = R.color.reading_background;
    public static int readingText = R.color.reading_text;
    public static int row_current = R.color.row_current;
    public static int row_selected = R.color.row_selected;
    public static int searchBackground = R.color.search_background;
    public static int searchText = R.color.search_text;
    public static int selectionBackground = R.color.selection_background;
    public static int sentenceBackground = R.color.sentence_background;
    public static int text_primary = R.color.text_primary;
    public static int word_highlight_blue = R.color.word_highlight_blue;
    public static int word_highlight_green = R.color.word_highlight_green;
    public static int word_highlight_red = R.color.word_highlight_red;
    /**
     * These last three use the resource names as written, whereas most fields above turn
     * snake_case resource names into camelCase field names, such as pageHighlight for
     * page_highlight.
     */
    public static int matchForeground = R.color.matchForeground;
    public static int matchBackground = R.color.matchBackground;
    public static int sentenceForeground = R.color.sentenceForeground;
}
