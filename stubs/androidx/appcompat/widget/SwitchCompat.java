// Stand-in for androidx.appcompat.widget.SwitchCompat (AppCompat, not served as a jar): the platform
// android.widget.Switch under the AppCompat name, inflatable from layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
