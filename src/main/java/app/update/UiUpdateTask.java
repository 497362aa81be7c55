/*
 * Main-thread handlers for results produced elsewhere, selected by kind, with two untyped
 * arguments that each branch casts to its own types. Kinds 0 to 4 drive the update row and the
 * install status. Kinds 5 to 7 are single activity actions: start an intent, show a playback
 * error, remove a view. Kinds 8 and 9 handle pairing results, 10 applies a fetched playlist, 11
 * applies a status poll, and any other kind handles a failed poll. The pairing and poll branches
 * clear the activity's in-progress flags and, in most outcomes, schedule the next attempt.
 */
package app.update;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.massijoyeria.tvpublicidad.MainActivity;

import app.update.sync.SyncStatus;

import java.io.File;
import java.util.EnumMap;

/**
 * The types of first and second depend on kind; each case casts them to what it expects.
 */
public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Object first, second;
    public UiUpdateTask(Object a, Object b, int kind) {
        this.kind = kind;
        this.first = a;
        this.second = b;
    }
    @Override
    public final void run() {
        Object first = this.first;
        Object second = this.second;
        switch (this.kind) {
            case 0: {
                ItemHolder uiHolder = (ItemHolder) first;
                File file = (File) second;
                // The verified file is kept on the activity before the button is switched to the
                // install action.
                uiHolder.activity.downloadedApk = file;
                uiHolder.label.setText("Descarga verificada. Pulsa Instalar en el TV. Si Android pregunta, usa las flechas y OK del control.");
                Button button = uiHolder.button;
                button.setText("Instalar en el TV");
                button.setEnabled(true);
                button.setOnClickListener(new ActionClickListener(uiHolder, 7));
                // Focus moves to the button so that pressing OK on the remote triggers the
                // install.
                button.requestFocus();
                break;
            }
            case 1: {
                ItemHolder itemHolder = (ItemHolder) first;
                Button button;
                String str = (String) second;
                // A result that arrives after pairingOverlay is gone is ignored.
                if (itemHolder.activity.pairingOverlay != null) {
                    TextView tv = itemHolder.label;
                    tv.setText("No se pudo descargar \u00b7 " + str);
                    button = itemHolder.button;
                    button.setText("Reintentar");
                    button.setEnabled(true);
                    // Retry uses DelegatingClickListener with mode 1. Case 2 uses mode 0 of the
                    // same listener type to start the download.
                    button.setOnClickListener(new DelegatingClickListener(itemHolder, tv, button, 1));
                }
                break;
            }
            case 2: {
                ItemHolder itemHolder = (ItemHolder) first;
                DownloadInfo downloadInfo = (DownloadInfo) second;
                Button button;

                MainActivity activity = itemHolder.activity;
                TextView tv = itemHolder.label;
                if (activity.pairingOverlay != null) {
                    DownloadInfo info = downloadInfo;
                    // versionName is shown as received. An empty name gives "Versión  disponible".
                    CharSequence title = "Versi\u00f3n " + info.versionName + " disponible";
                    tv.setText(title);
                    button = itemHolder.button;
                    String str = "Actualizar ahora";
                    button.setText(str);
                    button.setEnabled(true);
                    button.setOnClickListener(new DelegatingClickListener(itemHolder, tv, button, 0));

                    // availableUpdate is set only when the overlay is present, so a dropped result
                    // leaves no pending update behind.
                    activity.availableUpdate = info;
                }
                break;
            }
            case 3: {
                ItemHolder itemHolder = (ItemHolder) first;
                Button button;
                String str = (String) second;
                if (itemHolder.activity.pairingOverlay != null) {
                    TextView tv = itemHolder.label;
                    tv.setText("No se pudo comprobar \u00b7 " + str);
                    button = itemHolder.button;
                    button.setText("Reintentar");
                    button.setEnabled(true);
                    // Retry re-runs the check through ButtonClickListener mode 1, where the
                    // up-to-date state in UiTask uses mode 0.
                    button.setOnClickListener(new ButtonClickListener(itemHolder, (String) itemHolder.data, tv, button, 1));
                }
                break;
            }
            case 4: {
                ActivityRef ref = (ActivityRef) first;
                // second is concatenated directly, so a null message is shown as "null".
                String str = "No se pudo preparar la instalaci\u00f3n \u00b7 " + second;
                MainActivity mainActivity = ref.activity;
                mainActivity.setSetupStatus(str, "Reintentar", true);
                break;
            }
            case 5: {
                MainActivity mainActivity = (MainActivity) first;
                Intent intent = (Intent) second;
                mainActivity.startActivity(intent);
                break;
            }
            case 6: {
                MainActivity mainActivity = (MainActivity) first;
                MediaItem mediaItem = (MediaItem) second;
                mainActivity.showPlaybackError("El video \u201c" + mediaItem.title + "\u201d no pudo reproducirse.");
                break;
            }
            case 7: {
                MainActivity appContext = (MainActivity) first;
                View v = (View) second;

                // The view is removed only while it is still a direct child of contentLayer. A
                // view that was already removed or moved elsewhere is left alone.
                if (v.getParent() == appContext.contentLayer) {
                    appContext.contentLayer.removeView(v);
                    break;
                }
                break;
            }
            case 8: {
                ContentCache cacheLocation = (ContentCache) first;
                // In this branch playlistFile holds the MainActivity and cacheDir holds the
                // SharedPreferences. Cases 9, 11 and the default cast them the same way.
                MainActivity activity = (MainActivity) cacheLocation.playlistFile;
                // The flag is cleared before either outcome, so a new pairing request can start
                // again.
                activity.pairingInProgress = false;
                PairingResult result = (PairingResult) second;
                if (result.paired) {
                    String cleanChannel = MainActivity.sanitizeChannel(result.channel);

                    String orientation = result.orientation;
                    String safeOrientation;
                    // Any value that isPortraitOrientation rejects, including null or unknown
                    // text, is stored and applied as landscape.
                    if (!MainActivity.isPortraitOrientation(orientation)) {
                        orientation = "landscape";
                    }
                    safeOrientation = orientation;
                    // paired, channel and orientation are saved in one apply. screen_name is
                    // written only when non-blank, so a blank name keeps the previously stored
                    // one.
                    SharedPreferences.Editor editor = ((SharedPreferences) cacheLocation.cacheDir).edit().putBoolean("paired", true).putString("channel", cleanChannel).putString("screen_orientation", safeOrientation);
                    if (result.screenName != null && !result.screenName.trim().isEmpty()) {
                        editor.putString("screen_name", result.screenName.trim());
                    }
                    editor.apply();

                    activity.applyOrientation(safeOrientation);

                    activity.setupLayer.setVisibility(View.GONE);
                    // Once paired, no further pairing round is scheduled. Control moves to status
                    // polling and the first playlist fetch.
                    activity.pollStatus();
                    activity.showLoadingMessage("Pantalla vinculada. Preparando contenido\u2026", true);
                    activity.fetchPlaylistNow(false);
                } else {
                    String code = result.code;
                    String cleanCode;
                    // Non-digits are stripped. For example, "123-456" becomes "123456" and is
                    // shown as "123   456". Any other length leaves the previous code on screen.
                    cleanCode = code == null ? "" : code.replaceAll("\\D", "");
                    if (cleanCode.length() == 6) {
                        String displayCode = cleanCode.substring(0, 3) + "   " + cleanCode.substring(3);

                        TextView pairingCodeView = activity.pairingCodeView;
                        pairingCodeView.setText(displayCode);
                    }
                    Bitmap frame = null;
                    String pairUrl = result.pairUrl;
                    if (!(pairUrl == null || pairUrl.isEmpty())) {
                        Bitmap encoded;
                        encoded = null;
                        try {
                            EnumMap<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                            hints.put(EncodeHintType.MARGIN, 1);
                            // Encodes a 520x520 QR code with UTF-8 charset, medium error
                            // correction and a 1-module margin.
                            BitMatrix matrix = new QRCodeWriter().encode(pairUrl, BarcodeFormat.QR_CODE, 520, 520, hints);
                            int pxSize = 520;
                            int out_len = pxSize * pxSize;
                            int[] outputPixels = new int[out_len];

                            for (int r = 0; r < pxSize; r++) {

                                int qrR = r * pxSize;
                                for (int col = 0; col < pxSize; col++) {
                                    // Pixels are laid out row-major at r*520+col, and matrix.get
                                    // takes (x, y), which is why col comes first. Dark modules use
                                    // COLOR_DEEP_TEAL; light ones use -1, which is opaque white in
                                    // ARGB.
                                    outputPixels[qrR + col] = matrix.get(col, r) ? MainActivity.COLOR_DEEP_TEAL : -1;
                                }
                            }
                            encoded = Bitmap.createBitmap(pxSize, pxSize, Bitmap.Config.ARGB_8888);
                            encoded.setPixels(outputPixels, 0, pxSize, 0, 0, pxSize, pxSize);
                        } catch (Exception error) {
                            // An encoding failure is swallowed, and the previous QR image stays
                            // visible.
                            encoded = null;
                        }
                        frame = encoded;
                        if (frame != null) {
                            // The old bitmap is recycled only once a new one exists, and then it
                            // is replaced both on the activity and in the view.
                            if (activity.lastFrame != null && !activity.lastFrame.isRecycled()) {
                                activity.lastFrame.recycle();
                            }
                            activity.lastFrame = frame;
                            activity.qrView.setImageBitmap(frame);
                        }
                    }
                    activity.pairingStatusView.setText("Esperando confirmaci\u00f3n \u00b7 el c\u00f3digo se renueva cada 15 minutos");
                    // Not paired yet, so pairing is asked again after 3.5 s.
                    activity.mainHandler.postDelayed(activity.pairingRunnable, 3500L);
                }
                break;
            }
            case 9: {
                ContentCache cacheLocation = (ContentCache) first;
                MainActivity activity = (MainActivity) cacheLocation.playlistFile;
                String reason = (String) second;
                activity.pairingInProgress = false;
                activity.pairingStatusView.setText("Sin conexi\u00f3n con NOVA TV. Reintentando autom\u00e1ticamente\u2026\n" + reason);
                // After a failure, pairing is retried after 8 s, which is longer than the 3.5 s
                // used while waiting for confirmation.
                activity.mainHandler.postDelayed(activity.pairingRunnable, 8000L);
                break;
            }
            case 10: {
                LoadRequest request = (LoadRequest) first;
                MainActivity activity = request.activity;

                boolean manual = request.manual;
                String commandToken = request.token;
                SharedPreferences store = activity.getSharedPreferences(MainActivity.PREFS, 0);
                SharedPreferences.Editor editor = store.edit();

                Playlist manifest = (Playlist) second;
                String cleanChannel = MainActivity.sanitizeChannel(manifest.channel);

                editor.putString("channel", cleanChannel).apply();

                activity.applyOrientation(manifest.orientation);
                Playlist current = activity.currentPlaylist;
                // The manifest counts as changed when nothing is loaded or when the revision
                // differs. TextUtils.equals treats two nulls as equal.
                boolean manifestChanged = current == null || !TextUtils.equals(current.revision, manifest.revision);

                // While content is playing, a new revision is staged in pendingPlaylist instead of
                // interrupting playback. The same revision simply replaces the current object.
                if (current != null && !current.items.isEmpty()) {
                    if (manifestChanged) {
                        activity.pendingPlaylist = manifest;
                        // Looping is turned off for a one-item playlist, matching the toast's
                        // promise that new content applies after the full round. A
                        // RuntimeException from the player is ignored.
                        if (activity.mainPlayer != null && activity.currentPlaylist.items.size() == 1) {
                            try {
                                activity.mainPlayer.setLooping(false);
                            } catch (RuntimeException ignored) {
                            }
                        }
                        String str = "Contenido nuevo listo; se aplicará al cerrar la vuelta completa.";
                        activity.showToast(str, false);
                    } else {
                        activity.currentPlaylist = manifest;
                    }
                } else {
                    // With no playlist or an empty one, the manifest is applied at once and
                    // playback starts from item 0.
                    activity.currentPlaylist = manifest;
                    activity.stage.setBackgroundColor(manifest.background);
                    activity.playItem(0, true);
                }
                // The "up to date" toast appears only for a manual sync that found no change.
                if (manual && !manifestChanged) {
                    activity.showToast("Sincronizaci\u00f3n completada \u00b7 contenido al día", false);
                }

                String revision = manifest.revision;
                // Success is reported with the manifest's revision even when the manifest was only
                // staged.
                MainActivity.reportSyncResult(activity, commandToken, true, revision, "");
                break;
            }
            case 11: {
                ContentCache cacheLocation = (ContentCache) first;
                MainActivity activity = (MainActivity) cacheLocation.playlistFile;

                SyncStatus status = (SyncStatus) second;
                activity.statusPollInProgress = false;
                SharedPreferences prefs = (SharedPreferences) cacheLocation.cacheDir;
                boolean channelChanged = false;
                // The local channel is read before the remote one is saved, so channelChanged
                // compares against the previous value, which defaults to "principal".
                String localChannel = MainActivity.sanitizeChannel(prefs.getString("channel", "principal"));

                String remoteChannel = status.channel;
                // An empty remote channel leaves the stored channel untouched and never counts as
                // a change.
                if (!remoteChannel.isEmpty()) {
                    String cleanChannel = MainActivity.sanitizeChannel(remoteChannel);
                    channelChanged = !cleanChannel.equals(localChannel);
                    prefs.edit().putString("channel", cleanChannel).apply();
                }
                boolean commandPending = false;
                String token = status.token;
                // Only 32-character hex tokens are treated as commands; any other token is
                // ignored.
                if (MainActivity.isHex32(token)) {
                    if (status.completed) {
                        // A completed command is remembered as last_sync_command.
                        prefs.edit().putString("last_sync_command", token).apply();
                    } else {
                        if (MainActivity.isHex32(token)) {
                            SharedPreferences massiPrefs = activity.getSharedPreferences(MainActivity.PREFS, 0);
                            // The token was already executed locally, but the server still lists
                            // it as open, so "completed" is re-sent with the stored revision.
                            if (token.equals(massiPrefs.getString("last_sync_command", ""))) {
                                String statusEndpoint = activity.buildStatusUrl();
                                String targetRev = massiPrefs.getString("last_sync_revision", "");
                                activity.commandExecutor.submitRequest(statusEndpoint, token, "completed", targetRev, "");
                            } else if (!token.equals(activity.pendingCommand) && !token.equals(activity.queuedCommand)) {
                                String statusEndpoint = activity.buildStatusUrl();
                                activity.commandExecutor.submitRequest(statusEndpoint, token, "received", "", "");
                                activity.showToast("Actualizaci\u00f3n remota recibida \u00b7 sincronizando\u2026", false);
                                activity.fetchPlaylist(token, true);
                            }
                        }
                        // An open command suppresses the change-driven fetch below, so each poll
                        // starts at most one fetch.
                        commandPending = true;
                    }
                }
                String currentRevision = activity.currentRevision();
                String targetRevision = status.targetRevision;
                // Only a 64-character hex targetRevision that differs from the current one counts.
                // Empty or malformed values never trigger a fetch.
                boolean revisionChanged =
                        targetRevision != null && targetRevision.matches("[a-f0-9]{64}") &&
                                !targetRevision.equals(currentRevision);

                if (!commandPending && (channelChanged || revisionChanged)) {
                    activity.showToast("Contenido nuevo detectado \u00b7 sincronizando\u2026", false);
                    activity.fetchPlaylistNow(true);
                }
                // After a successful poll the next one is always scheduled.
                MainActivity.schedulePoll(activity);
                break;
            }
            default: {
                String message = (String) second;
                ContentCache location = (ContentCache) first;
                MainActivity activity = (MainActivity) location.playlistFile;
                activity.statusPollInProgress = false;
                // "HTTP 403" comes from NetworkTask's non-2xx message. It clears the paired flag,
                // shows setup and restarts pairing instead of scheduling another poll. A null
                // message just reschedules.
                if (message != null && message.contains("HTTP 403")) {
                    ((SharedPreferences) location.cacheDir).edit().putBoolean("paired", false).apply();
                    activity.showSetupLayer();
                    activity.startPairing();

                } else {
                    MainActivity.schedulePoll(activity);
                }
                break;
            }
        }
    }
}
