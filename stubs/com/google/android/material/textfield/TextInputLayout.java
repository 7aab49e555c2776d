// Stand-in for com.google.android.material.textfield.TextInputLayout (Material, not served as a
// jar): a vertical LinearLayout around the input field(s) of the layout, with a message line kept
// below them that shows the error (in red) or, when there is no error, the helper text.
package com.google.android.material.textfield;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {

    private final TextView messageView;
    private final int helperColor;
    private CharSequence error;
    private CharSequence helperText;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        messageView = new TextView(context);
        messageView.setVisibility(GONE);
        helperColor = messageView.getCurrentTextColor();
        addView(messageView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Children from the layout go above the message line. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (messageView != null && child != messageView) {
            int last = indexOfChild(messageView);
            if (index < 0 || index > last) {
                index = last;
            }
        }
        super.addView(child, index, params);
    }

    /** Shows the error below the field; null or empty clears it. */
    public void setError(CharSequence error) {
        this.error = TextUtils.isEmpty(error) ? null : error;
        updateMessage();
    }

    /** Shows the helper text below the field while there is no error; null or empty clears it. */
    public void setHelperText(CharSequence helperText) {
        this.helperText = TextUtils.isEmpty(helperText) ? null : helperText;
        updateMessage();
    }

    private void updateMessage() {
        CharSequence text = error != null ? error : helperText;
        messageView.setText(text);
        messageView.setTextColor(error != null ? Color.rgb(0xB0, 0x00, 0x20) : helperColor);
        messageView.setVisibility(text == null ? GONE : VISIBLE);
    }
}
