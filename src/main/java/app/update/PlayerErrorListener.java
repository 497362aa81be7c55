/*
 * On any player error, posts a UiUpdateTask of kind 6 for this slide set to the main handler. It
 * returns true to mark the error handled, so MediaPlayer does not then call the completion
 * listener.
 */
package app.update;

import android.media.MediaPlayer;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;
    public final MediaItem slideSet;

    public PlayerErrorListener(MainActivity activity, MediaItem slideSet) {
        this.activity = activity;
        this.slideSet = slideSet;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int i) {
        this.activity.mainHandler.post(new UiUpdateTask(this.activity, this.slideSet, 6));
        return true;
    }
}
