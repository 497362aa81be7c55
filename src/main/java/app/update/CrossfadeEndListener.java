/*
 * Finishes a crossfade between two TextureView players once its animator ends, then restarts the
 * normal playback cycle on the activity.
 */
package app.update;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.media.MediaPlayer;
import android.view.TextureView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class CrossfadeEndListener extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public final int generation;
    public final MediaPlayer player;
    public final TextureView view;
    public final TextureView otherView;
    public final float originalVolume;

    public CrossfadeEndListener(MainActivity activity, int generation, MediaPlayer player, TextureView view, TextureView otherView, float originalVolume) {
        this.activity = activity; this.generation = generation; this.player = player; this.view = view; this.otherView = otherView; this.originalVolume = originalVolume;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Cleared before the stale check so a finished animator is never left referenced, even
        // when the rest is skipped.
        if (activity.fadeAnimator == animation) activity.fadeAnimator = null;
        // Skips if a newer transition started, the activity was destroyed, or another player
        // became main.
        if (generation != activity.transitionToken || activity.destroyed || activity.mainPlayer != player) return;
        view.setAlpha(1f);
        otherView.setAlpha(0f);
        try { player.setVolume(originalVolume, originalVolume); } catch (RuntimeException ignored) {}
        activity.releaseFadingPlayer();
        activity.videoViewB.setAlpha(0f);
        activity.transitioning = false;
        activity.fadeStarted = false;
        activity.swapped = false;
        MediaItem currentItem = activity.currentPlaylist != null && activity.playlistIndex >= 0 && activity.playlistIndex < activity.currentPlaylist.items.size() ? activity.currentPlaylist.items.get(activity.playlistIndex) : null;
        // Overlays get the time left in the clip: 30,000 ms duration at position 2,500 gives
        // 27,500, floored at 0. No item is used when playlistIndex falls outside the list.
        if (currentItem != null) activity.showOverlays(currentItem, generation, Math.max(0, player.getDuration() - player.getCurrentPosition()));
        activity.scheduleLoopOrAdvance(player);
        activity.preloadNext(generation);
    }
}
