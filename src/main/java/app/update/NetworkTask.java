/*
 * Runs one blocking HTTP GET on a worker thread and hands the result to the main thread. It posts
 * a UiTask or UiUpdateTask on the handler held by the NetworkUtils context object. The kind
 * selects the request: 0 checks a status endpoint for an app update and validates the returned
 * descriptor, 1 fetches the pairing state, and any other value polls the sync status. Inside the
 * try, both success and failure post a task to the handler, so the main-thread side always learns
 * the outcome. Each branch owns its own connection and disconnects it in finally.
 */
package app.update;

import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

import app.update.sync.SyncStatus;

/**
 * Holds the request described by its constructor arguments. context must be a NetworkUtils.
 * payload must be an ItemHolder for kind 0 and a ContentCache for every other kind.
 */
public final class NetworkTask implements Runnable {
    /**
     * 0 = update check, 1 = pairing request, any other value = status poll.
     */
    public final int kind;
    public final Object context;
    public final String url;
    public final Object payload;

    public NetworkTask(Object context, String url, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.url = url;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String baseUrl = url;
                // Results go back through this handler instead of being applied to views from this
                // worker thread.
                Handler uiHandler = ((NetworkUtils) this.context).mainHandler;
                ItemHolder holder = (ItemHolder) payload;
                HttpURLConnection connection = null;
                try {
                    URL endpoint = new URL(NetworkUtils.normalizeBaseUrl(baseUrl).concat("/api/status.php?app-update=1&current=32"));
                    NetworkUtils.requireHttps(endpoint);
                    connection = (HttpURLConnection) endpoint.openConnection();
                    // The connect timeout is 15 s and the read timeout 20 s. A timeout throws into
                    // the catch and is shown as a kind 3 failure.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("User-Agent", "NOVA-TV-Publicidad/2.5.5");
                    int responseCode = connection.getResponseCode();
                    // A non-2xx status becomes an exception, so only a success response body is
                    // parsed.
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new IllegalStateException("El servidor respondió HTTP " + responseCode + ".");
                    }
                    // Fields are read with opt*, so missing keys fall back to defaults. A body
                    // without "available" is treated as "no update".
                    JSONObject updateDescriptor = new JSONObject(NetworkUtils.readResponseBody(connection));
                    boolean updateAvailable = updateDescriptor.optBoolean("available", false);
                    int versionCode = updateDescriptor.optInt("versionCode", 0);
                    // Example: available=true with versionCode=32 is still reported as up to date
                    // through UiTask kind 0. Only versionCode 33 or higher continues.
                    if (!updateAvailable || versionCode <= 32) {
                        uiHandler.post(new UiTask(holder, 0));
                        return;
                    }
                    String versionName = updateDescriptor.optString("versionName", "").trim();
                    String downloadUrl = updateDescriptor.optString("url", "").trim();
                    String sha256 = updateDescriptor.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
                    long bytes = updateDescriptor.optLong("bytes", 0L);
                    // An empty or malformed url makes the URL constructor throw, and that is
                    // reported as a check failure.
                    URL downloadEndpoint = new URL(downloadUrl);
                    NetworkUtils.requireHttps(downloadEndpoint);
                    // The download must use HTTPS and must be on the same host as the status
                    // endpoint, compared case-insensitively. Any other host is rejected.
                    if (!endpoint.getHost().equalsIgnoreCase(downloadEndpoint.getHost())) {
                        throw new SecurityException("La actualización no pertenece al servidor NOVA.");
                    }
                    // The digest must be exactly 64 lowercase hex characters, and the size must be
                    // 1 to 209715200 bytes (200 MiB). For example, bytes=0 or a 63-character
                    // digest throws. versionName is not validated and may be empty.
                    if (!sha256.matches("[a-f0-9]{64}") || bytes <= 0L || bytes > 209715200L) {
                        throw new SecurityException("La información de la actualización no es válida.");
                    }
                    DownloadInfo info = new DownloadInfo(versionName, downloadUrl, sha256, bytes);
                    uiHandler.post(new UiUpdateTask(holder, info, 2));
                } catch (Exception error) {
                    // Every failure above lands here and is shown by kind 3. That includes HTTP
                    // errors, JSON parsing, SecurityException and a bad URL.
                    String message = NetworkUtils.errorMessage(error);
                    uiHandler.post(new UiUpdateTask(holder, message, 3));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            break;
            case 1: {
                String baseUrl = url;
                ContentCache location = (ContentCache) payload;
                Handler handler = ((NetworkUtils) this.context).mainHandler;
                HttpURLConnection connection = null;
                try {
                    URL target = new URL(baseUrl);
                    // The URL is used exactly as given, with no path appended. Only its scheme is
                    // checked, and a non-https scheme throws before any connection is opened.
                    if (!"https".equalsIgnoreCase(target.getProtocol())) {
                        throw new IllegalArgumentException("El servidor de vinculación debe usar HTTPS.");
                    }
                    connection = (HttpURLConnection) target.openConnection();
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(12000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("User-Agent", "NOVA-TV-Publicidad/2.5.5");
                    int status = connection.getResponseCode();
                    // The body of an error response is still read, through getErrorStream, so the
                    // server's own "error" text can be shown.
                    InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                    String body = NetworkUtils.readStream(stream);
                    JSONObject payloadJson = new JSONObject(body);
                    // This fails on a non-2xx status and also on a 2xx body without ok:true. The
                    // server's "error" string becomes the message, otherwise the default text is
                    // used.
                    if (status < 200 || status >= 300 || !payloadJson.optBoolean("ok", false)) {
                        throw new IllegalStateException(payloadJson.optString("error", "El servidor rechazó la vinculación."));
                    }
                    // Absent fields get these defaults: channel "principal", screen name "Pantalla
                    // NOVA", orientation "landscape", and empty code and pairUrl.
                    PairingResult result = new PairingResult(
                            payloadJson.optBoolean("paired", false),
                            payloadJson.optString("code", ""),
                            payloadJson.optString("pairUrl", ""),
                            payloadJson.optString("channel", "principal"),
                            payloadJson.optString("screenName", "Pantalla NOVA"),
                            payloadJson.optString("orientation", "landscape")
                    );
                    handler.post(new UiUpdateTask(location, result, 8));
                } catch (Exception error) {
                    // A null or blank message falls back to the exception's simple class name, so
                    // kind 9 always has text. For example, a message-less NullPointerException is
                    // shown as "NullPointerException".
                    String reason = error.getMessage();
                    if (reason == null || reason.trim().isEmpty()) {
                        reason = error.getClass().getSimpleName();
                    }
                    String message = reason.trim();
                    handler.post(new UiUpdateTask(location, message, 9));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            break;
            default: {
                String baseUrl = url;
                ContentCache location = (ContentCache) payload;
                Handler handler = ((NetworkUtils) this.context).mainHandler;
                HttpURLConnection connection = null;
                try {
                    connection = NetworkUtils.openHttpsConnection(NetworkUtils.addCacheBuster(baseUrl));
                    int responseCode = connection.getResponseCode();
                    if (responseCode < 200 || responseCode >= 300) {
                        // This wording matters. The default branch of UiUpdateTask unpairs the
                        // screen when the message contains "HTTP 403", and a 403 here produces
                        // exactly "...HTTP 403.".
                        throw new IllegalStateException("El servidor respondio HTTP " + responseCode + ".");
                    }
                    JSONObject statusPayload = new JSONObject(NetworkUtils.readSmallResponseBody(connection));
                    // Any non-null, non-empty completedAt marks the command completed; its content
                    // is not examined.
                    SyncStatus syncStatus = new SyncStatus(statusPayload.optString("token", ""),
                            !statusPayload.isNull("completedAt") && !statusPayload.optString("completedAt", "").isEmpty(),
                            statusPayload.optString("channel", ""), statusPayload.optString("targetRevision", ""));
                    // A successful poll goes to kind 11. Any failure below goes to kind 12, which
                    // the default branch of UiUpdateTask handles.
                    handler.post(new UiUpdateTask(location, syncStatus, 11));
                } catch (Exception error) {
                    String message = error.getMessage();
                    if (message == null || message.trim().isEmpty()) {
                        message = error.getClass().getSimpleName();
                    } else {
                        message = message.trim();
                    }
                    handler.post(new UiUpdateTask(location, message, 12));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            break;
        }
    }
}
