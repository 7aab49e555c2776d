// Stand-in for Material's obfuscated internal.ThemeEnforcement (Material, not served as a jar),
// named p as ui/badge/BadgeState calls it: i(...) = obtainStyledAttributes.
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class p {

    private p() {
    }

    /** The attributes attrs read from set, with the default style attribute and resource. */
    public static TypedArray i(Context context, AttributeSet set, int[] attrs, int defStyleAttr,
            int defStyleRes) {
        return context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes);
    }
}
