package app.update;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playlist entry. cachedFile is the only mutable field and stays null until the cache finds or
 * downloads the file.
 */
public final class MediaItem {
    public final String key;
    public final String kind;
    public final String label;
    public final String url;
    public final String version;
    public final int priority;
    public final String title;
    public final long sizeBytes;
    public final int durationSec;
    public final int order;
    public final String group;
    public final boolean enabled;
    public final boolean loop;
    public final List<PlaylistProduct> products;
    public final List<OverlayLayer> layers;
    public File cachedFile;

    public MediaItem(String key, String kind, String label, String url, String version, int priority, String title, long sizeBytes, int durationSec, int order, String group, boolean enabled, boolean loop, ArrayList<PlaylistProduct> products, ArrayList<OverlayLayer> layers) {
        this.key = key; this.kind = kind; this.label = label; this.url = url;
        this.version = version; this.priority = priority; this.title = title;
        this.sizeBytes = sizeBytes; this.durationSec = durationSec;
        this.order = order; this.group = group; this.enabled = enabled;
        this.loop = loop;
        // Read-only views over the passed lists, so later changes to those lists still show
        // through. A null list throws here.
        this.products = Collections.unmodifiableList(products);
        this.layers = Collections.unmodifiableList(layers);
    }

    /**
     * Kind matching is exact and case-sensitive. A null kind is neither video nor catalog.
     */
    public final boolean isVideo() { return "video".equals(kind);
}
    public final boolean isCatalog() { return "catalog".equals(kind);
}
}
