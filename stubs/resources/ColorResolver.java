package resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/**
 * Stand-in for Material's colour reader of styled attributes (resources.ColorResolver): the colour
 * or colour state list at an index, or null when the attribute is absent.
 */
public final class ColorResolver {
    private ColorResolver() {
    }

    public static ColorStateList getColorStateList(Context context, TypedArray a, int index) {
        return a.getColorStateList(index);
    }
}
