/*
 * Runs one playback step chosen by kind. Kind 1 handles a player swap during a transition: it sets
 * swapped and, if a fade has already started, either completes a cut or restarts the fade-in with
 * a short duration. Every other kind calls revealVideo.
 */
package app.update;

import android.media.MediaPlayer;
import android.view.TextureView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class PlaybackStep implements Runnable {
    /**
     * Selects the branch in run: 1 is the swap step, and any other value reveals the video.
     */
    public final int kind;

    public final MainActivity activity;

    public final int generation;
    public final MediaPlayer player;
    public final TextureView view;
    public final TextureView secondView;

    public PlaybackStep(MainActivity activity, int generation, MediaPlayer player, TextureView view, TextureView secondView, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.generation = generation;
        this.player = player;
        this.view = view;
        this.secondView = secondView;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                this.activity.revealVideo(this.generation, this.player, this.view, this.secondView);
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                // Ignored unless this is still the live activity's current transition, a
                // transition is running, and player is still mainPlayer.
                if (this.generation != activity.transitionToken || activity.destroyed || !activity.transitioning || this.player != activity.mainPlayer) {
                    return;
                }

                // Set before the fadeStarted check, so it stays true even when this step returns
                // early.
                this.activity.swapped = true;
                if (!this.activity.fadeStarted) {
                    return;
                }

                if ("cut".equals(this.activity.currentPlaylist.transitionStyle)) {
                    this.activity.completeCutPlayback(this.generation, this.player, this.view, this.secondView);
                    return;
                }

                // Any pending freeze task is cancelled before the fade-in restarts.
                this.activity.cancelPendingFreeze();
                // Capped at 250 ms: a 1000 ms transition gives 250, while a 100 ms one keeps 100.
                long durationMs = Math.min(250L, this.activity.transitionDurationMs());
                this.activity.startFadeIn(this.generation, this.player, this.view, this.secondView, durationMs);
                break;
            }
            default: {
                this.activity.revealVideo(this.generation, this.player, this.view, this.secondView);
                break;
            }
        }

    }
}
