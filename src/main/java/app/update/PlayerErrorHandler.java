package app.update;

import android.media.MediaPlayer;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class PlayerErrorHandler implements MediaPlayer.OnErrorListener {
    public final int index;
    public final MainActivity activity;

    public PlayerErrorHandler(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int i) {
        // Index 0 posts recovery to the main handler. For any other index, a callback from a
        // player that is no longer preloadPlayer leaves the current preload alone. Both branches
        // return true to suppress the completion callback.
        switch (this.index) {
            case 0:
                this.activity.mainHandler.post(new ActivityRunnable(this.activity, 6));
                return true;
            default:
                // Only drop the preloaded player if it is the one that failed
                if (mediaPlayer == this.activity.preloadPlayer) {
                    this.activity.releaseNextPlayer();
                }
                return true;
        }
    }
}
