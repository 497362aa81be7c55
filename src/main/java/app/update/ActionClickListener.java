/*
 * Turns button clicks into actions on the main activity or the update row: closing the pairing
 * overlay, asking before exit, syncing now, wiping the cache and reloading, opening settings, and
 * installing the downloaded update. Kind 1 builds the exit confirmation overlay and gives its two
 * buttons new instances of this class with kinds 4 and 5. Kind 4 removes that overlay and sets
 * activity.exitOverlay back to null, which lets kind 1 build it again. Kind 5 closes the app.
 * Kinds 0, 2 and 3 each close the pairing overlay before doing their own work.
 */
package app.update;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.massijoyeria.tvpublicidad.MainActivity;

import java.io.File;

/**
 * One listener serves many buttons: kind picks the action. Kinds 0 to 6 expect target to be a
 * MainActivity, and any other kind expects the ItemHolder of the update row, so a mismatched target
 * fails at the cast.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Chooses the switch branch in onClick; it is fixed at construction, so an instance always
     * performs the same action.
     */
    public final int kind;
    public final Object target;

    /**
     * Note the argument order: target first, then kind.
     */
    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((MainActivity) target).dismissPairingOverlay();
                break;
            case 1: {
                // Builds the exit confirmation overlay once
                MainActivity activity = (MainActivity) target;
                // Without a root view there is nothing to attach to. A non-null exitOverlay means
                // the dialog is already showing, so clicking again adds no second copy.
                if (activity.rootLayout != null && activity.exitOverlay == null) {
                    FrameLayout overlay = new FrameLayout(activity);
                    activity.exitOverlay = overlay;
                    overlay.setFocusable(true);
                    overlay.setFocusableInTouchMode(true);
                    // Alpha 242 out of 255 makes the backdrop about 95% opaque, so the content
                    // behind it barely shows.
                    overlay.setBackgroundColor(Color.argb(242, 2, 11, 9));
                    LinearLayout panel = new LinearLayout(activity);
                    panel.setOrientation(LinearLayout.VERTICAL);
                    panel.setPadding(activity.dp(34), activity.dp(28), activity.dp(34), activity.dp(26));
                    panel.setBackground(activity.panelBackground(MainActivity.COLOR_IVORY, MainActivity.COLOR_GOLD, 1, 18));
                    TextView brand = activity.makeLabel("VITRINA TV", 10, Color.rgb(160, 116, 27), 1);
                    brand.setLetterSpacing(0.16f);
                    panel.addView(brand, MainActivity.wrapParams());
                    TextView title = activity.makeLabel("¿Cerrar la aplicación?", 25, MainActivity.COLOR_DEEP_TEAL, 0);
                    title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                    title.setGravity(Gravity.START);
                    LinearLayout.LayoutParams titleParams = MainActivity.wrapParams();
                    titleParams.topMargin = activity.dp(7);
                    panel.addView(title, titleParams);
                    TextView message = activity.makeLabel("La reproducción se detendrá y volverás al inicio del TV. La vinculación y el contenido descargado se conservarán.",
                            12, Color.rgb(66, 88, 80), 0);
                    message.setGravity(Gravity.START);
                    message.setLineSpacing(0.0f, 1.25f);
                    LinearLayout.LayoutParams messageParams = MainActivity.wrapParams();
                    messageParams.topMargin = activity.dp(11);
                    panel.addView(message, messageParams);
                    LinearLayout buttonRow = new LinearLayout(activity);
                    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                    buttonRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    View stayButton = activity.makeButton("Seguir reproduciendo", false);
                    View exitButton = activity.makeButton("Salir ahora", true);
                    buttonRow.addView(stayButton, new LinearLayout.LayoutParams(activity.dp(180), activity.dp(46)));
                    LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(activity.dp(145),
                            activity.dp(46));
                    exitParams.leftMargin = activity.dp(10);
                    buttonRow.addView(exitButton, exitParams);
                    LinearLayout.LayoutParams rowParams = MainActivity.wrapParams();
                    rowParams.topMargin = activity.dp(22);
                    panel.addView(buttonRow, rowParams);
                    // The panel has a fixed size of 570 by 260 dp and is centred in the overlay,
                    // which fills the screen; the labels wrap inside that width.
                    overlay.addView(panel, new FrameLayout.LayoutParams(activity.dp(570), activity.dp(260), Gravity.CENTER));
                    activity.rootLayout.addView(overlay, MainActivity.matchParams());
                    // Keeps the overlay drawn above every other child of the root.
                    overlay.bringToFront();
                    // These listeners hold the activity, not the overlay; kind 4 finds the overlay
                    // again through activity.exitOverlay.
                    stayButton.setOnClickListener(new ActionClickListener(activity, 4));
                    exitButton.setOnClickListener(new ActionClickListener(activity, 5));
                    // The stay button starts with focus, so the choice selected by default keeps
                    // playback running.
                    stayButton.requestFocus();
                }
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                activity.dismissPairingOverlay();
                activity.showToast("Sincronizando ahora…", false);
                // Case 3 passes false to the same call after wiping the cache.
                activity.fetchPlaylistNow(true);
                break;
            }
            case 3: {
                // Clears the downloaded cache and reloads everything
                MainActivity activity = (MainActivity) target;
                ContentCache cache = activity.mediaCache;
                // listFiles returns null when the directory is missing or cannot be read. Only
                // plain files are deleted, subdirectories stay, and failed deletes are ignored.
                File[] files = ((File) cache.cacheDir).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
                // The saved playlist file is removed as well, if it exists.
                File stateFile = (File) cache.playlistFile;
                if (stateFile.exists()) {
                    stateFile.delete();
                }
                // Playlist state is reset and transitionToken advanced before the players,
                // slide load, timers, views and downloads are torn down.
                activity.currentPlaylist = null;
                activity.pendingPlaylist = null;
                activity.playlistIndex = -1;
                activity.transitionToken++;
                activity.releaseMainPlayer();
                activity.releaseNextPlayer();
                activity.cancelSlideLoad();
                activity.stopTimers();
                activity.clearContentViews();
                activity.cancelDownloads();
                activity.dismissPairingOverlay();
                // The loading message goes up before the fetch starts, so the screen is not blank
                // while content downloads again.
                activity.showLoadingMessage("Caché vacío. Descargando de nuevo…", true);
                activity.fetchPlaylistNow(false);
                break;
            }
            case 4: {
                // Closes the exit confirmation overlay
                MainActivity activity = (MainActivity) target;
                ViewGroup root = activity.rootLayout;
                if (root != null) {
                    FrameLayout overlay = activity.exitOverlay;
                    if (overlay != null) {
                        root.removeView(overlay);
                    }
                }
                // Cleared even when the root is null, so the next kind 1 click can build a fresh
                // overlay.
                activity.exitOverlay = null;
                // Posted rather than called, so ActivityRunnable kind 9 runs on the main handler
                // after this click returns and the overlay has been removed.
                activity.mainHandler.post(new ActivityRunnable(activity, 9));
                break;
            }
            case 5: {
                MainActivity activity = (MainActivity) target;
                try {
                    // If finishAndRemoveTask throws a RuntimeException, finishAffinity is used
                    // instead to close the activity.
                    activity.finishAndRemoveTask();
                } catch (RuntimeException e) {
                    activity.finishAffinity();
                }
                break;
            }
            case 6:
                ((MainActivity) target).showSettings();
                break;
            // Every kind not listed above lands here, including any value outside 0 to 6: it installs
            // the downloaded update.
            default:
                ((ItemHolder) target).activity.installDownloadedApk();
                break;
        }
    }
}
