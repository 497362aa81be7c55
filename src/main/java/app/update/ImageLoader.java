/*
 * Decodes one image item's cached file at a size suited to the screen, then posts the result to
 * mainHandler as a ViewUpdateTask of kind 2. The target size is the stage size, or the display
 * size when the stage is missing or not yet measured, raised to at least 1280x720 in landscape or
 * 720x1280 in portrait. The header is read first to pick a power-of-two sample size. A missing
 * file, an unreadable header or an OutOfMemoryError leaves the bitmap null, and the posted task
 * reports that as an error.
 */
package app.update;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;

import com.massijoyeria.tvpublicidad.MainActivity;

import java.io.File;

public final class ImageLoader implements Runnable {
    public final MainActivity activity;

    public final MediaItem item;
    public final int generation;

    public ImageLoader(MainActivity activity, MediaItem item, int generation) {
        this.activity = activity;
        this.item = item;
        this.generation = generation;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        MainActivity activity = this.activity;
        MediaItem item = this.item;
        File file = item.cachedFile;
        // Zero stands for a missing or unmeasured stage, which falls back to the display metrics
        // below.
        int viewWidth;
        int viewHeight;
        if (file != null && file.isFile()) {
            try {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                boolean portrait = MainActivity.isPortraitOrientation(activity.orientation);
                View stage = activity.stage;
                if (stage == null) {
                    viewWidth = 0;
                } else {
                    viewWidth = stage.getWidth();
                }

                stage = activity.stage;
                if (stage == null) {
                    viewHeight = 0;
                } else {
                    viewHeight = stage.getHeight();
                }

                int minWidth;
                if (portrait) {
                    minWidth = 720;
                } else {
                    minWidth = 1280;
                }

                // Example: landscape with a stage 960 wide gives max(1280, 960) = 1280.
                int targetWidth = Math.max(minWidth, viewWidth > 0 ? viewWidth : metrics.widthPixels);
                int minHeight;
                if (portrait) {
                    minHeight = 1280;
                } else {
                    minHeight = 720;
                }

                int targetHeight = Math.max(minHeight, viewHeight > 0 ? viewHeight : metrics.heightPixels);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Reads only outWidth and outHeight; no pixels are allocated.
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                int sampleSize = 1;
                // Non-positive bounds mean the header could not be read, so the bitmap stays null.
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    // Largest power-of-two downsampling that still covers the target size.
                    while(true) {
                        int nextSampleSize = sampleSize * 2;
                        // Example: a 5120x2880 image with a 1280x720 target accepts 2 (2560x1440)
                        // and 4 (1280x720), then stops at 8 because 640 is under 1280, so
                        // sampleSize is 4.
                        if (bounds.outWidth / nextSampleSize < targetWidth || bounds.outHeight / nextSampleSize < targetHeight) {
                            break;
                        }

                        sampleSize = nextSampleSize;
                    }

                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = sampleSize;
                    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    decodeOptions.inDither = true;
                    // decodeFile returns null for data it cannot decode; that null is reported
                    // like any other failure.
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
                } else {
                    bitmap = null;
                }
            } catch (OutOfMemoryError e) {
                bitmap = null;
            }
        }

        // The main-thread task compares generation with transitionToken.
        activity.mainHandler.post(new ViewUpdateTask(activity, this.generation, bitmap, item, 2));
    }
}
