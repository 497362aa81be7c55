/*
 * Ends a fade-out for one transition: it clears the transitioning flag, hides the fade layer and
 * can queue the next advance.
 */
package app.update;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class FadeOutListener extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public final int generation;
    public final boolean advanceOnEnd;
    public final long waitMs;

    /**
     * Argument order differs from field order: generation, waitMs, activity, then advanceOnEnd.
     */
    public FadeOutListener(int generation, long waitMs, MainActivity activity, boolean advanceOnEnd) { this.activity = activity; this.generation = generation; this.advanceOnEnd = advanceOnEnd; this.waitMs = waitMs; }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // A stale fade does nothing: generation must still equal the current transition token, and
        // the activity must not be destroyed.
        if (generation != activity.transitionToken || activity.destroyed) return;
        activity.transitioning = false;
        activity.fadeLayer.setVisibility(View.GONE);
        // The wait is floored at 3 s: a waitMs of 1,200 posts after 3,000 ms, while 8,000 keeps
        // 8,000.
        if (advanceOnEnd) activity.mainHandler.postDelayed(activity.advanceRunnable, Math.max(3_000L, waitMs));
    }
}
