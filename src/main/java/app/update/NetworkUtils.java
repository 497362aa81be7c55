package app.update;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's command executor: the main-thread handler every background task posts to, the
 * background executors, and the HTTPS helpers the tasks share.
 */
public final class NetworkUtils {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Pairing, status polls, reports and the app update: short requests that may overlap.
    public final ExecutorService requestExecutor = Executors.newCachedThreadPool();
    // Channel syncs run one after another.
    public final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    // Image and catalog decoding.
    public final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();

    /** Sends one sync report (report=status, token=token) in the background, unless shut down. */
    public void submitRequest(String endpoint, String token, String status, String revision, String error) {
        if (!requestExecutor.isShutdown()) requestExecutor.execute(new ChannelUpdateTask(endpoint, status, token, revision, error, 2));
    }

    public void shutdown() {
        requestExecutor.shutdownNow();
        syncExecutor.shutdownNow();
        decodeExecutor.shutdownNow();
    }

    /** Trimmed, with every trailing "/" dropped; null reads as "". */
    public static String normalizeBaseUrl(String url) {
        String value = url == null ? "" : url.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    public static void requireHttps(URL url) {
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new SecurityException("La dirección remota debe usar HTTPS.");
        }
    }

    /** An https-only connection that asks for JSON and bypasses every cache. */
    public static HttpURLConnection openHttpsConnection(String url) throws IOException {
        URL address = new URL(url);
        requireHttps(address);
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        connection.setRequestProperty("User-Agent", "NOVA-TV-Publicidad/2.5.5");
        return connection;
    }

    /** Adds a throw-away query parameter so no intermediary answers from its cache. */
    public static String addCacheBuster(String url) {
        return url + (url.contains("?") ? "&" : "?") + "_=" + System.currentTimeMillis();
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String readStream(InputStream stream) throws IOException {
        return readText(stream, 1024 * 1024);
    }

    public static String readResponseBody(HttpURLConnection connection) throws IOException {
        return readText(connection.getInputStream(), 1024 * 1024);
    }

    public static String readSmallResponseBody(HttpURLConnection connection) throws IOException {
        return readText(connection.getInputStream(), 64 * 1024);
    }

    /** The channel list, capped at 4 MiB like ContentCache.readText. */
    public static String readRemoteList(HttpURLConnection connection) throws IOException {
        return readText(connection.getInputStream(), 4 * 1024 * 1024);
    }

    /** UTF-8 text, refused once it grows past limit bytes. A null stream reads as "". */
    private static String readText(InputStream stream, int limit) throws IOException {
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int total = 0, read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > limit) throw new IllegalArgumentException("Respuesta demasiado grande.");
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The trimmed message, or the exception's simple class name when it has none. */
    public static String errorMessage(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message.trim();
    }

    /**
     * The JSON saved as playlist.json. A fully prepared list is the payload as received; otherwise
     * only the entries of the ready items stay, each with the id it was parsed under, and the
     * revision is emptied so the next sync fetches the whole list again.
     */
    public static String filterItems(String payload, List<MediaItem> ready, boolean fullyPrepared) throws JSONException {
        if (fullyPrepared) return payload;
        HashSet<String> keys = new HashSet<>();
        for (MediaItem item : ready) keys.add(item.key);
        JSONObject root = new JSONObject(payload);
        JSONArray items = root.optJSONArray("items");
        JSONArray kept = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject entry = items.optJSONObject(i);
            if (entry == null) continue;
            // Same fallback as Playlist.parse, written out so the position change keeps the key.
            String key = entry.optString("id", "").trim();
            if (key.isEmpty()) key = "item-" + i;
            if (keys.contains(key)) kept.put(entry.put("id", key));
        }
        return root.put("items", kept).put("revision", "").toString();
    }
}
