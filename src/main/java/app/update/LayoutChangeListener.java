/*
 * Reapplies the current orientation whenever the observed view's width or height changes. Moves
 * that keep the same size are ignored, so applyOrientation does not rerun on every layout pass.
 */
package app.update;

import android.view.View;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final MainActivity activity;

    public LayoutChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity activity = this.activity;
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            activity.applyOrientation(activity.orientation);
        }

    }
}
