/*
 * Maps each highlight scheme to a pair of colour resource ids, background first, and to an integer
 * index that serves as its string form. toString writes the index and fromString reads it back
 * through allTypes, which holds only the first four schemes. So "0" to "3" round-trip, while "4",
 * "9999", negative or non-numeric text all fall back to blue.
 */
package app.dialog;

import app.res.ColorRes;

public enum ColorScheme {
    red(0, ColorRes.word_highlight_red, ColorRes.highlighted_word_color),
    green(1, ColorRes.word_highlight_green, ColorRes.highlighted_word_color),
    blue(2, ColorRes.word_highlight_blue, ColorRes.highlighted_word_color),
    sleepTimer(3, ColorRes.inactive_screen_background_color, ColorRes.inactive_screen_text_color),

    currentReadingPosition(4, ColorRes.current_read_position_sentence_color, ColorRes.highlighted_word_color),
    allAutoTypes(9999, 0, 0);

    private final static ColorScheme[] allTypes = {
            red,
            green,
            blue,
            sleepTimer
    };

    private final int backgroundColor;
    private final int foregroundColor;
    private final int index;

    public static ColorScheme fromString(String text) {
        try {
            int index = Integer.parseInt(text);
            return allTypes[index];
        } catch (Exception e) {
            // noop
        }
        return blue;
    }

    ColorScheme(int index, int backgroundColor, int foregroundColor) {
        this.index = index;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    @Override
    public String toString() {
        return "" + index;
    }
}
