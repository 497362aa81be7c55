/*
 * Shows one later page of a catalog grid after CatalogLoadTask has scheduled it with a delay. It
 * slices the shared image and bitmap lists from from, inclusive, to to, exclusive, and passes them
 * to showCatalogGrid with the last flag true, while the first page uses false. Nothing is drawn
 * when the activity is destroyed or transitionToken no longer equals generation.
 */
package app.update;

import com.massijoyeria.tvpublicidad.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class CatalogPageTask implements Runnable {

    public final MainActivity activity;

    public final int generation;
    public final ArrayList images;
    public final int from;
    public final int to;
    public final ArrayList bitmaps;
    public final MediaItem entry;

    public CatalogPageTask(MainActivity activity, int generation, ArrayList images, int from, int to, ArrayList bitmaps, MediaItem entry) {
        this.activity = activity;
        this.generation = generation;
        this.images = images;
        this.from = from;
        this.to = to;
        this.bitmaps = bitmaps;
        this.entry = entry;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        if (!activity.destroyed && this.generation == activity.transitionToken) {
            // from and to were clamped to the list size when the task was created, so both
            // sublists have the same bounds.
            List pageImages = this.images.subList(this.from, this.to);
            List pageBitmaps = this.bitmaps.subList(this.from, this.to);
            MediaItem entry = this.entry;
            activity.showCatalogGrid(pageImages, pageBitmaps, entry.layoutCount, entry.catalogTheme, entry.showTitle, entry.showPrice, true);
        }
    }
}
