/*
 * Watches a MediaPlayer's info events. On MEDIA_INFO_VIDEO_RENDERING_START it posts a PlaybackStep
 * of kind 2 to mainHandler, and that step calls revealVideo with the stored generation, player and
 * views.
 */
package app.update;

import android.media.MediaPlayer;
import android.view.TextureView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class PlaybackInfoListener implements MediaPlayer.OnInfoListener {
    public final MainActivity activity;
    public final MediaPlayer player;
    public final TextureView view;
    public final TextureView otherView;
    public final int generation;

    public PlaybackInfoListener(MainActivity activity, int generation, MediaPlayer player, TextureView view, TextureView otherView) {
        this.activity = activity;
        this.generation = generation;
        this.player = player;
        this.view = view;
        this.otherView = otherView;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        MainActivity activity = this.activity;
        // First video frame is on screen: reveal it on the main thread.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            activity.mainHandler.post(new PlaybackStep(activity, this.generation, this.player, this.view, this.otherView, 2));
        }
        // Returning false reports the event as not handled; every other info code is ignored.
        return false;
    }
}
