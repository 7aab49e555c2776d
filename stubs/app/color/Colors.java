package app.color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

/** Stand-in for Material's colour helpers (app.color.Colors): theme colours and compositing. */
public final class Colors {
    private Colors() {
    }

    /** The theme's colour for attr, or defaultValue when the theme sets none. */
    public static int getColor(Context context, int attr, int defaultValue) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultValue;
        }
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return defaultValue;
    }

    /** overlayColor laid over background at the given fraction (0..1) of its own opacity. */
    public static int blend(int background, int overlayColor, float fraction) {
        int alpha = Math.round(Color.alpha(overlayColor) * fraction);
        return overlay(background, ColorUtils.setAlphaComponent(overlayColor, alpha));
    }

    /** foreground composited over background (source over). */
    public static int overlay(int background, int foreground) {
        float fa = Color.alpha(foreground) / 255f;
        float ba = Color.alpha(background) / 255f;
        float a = fa + ba * (1 - fa);
        if (a == 0) {
            return Color.TRANSPARENT;
        }
        return Color.argb(Math.round(a * 255),
                channel(Color.red(foreground), fa, Color.red(background), ba, a),
                channel(Color.green(foreground), fa, Color.green(background), ba, a),
                channel(Color.blue(foreground), fa, Color.blue(background), ba, a));
    }

    private static int channel(int f, float fa, int b, float ba, float a) {
        return Math.round((f * fa + b * ba * (1 - fa)) / a);
    }
}
