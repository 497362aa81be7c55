/*
 * Main-thread callback whose behaviour depends on kind. Kind 0 resets the update row to "up to
 * date" with a fresh check button. Kind 1 shows the "waiting for Android" install status. Any
 * other kind reports a successful sync for the LoadRequest's token. Each branch casts holder to
 * its own type, so the holder passed in must match the kind.
 */
package app.update;

import android.widget.Button;
import android.widget.TextView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object holder;
    // Install-status callbacks always run as kind 1.
    public UiTask(ActivityRef holder, int kind) {
        this.kind = 1;
        this.holder = holder;
    }
    @Override
    public final void run() {
        Object self = this.holder;
        switch (this.kind) {
            case 0: {
                ItemHolder itemHolder = (ItemHolder) self;
                // The row is changed only while pairingOverlay exists. Otherwise the result is
                // silently dropped.
                if (itemHolder.activity.pairingOverlay != null) {
                    TextView tv = itemHolder.label;
                    tv.setText("La aplicaci\u00f3n est\u00e1 al d\u00eda \u00b7 2.5.5");
                    Button button = itemHolder.button;
                    button.setText("Comprobar");
                    button.setEnabled(true);
                    // The button is re-armed to check again, passing the holder's data string to
                    // the listener with mode 0.
                    button.setOnClickListener(new ButtonClickListener(itemHolder, (String) itemHolder.data, tv, button, 0));
                }
                return;
            }
            case 1: {
                ActivityRef ref = (ActivityRef) self;
                ref.activity.setSetupStatus("Instalaci\u00f3n enviada a Android. Espera; si aparece una ventana, selecciona Instalar con el control.",
                        "Esperando Android\u2026", false);
                return;
            }
            default:
                LoadRequest listener = (LoadRequest) self;
                MainActivity main = listener.activity;
                // Uses an empty revision when no playlist is loaded yet, so a null currentPlaylist
                // does not throw.
                String revision = main.currentPlaylist == null ? "" : main.currentPlaylist.revision;
                MainActivity.reportSyncResult(main, listener.token, true, revision, "");
                return;
        }

    }

    /**
     * General constructor that keeps the given kind. NetworkTask uses it with kind 0 and an
     * ItemHolder.
     */
    public UiTask(Object holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }
}
