package resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/**
 * Stand-in for Material's text appearance reader (resources.ColorStateHolder): the text colour of a
 * text appearance style.
 */
public final class ColorStateHolder {
    private final ColorStateList textColor;

    public ColorStateHolder(Context context, int textAppearanceResId) {
        TypedArray a = context.obtainStyledAttributes(textAppearanceResId, new int[] {android.R.attr.textColor});
        try {
            textColor = ColorResolver.getColorStateList(context, a, 0);
        } finally {
            a.recycle();
        }
    }

    public ColorStateList getColorStateList() {
        return textColor;
    }
}
