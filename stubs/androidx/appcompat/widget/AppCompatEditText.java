// Stand-in for androidx.appcompat.widget.AppCompatEditText (AppCompat, not served as a jar): the platform
// android.widget.EditText under the AppCompat name, inflatable from layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AppCompatEditText extends EditText {

    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
