/*
 * Shows a drawable-backed thumb in the scroll view's overlay and turns drags on it into scroll
 * positions. The owning scroll view calls updateThumb on each scroll change to recompute
 * visibility and thumbTop from the scroll offset, and calls layoutThumb before drawing to place
 * the view at the right edge, or the left edge in RTL. handleTouch follows a gesture. ACTION_DOWN
 * records the start point, and a move past touch slop that began on the thumb sets pressed. Later
 * moves map thumb displacement proportionally onto scrollTo. The pressed flag is returned so the
 * caller knows whether to consume the event.
 */
package com.velvara.evoicereader.ui.widgets.scroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroupOverlay;

import androidx.core.content.res.ResourcesCompat;

import com.velvara.evoicereader.App;

import util.IntRangeUtils;

import app.res.DrawableRes;

import java.util.Objects;

/**
 * Draws a draggable scrollbar thumb over a ZoomableScrollView.
 */
class FastScrollThumb {
    private final ZoomableScrollView scrollView;
    private final View thumbView;

    /**
     * Minimum touch-target edge in pixels (48dp); hit areas smaller than this are widened around
     * the thumb in isWithinRange.
     */
    private final int minSize;
    /**
     * A move must exceed this distance before a touch that began on the thumb becomes a drag.
     */
    private final int touchSlop;

    /**
     * Thumb size comes from the drawable's intrinsic size and never changes, so trackLength
     * depends only on the view height.
     */
    private final int thumbWidth;
    private final int thumbHeight;

    /**
     * Thumb top edge in on-screen coordinates, from 0 to trackLength(), recomputed by updateThumb.
     */
    private int thumbTop;
    /**
     * Set by updateThumb; while false, handleTouch ignores every event.
     */
    private boolean visible;

    private float touchStartX;
    private float touchStartY;
    /**
     * Y of the previously handled event, used as the drag anchor when a drag starts.
     */
    private float lastTouchY;

    /**
     * While pressed, the thumb top follows dragStartThumbTop plus the finger's movement since
     * dragStartTouchY.
     */
    private boolean pressed;
    private float dragStartTouchY;
    private int dragStartThumbTop;

    /**
     * Distance the thumb top can travel, e.g. a 1000px view with a 100px thumb gives 900.
     */
    private int trackLength() {
        return scrollView.getHeight() - thumbHeight;
    }

    /**
     * getScrollRange includes padding, so subtracting the view height gives the largest scrollY.
     */
    private int maxScrollOffset() {
        return scrollView.getScrollRange() - scrollView.getHeight();
    }

    /**
     * The thumb is laid out in content coordinates (layoutView adds the scroll), so the scroll
     * offsets are subtracted to compare with view-relative touch points; each axis is tested
     * separately.
     */
    private boolean isTouchOnView(View thumbView, float touchX, float touchY) {
        final int scrollX = scrollView.getScrollX();
        final int scrollY = scrollView.getScrollY();

        return isWithinRange(touchX, thumbView.getLeft() - scrollX,
                thumbView.getRight() - scrollX, scrollView.getWidth())
                && isWithinRange(touchY, thumbView.getTop() - scrollY,
                thumbView.getBottom() - scrollY, scrollView.getHeight());
    }

    /**
     * If the span is narrower than minSize, it is widened to minSize around its center and kept
     * inside 0..containerSize. Example: span 980..1000 in a 1000px container with minSize 48 gives
     * 966..1014, which overflows and is shifted to 952..1000.
     */
    private boolean isWithinRange(float touchOffset, int touchMin, int touchMax,
                                  int containerSize) {
        // Apply minimum sizes to thumb dimensions, keeping it centered if
        // necessary.
        final int containerWidth = touchMax - touchMin;
        if (containerWidth >= minSize) {
            // Half-open test: touchMax itself is outside.
            return touchOffset >= touchMin && touchOffset < touchMax;
        }
        final int targetTouchMin = touchMin - (minSize - containerWidth) / 2;
        touchMin = targetTouchMin < 0 ? 0 : targetTouchMin;

        final int targetTouchMax = touchMin + minSize;
        if (targetTouchMax > containerSize) {
            touchMin = containerSize - minSize;
            // A container smaller than minSize would give a negative start, so it is floored at 0.
            touchMin = touchMin < 0 ? 0 : touchMin;
            touchMax = containerSize;
        } else {
            touchMax = targetTouchMax;
        }

        return touchOffset >= touchMin && touchOffset < touchMax;
    }

    /**
     * Adds the current scroll so coordinates given relative to the visible area become content
     * coordinates; isTouchOnView undoes the same shift.
     */
    private void layoutView(View thumbView, int left, int top, int right, int bottom) {
        final int scrollX = scrollView.getScrollX();
        final int scrollY = scrollView.getScrollY();

        thumbView.layout(left + scrollX, top + scrollY, right + scrollX, bottom + scrollY);
    }

    /**
     * Clamps the requested thumb top to the track and scales it to a scroll position. Example: a
     * track of 900, a scroll range of 9000 and an offset of 450 give scrollTo(0, 4500).
     */
    private void scrollToThumbOffset(int offset) {
        final int availableScrollTrack = trackLength();
        final int thumbOffset = IntRangeUtils.clamp(offset, 0, availableScrollTrack);

        final int totalScrollRange = maxScrollOffset();
        // Multiplies before dividing so the integer ratio is not truncated to zero.
        final int scrollViewOffset = totalScrollRange * thumbOffset / availableScrollTrack;

        scrollView.scrollTo(0, scrollViewOffset);
    }

    /**
     * Does nothing if the state is unchanged; on press it asks the parent not to intercept, so
     * later move events keep arriving here.
     */
    private void setPressed(boolean pressed) {
        if (this.pressed == pressed) {
            return;
        }

        this.pressed = pressed;

        if (this.pressed) {
            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
        }

        thumbView.setPressed(this.pressed);
    }

    /**
     * Lays out the thumb view in relation to its parent. Called when the scroll
     * view is drawn.
     */
    void layoutThumb() {
        // Determine whether the thumb should be visible.
        updateThumb();

        // INVISIBLE rather than GONE; the view is still laid out below.
        thumbView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        final int layoutDirection = scrollView.getLayoutDirection();
        // In RTL the thumb sits at the left edge, otherwise flush with the right edge.
        final boolean alignToLeft = layoutDirection == View.LAYOUT_DIRECTION_RTL;
        final int containerWidth = scrollView.getWidth();

        thumbView.setLayoutDirection(layoutDirection);

        final int thumbLeft = alignToLeft ? 0 : containerWidth - thumbWidth;
        final int thumbRight = thumbLeft + thumbWidth;

        layoutView(thumbView, thumbLeft, thumbTop, thumbRight, thumbTop + thumbHeight);
    }

    /**
     * Handles MotionEvents relating to thumb dragging.
     *
     * @param ev the motion event
     * @return whether the motion event was handled
     */
    boolean handleTouch(MotionEvent ev) {
        // Any exception is swallowed and the current pressed state is still returned.
        try {
            if (!visible) {
                return false;
            }
            final float eventX = ev.getX();
            final float eventY = ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only records where the gesture began; a drag can start only from a later
                    // move.
                    touchStartX = eventX;
                    touchStartY = eventY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pressed) {
                        final float dy = eventY - dragStartTouchY;
                        // Example: anchor Y 300, thumb top 200 at drag start, finger now at 350
                        // gives a new thumb top of 250.
                        final int newThumbTop = dragStartThumbTop + (int) dy;
                        scrollToThumbOffset(newThumbTop);
                    } else {
                        // Check if we should start dragging the thumb.
                        if (isTouchOnView(thumbView, touchStartX, touchStartY)) {
                            final float dy = eventY - touchStartY;
                            if (Math.abs(dy) > touchSlop) {
                                // Anchors at the previous event's Y rather than touchStartY, so
                                // the distance moved before slop was exceeded does not make the
                                // thumb jump.
                                dragStartTouchY = lastTouchY;
                                dragStartThumbTop = thumbTop;
                                setPressed(true);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    setPressed(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    break;
            }

            // Updated after every handled event, including the one that starts a drag.
            lastTouchY = eventY;
        } catch (Exception e) {
            //ignore
        }
        return pressed;
    }

    /**
     * Updates whether the thumb should be visible and laid out.
     */
    void updateThumb() {
        // Despite its name, this local holds the maximum scroll offset. The thumb shows only when
        // that exceeds the thumb height. Example: a max of 9000, a track of 900 and an offset of
        // 4500 give thumbTop 450.
        final int trackLength = maxScrollOffset();
        visible = trackLength > thumbHeight;

        thumbTop = visible ?
        trackLength() * scrollView.getScrollOffset() / trackLength : 0;
    }

    FastScrollThumb(ZoomableScrollView scrollView) {
        this.scrollView = scrollView;
        Context context = scrollView.getContext();

        final Resources res = context.getResources();
        final ViewGroupOverlay overlay = scrollView.getOverlay();

        this.minSize = (int) App.dpToPx(48, res);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        final Drawable thumbDrawable = ResourcesCompat.getDrawable(res, DrawableRes.scrollThumb, context.getTheme());
        // A missing drawable makes construction fail immediately instead of leaving the thumb size
        // undefined.
        Objects.requireNonNull(thumbDrawable);
        thumbWidth = thumbDrawable.getIntrinsicWidth();
        thumbHeight = thumbDrawable.getIntrinsicHeight();

        thumbView = new View(context);
        thumbView.setBackground(thumbDrawable);
        // The thumb lives in the overlay, so it draws above the content without being a child of
        // the scroll view.
        overlay.add(thumbView);
    }
}
