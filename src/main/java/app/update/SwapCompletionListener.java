/*
 * When playback finishes, posts a PlaybackStep of kind 1 to the main handler. The step carries the
 * generation, the player and both texture views captured at construction. It uses the stored
 * player, not the MediaPlayer passed to the callback.
 */
package app.update;

import android.media.MediaPlayer;
import android.view.TextureView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class SwapCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;
    public final int generation;
    public final MediaPlayer player;
    public final TextureView textureA;
    public final TextureView textureB;

    public SwapCompletionListener(MainActivity activity, int generation, MediaPlayer player, TextureView textureA, TextureView textureB) {
        this.activity = activity;
        this.generation = generation;
        this.player = player;
        this.textureA = textureA;
        this.textureB = textureB;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.activity.mainHandler.post(new PlaybackStep(this.activity, this.generation, this.player, this.textureA, this.textureB, 1));
    }
}
