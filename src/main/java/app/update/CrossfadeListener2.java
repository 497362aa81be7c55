package app.update;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.media.MediaPlayer;
import android.view.TextureView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class CrossfadeListener2 extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public final int index;
    public final MediaPlayer player;
    public final TextureView fadingOut;
    public final TextureView fadingIn;
    public final float originalVolume;

    public CrossfadeListener2(MainActivity activity, int index, MediaPlayer player, TextureView fadingOut, TextureView fadingIn, float originalVolume) {
        this.activity = activity; this.index = index; this.player = player; this.fadingOut = fadingOut; this.fadingIn = fadingIn; this.originalVolume = originalVolume;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // The animator reference is released before the staleness check, so even a superseded fade
        // clears it.
        if (activity.fadeAnimator == animation) activity.fadeAnimator = null;
        // Nothing more runs if a newer transition started, the activity is gone, or another player
        // became main.
        if (index != activity.transitionToken || activity.destroyed || activity.mainPlayer != player) return;
        fadingOut.setAlpha(1f);
        fadingIn.setAlpha(0f);
        // Volume restore errors from a player in a bad state are ignored so cleanup continues.
        try { player.setVolume(originalVolume, originalVolume); } catch (RuntimeException ignored) {}
        activity.releaseFadingPlayer();
        activity.videoViewB.setAlpha(0f);
        activity.transitioning = false;
        activity.fadeStarted = false;
        activity.swapped = false;
        MediaItem currentItem = activity.currentPlaylist != null && activity.playlistIndex >= 0 && activity.playlistIndex < activity.currentPlaylist.items.size() ? (MediaItem) activity.currentPlaylist.items.get(activity.playlistIndex) : null;
        // Overlays get the time left in the clip, floored at 0.
        if (currentItem != null) activity.showOverlays(currentItem, index, Math.max(0, player.getDuration() - player.getCurrentPosition()));
        activity.scheduleLoopOrAdvance(player);
        activity.preloadNext(index);
    }
}
