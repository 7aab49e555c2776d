// Stand-in for androidx.viewpager.widget.ViewPager (androidx.viewpager, not served as a jar).
// A horizontal pager: the adapter's pages sit side by side, one page wide each, and the pager
// scrolls to show the current one. Pages within the offscreen limit of the current page are kept,
// others are destroyed. A horizontal drag moves the pages and, on release, settles on the nearest
// page (or the next one in the direction of a fling). setCurrentItem jumps straight to the page.
// A PagerTabStrip child (from the layout) stays fixed at the top (or bottom, by its
// layout_gravity) above the pages and shows their titles. Listeners hear onPageSelected,
// onPageScrolled and onPageScrollStateChanged as the pages move.
package androidx.viewpager.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the instantiated pages in items, and each path that changes the current page (setAdapter,
 * setCurrentItem, a drag's settle) calls populate so the pages around it exist, then tells the
 * PagerTabStrip through updateTitles. Unlike the library's ViewPager, every page is exactly one
 * pager width, since the adapter is never asked for a page width, and the only decor child is a
 * PagerTabStrip, found by its class rather than by a decor annotation.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * These scroll states are private here, while the library exposes them as public constants
     * with the same values 0, 1 and 2.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    /** A page the adapter has instantiated: its key object and position. */
    private static final class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<ItemInfo> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private PagerAdapter adapter;
    private int curItem;
    private int offscreenPageLimit = 1;
    private PagerTabStrip tabStrip;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;
    private VelocityTracker velocityTracker;
    private ValueAnimator settleAnimator;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledPagingTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        setFocusable(true);
    }

    // ---- adapter, current item, listeners

    /** Replaces the adapter: the old pages are destroyed and the pager starts at page 0. */
    public void setAdapter(PagerAdapter adapter) {
        stopSettling();
        if (this.adapter != null) {
            for (ItemInfo ii : items) {
                this.adapter.destroyItem(this, ii.position, ii.object);
            }
            items.clear();
        }
        this.adapter = adapter;
        curItem = 0;
        scrollTo(0, 0);
        populate();
        updateTabStrip();
        requestLayout();
    }

    public int getCurrentItem() {
        return curItem;
    }

    /** Shows page item (kept within the adapter's range) and tells the listeners if it changed. */
    public void setCurrentItem(int item) {
        // The library's setCurrentItem(int) animates to the page once the pager has been laid out;
        // here it always jumps, so listeners never see a settling state from this call.
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        stopSettling();
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != curItem;
        curItem = item;
        populate();
        scrollTo(curItem * pageWidth(), 0);
        setScrollState(SCROLL_STATE_IDLE);
        if (changed) {
            dispatchPageSelected(item);
        }
    }

    /** Pages kept on each side of the current one (at least 1). */
    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    private void dispatchPageSelected(int position) {
        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
            l.onPageSelected(position);
        }
        updateTabStrip();
    }

    private void setScrollState(int state) {
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
            l.onPageScrollStateChanged(state);
        }
    }

    /**
     * Package-private here so PagerTabStrip can read the adapter; the library's getAdapter is
     * public.
     */
    PagerAdapter getAdapter() {
        return adapter;
    }

    private void updateTabStrip() {
        if (tabStrip != null) {
            tabStrip.updateTitles(this, curItem);
        }
    }

    // ---- pages

    /** Instantiates the pages within the offscreen limit of the current one; destroys the rest. */
    private void populate() {
        // Unlike the library, no startUpdate, setPrimaryItem or finishUpdate calls frame these
        // changes, so an adapter that relies on them is never told.
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int first = Math.max(0, curItem - offscreenPageLimit);
        int last = Math.min(count - 1, curItem + offscreenPageLimit);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            if (ii.position < first || ii.position > last) {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = first; pos <= last; pos++) {
            if (infoForPosition(pos) == null) {
                items.add(new ItemInfo(adapter.instantiateItem(this, pos), pos));
            }
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private boolean isDecor(View child) {
        return child instanceof PagerTabStrip;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof PagerTabStrip) {
            tabStrip = (PagerTabStrip) child;
            updateTabStrip();
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == tabStrip) {
            tabStrip = null;
        }
    }

    // ---- measure and layout

    private int pageWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private int maxScrollX() {
        return adapter == null ? 0 : Math.max(0, adapter.getCount() - 1) * pageWidth();
    }

    private static boolean isBottom(View child) {
        LayoutParams lp = child.getLayoutParams();
        return lp instanceof FrameLayout.LayoutParams
                && (((FrameLayout.LayoutParams) lp).gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && isDecor(child)) {
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST));
                childHeight -= child.getMeasuredHeight();
            }
        }
        childHeight = Math.max(0, childHeight);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && !isDecor(child)) {
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();
        int decorLeft = getScrollX() + getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && isDecor(child)) {
                int h = child.getMeasuredHeight();
                if (isBottom(child)) {
                    child.layout(decorLeft, bottom - h, decorLeft + child.getMeasuredWidth(), bottom);
                    bottom -= h;
                } else {
                    child.layout(decorLeft, top, decorLeft + child.getMeasuredWidth(), top + h);
                    top += h;
                }
            }
        }
        int pageWidth = width - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || isDecor(child)) {
                continue;
            }
            ItemInfo ii = adapter == null ? null : infoForChild(child);
            if (ii != null) {
                int left = getPaddingLeft() + ii.position * pageWidth;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
        if (!dragging && settleAnimator == null) {
            scrollTo(curItem * pageWidth, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The decor stays in place while the pages move under it.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDecor(child)) {
                child.offsetLeftAndRight(l + getPaddingLeft() - child.getLeft());
            }
        }
        int pageWidth = pageWidth();
        if (pageWidth > 0) {
            int position = l / pageWidth;
            int offsetPixels = l - position * pageWidth;
            float offset = (float) offsetPixels / pageWidth;
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageScrolled(position, offset, offsetPixels);
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new FrameLayout.LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof FrameLayout.LayoutParams;
    }

    // ---- dragging

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (adapter == null) {
            return false;
        }
        return direction < 0 ? getScrollX() > 0 : getScrollX() < maxScrollX();
    }

    /** Whether a page view under (x, y) can itself scroll horizontally against dx. */
    private boolean childCanScroll(View v, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + scrollX - child.getLeft();
                int cy = y + scrollY - child.getTop();
                if (child.getVisibility() == VISIBLE && cx >= 0 && cx < child.getWidth()
                        && cy >= 0 && cy < child.getHeight()
                        && (child.canScrollHorizontally(-dx) || childCanScroll(child, dx, cx, cy))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            downY = ev.getY();
            dragging = false;
            if (settleAnimator != null) {
                // Catch the pages while they settle.
                stopSettling();
                startDrag();
            }
            trackVelocity(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            trackVelocity(ev);
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                if (childCanScroll(this, (int) dx, (int) ev.getX(), (int) ev.getY())) {
                    return false;
                }
                lastX = ev.getX();
                startDrag();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            endTracking();
            dragging = false;
            break;
        default:
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            stopSettling();
            downX = lastX = ev.getX();
            downY = ev.getY();
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                lastX = ev.getX();
                startDrag();
            }
            if (dragging) {
                float x = ev.getX();
                int target = Math.round(getScrollX() + lastX - x);
                lastX = x;
                scrollTo(Math.max(0, Math.min(target, maxScrollX())), 0);
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (dragging) {
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                settle(targetPage(velocityTracker.getXVelocity()));
            }
            endTracking();
            dragging = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                settle(curItem);
            }
            endTracking();
            dragging = false;
            return true;
        default:
            return true;
        }
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void endTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** The page to settle on: the next one in a fling's direction, else the nearest. */
    private int targetPage(float velocityX) {
        int pageWidth = pageWidth();
        if (pageWidth == 0) {
            return curItem;
        }
        int position = getScrollX() / pageWidth;
        float offset = (float) (getScrollX() - position * pageWidth) / pageWidth;
        int target;
        // The library also requires the drag to have covered a minimum fling distance; here speed
        // alone picks the next page, so a short quick flick still turns it.
        if (Math.abs(velocityX) > minFlingVelocity) {
            target = velocityX < 0 ? position + 1 : position;
        } else {
            // The library rounds with 0.4 or 0.6 depending on the drag direction relative to the
            // current page; here a slow release always turns at exactly half a page, e.g. an
            // offset of 0.45 stays on position.
            target = offset > 0.5f ? position + 1 : position;
        }
        return Math.max(0, Math.min(target, adapter.getCount() - 1));
    }

    /** Animates the pages to page item, which becomes the current one. */
    private void settle(int item) {
        boolean changed = item != curItem;
        curItem = item;
        populate();
        int from = getScrollX();
        int to = item * pageWidth();
        if (changed) {
            dispatchPageSelected(item);
        }
        if (from == to) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        settleAnimator = ValueAnimator.ofInt(from, to);
        settleAnimator.setDuration(Math.min(600, 100 + Math.abs(to - from) * 400 / Math.max(1, pageWidth())));
        settleAnimator.setInterpolator(new DecelerateInterpolator());
        settleAnimator.addUpdateListener(a -> scrollTo((Integer) a.getAnimatedValue(), 0));
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (settleAnimator == animation) {
                    settleAnimator = null;
                }
                if (!cancelled) {
                    setScrollState(SCROLL_STATE_IDLE);
                }
            }
        });
        settleAnimator.start();
    }

    private void stopSettling() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.cancel();
        }
    }
}
