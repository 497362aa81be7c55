/*
 * Takes the decoded images of a catalog item and either lays them out as a paged grid or, when the
 * activity is destroyed or transitionToken no longer equals generation, recycles them. Missing
 * slots on the last page are filled by repeating loaded images. The first page is shown at once,
 * and each later page is posted to mainHandler as a CatalogPageTask at page times the item's
 * duration. One fadeOutItem call is queued to run after all pages. The items and bitmaps lists
 * stay index-aligned throughout, so every page slices both with the same bounds.
 */
package app.update;

import android.graphics.Bitmap;
import android.view.View;

import com.massijoyeria.tvpublicidad.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class CatalogLoadTask implements Runnable {
    public final MainActivity activity;

    /**
     * Value of transitionToken when the load was started; pages are laid out only while the two
     * still match.
     */
    public final int generation;
    /**
     * Decoded images, index-aligned with items; both lists grow in step, so a page's two sublists
     * always line up.
     */
    public final ArrayList bitmaps;
    public final ArrayList items;
    public final MediaItem entry;
    /**
     * Number of products requested; when fewer items loaded, a warning toast is shown after
     * scheduling.
     */
    public final int productCount;

    public CatalogLoadTask(MainActivity activity, int generation, ArrayList bitmaps, ArrayList items, MediaItem entry, int productCount) {
        this.activity = activity;
        this.generation = generation;
        this.bitmaps = bitmaps;
        this.items = items;
        this.entry = entry;
        this.productCount = productCount;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        if (!activity.destroyed && this.generation == activity.transitionToken) {
            ArrayList items = this.items;
            // Returning here also keeps the fill loop below from computing i % 0 when pageCount
            // asks for pages but nothing loaded.
            if (items.isEmpty()) {
                activity.showPlaybackError("No fue posible abrir las imágenes del catálogo.");
                return;
            }

            int loadedCount = items.size();
            MediaItem entry = this.entry;
            // layoutCount is the number of images per page and pageCount the minimum page count.
            // Example: 5 images at 4 per page with pageCount 1 give 2 pages and 8 slots.
            int perPage = entry.layoutCount;
            // The cast to double makes the division round up, so a partial last page still counts;
            // layoutCount must be positive.
            int pages = (int) Math.ceil((double) loadedCount / perPage);
            pages = Math.max(entry.pageCount, pages);
            int totalSlots = pages * perPage;
            // Captured before the loop, so repeats cycle only over the originally loaded images,
            // not over copies already appended.
            int available = items.size();

            // Repeat loaded images until every page is full.
            for (int i = 0; items.size() < totalSlots; ++i) {
                int source = i % available;
                items.add(items.get(source));
                this.bitmaps.add(this.bitmaps.get(source));
            }

            activity.clearCatalogViews();
            // Repeated slots hold the same Bitmap objects, so this list can contain one bitmap
            // more than once.
            activity.bitmapsToRecycle.addAll(this.bitmaps);
            activity.contentLayer.setBackground(MainActivity.backgroundDrawable(entry.catalogTheme));
            // Each page shows for durationSeconds.
            long delay = entry.durationSeconds * 1000L;
            // The sublists are views of the full lists, limited to the first page.
            List pageItems = items.subList(0, Math.min(perPage, items.size()));
            List pageBitmaps = this.bitmaps.subList(0, Math.min(perPage, this.bitmaps.size()));
            activity.showCatalogGrid(pageItems, pageBitmaps, entry.layoutCount, entry.catalogTheme, entry.showTitle, entry.showPrice, false);
            activity.contentLayer.setAlpha(1.0F);
            activity.contentLayer.setVisibility(View.VISIBLE);

            for (int page = 1; page < pages; ++page) {
                int from = page * perPage;
                int to = Math.min(from + perPage, items.size());
                CatalogPageTask pageTask = new CatalogPageTask(activity, this.generation, items, from, to, this.bitmaps, entry);
                activity.frameRunnables.add(pageTask);
                // Example: 3 pages with a 5-second duration post pages 2 and 3 at 5000 and 10000
                // ms.
                activity.mainHandler.postDelayed(pageTask, page * delay);
            }

            // With 3 pages of 5000 ms, the fade-out is scheduled at 15000 ms, after the last page
            // has had its full time.
            activity.fadeOutItem(this.generation, pages * delay, true);
            if (loadedCount < this.productCount) {
                activity.showToast("Algunas imágenes de producto no estuvieron disponibles.", false);
            }
            return;
        }

        // Stale result: the already recycled check keeps a bitmap that was freed elsewhere from
        // being recycled twice.
        for (Object element : this.bitmaps) {
            Bitmap bitmap = (Bitmap) element;
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
