/*
 * Describes one playlist entry; every field is final except cachedFile, which ContentCache sets
 * after a download or when a cached file is found.
 */
package app.update;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaItem {
    public final String key;
    /**
     * "video" and "catalog" are the kinds tested here; ContentCache fetches any other kind as an
     * image with a .img file.
     */
    public final String kind;
    public final String title;
    public final String url;
    public final String version;
    public final int durationSeconds;
    public final String fit;
    /**
     * Passed to ContentCache.download as the expected size, so a positive value can reject the
     * file against the cache limit before connecting.
     */
    public final long sizeBytes;
    public final int layoutCount;
    public final int pageCount;
    public final String catalogTheme;
    public final boolean showTitle;
    public final boolean showPrice;
    public final List<PlaylistProduct> products;
    public final List<OverlayLayer> layers;
    public File cachedFile;

    public MediaItem(String key, String kind, String title, String url, String version, int durationSeconds, String fit, long sizeBytes, int layoutCount, int pageCount, String catalogTheme, boolean showTitle, boolean showPrice, ArrayList<PlaylistProduct> products, ArrayList<OverlayLayer> layers) {
        this.key = key; this.kind = kind; this.title = title; this.url = url;
        this.version = version; this.durationSeconds = durationSeconds; this.fit = fit;
        this.sizeBytes = sizeBytes; this.layoutCount = layoutCount;
        this.pageCount = pageCount; this.catalogTheme = catalogTheme; this.showTitle = showTitle;
        this.showPrice = showPrice;
        // These are read-only views over the given lists, not copies; null lists throw
        // NullPointerException here.
        this.products = Collections.unmodifiableList(products);
        this.layers = Collections.unmodifiableList(layers);
    }

    public final boolean isVideo() { return "video".equals(kind);
}
    public final boolean isCatalog() { return "catalog".equals(kind);
}
}
