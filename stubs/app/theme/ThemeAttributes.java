package app.theme;

import android.content.Context;
import android.util.TypedValue;

/** Stand-in for Material's theme attribute resolver (app.theme.ThemeAttributes). */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The theme's boolean for attr, or defaultValue when the theme has no boolean there. */
    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
