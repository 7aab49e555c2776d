// Stand-in for androidx.core.content.res.ResourcesCompat (androidx.core, not served as a jar):
// the drawable lookup done by the platform Resources.
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

    private ResourcesCompat() {
    }

    /** The drawable of resource id, styled by theme (may be null); throws NotFoundException. */
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
