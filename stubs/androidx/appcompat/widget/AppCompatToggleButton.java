// Stand-in for androidx.appcompat.widget.AppCompatToggleButton (AppCompat, not served as a jar): the platform
// android.widget.ToggleButton under the AppCompat name, inflatable from layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class AppCompatToggleButton extends ToggleButton {

    public AppCompatToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
