package app.update;

import android.view.View;

import com.massijoyeria.tvpublicidad.MainActivity;

/**
 * The activity's own timers and follow-ups: 0 advances to the next item, 1 asks for pairing
 * again, 2 polls the status, 3 refreshes the playlist, 6 reports a failed main video and goes on,
 * and 9 gives focus back once the exit dialog has closed.
 */
public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.destroyed) return;
        switch (kind) {
            case 0:
                activity.playItem(activity.playlistIndex + 1, false);
                return;
            case 1:
                activity.startPairing();
                return;
            case 2:
                activity.pollStatus();
                return;
            case 3:
                activity.fetchPlaylistNow(false);
                return;
            case 6: {
                MediaItem item = activity.currentItem();
                if (item != null) new UiUpdateTask(activity, item, 6).run();
                return;
            }
            default: {
                // Focus goes back to the settings overlay or the pairing screen, whichever is up.
                View under = activity.pairingOverlay != null ? activity.pairingOverlay
                        : activity.setupLayer.getVisibility() == View.VISIBLE ? activity.setupLayer : activity.rootLayout;
                under.requestFocus();
                return;
            }
        }
    }
}
