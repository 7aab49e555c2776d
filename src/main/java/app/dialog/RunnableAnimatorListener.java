/*
 * Wraps a Runnable as an animator listener that overrides only onAnimationEnd, so every other
 * callback keeps the adapter's empty default; create and onEnd build the same listener.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener that runs an action when the animation ends.
 */
public class RunnableAnimatorListener extends AnimatorListenerAdapter {
    private final Runnable action;

    private RunnableAnimatorListener(Runnable action) {
        this.action = action;
    }

    public static RunnableAnimatorListener create(Runnable action) {
        return new RunnableAnimatorListener(action);
    }

    public static RunnableAnimatorListener onEnd(Runnable action) {
        return new RunnableAnimatorListener(action);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A cancelled animation also ends, so the action runs then too.
        action.run();
    }
}
