/*
 * Drives one crossfade step per animation frame. The animated value, expected between 0 and 1,
 * sets the incoming view's alpha and the player's volume, while otherView and
 * activity.fadingPlayer get the complement. Updates stop once generation is stale, the activity is
 * destroyed, or player is no longer mainPlayer.
 */
package app.update;

import android.animation.ValueAnimator;
import android.media.MediaPlayer;
import android.view.TextureView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class CrossfadeListener implements ValueAnimator.AnimatorUpdateListener {

    public final MainActivity activity;
    public final int generation;
    public final MediaPlayer player;
    public final TextureView view;
    public final TextureView otherView;
    public final float volume;

    public CrossfadeListener(MainActivity activity, int generation, MediaPlayer player, TextureView view, TextureView otherView, float volume) {
        this.activity = activity;
        this.generation = generation;
        this.player = player;
        this.view = view;
        this.otherView = otherView;
        this.volume = volume;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        MainActivity activity = this.activity;
        if (this.generation == activity.transitionToken && !activity.destroyed && this.player == activity.mainPlayer) {
            // Example: progress 0.25 with volume 0.8 gives incoming alpha 0.25 and volume 0.2, and
            // outgoing alpha 0.75 and volume 0.6.
            float progress = (Float) animator.getAnimatedValue();
            this.view.setAlpha(progress);
            float remaining = 1.0F - progress;
            this.otherView.setAlpha(remaining);
            float incomingVolume = progress * this.volume;

            // setVolume can throw IllegalStateException, a RuntimeException, when the player is in
            // a bad state; the volume change for this frame is dropped while the alpha fade goes
            // on.
            try {
                this.player.setVolume(incomingVolume, incomingVolume);
            } catch (RuntimeException e) {
            }

            // Read every frame because it may be null when nothing is fading out.
            MediaPlayer fadingPlayer = activity.fadingPlayer;
            if (fadingPlayer != null) {
                float outgoingVolume = this.volume * remaining;

                try {
                    fadingPlayer.setVolume(outgoingVolume, outgoingVolume);
                } catch (RuntimeException e) {
                }
            }
        }
    }
}
