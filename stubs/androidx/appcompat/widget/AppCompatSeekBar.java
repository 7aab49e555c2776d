// Stand-in for androidx.appcompat.widget.AppCompatSeekBar (AppCompat, not served as a jar): the platform
// android.widget.SeekBar under the AppCompat name, inflatable from layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class AppCompatSeekBar extends SeekBar {

    public AppCompatSeekBar(Context context) {
        super(context);
    }

    public AppCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
