/*
 * Sizes each image decode to one cell of the grid the slide set fills, decodes every product
 * image, and keeps only the ones that decode. The kept bitmaps and their products go to a
 * CatalogLoadTask posted on the main handler.
 */
package app.update;

import android.graphics.Bitmap;

import com.massijoyeria.tvpublicidad.MainActivity;

import java.util.ArrayList;

/**
 * Decodes the images of one slide set and posts them to the main handler. generation and
 * productCount pass through unchanged.
 */
public final class SlideThumbsTask implements Runnable {
    public final MainActivity activity;
    public final MediaItem slideSet;
    public final int generation;
    public final int productCount;

    public SlideThumbsTask(MainActivity activity, MediaItem slideSet, int generation, int productCount) {
        this.activity = activity;
        this.slideSet = slideSet;
        this.generation = generation;
        this.productCount = productCount;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        ArrayList<PlaylistProduct> usableItems = new ArrayList<>();
        ArrayList<Bitmap> loadedBitmaps = new ArrayList<>();
        MediaItem current = this.slideSet;
        boolean isPortrait = MainActivity.isPortraitOrientation(mainActivity.orientation);
        int columns = MainActivity.columnsFor(current.layoutCount, isPortrait);
        // Rows are layoutCount divided by columns, rounded up, with a minimum of 1. For example, 5
        // items in 3 columns gives 2 rows, and 0 items gives 1 row.
        int rows = Math.max(1, (int) Math.ceil(((double) current.layoutCount) / columns));
        // Decode each image at roughly the size of one grid cell
        int targetWidth = Math.max(320, mainActivity.getResources().getDisplayMetrics().widthPixels / columns);
        int targetHeight = Math.max(240, mainActivity.getResources().getDisplayMetrics().heightPixels / rows);
        for (PlaylistProduct product : current.products) {
            Bitmap bitmapForProduct = MainActivity.decodeScaledBitmap(product.cachedFile, targetWidth, targetHeight);
            // A product whose image fails to decode is left out of both lists, so they stay
            // index-aligned, and usableItems can end up shorter than products.
            if (bitmapForProduct != null) {
                usableItems.add(product);
                loadedBitmaps.add(bitmapForProduct);
            }
        }
        mainActivity.mainHandler.post(new CatalogLoadTask(mainActivity, this.generation, loadedBitmaps, usableItems, current, this.productCount));
    }
}
