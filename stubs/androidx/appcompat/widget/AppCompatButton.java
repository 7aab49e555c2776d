// Stand-in for androidx.appcompat.widget.AppCompatButton (AppCompat, not served as a jar): the platform
// android.widget.Button under the AppCompat name, inflatable from layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppCompatButton extends Button {

    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
