package app.update;

import java.io.File;

/**
 * One product of a catalog item. cachedFile is the only mutable field and stays null until the
 * cache finds or downloads its image.
 */
public final class PlaylistProduct {
    public final String key;
    public final String title;
    public final String price;
    public final String url;
    public final String version;
    public File cachedFile;

    public PlaylistProduct(String key, String title, String price, String url, String version) {
        this.key = key; this.title = title; this.price = price; this.url = url; this.version = version;
    }
}
