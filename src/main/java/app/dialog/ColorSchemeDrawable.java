/*
 * Builds a two-colour span from a scheme, resolving its background and foreground resource ids
 * through the given context.
 */
package app.dialog;

import app.reader.settings.TwoColorSpan;

import android.content.Context;

public class ColorSchemeDrawable extends TwoColorSpan {
    public ColorSchemeDrawable(Context context, ColorScheme colorScheme) {
        super(context.getColor(colorScheme.getBackgroundColor()), context.getColor(colorScheme.getForegroundColor()));
    }
}
