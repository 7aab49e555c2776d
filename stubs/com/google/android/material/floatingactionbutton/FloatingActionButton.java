// Stand-in for com.google.android.material.floatingactionbutton.FloatingActionButton (Material,
// not served as a jar): a platform ImageButton on a round, raised background (tinted through
// setBackgroundTintList) with show() and hide().
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(new ShapeDrawable(new OvalShape()));
        if (getBackgroundTintList() == null) {
            TypedValue accent = new TypedValue();
            boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                    && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
            setBackgroundTintList(ColorStateList.valueOf(found ? accent.data : Color.DKGRAY));
        }
        setScaleType(ScaleType.CENTER);
        setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Shows at once; Material's show() animates the button in when it is laid out.
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Hides at once with GONE; Material's hide() animates out first.
     */
    public void hide() {
        setVisibility(GONE);
    }
}
