// Stand-in for com.google.android.material.bottomsheet.BottomSheetDialog (Material, not served as
// a jar): a dialog whose window spans the width of the screen at its bottom edge, holding its
// content in a sheet whose BottomSheetBehavior says how much of it shows (collapsed to half the
// screen at first, all of it when expanded). A tap outside the sheet cancels the dialog.
package com.google.android.material.bottomsheet;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

public class BottomSheetDialog extends AppCompatDialog {

    /** The sheet: measures its content no taller than the behaviour's state allows. */
    private static final class Sheet extends FrameLayout {
        BottomSheetBehavior<FrameLayout> behavior;

        Sheet(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int screen = getResources().getDisplayMetrics().heightPixels;
            int limit = behavior.maxHeight(screen);
            if (limit != Integer.MAX_VALUE) {
                int given = MeasureSpec.getSize(heightMeasureSpec);
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int max = mode == MeasureSpec.UNSPECIFIED ? limit : Math.min(given, limit);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final Sheet sheet;
    private final BottomSheetBehavior<FrameLayout> behavior;

    public BottomSheetDialog(Context context) {
        super(context);
        sheet = new Sheet(getContext());
        behavior = new BottomSheetBehavior<>(sheet);
        sheet.behavior = behavior;
        TypedValue bg = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true)
                && bg.type >= TypedValue.TYPE_FIRST_COLOR_INT && bg.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            sheet.setBackground(new ColorDrawable(bg.data));
        }
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResId, sheet, false));
    }

    @Override
    public void setContentView(View view) {
        sheet.removeAllViews();
        sheet.addView(view);
        super.setContentView(sheet, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public BottomSheetBehavior<FrameLayout> getBehavior() {
        return behavior;
    }
}
