package com.velvara.evoicereader.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * TextTouchHandler class is a listener that relays text view click and long click events
 * to the ReadModeController handler methods.
 */
class TextTouchHandler implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener
{
    /**
     * Coordinates of the most recent ACTION_DOWN, passed to the click handlers.
     */
    private float lastY;
    private float lastX;
    private final ReadModeController target;
    
    TextTouchHandler(ReadModeController target)
    {
        this.target = target;
    }
    
    @Override
    public void onClick(View view)
    {
        // Assumes the listener is attached to a TextView; any other view throws
        // ClassCastException.
        TextView textView = (TextView) view;
        target.onContentClick(textView, lastX, lastY);
    }
    
    @Override
    public boolean onLongClick(View view)
    {
        TextView textView = (TextView) view;
        target.onContentLongClick(textView, lastX, lastY);
        // Returning true consumes the long click, so no click follows it.
        return true;
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View view, MotionEvent event)
    {
        // Remember where the touch started so click handlers can use the position.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            lastX = event.getX();
        }
        // Returning false lets the view handle the touch and fire its click and long-click
        // listeners.
        return false;
    }
}
