// Stand-in for androidx.appcompat.widget.AppCompatSpinner (AppCompat, not served as a jar): the platform
// android.widget.Spinner under the AppCompat name, inflatable from layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class AppCompatSpinner extends Spinner {

    public AppCompatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
