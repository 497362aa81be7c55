/*
 * Deferred start of a fade-in. When it runs, it clears activity.pendingFreezeTask and calls
 * startFadeIn with the stored generation, player and views, passing delay as the fade duration.
 */
package app.update;

import android.media.MediaPlayer;
import android.view.TextureView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class DelayedPlayTask implements Runnable {

    public final MainActivity activity;
    public final int generation;
    public final MediaPlayer player;
    public final TextureView view;
    public final TextureView otherView;
    public final long delay;

    public DelayedPlayTask(MainActivity activity, int generation, MediaPlayer player, TextureView view, TextureView otherView, long delay) {
        this.activity = activity;
        this.generation = generation;
        this.player = player;
        this.view = view;
        this.otherView = otherView;
        this.delay = delay;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        // Cleared first so the activity no longer holds this task as pending; no generation check
        // is made here, and generation is passed on to startFadeIn.
        activity.pendingFreezeTask = null;
        activity.startFadeIn(this.generation, this.player, this.view, this.otherView, this.delay);
    }
}
