/*
 * Runs one view step chosen by kind. Kinds 0 and 1 animate an overlay view in or out using the
 * OverlayLayer's enter or exit animation and its transitionMs. Any other kind installs a decoded
 * image as the current frame. Each branch first checks that generation equals transitionToken and
 * the activity is not destroyed. In the image branch, a stale result is recycled, a null bitmap
 * reports an error with the item's title, and a valid bitmap fills frameView, hides both video
 * views, and schedules the overlays and the fade-out for the item's duration.
 */
package app.update;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class ViewUpdateTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final int generation;
    /**
     * For kinds 0 and 1 this is the View to animate; for the image kind it is the decoded Bitmap,
     * possibly null.
     */
    public final Object target;
    /**
     * An OverlayLayer for kinds 0 and 1, and a MediaItem for the image kind.
     */
    public final Object data;

    public ViewUpdateTask(MainActivity activity, int generation, Object target, Object data, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.generation = generation;
        this.target = target;
        this.data = data;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                if (this.generation == activity.transitionToken && !activity.destroyed) {
                    OverlayLayer layer = (OverlayLayer) this.data;
                    long duration = layer.transitionMs;
                    activity.animateTransition((View) this.target, layer.enterAnimation, true, duration);
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                if (this.generation == activity.transitionToken && !activity.destroyed) {
                    OverlayLayer layer = (OverlayLayer) this.data;
                    long duration = layer.transitionMs;
                    activity.animateTransition((View) this.target, layer.exitAnimation, false, duration);
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                Bitmap bitmap = (Bitmap) this.target;
                if (!activity.destroyed && activity.transitionToken == this.generation) {
                    MediaItem item = (MediaItem) this.data;
                    if (bitmap == null) {
                        activity.showPlaybackError("No fue posible abrir la imagen “" + item.title + "”.");
                        return;
                    }

                    // The previous frame is cleared before the new bitmap is stored and shown.
                    activity.clearFrame();
                    activity.frameBitmap = bitmap;
                    activity.frameView.setImageBitmap(bitmap);
                    ImageView frameView = activity.frameView;
                    ImageView.ScaleType scaleType;
                    // "contain" keeps the whole image visible; any other fit value, including
                    // null, crops to fill the view.
                    if ("contain".equals(item.fit)) {
                        scaleType = ImageView.ScaleType.CENTER_INSIDE;
                    } else {
                        scaleType = ImageView.ScaleType.CENTER_CROP;
                    }

                    frameView.setScaleType(scaleType);
                    // Scale is reset to 1 so that earlier scaling of frameView does not carry
                    // over.
                    activity.frameView.setScaleX(1.0F);
                    activity.frameView.setScaleY(1.0F);
                    activity.frameView.setVisibility(View.VISIBLE);
                    activity.frameView.setAlpha(1.0F);
                    // Both video views are made transparent so only the image shows.
                    activity.videoViewA.setAlpha(0.0F);
                    activity.videoViewB.setAlpha(0.0F);
                    // durationSeconds 8 gives 8000 ms, shared by the overlays and the fade-out.
                    long duration = item.durationSeconds * 1000L;
                    activity.showOverlays(item, this.generation, duration);
                    activity.fadeOutItem(this.generation, duration, true);
                    return;
                }

                // Stale result: free the decoded bitmap.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
        }
    }
}
