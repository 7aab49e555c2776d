// Stand-in for androidx.appcompat.widget.AppCompatTextView (AppCompat, not served as a jar): the platform
// android.widget.TextView under the AppCompat name, inflatable from layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppCompatTextView extends TextView {

    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
