// Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior (Material, not served
// as a jar). Holds the state of a bottom sheet view: collapsed, the sheet shows at most its peek
// height (half the screen); expanded, it shows its whole content.
package com.google.android.material.bottomsheet;

import android.view.View;

public class BottomSheetBehavior<V extends View> {

    public static final int STATE_EXPANDED = 3;
    private static final int STATE_COLLAPSED = 4;

    private final V sheet;
    private int state = STATE_COLLAPSED;

    BottomSheetBehavior(V sheet) {
        this.sheet = sheet;
    }

    public void setState(int state) {
        if (state != STATE_EXPANDED && state != STATE_COLLAPSED) {
            throw new IllegalArgumentException("Illegal state argument: " + state);
        }
        if (this.state == state) {
            return;
        }
        this.state = state;
        sheet.requestLayout();
    }

    /** The most the sheet may show in its state, given the screen height. */
    int maxHeight(int screenHeight) {
        return state == STATE_EXPANDED ? Integer.MAX_VALUE : screenHeight / 2;
    }
}
