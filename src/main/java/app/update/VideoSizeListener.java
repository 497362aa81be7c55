/*
 * Stores the video size the player reports on the activity, then calls applyVideoTransform. Both
 * switch branches are identical, so index does not change the result. Android reports 0 for width
 * and height when there is no video or its size is not yet known, and those zeros are stored too.
 */
package app.update;

import android.media.MediaPlayer;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final int index;
    public final MainActivity activity;

    public VideoSizeListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        switch (this.index) {
            case 0:
                // The width and height are written before applyVideoTransform is called, so that
                // call runs after the new size is already on the activity.
                this.activity.videoWidth = width;
                this.activity.videoHeight = height;
                this.activity.applyVideoTransform();
                break;
            default:
                this.activity.videoWidth = width;
                this.activity.videoHeight = height;
                this.activity.applyVideoTransform();
                break;
        }
    }
}
