/*
 * Ends a transition. If generation still matches and the activity is not destroyed, it resets the
 * transition views, clears frameCaptured and transitioning, and, when restart is set, schedules
 * advanceRunnable on mainHandler.
 */
package app.update;

import android.os.Handler;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class ResetTask implements Runnable {

    public final MainActivity activity;
    public final int generation;
    public final long delay;
    public final boolean restart;

    /**
     * The argument order, generation, delay, activity and restart, differs from the field order.
     */
    public ResetTask(int generation, long delay, MainActivity activity, boolean restart) {
        this.activity = activity;
        this.generation = generation;
        this.delay = delay;
        this.restart = restart;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        if (this.generation == activity.transitionToken && !activity.destroyed) {
            activity.resetTransitionViews();
            activity.frameCaptured = false;
            activity.transitioning = false;
            if (this.restart) {
                Handler handler = activity.mainHandler;
                // The advance waits at least 3000 ms: a delay of 500 gives 3000, while 8000 stays
                // 8000.
                long advanceDelay = Math.max(3_000L, this.delay);
                handler.postDelayed(activity.advanceRunnable, advanceDelay);
            }
        }
    }
}
