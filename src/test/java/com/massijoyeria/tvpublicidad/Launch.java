package com.massijoyeria.tvpublicidad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import app.update.MediaItem;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): MainActivity under Robolectric, its host here, run in real time
 * against the content server given by -Dsite (trusting -Dtruststore), or against the stand-in
 * started in this JVM. It prints what the screen shows each time that changes.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        String site = System.getProperty("site", "");
        if (site.isEmpty()) {
            site = Host.server().baseUrl();
            System.out.println("Stand-in content server at " + site + "; confirm pairing with: curl -k '" + site + "/pair?code=<código>'");
        } else {
            // An outside server's certificate must be trusted; the default keystore path applies
            // when -Dtruststore is absent.
            Host.trust(Paths.get(System.getProperty("truststore", "stubs/data/keystore.p12")));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit().putString("site_url", site).apply();
        // Cached videos get a duration before the activity can prepare any player.
        Host.decodeVideos();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The end is measured on the wall clock, because Robolectric's own clock is the one the
        // looper moves.
        long end = Host.realTime() + Long.getLong("seconds", 60) * 1000L;
        // These are one-element arrays so the lambda below can update them, since captured locals
        // must be effectively final.
        String[] last = {""};
        int[] shownToasts = {0};
        long start = Host.realTime();
        // Frames follow the clock, which follows the wall clock; each player reports its first frame once.
        ShadowChoreographer.setPaused(true);
        // Holds the last player given a first frame, so each player gets it only once.
        android.media.MediaPlayer[] rendered = {null};
        Host.runUntil(activity, () -> {
            if (activity.mainPlayer != rendered[0] && activity.mainPlayer != null && activity.mainPlayer.isPlaying()) {
                rendered[0] = activity.mainPlayer;
                Host.renderFirstFrame(rendered[0]);
            }
            java.util.List<android.widget.Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
            if (toasts.size() > shownToasts[0]) {
                shownToasts[0] = toasts.size();
                // Only the newest toast is printed, stamped with the seconds since start.
                System.out.printf("[%5.1f s] aviso: %s%n", (Host.realTime() - start) / 1000.0,
                        ((TextView) toasts.get(toasts.size() - 1).getView()).getText());
            }
            String screen = describe(activity);
            if (!screen.equals(last[0])) {
                last[0] = screen;
                System.out.printf("[%5.1f s] %s%n", (Host.realTime() - start) / 1000.0, screen);
            }
            // Returning true ends the loop. The timeout given to runUntil is so large that this
            // check alone decides when to stop.
            return Host.realTime() >= end;
        }, 0, Long.MAX_VALUE / 4);
        activity.finish();
    }

    static String describe(MainActivity activity) {
        // The top layer is picked in a fixed order: exit, settings, pairing, message, else
        // playback. The item is shown with its 1-based position.
        String layer = activity.exitOverlay != null ? "salida" : activity.pairingOverlay != null ? "configuración"
                : activity.setupLayer.getVisibility() == View.VISIBLE ? "vinculación"
                : activity.messageLayer.getVisibility() == View.VISIBLE ? "mensaje" : "reproducción";
        MediaItem item = activity.currentItem();
        StringBuilder texts = new StringBuilder();
        collect(activity.rootLayout, texts);
        return "capa: " + layer + " | reproduce: " + (item == null ? "-" : (activity.playlistIndex + 1) + " " + item.kind + " «" + item.title + "»")
                + " | textos:" + texts;
    }

    /**
     * Walks the view tree depth first, skipping hidden or fully transparent views together with
     * their children. Each non-empty text is appended with its line breaks turned into spaces.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" «").append(((TextView) view).getText().toString().replace('\n', ' ')).append('»');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
