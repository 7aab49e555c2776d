/*
 * Colors a text range with a fixed background and foreground pair: updateDrawState sets both on
 * the paint, while the parent span sets only the background.
 */
package app.reader.settings;

import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;

public class TwoColorSpan extends BackgroundColorSpan {
    private final int bgColor;
    private final int fgColor;
    public TwoColorSpan(int bgColor, int fgColor) {
        super(bgColor);
        this.bgColor = bgColor;
        this.fgColor = fgColor;
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.bgColor = bgColor;
        ds.setColor(fgColor);
    }
}
