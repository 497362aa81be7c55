/*
 * Marks the preloaded player ready once it finishes preparing, but only while it is still the
 * activity's preloadPlayer for the same preloadIndex and generation. Otherwise the player is
 * released. If it is still referenced as preloadPlayer, the preload fields are reset first so none
 * of them points at a released player.
 */
package app.update;

import android.media.MediaPlayer;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {

    public final MainActivity activity;

    public final int generation;
    /**
     * Compared with activity.preloadIndex to detect a preload that has since been replaced.
     */
    public final int token;

    public PreparedListener(MainActivity activity, int generation, int token) {
        this.activity = activity;
        this.generation = generation;
        this.token = token;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        MainActivity activity = this.activity;
        if (activity.destroyed || this.generation != activity.transitionToken || player != activity.preloadPlayer || activity.preloadIndex != this.token) {
            if (player == activity.preloadPlayer) {
                activity.preloadPlayer = null;
                activity.preloadIndex = -1;
                activity.preloadReady = false;
            }

            player.release();
            return;
        }

        activity.preloadReady = true;
    }
}
