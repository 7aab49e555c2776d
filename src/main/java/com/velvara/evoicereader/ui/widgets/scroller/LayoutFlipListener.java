/*
 * One-shot global-layout listener that removes itself on the next layout of the scroll view, then
 * posts a slide-in of the new page in the stored direction.
 */
package com.velvara.evoicereader.ui.widgets.scroller;

import android.view.ViewTreeObserver;

class LayoutFlipListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ZoomableScrollView scrollView;
    final float direction;

    LayoutFlipListener(ZoomableScrollView scrollView, float direction) {
        this.scrollView = scrollView;
        this.direction = direction;
    }

    @Override
    public void onGlobalLayout() {
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        scrollView.post(()-> runSlideIn(direction));
    }

    private void runSlideIn(float direction) {
        ZoomableScrollView.slideIn(scrollView, direction);
    }
}
