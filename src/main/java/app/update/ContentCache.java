/*
 * Stores playlist media under one cache directory capped at 1,610,612,736 bytes and keeps the
 * playlist JSON in a separate file. File names are SHA-256 hashes of item key, version and URL, so
 * downloadItemMedia, markCachedFiles and pruneCache all reach the same file through cacheFile,
 * productFile and layerFile without any index. Downloads and the playlist are both written to a
 * .part file and then renamed into place.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.massijoyeria.tvpublicidad.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Handles playlist files, media downloads, and local cache management. */
public final class ContentCache {

    /**
     * 1,610,612,736 bytes is 1.5 × 1024³, the 1,5 GB quoted in the error messages.
     */
    static final long CACHE_MAX_BYTES = 1610612736L;

    // Cache directory and playlist file; when built from an activity they hold the preferences and the activity instead.
    public final Object cacheDir;
    public final Object playlistFile;

    public ContentCache(MainActivity activity, SharedPreferences preferences) {
        playlistFile = activity;
        cacheDir = preferences;
    }

    /**
     * Reads the whole file as UTF-8 text in 16 KiB chunks; once the running total passes 4 MiB
     * (4,194,304 bytes) it throws before writing that chunk.
     */
    public static String readText(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024]; int total = 0, read;
            while ((read = input.read(buffer)) != -1) { total += read; if (total > 4 * 1024 * 1024) throw new IllegalArgumentException("Respuesta demasiado grande."); output.write(buffer, 0, read); }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * A non-empty file already at the hashed path is returned with no network access. Otherwise
     * size is checked against the cap three times: expectedBytes before connecting, the response
     * length after, and the running count while streaming. With 1.4 GB cached, an expectedBytes of
     * 200 MB fails at once; 0 skips that pre-check.
     */
    public File download(String itemKey, String version, String url, long expectedBytes, String accept, String extension, DownloadProgress progress) throws IOException {
        File target = cacheFile(itemKey, version, url, extension); if (target.isFile() && target.length() > 0L) return target;
        if (expectedBytes > CACHE_MAX_BYTES) throw new IllegalArgumentException("El archivo supera el limite local de 1,5 GB.");
        long currentCache = cacheSize(); if (expectedBytes > 0L && currentCache + expectedBytes > CACHE_MAX_BYTES) throw new IllegalStateException("El canal supera el limite local de 1,5 GB.");
        // Download into a temporary .part file and move it into place once complete.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(15_000); connection.setReadTimeout(45_000); connection.setInstanceFollowRedirects(true); connection.setRequestProperty("Accept", accept); connection.setRequestProperty("User-Agent", "Vitrina-TV-Publicidad/2.5.5"); File part = new File(target.getParentFile(), target.getName() + ".part");
        // getContentLength gives -1 when the length is unknown or too big for an int, so the raw
        // Content-Length header is parsed as a long. Usable space must cover the file plus 192
        // MiB: a 100 MiB file needs 292 MiB. progress receives -1 as total when no length was
        // found.
        try { int code = connection.getResponseCode(); if (code < 200 || code >= 300) throw new IllegalStateException("Descarga HTTP " + code); long total = connection.getContentLength(); if (total < 0L) { String contentLength = connection.getHeaderField("Content-Length"); total = -1L; if (contentLength != null) try { total = Long.parseLong(contentLength); } catch (NumberFormatException ignored) {} } if (total > CACHE_MAX_BYTES || (total > 0L && currentCache + total > CACHE_MAX_BYTES)) throw new IllegalStateException("El canal supera el limite local de 1,5 GB."); if (total > 0L && ((File) cacheDir).getUsableSpace() < total + 192L * 1024L * 1024L) throw new IllegalStateException("No hay espacio suficiente en el dispositivo."); try (InputStream input = new BufferedInputStream(connection.getInputStream(), 128 * 1024); BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(part, false), 128 * 1024)) { byte[] buffer = new byte[128 * 1024]; long downloaded = 0L; int read; while ((read = input.read(buffer)) != -1) { downloaded += read; if (currentCache + downloaded > CACHE_MAX_BYTES) throw new IllegalStateException("El canal supera el limite local de 1,5 GB."); output.write(buffer, 0, read); progress.onProgress(downloaded, total); } output.flush(); } if (part.length() <= 0L) throw new IllegalStateException("La descarga llego vacia."); if (target.exists() && !target.delete()) throw new IllegalStateException("No fue posible reemplazar el archivo local."); if (!part.renameTo(target)) throw new IllegalStateException("No fue posible finalizar la descarga."); return target;
        } finally { connection.disconnect(); if (part.exists() && !part.equals(target)) part.delete(); }
    }

    /**
     * A failure on the main media propagates and stops the rest, while each product or layer
     * failure is swallowed and leaves its cachedFile null.
     */
    public void downloadItemMedia(MediaItem item, DownloadProgress progress) throws IOException {
        if (!item.isCatalog()) item.cachedFile = download(item.key, item.version, item.url, item.sizeBytes, item.isVideo() ? "video/*" : "image/*", item.isVideo() ? ".mp4" : ".img", progress);
        int productsCached = 0;
        for (PlaylistProduct product : item.products) {
            // Products pass 0 as expectedBytes, so only the streaming limit applies; the key
            // suffix must match productFile.
            try { product.cachedFile = download(item.key + "|product|" + product.key, product.version, product.url, 0L, "image/*", ".img", progress); productsCached++; } catch (Exception ignored) { product.cachedFile = null; }
        }
        // A catalog has no main file, so it counts as failed only when not a single product image
        // arrived.
        if (item.isCatalog() && productsCached == 0) throw new IllegalStateException("No fue posible descargar las imagenes del catalogo.");
        for (OverlayLayer layer : item.layers) {
            if (!"image".equals(layer.type)) continue;
            try { layer.cachedFile = download(item.key + "|layer|" + layer.key, layer.version, layer.url, layer.sizeBytes, "image/png,image/*", ".png", progress); } catch (Exception ignored) { layer.cachedFile = null; }
        }
    }

    /**
     * Hashes "key|version|url" with SHA-256 into 64 lowercase hex characters; changing any part
     * yields a new name, leaving the old file for pruneCache. If the digest fails, the shorter
     * String.hashCode hex is used instead.
     */
    public File cacheFile(String itemKey, String version, String url, String extension) {
        String source = itemKey + "|" + version + "|" + url;
        try { byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)); StringBuilder hex = new StringBuilder(); for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b)); source = hex.toString(); } catch (Exception ignored) { source = Integer.toHexString(source.hashCode()); }
        return new File((File) cacheDir, source + extension);
    }

    public File layerFile(MediaItem item, OverlayLayer layer) { return cacheFile(item.key + "|layer|" + layer.key, layer.version, layer.url, ".png"); }
    public File productFile(MediaItem item, PlaylistProduct product) { return cacheFile(item.key + "|product|" + product.key, product.version, product.url, ".img"); }

    /**
     * Builds the expected names with the same formulas as downloadItemMedia, then deletes every
     * other regular file directly in the cache directory, leftover .part files included;
     * subdirectories are left alone.
     */
    public void pruneCache(List items) {
        HashSet<String> allowed = new HashSet<>();
        for (MediaItem item : (List<MediaItem>) items) {
            if (!item.isCatalog()) allowed.add(cacheFile(item.key, item.version, item.url, item.isVideo() ? ".mp4" : ".img").getName());
            for (PlaylistProduct product : item.products) allowed.add(productFile(item, product).getName());
            for (OverlayLayer layer : item.layers) if ("image".equals(layer.type)) allowed.add(layerFile(item, layer).getName());
        }
        File[] files = ((File) cacheDir).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && !allowed.contains(file.getName())) file.delete();
        }
    }

    /**
     * Relinks files from a previous run so cached media is usable before any download; only
     * non-empty files count, and references already set are never cleared.
     */
    public void markCachedFiles(Playlist playlist) {
        for (MediaItem item : playlist.items) {
            if (!item.isCatalog()) {
                File file = cacheFile(item.key, item.version, item.url, item.isVideo() ? ".mp4" : ".img");
                if (file.isFile() && file.length() > 0L) item.cachedFile = file;
            }
            for (PlaylistProduct product : item.products) {
                File file = productFile(item, product);
                if (file.isFile() && file.length() > 0L) product.cachedFile = file;
            }
            for (OverlayLayer layer : item.layers) if ("image".equals(layer.type)) {
                File file = layerFile(item, layer);
                if (file.isFile() && file.length() > 0L) layer.cachedFile = file;
            }
        }
    }

    public void writePlaylist(String json) throws IOException {
        File target = (File) playlistFile;
        File tmp = new File(target.getParentFile(), target.getName() + ".part");
        // Syncing the descriptor before the rename puts the JSON bytes on disk before the old list
        // is replaced.
        try (FileOutputStream output = new FileOutputStream(tmp, false)) { output.write(json.getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
        if (target.exists() && !target.delete()) throw new IllegalStateException("No fue posible reemplazar la lista local.");
        if (!tmp.renameTo(target)) throw new IllegalStateException("No fue posible guardar la lista local.");
    }

    /**
     * Sums only top-level regular files and returns 0 if the directory cannot be listed.
     */
    public long cacheSize() { long total = 0L; File[] files = ((File) cacheDir).listFiles(); if (files == null) return 0L; for (File file : files) if (file.isFile()) total += file.length(); return total; }

    /**
     * Prefers app-specific external storage, falling back to internal storage when it is missing
     * or the subdirectory cannot be created; the playlist always lives in internal storage.
     */
    public ContentCache(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        File base = externalFilesDir == null ? context.getFilesDir() : externalFilesDir;
        File contentDir = new File(base, "massi-content");
        cacheDir = !contentDir.exists() && !contentDir.mkdirs() ? context.getFilesDir() : contentDir;
        playlistFile = new File(context.getFilesDir(), "playlist.json");
    }

}
