package app.update;

import android.media.MediaPlayer;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final int index;

    public PlayerPreparedListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // The index tells the activity which player became ready.
        this.activity.onPlayerPrepared(mediaPlayer, index);
    }
}
