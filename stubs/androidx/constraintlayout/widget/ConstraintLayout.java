// Stand-in for androidx.constraintlayout.widget.ConstraintLayout (not served as a jar).
// There is no constraint solver here: it is the platform RelativeLayout under this name, so the
// layouts that use it place their children with RelativeLayout's attributes.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
