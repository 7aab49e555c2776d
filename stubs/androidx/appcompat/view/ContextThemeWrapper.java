// Stand-in for androidx.appcompat.view.ContextThemeWrapper (AppCompat, not served as a jar):
// the platform android.view.ContextThemeWrapper under the AppCompat name.
package androidx.appcompat.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
