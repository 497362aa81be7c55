/*
 * Parses a JSON playlist into a Playlist with a read-only list of MediaItem entries, each of which
 * can carry catalog products and overlay layers. Most settings are forced into a fixed set or
 * range instead of being rejected. parse throws only for an unsupported schema number or malformed
 * JSON. Items, products and layers that fail their checks are left out without an error.
 * withDownloadedItems later builds a second Playlist with the same settings, holding only the
 * entries whose cached files are present.
 */
package app.update;

import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Playlist {
    public final String channel;
    public final String revision;
    public final String orientation;
    public final int refreshSeconds;
    public final String transitionStyle;
    public final int transitionMs;
    public final int volume;
    public final int background;
    public final List<MediaItem> items;

    /**
     * Orientation accepts only the two portrait values; anything else, including null, becomes
     * landscape. The item list is wrapped in an unmodifiable view, not copied, so changes the
     * caller makes later to the passed list would still show through.
     */
    public Playlist(String channel, String revision, String orientation, int refreshSeconds,
             String transitionStyle, int transitionMs, int volume, int background,
             ArrayList items) {
        this.channel = channel;
        this.revision = revision;
        this.orientation = "portrait_right".equals(orientation) || "portrait_left".equals(orientation)
                ? orientation : "landscape";
        this.refreshSeconds = refreshSeconds;
        this.transitionStyle = transitionStyle;
        this.transitionMs = transitionMs;
        this.volume = volume;
        this.background = background;
        this.items = Collections.unmodifiableList(items);
    }

    public static Playlist parse(String raw) throws JSONException {
        JSONObject root = new JSONObject(raw);
        // A missing schema counts as 1, and only 1 and 2 are accepted. Other values throw
        // IllegalArgumentException rather than JSONException, so callers must handle both.
        int schema = root.optInt("schema", 1);
        if (schema < 1 || schema > 2) {
            throw new IllegalArgumentException("Versión de lista no compatible.");
        }
        ArrayList parsed = new ArrayList<>();
        // A missing or non-array items field gives an empty item list, not an error.
        JSONArray array = root.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.optJSONObject(i);
                // Non-object entries are skipped, but the index i still drives the fallback ids
                // and titles, so generated names can have gaps.
                if (itemJson == null) continue;
                // The type is trimmed and lower-cased, so IMAGE matches image. Any type other than
                // image, video or catalog leaves item null and the entry is dropped.
                String type = itemJson.optString("type", "").trim().toLowerCase(Locale.ROOT);
                MediaItem item = null;
                if ("image".equals(type) || "video".equals(type) || "catalog".equals(type)) {
                    String url = itemJson.optString("url", "").trim();
                    // Los items de catálogo no validan su URL; se descartan al final
                    // si no tienen productos válidos.
                    boolean urlOk = "catalog".equals(type);
                    if (!urlOk) {
                        Uri uri = Uri.parse(url);
                        // Image and video URLs must parse with an https scheme and a host; for
                        // example, an http URL or a relative path is rejected and the item
                        // dropped.
                        urlOk = "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
                    }
                    if (urlOk) {
                            // Products are collected for every accepted type, not only catalogs.
                            // Each product is kept only if its imageUrl is https with a host.
                            ArrayList products = new ArrayList<>();
                            JSONArray productList = itemJson.optJSONArray("products");
                            if (productList != null) {
                                for (int p = 0; p < productList.length(); p++) {
                                    JSONObject productJson = productList.optJSONObject(p);
                                    if (productJson == null) continue;
                                    PlaylistProduct product = null;
                                    String imageUrl = productJson.optString("imageUrl", "").trim();
                                    Uri imageUri = Uri.parse(imageUrl);
                                    if ("https".equalsIgnoreCase(imageUri.getScheme())
                                            && imageUri.getHost() != null) {
                                        // A missing or blank id falls back to product-p, using the
                                        // position in the products array. A blank version becomes
                                        // 1.
                                        String productId = productJson.optString("id", "product-" + p).trim();
                                        String productVersion = productJson.optString("version", "1").trim();
                                        if (productId.isEmpty()) productId = "product-" + p;
                                        product = new PlaylistProduct(productId,
                                                productJson.optString("title", "Producto").trim(),
                                                productJson.optString("price", "").trim(),
                                                imageUrl, productVersion.isEmpty() ? "1" : productVersion);
                                    }
                                    if (product != null) products.add(product);
                                }
                            }
                            // Un catálogo sin ningún producto válido no se muestra.
                            if ("catalog".equals(type) && products.isEmpty()) {
                                // continue skips to the next entry before item is set, so this
                                // catalog never reaches parsed.
                                continue;
                            }
                            // Overlay layers (opcionales).
                            ArrayList layers = new ArrayList<>();
                            JSONArray layerList = itemJson.optJSONArray("layers");
                            if (layerList != null) {
                                for (int li = 0; li < layerList.length(); li++) {
                                    JSONObject lj = layerList.optJSONObject(li);
                                    if (lj == null) continue;
                                    // Any layer type other than exactly image is treated as text.
                                    // Text layers need non-blank text, and image layers need an
                                    // https URL with a host; anything else is dropped.
                                    String layerType = "image".equals(lj.optString("type")) ? "image" : "text";
                                    String layerText = lj.optString("text", "").trim();
                                    String layerUrl = lj.optString("url", "").trim();
                                    OverlayLayer layer = null;
                                    if (("text".equals(layerType) && !layerText.isEmpty())
                                            || ("image".equals(layerType)
                                            && "https".equalsIgnoreCase(Uri.parse(layerUrl).getScheme())
                                            && Uri.parse(layerUrl).getHost() != null)) {
                                        String fontFamily = lj.optString("fontFamily", "lato");
                                        // Unknown font names fall back to lato. The generic names
                                        // sans, serif and mono map to lato, libre-baskerville and
                                        // roboto.
                                        fontFamily = switch (fontFamily) {
                                            case "bebas-neue","playfair-display","cinzel","great-vibes",
                                                 "marcellus","cormorant-garamond","libre-baskerville",
                                                 "dm-serif-display","oswald","montserrat","raleway",
                                                 "open-sans","lato","poppins","inter","nunito-sans",
                                                 "manrope","bodoni-moda","roboto" -> fontFamily;
                                            case "sans" -> "lato";
                                            case "serif" -> "libre-baskerville";
                                            case "mono" -> "roboto";
                                            default -> "lato";
                                        };
                                        int fontWeight = lj.optInt("fontWeight", 700);
                                        // Only weights 400, 600, 700 and 900 are kept; for
                                        // example, 500 becomes 700.
                                        if (fontWeight != 400 && fontWeight != 600 && fontWeight != 700
                                                && fontWeight != 900) fontWeight = 700;
                                        String textAlign = lj.optString("textAlign", "left");
                                        if (!"center".equals(textAlign) && !"right".equals(textAlign)) textAlign = "left";
                                        int color = Color.WHITE;
                                        try {
                                            // Both exception types are caught, so any color string
                                            // that Color.parseColor cannot read leaves white in
                                            // place.
                                            color = Color.parseColor(lj.optString("color", "#FFFFFF"));
                                        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                                            // Color no válido: se mantiene el blanco.
                                        }
                                        int shadowColor = Color.BLACK;
                                        try {
                                            shadowColor = Color.parseColor(lj.optString("shadowColor", "#000000"));
                                        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                                            // Color no válido: se mantiene el negro.
                                        }
                                        // Each numeric field goes through OverlayLayer.clamp with
                                        // its own bounds, and startMs and endMs share the 0 to
                                        // 300000 bounds. A negative byte count becomes 0 through
                                        // Math.max.
                                        layer = new OverlayLayer(
                                            lj.optString("id", "layer-" + li),
                                            layerType, layerText, layerUrl,
                                            lj.optString("version", "1"),
                                            Math.max(0L, lj.optLong("bytes", 0L)),
                                            OverlayLayer.clamp(lj.optInt("x", 8), 0, 95),
                                            OverlayLayer.clamp(lj.optInt("y", 8), 0, 95),
                                            OverlayLayer.clamp(lj.optInt("width", 45), 5, 100),
                                            fontFamily,
                                            OverlayLayer.clamp(lj.optInt("fontSize", 48), 12, 180),
                                            fontWeight,
                                            lj.optBoolean("fontItalic", false),
                                            textAlign,
                                            color,
                                            shadowColor,
                                            (float) OverlayLayer.clamp(lj.optInt("shadowRadius", 8), 0, 30),
                                            OverlayLayer.normalizeAnimation(lj.optString("enter", "fade")),
                                            OverlayLayer.normalizeAnimation(lj.optString("exit", "fade")),
                                            OverlayLayer.clamp(lj.optInt("transitionMs", 500), 100, 3000),
                                            OverlayLayer.clamp(lj.optInt("startMs", 0), 0, 300000),
                                            OverlayLayer.clamp(lj.optInt("endMs", 0), 0, 300000)
                                        );
                                    }
                                    if (layer != null) layers.add(layer);
                                }
                            }
                            // An unsupported count is rounded up to the next allowed value among
                            // 2, 3, 4, 6, 8, 10 and 12. For example, 1 becomes 2, 5 becomes 6 and
                            // 20 becomes 12, while zero or a negative value becomes 4.
                            int layoutCount = itemJson.optInt("layoutCount", 4);
                            if (layoutCount != 2 && layoutCount != 3 && layoutCount != 4
                                    && layoutCount != 6 && layoutCount != 8
                                    && layoutCount != 10 && layoutCount != 12) {
                            layoutCount = layoutCount > 0
                                        ? layoutCount <= 2 ? 2 : layoutCount <= 3 ? 3
                                        : layoutCount <= 4 ? 4 : layoutCount <= 6 ? 6
                                        : layoutCount <= 8 ? 8 : layoutCount <= 10 ? 10 : 12
                                        : 4;
                            }
                            // maxPages is the number of pages needed to show every product at
                            // layoutCount per page; for example, 9 products at 4 per page gives 3,
                            // and no products still gives 1. It is only the default for pageCount,
                            // which is then held between 1 and 100, so an explicit pageCount can
                            // be larger or smaller than maxPages.
                            int maxPages = Math.max(1, (int) Math.ceil((double) products.size() / layoutCount));
                            int pageCount = Math.max(1, Math.min(100,
                                    itemJson.optInt("pageCount", maxPages)));
                            // The theme is trimmed and lower-cased; anything other than pearl,
                            // pine or editorial becomes pearl.
                            String catalogTheme = itemJson.optString("catalogTheme", "pearl")
                                    .trim().toLowerCase(Locale.ROOT);
                            if (!"pearl".equals(catalogTheme) && !"pine".equals(catalogTheme)
                                    && !"editorial".equals(catalogTheme)) catalogTheme = "pearl";
                            // A blank id falls back to item-i and a blank version to 1. Duration
                            // is held between 3 and 300 seconds, with 10 as the default. Fit can
                            // be contain only for images, compared case-insensitively; video and
                            // catalog items always get cover.
                            item = new MediaItem(
                                    itemJson.optString("id", "item-" + i).trim().isEmpty()
                                            ? "item-" + i
                                            : itemJson.optString("id", "item-" + i).trim(),
                                    type,
                                    itemJson.optString("title", "Contenido " + (i + 1)).trim(),
                                    url,
                                    itemJson.optString("version", "1").trim().isEmpty()
                                            ? "1"
                                            : itemJson.optString("version", "1").trim(),
                                    Math.max(3, Math.min(300, itemJson.optInt("durationSeconds", 10))),
                                    "image".equals(type) && "contain".equalsIgnoreCase(itemJson.optString("fit"))
                                            ? "contain" : "cover",
                                    Math.max(0L, itemJson.optLong("bytes", 0L)),
                                    layoutCount, pageCount, catalogTheme,
                                    itemJson.optBoolean("showTitle", true),
                                    itemJson.optBoolean("showPrice", true),
                                    products,
                                    layers
                            );
                    }
                }
                // Entries rejected by type or URL leave item null and are dropped here, so parsed
                // keeps the JSON order of the entries that pass.
                if (item != null) parsed.add(item);
            }
        }
        // The int default is the opaque ARGB form of the #F5F0E7 string default, so an unreadable
        // color string gives the same background as a missing one.
        int background = 0xFFF5F0E7;
        try {
            background = Color.parseColor(root.optString("background", "#F5F0E7"));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            // Color no válido: se mantiene el fondo por defecto.
        }
        String channel = root.optString("channel", "principal");
        String revision = root.optString("revision", "");
        String orientation = root.optString("orientation", "landscape");
        // The refresh interval is held between 60 and 3600 seconds; for example, 30 becomes 60 and
        // a missing value gives 300.
        int refreshSeconds = Math.max(60, Math.min(3600, root.optInt("refreshSeconds", 300)));
        String transition = root.optString("transitionStyle", "fade");
        // slide, zoom, pine e ivory se muestran como fundido; lo desconocido, como corte.
        if ("slide".equals(transition) || "zoom".equals(transition)
                || "pine".equals(transition) || "ivory".equals(transition)) transition = "fade";
        else if (!"fade".equals(transition) && !"soft".equals(transition)
                && !"quick".equals(transition) && !"cut".equals(transition)
                && !"massi".equals(transition)) transition = "cut";
        // The transition is held between 250 and 1500 ms and the volume between 0 and 100; for
        // example, 100 ms becomes 250 and a volume of 150 becomes 100.
        int transitionMs = Math.max(250, Math.min(1500, root.optInt("transitionMs", 650)));
        int volume = Math.max(0, Math.min(100, root.optInt("volume", 0)));
        return new Playlist(channel, revision, orientation, refreshSeconds, transition, transitionMs, volume, background, parsed);
    }

    /** Copia de la lista que solo conserva los items con sus archivos ya descargados. */
    public final Playlist withDownloadedItems() {
        ArrayList available = new ArrayList<>();
        for (MediaItem item : items) {
            if (item.isCatalog()) {
                // Un catálogo basta con que tenga al menos un producto descargado.
                boolean hasProductFile = false;
                Iterator iterator = item.products.iterator();
                while (iterator.hasNext()) {
                    File file = ((PlaylistProduct) iterator.next()).cachedFile;
                    // The loop stops at the first product file that exists. A zero-length product
                    // file still counts, unlike the length check used for other items.
                    if (file != null && file.isFile()) {
                        hasProductFile = true;
                        break;
                    }
                }
                if (!hasProductFile) continue;
            } else {
                File file = item.cachedFile;
                // A non-catalog item needs a cached file that exists, is a regular file and has a
                // length greater than zero.
                if (file == null || !file.isFile() || item.cachedFile.length() <= 0L) continue;
            }
            available.add(item);
        }
        // All settings are passed through unchanged. The constructor checks orientation again, and
        // it is already one of the accepted values.
        return new Playlist(channel, revision, orientation, refreshSeconds, transitionStyle, transitionMs, volume, background, available);
    }

}
