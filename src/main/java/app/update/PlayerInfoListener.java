/*
 * When the player reports that it has rendered its first video frame, posts a ProgressTask of kind
 * 1 with this listener's generation to the main handler. Every other info code is ignored, and
 * false is returned in all cases.
 */
package app.update;

import android.media.MediaPlayer;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class PlayerInfoListener implements MediaPlayer.OnInfoListener {
    public final MainActivity activity;
    public final int generation;

    public PlayerInfoListener(MainActivity activity, int generation) {
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int i) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            this.activity.mainHandler.post(new ProgressTask(this.activity, this.generation, 1));
        }
        return false;
    }
}
