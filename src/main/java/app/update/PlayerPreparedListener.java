/*
 * Passes the prepared player and the generation captured at construction directly to
 * activity.onPlayerPrepared. Unlike the other player listeners, it does not post to the main
 * handler.
 */
package app.update;

import android.media.MediaPlayer;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final int generation;

    public PlayerPreparedListener(MainActivity activity, int generation) {
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // A prepare from an older generation is ignored by the activity.
        this.activity.onPlayerPrepared(mediaPlayer, generation);
    }
}
