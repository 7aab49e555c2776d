// Stand-in for androidx.appcompat.content.res.AppCompatResources (AppCompat, not served as a jar):
// getDrawable.
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    /** The drawable of resource id in the context's theme. */
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
