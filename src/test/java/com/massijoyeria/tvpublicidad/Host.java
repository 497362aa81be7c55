package com.massijoyeria.tvpublicidad;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import contentserver.ContentServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, for the tests and the launcher: the stand-in content server
 * (one per JVM, on a copy of stubs/content) with its certificate trusted by setting, media info
 * for cached videos, first frames, and the main looper run in real time.
 */
public final class Host {
    public static final int VIDEO_MS = 6_000;
    static ContentServer server;
    private static ActivityController<MainActivity> controller;

    /** The stand-in, started once, on a copy of the sample content that tests may change. */
    public static synchronized ContentServer server() throws Exception {
        if (server == null) {
            Path content = Files.createTempDirectory("stand-in");
            copy(Paths.get("stubs/content"), content);
            server = new ContentServer(content, Paths.get("target/stand-in/keystore.p12"));
            server.start(Integer.getInteger("port", 0));
            trust(server.keystore);
        }
        return server;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0);
    }

    /** MainActivity started against the stand-in, as a paired screen or a fresh install. */
    public static MainActivity start(boolean paired) throws Exception {
        return start(paired, server().baseUrl());
    }

    public static MainActivity start(boolean paired, String site) throws Exception {
        server();
        prefs().edit().putString("site_url", site).putBoolean("paired", paired).apply();
        decodeVideos();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public static void stop() {
        if (controller != null && !controller.get().destroyed) controller.pause().stop().destroy();
        controller = null;
    }

    /** Whether a toast with this text was shown. */
    public static boolean toasted(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (((TextView) toast.getView()).getText().toString().equals(text)) return true;
        }
        return false;
    }

    public static MainActivity synced(String channel) throws Exception {
        prefs().edit().putString("channel", channel).apply();
        MainActivity activity = start(true);
        if (!waitFor(activity, () -> activity.syncTask == null && activity.currentPlaylist != null && activity.playlistIndex == 0)) {
            throw new AssertionError("the channel did not play");
        }
        return activity;
    }

    public static void channel(String name, String json) throws Exception {
        Files.writeString(server().contentDir.resolve("channels").resolve(name + ".json"), json);
    }

    /** A plain request to the stand-in, as its operator would make: the answer's body. */
    public static String operator(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        try (InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    public static boolean waitFor(MainActivity activity, BooleanSupplier done) throws InterruptedException {
        return runUntil(activity, done, 50, 20_000);
    }

    public static void trust(Path keystore) {
        System.setProperty("javax.net.ssl.trustStore", keystore.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", ContentServer.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** What a device's decoder would know of the cached videos: a duration for each. */
    public static void decodeVideos() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
    }

    /** A started player draws its first frame, as a device's decoder would report. */
    public static void renderFirstFrame(MediaPlayer player) {
        if (player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
            shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }

    /** The wall clock: System.currentTimeMillis() here would read Robolectric's clock. */
    public static long realTime() {
        return java.time.Instant.now().toEpochMilli();
    }

    /**
     * Runs the main looper until done or timeoutMs of real time, its clock moving stepMs at a time,
     * or with the real time when stepMs is 0.
     */
    public static boolean runUntil(MainActivity activity, BooleanSupplier done, long stepMs, long timeoutMs) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = realTime();
        long end = last + timeoutMs;
        while (realTime() < end) {
            long now = realTime();
            looper.idleFor(java.time.Duration.ofMillis(stepMs > 0 ? stepMs : now - last));
            last = now;
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
