// Stand-in for androidx.core.view.ViewCompat (androidx.core, not served as a jar): the layout
// direction as the platform View reports it.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {

    public static final int LAYOUT_DIRECTION_LTR = View.LAYOUT_DIRECTION_LTR;

    private ViewCompat() {
    }

    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
