/*
 * Wraps one seek bar and shows it vertically. A nested subclass maps up and down keys to progress
 * and keeps parent views from taking its drags. The layout's onSizeChanged sizes, rotates and
 * places the inner bar each time the layout is resized. The public setters forward to the inner
 * bar, so callers configure it only through this class.
 */
package app.reader.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.view.ViewCompat;

/**
 * Hosts a seek bar rotated by 270 degrees so that it runs vertically.
 */
public class VerticalSeekBarLayout extends FrameLayout {

    /**
     * Left and right keys go to focus navigation. Down or minus lowers progress and up, plus or
     * equals raises it, by the key progress increment.
     */
    static class VerticalSeekBar extends AppCompatSeekBar {

        public VerticalSeekBar(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (!isEnabled()) {
                return super.onKeyDown(keyCode, event);
            }

            int dir = 0;
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MINUS:
                dir = -1;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_EQUALS:
                dir = 1;
                break;

            default:
                return super.onKeyDown(keyCode, event);
            }

            int step = getKeyProgressIncrement();

            // A step that would leave 0 to max is dropped, but the key is still consumed: with
            // progress 98, max 100 and step 5, pressing up does nothing.
            int newProgress = getProgress() + dir * step;
            if (newProgress >= 0 && newProgress <= getMax()) {
                setProgress(newProgress);
            }
            return true;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // When the bar accepts a press, the parent is told not to intercept until the finger
            // lifts or the gesture is cancelled, so a scrolling parent cannot take over the drag.
            if (super.onTouchEvent(event)) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                } else if (action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_CANCEL) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
            }
            return false;
        }

        // refresh the layout after each progress change
        @Override
        public synchronized void setProgress(int progress) {
            super.setProgress(progress);
            onSizeChanged(super.getWidth(), super.getHeight(), 0, 0);
        }
    }

    final AppCompatSeekBar seekBar;

    public VerticalSeekBarLayout(Context context) {
        super(context);
        seekBar = new VerticalSeekBar(context);
        seekBar.setSplitTrack(false); // keep the track whole behind the thumb
        addView(seekBar);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Measured with swapped specs: the bar's length gets the layout's height and its thickness
        // the layout's width, because the bar is turned on its side.
        seekBar.measure(MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
        boolean isRTL = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR;

        int newWidth = seekBar.getMeasuredWidth();
        int newHeight = seekBar.getMeasuredHeight();
        // Offset that centres the bar's thickness within the layout width: w 100 and a measured
        // height of 40 give 30.
        float delta = (w - newHeight) / 2f;

        ViewGroup.LayoutParams params = seekBar.getLayoutParams();
        params.width = h; // NB: swapped, because after rotation h is the "full width" of the seek bar
        params.height = LayoutParams.WRAP_CONTENT;
        seekBar.setLayoutParams(params);
        // Rotating 270 degrees about the top-left corner swings the bar up above its origin, so
        // the translations below move it into place.
        seekBar.setPivotX(0);
        seekBar.setPivotY(0);
        seekBar.setRotation(270);

        // set position
        if (isRTL) {
            // Shifts by delta to centre the bar across the width, and down by its length,
            // newWidth, so it spans the layout from top to bottom.
            seekBar.setTranslationX(delta);
            seekBar.setTranslationY(newWidth);
        } else {
            seekBar.setTranslationX(- (delta + newHeight));
            seekBar.setTranslationY(0);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    // proxy these to our real seekbar

    @Override
    public void setEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }

    public synchronized void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        seekBar.setOnSeekBarChangeListener(l);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }
}
