// Stand-in for androidx.appcompat.widget.AppCompatImageView (AppCompat, not served as a jar): the platform
// android.widget.ImageView under the AppCompat name, inflatable from layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
