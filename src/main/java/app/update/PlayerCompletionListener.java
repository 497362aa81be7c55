/*
 * Passes a player's completion to activity.onPlaybackFinished. Both switch branches make the same
 * call, so index does not change what happens. The call runs on the player's callback thread and
 * is not posted to the main handler.
 */
package app.update;

import android.media.MediaPlayer;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int index;
    public final MainActivity activity;

    public PlayerCompletionListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.index) {
            case 0:
                this.activity.onPlaybackFinished();
                break;
            default:
                this.activity.onPlaybackFinished();
                break;
        }
    }
}
