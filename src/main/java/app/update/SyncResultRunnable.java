/*
 * Reports a sync outcome to the MainActivity held by owner: mode 0 handles a failure, and any
 * other mode shows a status message. A failure containing HTTP 403 clears the pending and queued
 * commands, marks the device unpaired in preferences, shows setup and starts pairing, first
 * reporting the failure when the token passes isHex32. Other failures show an error screen, or a
 * toast when a playlist with items is already loaded, and then call reportSyncResult.
 */
package app.update;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class SyncResultRunnable implements Runnable {
    public final int mode;
        public final LoadRequest owner; public final String message;
        public SyncResultRunnable(LoadRequest owner, String message, int mode) {
            this.mode=mode;
            this.owner=owner;
               this.message = message;
        }
        
        
        @Override
        public final void run() {
            switch(mode){
                case 0: {
                    // Fallo de sincronización.
                    LoadRequest owner = this.owner;
                    MainActivity activity = owner.activity;
                    String message = this.message;
                    String token = owner.token;
                    // Only a message containing HTTP 403 unpairs the device; a null message takes
                    // the ordinary failure path.
                    if (message != null && message.contains("HTTP 403")) {
                        activity.statusPollInProgress = false;
                        // The failure is only reported when the token passes isHex32.
                        if (MainActivity.isHex32(token)) {
                            activity.commandExecutor.submitRequest(activity.buildStatusUrl(), token, "failed", "", message);
                        }
                        activity.pendingCommand = "";
                        activity.queuedCommand = "";
                        activity.getSharedPreferences(MainActivity.PREFS, 0).edit().putBoolean("paired", false).apply();
                        activity.showSetupLayer();
                        activity.startPairing();
                        return;
                    }
                    Playlist existing = activity.currentPlaylist;
                    if (existing == null || existing.items.isEmpty()) {
                        activity.showLoadingMessage("No fue posible sincronizar.\n" + message + "\n\nPulsa Atrás para revisar la configuración.", false);
                    } else {
                        activity.showToast("Sin conexión · usando contenido guardado", true);
                    }
                    MainActivity.reportSyncResult(activity, token, false, "", message);
                    return;
                }
                default: {
                    // Mensaje de estado, solo visible mientras no haya contenido.
                    MainActivity activity = this.owner.activity;
                    Playlist existing = activity.currentPlaylist;
                    // Progress updates such as those from DownloadProgress are dropped while a
                    // playlist with items is loaded, so they never replace content on screen.
                    if (existing == null || existing.items.isEmpty()) {
                        activity.showLoadingMessage(this.message, true);
                    }
                    return;
                }
            }
    }
}
