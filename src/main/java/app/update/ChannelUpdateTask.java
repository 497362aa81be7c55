/*
 * Runs one of three background jobs chosen by the integer kind, with every input held in untyped
 * fields that each branch casts back to its own types. Kind 0 streams a downloaded APK into a
 * PackageInstaller session and commits it. Kind 1 fetches a remote JSON playlist over HTTPS,
 * downloads its media into the cache and rewrites the local playlist. Any other kind sends a
 * report whose outcome is ignored. Kinds 0 and 1 report progress and results by posting runnables
 * to the updater's main Handler; a field holding the wrong type fails with a ClassCastException
 * inside run.
 */
package app.update;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;

import com.massijoyeria.tvpublicidad.ApkFileProvider;
import com.massijoyeria.tvpublicidad.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ChannelUpdateTask implements Runnable {
    /**
     * Field meaning depends on kind: for kind 0 extra is the IntentSender and data the APK file,
     * for kind 1 extra is the last ETag and context the URL, and for the report branch owner is
     * the endpoint and callback the error text.
     */
    public final int kind; public final Object owner; public final Object context; public final Object data; public final Object extra; public final Object callback;

    /**
     * Takes kind as the last argument, unlike the field order, so callers must pass the remaining
     * values in the positions each branch casts them from.
     */
    public ChannelUpdateTask(Object owner, Object context, Object data, Object extra, Object callback, int kind) { this.kind = kind; this.owner = owner; this.context = context; this.data = data; this.extra = extra; this.callback = callback; }

    @Override public void run() {
        switch (kind) {
            case 0: {
        IntentSender statusReceiver = (IntentSender) extra;
        NetworkUtils updater = (NetworkUtils) owner;
        MainActivity activity = (MainActivity) context;
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        Handler main = updater.mainHandler;
        File apk = (File) data;
        ActivityRef listener = (ActivityRef) callback;
        // -1 means no session exists yet, so the catch abandons a session only when createSession
        // has already succeeded.
        int sessionId = -1;
        try {
            // Checked before any session is created, so a missing or empty file fails without
            // leaving a session behind; the same length feeds setSize and openWrite.
            if (!apk.isFile() || apk.length() <= 0L) {
                throw new IllegalStateException("El APK descargado ya no está disponible.");
            }
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            );
            params.setAppPackageName(activity.getPackageName());
            params.setSize(apk.length());
            params.setOriginatingUri(ApkFileProvider.getUpdateUri(activity));

            // Each helper is applied only on the API level its branch checks: O and later here, S
            // and later below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInstallReason.apply(params);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PackageUserAction.apply(params);
            }

            sessionId = installer.createSession(params);
            // Try-with-resources closes the session after commit; the final install result is
            // delivered to statusReceiver, so the UiTask posted below only reports that the commit
            // was issued.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    // fsync runs while the stream is still open so the written bytes are persisted
                    // before commit.
                    session.fsync(output);
                }

                session.commit(statusReceiver);
            }
            main.post(new UiTask(listener, sessionId));
        } catch (Exception error) {
            if (sessionId >= 0) {
                try {
                    installer.abandonSession(sessionId);
                } catch (RuntimeException ignored) {
                    // Se ignora; el error original se informa abajo.
                }
            }
            // Kind 4 carries the error text, posted after any session has been abandoned.
            main.post(new UiUpdateTask(listener, NetworkUtils.errorMessage(error), 4));
        }
        return;
            }
            case 1: {
        String url = (String) context;
        LoadRequest request = (LoadRequest) data;
        ContentCache cache = (ContentCache) callback;
        NetworkUtils updater = (NetworkUtils) owner;
        Handler main = updater.mainHandler;
        HttpURLConnection connection = null;
        try {
            URL address = new URL(url);
            // The scheme is checked before any status is posted or connection opened, so an http
            // URL fails with a single error message.
            if (!"https".equalsIgnoreCase(address.getProtocol())) {
                throw new IllegalArgumentException("La dirección remota debe usar HTTPS.");
            }

            main.post(new SyncResultRunnable(request, "Consultando contenido remoto…", 1));
            connection = (HttpURLConnection) address.openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("User-Agent", "ExampleTV-Signage/2.5.5");
            // A non-empty ETag is sent wrapped in quotes, so abc becomes "abc"; null or empty
            // sends an unconditional request.
            String etag = (String) extra;
            if (etag != null && !etag.isEmpty()) {
                connection.setRequestProperty("If-None-Match", "\"" + etag + '"');
            }
            int code = connection.getResponseCode();
            // On 304 nothing is downloaded or rewritten; the finally block still disconnects after
            // this return.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // El listado no cambió desde la última revisión conocida.
                main.post(new UiTask(request, 2));
                return;
            }
            // Only 200 to 299 continue: 304 is handled above, and any other 3xx, 4xx or 5xx code
            // throws and is reported through the catch.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IllegalStateException("El servidor respondió HTTP " + code + '.');
            }

            String payload = NetworkUtils.readRemoteList(connection);
            Playlist remote = Playlist.parse(payload);
            // Sums item sizes plus each item's overlay layers, so the limit check covers the whole
            // channel before any file is downloaded.
            long totalBytes = 0L;
            for (MediaItem item : remote.items) {
                totalBytes += item.sizeBytes;
                for (OverlayLayer layer : item.layers) {
                    totalBytes += layer.sizeBytes;
                }
            }
            // Límite de 1,5 GB para todo el canal.
            if (totalBytes > ContentCache.CACHE_MAX_BYTES) {
                throw new IllegalStateException("El canal supera el límite local de 1,5 GB.");
            }
            // Prunes against the full remote list first, then again after the loop against only
            // the items that were prepared.
            cache.pruneCache(remote.items);
            ArrayList<MediaItem> ready = new ArrayList<>();
            int total = remote.items.size();
            for (int index = 0; index < total; index++) {
                MediaItem item = remote.items.get(index);
                main.post(new SyncResultRunnable(
                    request,
                    "Preparando " + (index + 1) + " de " + total + ": " + item.title, 1
                ));
                // A fresh one-element array per item gives the progress callback a mutable slot
                // that starts at -1 for every item.
                final int[] lastPercent = new int[] { -1 };
                try {
                    cache.downloadItemMedia(item,
                        new DownloadProgress(updater, lastPercent, request, index + 1, total));
                    ready.add(item);
                } catch (Exception error) {
                    // Un archivo que falla se omite y se continúa con el resto.
                    String reason = error.getMessage();
                    // Falls back to the exception's class name when the message is null or blank,
                    // so the skip notice always names a reason.
                    if (reason == null || reason.trim().isEmpty()) {
                        reason = error.getClass().getSimpleName();
                    }
                    main.post(new SyncResultRunnable(
                        request, "Se omitió “" + item.title + "”: " + reason.trim(), 1
                    ));
                }
            }
            // An empty remote list passes this check and yields an empty playlist; a non-empty
            // list with nothing prepared fails.
            if (!remote.items.isEmpty() && ready.isEmpty()) {
                throw new IllegalStateException("No fue posible preparar ningún archivo del canal.");
            }

            // With 5 remote items and 4 ready, fullyPrepared is false and the stored revision is
            // the empty string.
            boolean fullyPrepared = ready.size() == remote.items.size();
            // Una preparación parcial no conserva la revisión remota.
            Playlist prepared = new Playlist(
                remote.channel, fullyPrepared ? remote.revision : "",
                remote.orientation, remote.refreshSeconds, remote.transitionStyle, remote.transitionMs, remote.volume, remote.background,
                ready
            );
            // The payload is filtered down to the ready items before it is written, so the cached
            // playlist lists only media that downloaded.
            cache.writePlaylist(NetworkUtils.filterItems(payload, ready, fullyPrepared));
            cache.pruneCache(ready);
            main.post(new UiUpdateTask(request, prepared, 10));
        } catch (Exception error) {
            String message = error.getMessage();
            if (message == null || message.trim().isEmpty()) {
                message = error.getClass().getSimpleName();
            }
            // Kind 0 marks a failure; it covers the HTTPS check, HTTP status, parsing, the size
            // limit and writing.
            main.post(new SyncResultRunnable(request, message.trim(), 0));
        } finally {
            if (connection != null) connection.disconnect();
        }
        return;
            }
            default: {
        String endpoint = (String) owner;
        String status = (String) context;
        String token = (String) data;
        String revision = (String) extra;
        String message = (String) callback;
        HttpURLConnection connection = null;
        try {
            // The endpoint is appended to with & so it must already contain a query string; each
            // value is URL-encoded separately.
            String location = endpoint
                + "&report=" + NetworkUtils.urlEncode(status)
                + "&token=" + NetworkUtils.urlEncode(token)
                + "&revision=" + NetworkUtils.urlEncode(revision)
                + "&error=" + NetworkUtils.urlEncode(message);
            // A cache buster is added to the finished URL before the connection is opened.
            connection = NetworkUtils.openHttpsConnection(NetworkUtils.addCacheBuster(location));
            // Leer el código de respuesta envía la petición.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // Los fallos del reporte se ignoran.
        } finally {
            if (connection != null) connection.disconnect();
        }
        return;
            }
        }
    }
}
