/*
 * Checks, under Robolectric, the rules the content sync depends on, all fed from the sample
 * playlist in LIST. The first test parses it and expects unknown or out-of-range settings to be
 * replaced by defaults or clamped, and unplayable entries to be dropped. The second rewrites the
 * saved JSON through NetworkUtils.filterItems and parses it again to confirm that keys survive.
 * The third builds a ContentCache on the application context and checks file naming, pruning, the
 * marking of cached items and the size cap on reading text. Each test parses LIST afresh.
 */
package com.massijoyeria.tvpublicidad;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.update.ContentCache;
import app.update.MediaItem;
import app.update.NetworkUtils;
import app.update.Playlist;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules the sync rests on: parsing, the saved list, cache names, pruning and limits. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
    /**
     * Each entry is built to hit a rule: settings out of range or unknown, an image without an id,
     * an http video, an audio entry, a catalog with an ftp product and odd counts, an empty
     * catalog, and an image with a blank text layer plus a layer with an unsupported font, weight,
     * position, animation and colour.
     */
    static final String LIST = "{\"transitionStyle\":\"slide\",\"transitionMs\":9000,\"volume\":140,\"refreshSeconds\":5,"
            + "\"orientation\":\"sideways\",\"background\":\"nope\",\"items\":["
            + "{\"type\":\"image\",\"url\":\"https://cdn.example/a.png\",\"durationSeconds\":1,\"fit\":\"CONTAIN\"},"
            + "{\"id\":\"v\",\"type\":\"video\",\"url\":\"http://cdn.example/v.mp4\"},"
            + "{\"id\":\"x\",\"type\":\"audio\",\"url\":\"https://cdn.example/x.mp3\"},"
            + "{\"id\":\"c\",\"type\":\"catalog\",\"layoutCount\":5,\"pageCount\":0,\"catalogTheme\":\" PINE \",\"products\":["
            + "{\"title\":\"A\",\"imageUrl\":\"https://cdn.example/p.png\"},{\"id\":\"bad\",\"imageUrl\":\"ftp://cdn.example/q.png\"}]},"
            + "{\"id\":\"e\",\"type\":\"catalog\",\"products\":[]},"
            + "{\"id\":\"t\",\"type\":\"image\",\"url\":\"https://cdn.example/t.png\",\"durationSeconds\":900,\"layers\":["
            + "{\"type\":\"text\",\"text\":\" \"},{\"type\":\"text\",\"text\":\"Hola\",\"fontFamily\":\"serif\",\"fontWeight\":500,"
            + "\"x\":120,\"enter\":\"spin\",\"color\":\"rojo\",\"shadowColor\":\"\"}]}]}";

    @Test
    public void parseDefaultsClampsAndDropsWhatItCannotPlay() throws Exception {
        // Only three of the six entries survive: the id-less image, catalog c and image t. The
        // first takes the key item-0 from its position.
        Playlist playlist = Playlist.parse(LIST);
        assertEquals(Arrays.asList("item-0", "c", "t"), Arrays.asList(playlist.items.get(0).key, playlist.items.get(1).key, playlist.items.get(2).key));
        assertEquals(3, playlist.items.size());
        // The unknown style slide falls back to fade, while wipe below comes back as cut, so the
        // fallback depends on the value given.
        assertEquals("fade", playlist.transitionStyle);
        // 9000 ms comes back as 1500, volume 140 as 100 and refreshSeconds 5 as 60. The unknown
        // orientation becomes landscape and the unreadable background becomes the default colour.
        assertEquals(1500, playlist.transitionMs);
        assertEquals(100, playlist.volume);
        assertEquals(60, playlist.refreshSeconds);
        assertEquals("landscape", playlist.orientation);
        assertEquals(0xFFF5F0E7, playlist.background);
        MediaItem image = playlist.items.get(0);
        // A duration of 1 second is raised to 3, and the fit value is lowercased.
        assertEquals(3, image.durationSeconds);
        assertEquals("contain", image.fit);
        MediaItem catalog = playlist.items.get(1);
        // The ftp product is dropped, leaving the id-less one keyed product-0 by its position.
        // layoutCount 5 becomes 6, pageCount 0 becomes 1, and the theme is trimmed and lowercased.
        assertEquals(1, catalog.products.size());
        assertEquals("product-0", catalog.products.get(0).key);
        assertEquals(6, catalog.layoutCount);
        assertEquals(1, catalog.pageCount);
        assertEquals("pine", catalog.catalogTheme);
        MediaItem titled = playlist.items.get(2);
        // 900 seconds is capped at 300 and the blank text layer is dropped. The other layer's
        // unknown font maps to libre-baskerville, weight 500 to 700, x 120 to 95, the unknown
        // entrance to fade and the unreadable colour to the default.
        assertEquals(300, titled.durationSeconds);
        assertEquals(1, titled.layers.size());
        assertEquals("libre-baskerville", titled.layers.get(0).fontFamily);
        assertEquals(700, titled.layers.get(0).fontWeight);
        assertEquals(95, titled.layers.get(0).x);
        assertEquals("fade", titled.layers.get(0).enterAnimation);
        assertEquals(0xFFFFFFFF, titled.layers.get(0).color);
        // An empty background string also yields the default colour.
        assertEquals(0xFFF5F0E7, Playlist.parse("{\"background\":\"\"}").background);
        assertEquals("cut", Playlist.parse("{\"transitionStyle\":\"wipe\"}").transitionStyle);
        // A schema field of 3 makes parse throw instead of returning a list.
        assertThrows(IllegalArgumentException.class, () -> Playlist.parse("{\"schema\":3}"));
    }

    @Test
    public void savedListKeepsOnlyReadyItemsUnderTheirKeys() throws Exception {
        Playlist playlist = Playlist.parse(LIST);
        // When every item is ready, filterItems returns the very same string, which assertSame
        // checks by identity.
        assertSame(LIST, NetworkUtils.filterItems(LIST, playlist.items, true));
        // Keeping only item t with false gives saved text with an empty revision and just that one
        // item.
        String partial = NetworkUtils.filterItems(LIST, List.of(playlist.items.get(2)), false);
        JSONObject saved = new JSONObject(partial);
        assertEquals("", saved.getString("revision"));
        assertEquals(1, saved.getJSONArray("items").length());
        // Parsing the saved text again keeps the id t as the key.
        Playlist reread = Playlist.parse(partial);
        assertEquals("t", reread.items.get(0).key);
        // An entry without an id keeps the key it had at its first position.
        assertEquals("item-0", Playlist.parse(NetworkUtils.filterItems(LIST, List.of(playlist.items.get(0)), false)).items.get(0).key);
    }

    @Test
    public void cacheNamesPruningAndLimits() throws Exception {
        ContentCache cache = new ContentCache(RuntimeEnvironment.getApplication());
        // Cache names are 64 hex digits plus the given suffix. They are equal for equal key,
        // version and URL, and differ when only the version changes.
        File a = cache.cacheFile("k", "1", "https://cdn.example/a.png", ".img");
        assertTrue(a.getName().matches("[a-f0-9]{64}\\.img"));
        assertEquals(a, cache.cacheFile("k", "1", "https://cdn.example/a.png", ".img"));
        assertNotEquals(a, cache.cacheFile("k", "2", "https://cdn.example/a.png", ".img"));

        Playlist playlist = Playlist.parse(LIST);
        MediaItem image = playlist.items.get(0);
        // live and product are files the playlist still needs. stale matches no item, and part is
        // an unfinished download named after a live file.
        File live = cache.cacheFile(image.key, image.version, image.url, ".img");
        File product = cache.productFile(playlist.items.get(1), playlist.items.get(1).products.get(0));
        File stale = new File((File) cache.cacheDir, "old.img");
        File part = new File((File) cache.cacheDir, live.getName() + ".part");
        for (File file : new File[] {live, product, stale, part}) Files.write(file.toPath(), new byte[] {1});
        // Pruning keeps the first two files and deletes the others, including the .part file even
        // though its name starts with a live file's name.
        cache.pruneCache(playlist.items);
        assertTrue(live.isFile() && product.isFile());
        assertFalse(stale.exists() || part.exists());

        // Files found in the cache count as downloaded; the rest drop out of the played list.
        cache.markCachedFiles(playlist);
        // Only the image and the catalog have files on disk here, so withDownloadedItems keeps
        // those two and drops t.
        assertEquals(Arrays.asList(image, playlist.items.get(1)), playlist.withDownloadedItems().items);

        File big = new File((File) cache.cacheDir, "big.json");
        // One byte over 4 MiB makes readText throw IllegalArgumentException.
        Files.write(big.toPath(), new byte[4 * 1024 * 1024 + 1]);
        assertThrows(IllegalArgumentException.class, () -> ContentCache.readText(big));
    }
}
