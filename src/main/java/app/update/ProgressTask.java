/*
 * Small Runnable whose kind picks the action. Kinds 0 and 1 call fadeOutItem on a MainActivity
 * target, with value as the generation, zero delay and false. Any other kind writes a download
 * percentage to an ItemHolder's label and button.
 */
package app.update;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class ProgressTask implements Runnable {
    public final int kind;

    public final Object target;
    public final int value;

    public ProgressTask(Object target, int value, int kind) {
        this.kind = kind;

        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        int value = this.value;
        Object target = this.target;
        switch (this.kind) {
            case 0: {
                ((MainActivity) target).fadeOutItem(value, 0L, false);
                return;
            }
            case 1: {
                ((MainActivity) target).fadeOutItem(value, 0L, false);
                return;
            }
            default: {
                // Update download progress
                ItemHolder holder = (ItemHolder) target;
                // Updates only while pairingOverlay exists. Example: value 42 gives the button
                // text "42%" and a label ending in the version name, " · 42%".
                if (holder.activity.pairingOverlay != null) {
                    String message = "Descargando versión " + ((DownloadInfo) holder.data).versionName + " · " + value + "%";
                    holder.label.setText(message);
                    String percent = value + "%";
                    holder.button.setText(percent);
                }
                return;
            }
        }
    }
}
