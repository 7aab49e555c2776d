/*
 * A ScrollView around a reader page's TextView that adds a fast-scroll thumb, pinch zoom, one-page
 * flings with a fading page highlight, and page flips triggered by overscrolling past the top or
 * bottom. Page content and navigation come from a PageFlipListener. The previous and next labels
 * are found in the parent when the view is attached. overScrollBy moves the labels and arms
 * overscrollState. On touch release, onTouchEvent either slides the text out, calls nextPage or
 * previousPage and lets a LayoutFlipListener slide the new page in, or snaps back. For one-page
 * flings, prepareFling records the visible page bounds on touch down, onScrollChanged turns the
 * highlight on, and animateHighlight fades it out.
 */
package com.velvara.evoicereader.ui.widgets.scroller;

import app.dialog.DialogHelper;
import app.dialog.RunnableAnimatorListener;
import app.reader.settings.ZoomPanHandler;

import logging.Log;

import crash.CrashReporter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Vibrator;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.StringIds;

public class ZoomableScrollView extends ScrollView {
    private static final String TAG = "SCROLLER";
    /**
     * -1 when pulled past the bottom far enough to flip forward, 1 when past the top far enough to
     * flip back, 0 otherwise; reset on every overScrollBy call and acted on at touch release.
     */
    private int overscrollState = 0;
    /**
     * True from onScaleBegin until onScaleEnd; while set, onTouchEvent sends events only to the
     * scale detector.
     */
    private boolean pinching = false;
    /**
     * True from the start of a slide-out until the slide-in animation ends; overScrollBy then
     * skips all label handling.
     */
    boolean translating = false;
    TextView prevLabel;
    TextView nextLabel;
    PageFlipListener pageFlipListener;
    private TouchScaleDetector scaleDetector;
    /**
     * Once the thumb claims a gesture, the rest of it goes to the thumb until up or cancel.
     */
    private boolean scrollbarDragging;
    private FastScrollThumb fastScroll;
    /**
     * draw paints the band from pageTop to pageBottom only while this is set.
     */
    private boolean highlighting = false;
    private int highlightColor;
    final Paint highlightPaint = new Paint();
    /**
     * Content Y of the top of the first visible line and the bottom of the last visible line,
     * captured by prepareFling.
     */
    int pageTop;
    int pageBottom;
    private int transparentColor;
    ValueAnimator colorAnimator;
    /**
     * Set by prepareFling and turned into highlighting by the next scroll change; cleared on
     * up/cancel in onInterceptTouchEvent, by cancelHighlightAnimation, and when a fade starts.
     */
    private boolean flipPending;
    /**
     * True while handling an up or cancel event, so overScrollBy will not arm a page flip during
     * post-release scrolling.
     */
    private boolean touchEnded;

    private void prepareFling() {
        cancelHighlightAnimation();
        try {
            if (pageFlipListener != null) {
                Layout layout = pageFlipListener.getTextLayout();
                TextView text = pageFlipListener.getTextView();
                if (layout == null || text == null) {
                    if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                        Log.error(TAG, "TextView is still in layout, can't fling.");
                    }
                    return;
                }
                int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                if (text.getLineCount()==0) return;
                int measureHeight = layout.getLineBottom(text.getLineCount() - 1);
                if (measureHeight <= viewHeight) return;
                int scrollTop = getScrollY();
                int firstVisibleLine = layout.getLineForVertical(scrollTop);
                int lastVisibleLine = layout.getLineForVertical(scrollTop + viewHeight - 1);
                pageTop = layout.getLineTop(firstVisibleLine);
                pageBottom = layout.getLineBottom(lastVisibleLine);
                // A previous fade left the paint transparent, so it is reset to the full highlight
                // color.
                highlightPaint.setColor(highlightColor);
                flipPending = true;
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.exception(TAG, "There was an error handling the fling event", e);
            }
        }
    }

    private static void vibrateBriefly(Vibrator vibrator) {
        vibrator.vibrate(80);
    }

    /**
     * Two 80 ms pulses, the second 120 ms after the first, signal that there is no page in that
     * direction; the pulled label is then snapped back. Failures are ignored.
     */
    private void vibrateAndReset() {
        try {
            Context context = getContext();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(80);
                postDelayed(()->vibrateBriefly(vibrator), 120);
            }
            snapBack();
        } catch (Exception e) {
            //Ignore.
        }
    }

    private void endTranslation() {
        translating = false;
    }

    /**
     * Static entry point used by LayoutFlipListener once the new page has been laid out.
     */
    static void slideIn(ZoomableScrollView view, float direction) {
        view.animatePageIn(direction);
    }

    /**
     * Direction 1 (moving to the previous page) scrolls to the end of the new page, otherwise to
     * its start. The text is then placed off-screen at startY, made visible and animated to 0.
     */
    private void finishSlideIn(float direction, int viewHeight, View targetView, float startY, ObjectAnimator slideIn) {
        if (direction == 1) {
            scrollTo(0, getScrollRange() - viewHeight);
        } else {
            scrollTo(0, 0);
        }
        targetView.setTranslationY(startY);
        targetView.setVisibility(View.VISIBLE);
        slideIn.start();
    }

    private void animatePageIn(float direction) {
        if (pageFlipListener == null) return;
        View targetView = pageFlipListener.getTextView();
        if (targetView == null) return;
        int viewHeight = getMeasuredHeight();
        // Example with an 800px view: the previous page starts at -800 and slides down; the next
        // page starts at 800 and slides up.
        float startY = direction == 1 ? -viewHeight : viewHeight;
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(targetView, "translationY", startY, 0);
        slideIn.setDuration(250);
        slideIn.addListener(RunnableAnimatorListener.onEnd(this::endTranslation));
        // Posted so the scroll and the animation start after the layout pass that triggered
        // LayoutFlipListener.
        post(()-> finishSlideIn(direction, viewHeight, targetView, startY, slideIn));
    }

    /**
     * Listeners are removed before cancel so that the cancel does not run onHighlightEnd.
     */
    private void cancelHighlightAnimation() {
        flipPending = false;
        if (colorAnimator != null) {
            try {
                highlighting = false;
                colorAnimator.removeAllListeners();
                colorAnimator.cancel();
                colorAnimator = null;
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Does nothing while a fade is already running. Fades the paint from the highlight color to
     * the transparent one. The eased fade waits 300 ms and lasts 300 ms; the quick one starts at
     * once and lasts 50 ms.
     */
    private void animateHighlight(boolean ease) {
        if (colorAnimator != null) return;
        flipPending = false;
        try {
            colorAnimator = ValueAnimator.ofArgb(highlightColor, transparentColor);
            colorAnimator.setDuration(ease ? 300 : 50).addUpdateListener(this::updateHighlightColor);
            colorAnimator.addListener(RunnableAnimatorListener.onEnd(this::onHighlightEnd));
            colorAnimator.setStartDelay(ease ? 300 : 0);
            colorAnimator.start();
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.exception(TAG, "There was an error finishing the fling event", e);
            }
        }
    }

    private void fadeOutHighlight() {
        animateHighlight(false);
    }

    private void updateHighlightColor(ValueAnimator animation) {
        highlightPaint.setColor((int) animation.getAnimatedValue());
        invalidate();
    }

    private void onHighlightEnd() {
        colorAnimator = null;
        highlighting = false;
        invalidate();
    }

    private void goToNextPage() {
        pageFlipListener.nextPage();
    }

    private void goToPreviousPage() {
        pageFlipListener.previousPage();
    }

    /**
     * For a forward fling, the last line of the current page becomes the top line; for a backward
     * fling, the first line becomes the bottom line. Example: pageBottom 1800 with 40px lines
     * scrolls to 1760. If there is no text view, the line height falls back to 1dp. Because smooth
     * scrolling is turned off in onAttachedToWindow, the scroll happens at once.
     */
    private void flingToPage(int velocityY) {
        try {
            int lineHeight = (int) App.dpToPx(1, getResources());
            if (pageFlipListener != null) {
                TextView text = pageFlipListener.getTextView();
                if (text != null) {
                    lineHeight = text.getLineHeight();
                }
            }
            int targetY;
            if (velocityY > 0) {
                targetY = pageBottom - lineHeight;
            } else {
                int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                targetY = pageTop - viewHeight + lineHeight;
            }
            smoothScrollTo(getScrollX(), targetY);
            animateHighlight(true);
            if (Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                Log.debug(TAG, "Fling to " + (velocityY > 0 ? "next" : "prev") + " page, velocity=" + velocityY);
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.exception(TAG, "There was an error handling the fling event", e);
            }
        }
    }

    /**
     * Scale during the gesture is relative to the zoom at its start, so the limits are divided by
     * initialScale to keep the absolute scale between 1 and 4. Example: initialScale 2 gives
     * relative limits 0.5 to 2. The text view is only scaled visually during the gesture; at the
     * end the absolute scale is passed to applyZoom.
     */
    private class PinchZoomListener implements TouchScaleDetector.ScaleListener {
        private ZoomPanHandler zoomState;
        float pivotX;
        float pivotY;
        private int panX;
        private float initialScale;
        private float maxScale;
        private float minScale;
        private float scale = 1.0f;
        private int initialPanX;

        private void onPostScaleReset(TextView child) {
            resetScale(child);
        }

        private void resetScale(TextView child) {
            try {
                child.setScaleX(1.0f);
                child.setScaleY(1.0f);
                if (zoomState != null) {
                    zoomState.setPanOffset(0);
                }
            } catch (Exception e) {
                if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.exception(TAG, "There was an error resetting the scale on onScaleEnd.", e);
                }
            }
        }

        @Override
        public boolean onScale(TouchScaleDetector detector) {
            try {
                if (pageFlipListener == null) return true;
                View child = pageFlipListener.getTextView();
                if (child == null) return true;

                scale *= detector.getScaleFactor();
                scale = Math.max(minScale, Math.min(scale, maxScale));

                child.setScaleX(scale);
                child.setScaleY(scale);

                // Horizontal pan is how far the pinch focus has moved since onScaleBegin.
                panX = (int) (detector.getFocusX() - pivotX);

                if (zoomState != null) {
                    zoomState.setPanOffset(panX);
                    child.invalidate();
                }
                if (Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                    Log.debug(TAG, "Scale factor=" + scale + ", panX=" + panX);
                }
            } catch (Exception e) {
                if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.exception(TAG, "There was an error handling the onScale event.", e);
                }
            }

            return true;
        }

        @Override
        public void onScaleEnd(TouchScaleDetector detector) {
            try {
                if (pageFlipListener == null) return;
                TextView child = pageFlipListener.getTextView();
                if (child == null) return;

                scale *= detector.getScaleFactor();
                scale = Math.max(minScale, Math.min(scale, maxScale));

                // Converts the gesture pan to an absolute pan by adding the pan at gesture start
                // and subtracting half the start padding.
                panX += initialPanX - getPaddingStart() / 2;

                // Converts back to an absolute scale between 1 and 4; at exactly 1 any pan is
                // dropped.
                scale = Math.max(1f, Math.min(scale * initialScale, 4f));
                if (scale == 1f) {
                    panX = 0;
                }

                // Posted, so the visual scale is cleared only after applyZoom below has run.
                child.post(() -> onPostScaleReset(child));

                pageFlipListener.applyZoom(scale, panX);
                if (Log.isLoggable(TAG, android.util.Log.DEBUG))
                    Log.debug(TAG, "Scale ended, finalScale=" + scale + ", panX=" + panX);
            } catch (Exception e) {
                if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.exception(TAG, "There was an error handling the onScaleEnd event.", e);
                }
            } finally {
                // Cleared even on an early return or an error, so later touches are not all
                // swallowed by the pinch branch.
                pinching = false;
            }
        }

        @Override
        public boolean onScaleBegin(TouchScaleDetector detector) {
            try {
                if (Log.isLoggable(TAG, android.util.Log.INFO)) {
                    Log.info(TAG, "Pinch zoom started.");
                }
                // Quickly fades out any fling highlight left from a previous gesture.
                fadeHighlight(false);
                if (pageFlipListener == null) return true;
                View child = pageFlipListener.getTextView();
                if (child == null) return true;
                pivotX = detector.getFocusX();
                pivotY = detector.getFocusY();
                child.setPivotX(getWidth() / 2f);
                // Pivot is the horizontal center and the pinch focus in content coordinates
                // (scrollY plus the focus Y).
                child.setPivotY(getScrollY() + pivotY);
                pinching = true;
                scale = 1.0f;
                zoomState = pageFlipListener.beginZoom(pivotX, pivotY);
                initialScale = pageFlipListener.getZoomScale();
                minScale = 1.0f / initialScale;
                maxScale = 4.0f / initialScale;
                initialPanX = pageFlipListener.getPanX();
                if (Log.isLoggable(TAG, android.util.Log.DEBUG))
                    Log.debug(TAG, "Scale started, initialScale=" + initialScale + ", panX=" + initialPanX);
            } catch (Exception e) {
                if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.exception(TAG, "There was an error handling the onScaleBegin event.", e);
                }
            }
            return true;
        }
    }

    /**
     * The pinch detector exists only if the preference was on at construction. The built-in
     * scrollbar is replaced by the thumb. Both highlight colors share the page-highlight RGB, with
     * alpha 64 and 0, so the fade changes only opacity.
     */
    private void init() {
        if (AppPrefs.isEnablePinchZoom()) {
            scaleDetector = new TouchScaleDetector(getContext(), new PinchZoomListener());
        }
        setVerticalScrollBarEnabled(false);

        setScrollContainer(true);
        fastScroll = new FastScrollThumb(this);
        highlightPaint.setStyle(Paint.Style.FILL);
        Context context = getContext();
        int highlightColor = context.getColor(ColorRes.pageHighlight);
        this.highlightColor = ColorUtils.setAlphaComponent(highlightColor, 64);
        this.transparentColor = ColorUtils.setAlphaComponent(highlightColor, 0);
    }

    /**
     * The labels are looked up in onAttachedToWindow, so this must be called after the view is
     * attached.
     */
    public void bindPages(PageFlipListener listener) {
        pageFlipListener = listener;
        this.nextLabel.setText(listener.getNextTitle());
        this.prevLabel.setText(listener.getPreviousTitle());
    }

    public interface PageFlipListener {
        void nextPage();
        String getNextTitle();
        Layout getTextLayout();
        TextView getTextView();
        String getPreviousTitle();
        boolean hasPrevious();
        void previousPage();
        ZoomPanHandler beginZoom(float pivotX, float pivotY);
        float getZoomScale();
        int getPanX();
        void applyZoom(float scaleFactor, int panX);
        void onScrolled(int top);
        boolean hasNext();
    }

    public ZoomableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return true;
    }

    /**
     * The thumb is positioned before super.draw so the overlay draws it in its current place. The
     * highlight band is painted after the content, over the text. Drawing errors show a message
     * instead of propagating.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        try {
            fastScroll.layoutThumb();
            super.draw(canvas);
            if (highlighting) {
                canvas.drawRect(0, pageTop, getWidth(), pageBottom, highlightPaint);
            }
        } catch (OutOfMemoryError e) {
            DialogHelper.showMessage(StringIds.outOfMemoryError);
        } catch (Exception e) {
            CrashReporter.report(e);
            DialogHelper.showMessage(StringIds.unexpectedError);
        }
    }

    @Override
    public void fling(int velocityY) {
        int velocity = Math.abs(velocityY);
        // In one-page mode, flings below 15000 px/s move one page (e.g. 8000), while faster ones
        // (e.g. -20000) scroll normally.
        if (AppPrefs.onePageFling && velocity < 15_000) {
            flingToPage(velocityY);
        } else {
            super.fling(velocityY);
        }
    }

    public int getScrollOffset() {
        return computeVerticalScrollOffset();
    }

    /**
     * Adds padding to the content range; FastScrollThumb relies on this total when it subtracts
     * the view height.
     */
    public int getScrollRange() {
        return computeVerticalScrollRange() + getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup parent = (ViewGroup) getParent();
        nextLabel = parent.findViewById(IdRes.nextPageLabel);
        prevLabel = parent.findViewById(IdRes.prevPageLabel);
        setSmoothScrollingEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pageFlipListener != null) {
            View child = pageFlipListener.getTextView();
            if (child != null) {
                // Keeps the text at least as tall as the viewport.
                child.setMinimumHeight(getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The first scroll after a touch down prepared by prepareFling turns the highlight on.
        if (flipPending) {
            highlighting = true;
        }
        fastScroll.updateThumb();
        if (pageFlipListener != null) {
            pageFlipListener.onScrolled(t);
        }
    }

    @SuppressWarnings("unused")
    public void setPageFlipListener(PageFlipListener listener) {
        pageFlipListener = listener;
    }

    /**
     * While translating, the scroll is passed through unchanged. Otherwise, overscroll beyond the
     * range plus maxOverScrollY arms a flip once it exceeds height/6, is capped at height/5, and
     * moves the matching label. Example: height 1200 gives a zone of 200 and a cap of 240. Pulling
     * 120px past the bottom with a 60px label gives a translation of 60×(−0.5)−60 = −90.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (translating) {
            onOverScrolled(scrollX, scrollY, true, true);
            return true;
        }
        final int measuredHeight = getMeasuredHeight();
        int newscrollY = scrollY + deltaY;
        int top = -maxOverScrollY;
        int bottom = maxOverScrollY + scrollRangeY;
        int targetTranslate = measuredHeight / 5;
        int changeZone = measuredHeight / 6;
        boolean snapTop = false;
        // Reset on every call, so a flip happens only if the last scroll before release was still
        // past the change zone.
        overscrollState = 0;
        Context context = getContext();
        if (newscrollY > bottom) {
            TextView label;
            // Needs !touchEnded so overscroll produced after release cannot arm a flip.
            boolean willChange = !touchEnded && newscrollY > bottom + changeZone;
            if (willChange) {
                overscrollState = -1;
                label = nextLabel;
                label.setTextColor(context.getColor(ColorRes.pageLabelActive));
            } else {
                label = nextLabel;
                label.setTextColor(context.getColor(ColorRes.pageLabel));
            }
            int targetOffset = bottom + targetTranslate;
            if (newscrollY > targetOffset) {
                newscrollY = targetOffset;
                snapTop = true;
            }
            float diff = bottom-newscrollY;
            float translate = nextLabel.getMeasuredHeight() * (diff / targetTranslate) + (diff / 2);
            nextLabel.setTranslationY(translate);
        } else {
            nextLabel.setTranslationY(0);
        }
        if (newscrollY < top) {
            TextView header;
            boolean willChange = !touchEnded && newscrollY < top - changeZone;
            if (willChange) {
                overscrollState = 1;
                header = prevLabel;
                header.setTextColor(context.getColor(ColorRes.pageLabelActive));
            } else {
                header = prevLabel;
                header.setTextColor(context.getColor(ColorRes.pageLabel));
            }
            int targetOffset = top - targetTranslate;
            if (newscrollY < targetOffset) {
                newscrollY = targetOffset;
                snapTop = true;
            }
            float diff = top - newscrollY;
            float translate = prevLabel.getMeasuredHeight() * (diff / targetTranslate) + (diff / 2);
            prevLabel.setTranslationY(translate);
        } else {
            prevLabel.setTranslationY(0);
        }
        // Reports the scroll as clamped in Y only when the cap was hit.
        onOverScrolled(scrollX, newscrollY, false, snapTop);
        return false;
    }

    private void fadeHighlight(boolean fade) {
        animateHighlight(fade);
    }


    /**
     * A nonzero label translation shows which edge was pulled. The previous-page edge scrolls to
     * 0; the next-page edge scrolls to the range minus three times the bottom padding minus 2. The
     * label is then reset. If neither label is displaced, nothing changes.
     */
    private void snapBack() {
        View child;
        if (prevLabel.getTranslationY() != 0) {
            scrollTo(0, 0);
            child = prevLabel;

        } else if(nextLabel.getTranslationY() != 0) {
            int scrollRange = getScrollRange();
            //Remove padding and a few pixels from the end of the range.
            scrollTo(0, scrollRange - getPaddingBottom() * 3 - 2);
            child = nextLabel;
        } else {
            return;
        }
        child.setTranslationY(0);
    }

    /**
     * Intercepts touches on the scrollbar thumb and secondary pointers, and prepares one-page flings.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            final int action = ev.getActionMasked();

            // The thumb gets the first look; any event it claims is intercepted, and the dragging
            // flag is not set on the final up or cancel.
            if (fastScroll.handleTouch(ev)) {
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    scrollbarDragging = true;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second pointer is always intercepted so onTouchEvent can pass it to the pinch
                // detector.
                return true;
            }
            if (AppPrefs.onePageFling) {
                if (action == MotionEvent.ACTION_DOWN) {
                    prepareFling();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    flipPending = false;
                }
            }
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.exception(TAG, "There was an error handling onInterceptTouchEvent", e);
            }
        }
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // The scale detector sees every event; while pinching, nothing else handles the event.
            if (scaleDetector != null) {
                scaleDetector.onTouchEvent(ev);
                if (pinching) {
                    return true;
                }
            }
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;
            touchEnded = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            // During a thumb drag, every event goes to the thumb; at release the highlight is
            // faded and the drag ends.
            if (scrollbarDragging) {
                fastScroll.handleTouch(ev);
                if (touchEnded) {
                    fadeHighlight(false);
                    scrollbarDragging = false;
                }
                return true;
            } else if (action == MotionEvent.ACTION_MOVE && fastScroll.handleTouch(ev)) {
                scrollbarDragging = true;
                return true;
            }

            if (touchEnded) {
                // On release, an armed bottom pull goes to the next page and an armed top pull to
                // the previous one; each vibrates and snaps back if no page exists. Otherwise the
                // view snaps back and the highlight fades after 10 ms.
                switch (overscrollState) {
                    case -1:
                        overscrollState = 0;
                        fadeHighlight(false);
                        if (pageFlipListener != null && pageFlipListener.hasNext()) {
                            slideOutPage(-1, this::goToNextPage);
                        } else {
                            vibrateAndReset();
                        }
                        break;
                    case 1:
                        overscrollState = 0;
                        fadeHighlight(false);
                        if (pageFlipListener != null && pageFlipListener.hasPrevious()) {
                            slideOutPage(1, this::goToPreviousPage);
                        } else {
                            vibrateAndReset();
                        }
                        break;
                    default:
                        snapBack();
                        postDelayed(this::fadeOutHighlight, 10);
                        break;
                }
            }
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.exception(TAG, "There was an error handling onTouchEvent", e);
            }
        }
        // Returns true after an error so the rest of the gesture still arrives here.
        return true;
    }

    /**
     * Sign -1 moves the text up by a full view height (next page) and +1 moves it down (previous
     * page). The labels are reset, and translating stops overScrollBy from moving them during the
     * change.
     */
    private void slideOutPage(float sign, Runnable onSlide) {
        if (pageFlipListener == null) return;
        View child = pageFlipListener.getTextView();
        if (child == null) return;
        translating = true;
        prevLabel.setTranslationY(0);
        nextLabel.setTranslationY(0);
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(child, "translationY", 0, getMeasuredHeight() * sign);
        slideOut.setDuration(250);
        slideOut.addListener(RunnableAnimatorListener.onEnd(()->finishSlideOut(child, sign, onSlide)));
        slideOut.start();
    }

    private void finishSlideOut(final View child, final float direction, final Runnable onSlide) {
        child.setVisibility(View.INVISIBLE);
        // The listener is registered before onSlide runs, so the layout caused by loading the new
        // page triggers the slide-in with the same direction.
        getViewTreeObserver().addOnGlobalLayoutListener(new LayoutFlipListener(this, direction));
        onSlide.run();
    }

}
