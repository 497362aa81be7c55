package com.massijoyeria.tvpublicidad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.update.MediaItem;

import java.nio.file.Paths;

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
            Host.trust(Paths.get(System.getProperty("truststore", "stubs/data/keystore.p12")));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit().putString("site_url", site).apply();
        Host.decodeVideos();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000L;
        String[] last = {""};
        long start = System.currentTimeMillis();
        Host.runUntil(activity, () -> {
            Host.renderFirstFrame(activity.mainPlayer);
            String screen = describe(activity);
            if (!screen.equals(last[0])) {
                last[0] = screen;
                System.out.printf("[%5.1f s] %s%n", (System.currentTimeMillis() - start) / 1000.0, screen);
            }
            return System.currentTimeMillis() >= end;
        }, 0, Long.MAX_VALUE / 4);
        activity.finish();
    }

    static String describe(MainActivity activity) {
        String layer = activity.exitOverlay != null ? "salida" : activity.pairingOverlay != null ? "configuración"
                : activity.setupLayer.getVisibility() == View.VISIBLE ? "vinculación"
                : activity.messageLayer.getVisibility() == View.VISIBLE ? "mensaje" : "reproducción";
        MediaItem item = activity.currentItem();
        StringBuilder texts = new StringBuilder();
        collect(activity.rootLayout, texts);
        CharSequence toast = ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText();
        return "capa: " + layer + " | reproduce: " + (item == null ? "-" : (activity.playlistIndex + 1) + " " + item.kind + " «" + item.label + "»")
                + " | textos:" + texts + (toast == null ? "" : " | aviso: " + toast);
    }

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
