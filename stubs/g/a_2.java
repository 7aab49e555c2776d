// Stand-in for the obfuscated androidx.appcompat.content.res.AppCompatResources (AppCompat, not
// served as a jar) that BadgeManager names g.a_2: b(context, id) is getDrawable.
package g;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class a_2 {

    private a_2() {
    }

    /** The drawable of resource id in the context's theme. */
    public static Drawable b(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
