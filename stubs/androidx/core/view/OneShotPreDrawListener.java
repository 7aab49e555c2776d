// Stand-in for androidx.core.view.OneShotPreDrawListener (androidx.core, not served as a jar):
// runs an action once, on the view's next pre-draw, then unregisters itself (also when the view
// is detached first).
package androidx.core.view;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs the action once, at the view's next pre-draw; to unregister it uses the observer from the
 * latest attach, or the view's current observer if that one is dead.
 */
public final class OneShotPreDrawListener
        implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

    private final View view;
    private ViewTreeObserver observer;
    private final Runnable action;

    private OneShotPreDrawListener(View view, Runnable action) {
        this.view = view;
        this.observer = view.getViewTreeObserver();
        this.action = action;
    }

    public static OneShotPreDrawListener add(View view, Runnable action) {
        if (view == null || action == null) {
            throw new NullPointerException("view and action must not be null");
        }
        OneShotPreDrawListener listener = new OneShotPreDrawListener(view, action);
        view.getViewTreeObserver().addOnPreDrawListener(listener);
        view.addOnAttachStateChangeListener(listener);
        return listener;
    }

    @Override
    public boolean onPreDraw() {
        removeListener();
        action.run();
        return true;
    }

    /** Unregisters without running the action. */
    private void removeListener() {
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        } else {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        observer = v.getViewTreeObserver();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        removeListener();
    }
}
