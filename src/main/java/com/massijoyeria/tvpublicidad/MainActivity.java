/*
 * Runs a paired screen's playlist: the activity owns every view and all playback, sync and update
 * state, and its background work runs on the executors in commandExecutor and comes back through
 * mainHandler. Each playItem, and onDestroy, bumps transitionToken. Callbacks that carry a
 * generation compare it with transitionToken and with destroyed, and drop themselves once they are
 * stale. playItem raises fadeLayer over the stage and then loadItem starts a video, catalog or
 * image; onPlayerPrepared then schedules the advance and preloads the next video, so the next
 * playItem can crossfade between the two TextureViews, whose fields swap. Syncs run one at a time
 * through fetchPlaylist and finish in reportSyncResult, which re-arms the refresh timer and starts
 * any queued command.
 */
package com.massijoyeria.tvpublicidad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.update.ActionClickListener;
import app.update.ActivityRef;
import app.update.ActivityRunnable;
import app.update.ButtonClickListener;
import app.update.ChannelUpdateTask;
import app.update.ContentCache;
import app.update.CrossfadeListener;
import app.update.CrossfadeEndListener;
import app.update.DelayedPlayTask;
import app.update.DownloadInfo;
import app.update.FadeOutListener;
import app.update.FocusScaleListener;
import app.update.ImageLoader;
import app.update.ItemHolder;
import app.update.LayoutChangeListener;
import app.update.LoadRequest;
import app.update.MediaItem;
import app.update.NetworkTask;
import app.update.NetworkUtils;
import app.update.OverlayLayer;
import app.update.PlaybackInfoListener;
import app.update.PlayerCompletionListener;
import app.update.PlayerErrorHandler;
import app.update.PlayerErrorListener;
import app.update.PlayerInfoListener;
import app.update.PlayerPreparedListener;
import app.update.Playlist;
import app.update.PlaylistProduct;
import app.update.PreparedListener;
import app.update.ProgressTask;
import app.update.ResetTask;
import app.update.SettingsSaveListener;
import app.update.SlideThumbsTask;
import app.update.SurfaceListener;
import app.update.SwapCompletionListener;
import app.update.UiUpdateTask;
import app.update.VideoSizeListener;
import app.update.ViewUpdateTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * The player: pairs the screen, keeps the channel's content in sync, plays it full screen and
 * hosts the settings overlay and the app update. Every view is built in code.
 */
public final class MainActivity extends Activity {
    public static final int COLOR_GOLD = Color.rgb(212, 166, 58);
    public static final int COLOR_IVORY = Color.rgb(250, 246, 236);
    public static final int COLOR_DEEP_TEAL = Color.rgb(9, 43, 35);
    /**
     * SharedPreferences file holding every setting this class reads or writes: device_id, paired,
     * site_url, channel, screen_name, screen_orientation, last_sync_command and
     * last_sync_revision.
     */
    public static final String PREFS = "massi_tv_publicidad";
    public static final String DEFAULT_SITE_URL = "https://tv.vitrina.example";
    /**
     * Action of the broadcast that installDownloadedApk hands to the package installer;
     * installReceiver listens for the same action, and the intent is bound to this package through
     * setPackage.
     */
    private static final String ACTION_INSTALL_STATUS = "com.massijoyeria.tvpublicidad.INSTALL_STATUS";

    public final NetworkUtils commandExecutor = new NetworkUtils();
    /**
     * Same handler that the background tasks post to, so removeCallbacksAndMessages(null) in
     * onDestroy also drops results that are queued but not yet run.
     */
    public final Handler mainHandler = commandExecutor.mainHandler;
    /**
     * Kept as fields so that removeCallbacks can target the exact instance; scheduling one of them
     * twice without removing it first would run its action twice.
     */
    public final Runnable advanceRunnable = new ActivityRunnable(this, 0);
    public final Runnable pairingRunnable = new ActivityRunnable(this, 1);
    public final Runnable pollRunnable = new ActivityRunnable(this, 2);
    public final Runnable refreshRunnable = new ActivityRunnable(this, 3);
    /**
     * Overlay timers posted by postFrameRunnable; stopTimers removes each one from the handler and
     * then empties the list.
     */
    public final List<Runnable> frameRunnables = new ArrayList<>();
    /**
     * Bitmaps shown by overlay image layers; clearContentViews recycles them once their views are
     * gone from contentLayer.
     */
    public final List<Bitmap> bitmapsToRecycle = new ArrayList<>();

    public SharedPreferences prefs;
    public ContentCache mediaCache;
    /**
     * Holds "landscape", "portrait_left" or "portrait_right"; applyOrientation turns any other
     * value into "landscape".
     */
    public String orientation = "landscape";
    public boolean destroyed;

    public FrameLayout rootLayout;
    public FrameLayout stage;
    public TextureView videoViewA;
    public TextureView videoViewB;
    public ImageView frameView;
    public FrameLayout contentLayer;
    public View fadeLayer;
    public LinearLayout messageLayer;
    public TextView messageView;
    public ProgressBar messageSpinner;
    public LinearLayout setupLayer;
    public TextView pairingCodeView;
    public ImageView qrView;
    public TextView pairingStatusView;
    public FrameLayout pairingOverlay;
    public FrameLayout exitOverlay;
    public TextView updateStatusView;
    public Button updateButton;
    public View catalogGrid;

    /**
     * currentPlaylist is what plays; pendingPlaylist replaces it only when playItem wraps past the
     * last item, so a new list starts at its first item.
     */
    public Playlist currentPlaylist;
    public Playlist pendingPlaylist;
    /**
     * -1 while nothing plays, including when the list is empty; currentItem returns null in that
     * case.
     */
    public int playlistIndex = -1;
    /**
     * Generation counter: every callback created for one item carries the value it had then, and a
     * mismatch means a newer item or teardown has taken over.
     */
    public int transitionToken;
    /**
     * Crossfade flags. fadeStarted lets revealVideo act once per transition, and swapped makes
     * revealVideo skip the wait and cap the fade at 250 ms; CrossfadeEndListener clears all three.
     */
    public boolean transitioning;
    public boolean fadeStarted;
    public boolean swapped;
    /**
     * Still of the outgoing video shown in frameView under the cover; clearFrame recycles it and
     * clears frameCaptured.
     */
    public boolean frameCaptured;
    public Bitmap frameBitmap;
    public Bitmap lastFrame;
    /**
     * coverAnimator drives fadeLayer's alpha and fadeAnimator drives the crossfade; each is
     * cancelled through stopQuietly so its end work never runs.
     */
    public Animator coverAnimator;
    public ValueAnimator fadeAnimator;
    /**
     * Delayed DelayedPlayTask that starts the fade-in late enough for it to end with the outgoing
     * clip; cancelPendingFreeze removes it.
     */
    public Runnable pendingFreezeTask;
    public Future<?> slideTask;

    /**
     * Up to three players exist at once: mainPlayer draws into videoViewA, preloadPlayer is
     * prepared for item preloadIndex, and fadingPlayer is the outgoing clip on fadingView during a
     * crossfade.
     */
    public MediaPlayer mainPlayer;
    public MediaPlayer preloadPlayer;
    public int preloadIndex = -1;
    public boolean preloadReady;
    public MediaPlayer fadingPlayer;
    public TextureView fadingView;
    /**
     * Zero until the new video reports its size; applyVideoTransform does nothing while either
     * value is zero.
     */
    public int videoWidth;
    public int videoHeight;

    /**
     * startPairing and pollStatus return early while their flag is set, so the flag has to be
     * cleared before the next request can start.
     */
    public boolean pairingInProgress;
    public boolean statusPollInProgress;
    /**
     * syncTask is the running sync, pendingCommand is its command token ("" for a plain refresh),
     * and queuedCommand holds a single token waiting for the sync to end.
     */
    public Future<?> syncTask;
    public String pendingCommand = "";
    public String queuedCommand = "";

    /**
     * availableUpdate describes the APK on offer, downloadedApk is the file that passed the
     * checks, and installReceiver is registered on first install and unregistered in onDestroy.
     */
    public DownloadInfo availableUpdate;
    public File downloadedApk;
    public BroadcastReceiver installReceiver;

    // ---------------------------------------------------------------- start and screen

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake and full screen for unattended playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        prefs = getSharedPreferences(PREFS, 0);
        // A missing or malformed id is replaced; a UUID with its dashes removed is 32 hex digits,
        // so the new value passes isHex32 at the next start.
        if (!isHex32(prefs.getString("device_id", ""))) {
            prefs.edit().putString("device_id", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        mediaCache = new ContentCache(this);
        buildViews();
        // Runs before the first layout, so the stage keeps match_parent sizing here and only its
        // rotation is applied.
        applyOrientation(prefs.getString("screen_orientation", "landscape"));
        // A paired screen shows the saved list at once from the cache while the sync and the first
        // status poll start alongside it. The loading message is set first because playItem hides
        // it when the saved list has items, and it stays up when nothing could be played.
        if (prefs.getBoolean("paired", false)) {
            setupLayer.setVisibility(View.GONE);
            showLoadingMessage("Preparando contenido…", true);
            playSavedPlaylist();
            fetchPlaylistNow(false);
            pollStatus();
        } else {
            // An unpaired screen shows the setup layer and asks for a pairing code straight away.
            showSetupLayer();
            startPairing();
        }
    }

    private void buildViews() {
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        stage = new FrameLayout(this);
        // Cream backdrop until a playlist sets its own background colour.
        stage.setBackgroundColor(0xFFF5F0E7);
        videoViewA = new TextureView(this);
        videoViewB = new TextureView(this);
        videoViewA.setSurfaceTextureListener(new SurfaceListener(this, videoViewA));
        videoViewB.setSurfaceTextureListener(new SurfaceListener(this, videoViewB));
        // Both video views stay transparent until startVideo or a crossfade gives one of them
        // alpha.
        videoViewA.setAlpha(0f);
        videoViewB.setAlpha(0f);
        frameView = new ImageView(this);
        frameView.setVisibility(View.GONE);
        contentLayer = new FrameLayout(this);
        fadeLayer = new View(this);
        fadeLayer.setBackgroundColor(0xFFF5F0E7);
        // Adding order fixes the stacking inside stage, from bottom to top: the two videos, the
        // captured still, the overlays or catalog, then fadeLayer as the cover.
        stage.addView(videoViewA, matchParams());
        stage.addView(videoViewB, matchParams());
        stage.addView(frameView, matchParams());
        stage.addView(contentLayer, matchParams());
        stage.addView(fadeLayer, matchParams());
        rootLayout.addView(stage, matchParams());

        messageLayer = new LinearLayout(this);
        messageLayer.setOrientation(LinearLayout.VERTICAL);
        messageLayer.setGravity(Gravity.CENTER);
        messageLayer.setBackgroundColor(COLOR_DEEP_TEAL);
        messageSpinner = new ProgressBar(this);
        messageView = makeLabel("", 22, COLOR_IVORY, 0);
        messageView.setPadding(dp(48), dp(16), dp(48), 0);
        messageLayer.addView(messageSpinner, wrapParams());
        messageLayer.addView(messageView, wrapParams());
        messageLayer.setVisibility(View.GONE);
        // messageLayer sits above the stage, and setupLayer is added after it and so sits above
        // both.
        rootLayout.addView(messageLayer, matchParams());

        setupLayer = new LinearLayout(this);
        setupLayer.setOrientation(LinearLayout.VERTICAL);
        setupLayer.setGravity(Gravity.CENTER);
        setupLayer.setBackgroundColor(COLOR_DEEP_TEAL);
        setupLayer.addView(makeLabel("Vincula esta pantalla", 30, COLOR_IVORY, 1), wrapParams());
        setupLayer.addView(makeLabel("Escanea el código QR o escribe el código en el panel de contenidos.", 15, COLOR_IVORY, 0), wrapParams());
        pairingCodeView = makeLabel("···   ···", 54, COLOR_GOLD, 1);
        setupLayer.addView(pairingCodeView, wrapParams());
        qrView = new ImageView(this);
        qrView.setBackgroundColor(Color.WHITE);
        setupLayer.addView(qrView, new LinearLayout.LayoutParams(dp(200), dp(200)));
        pairingStatusView = makeLabel("Conectando…", 14, COLOR_IVORY, 0);
        pairingStatusView.setPadding(dp(24), dp(12), dp(24), dp(12));
        setupLayer.addView(pairingStatusView, wrapParams());
        Button settings = makeButton("Configuración", true);
        settings.setOnClickListener(new ActionClickListener(this, 6));
        setupLayer.addView(settings, new LinearLayout.LayoutParams(dp(200), dp(46)));
        setupLayer.setVisibility(View.GONE);
        rootLayout.addView(setupLayer, matchParams());

        // Added before setContentView so that the first layout pass already reaches the listener.
        rootLayout.addOnLayoutChangeListener(new LayoutChangeListener(this));
        setContentView(rootLayout);
    }

    /** The saved playlist.json, with the files already in the cache, played if anything is left. */
    private void playSavedPlaylist() {
        // The cast assumes ContentCache stores a File here; a missing file simply leaves the
        // loading message up.
        File saved = (File) mediaCache.playlistFile;
        if (!saved.isFile()) return;
        try {
            Playlist playlist = Playlist.parse(ContentCache.readText(saved));
            // Files already on disk are linked to their items first, so that the filtered list
            // keeps only items that can play without the network.
            mediaCache.markCachedFiles(playlist);
            playlist = playlist.withDownloadedItems();
            // An empty result returns without playing; the fetchPlaylistNow call that onCreate
            // makes next fills the screen instead.
            if (playlist.items.isEmpty()) return;
            currentPlaylist = playlist;
            stage.setBackgroundColor(playlist.background);
            applyOrientation(playlist.orientation);
            // immediate=true puts the cover up at once, since there is nothing on screen to fade
            // from.
            playItem(0, true);
        } catch (Exception ignored) {
            // An unreadable list is replaced by the first sync.
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: the exit dialog, then the settings overlay
        // (pairingOverlay, which showSettings creates); with neither open it opens settings.
        if (exitOverlay != null) {
            new ActionClickListener(this, 4).onClick(exitOverlay);
        } else if (pairingOverlay != null) {
            dismissPairingOverlay();
        } else {
            showSettings();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Bumping the generation makes every callback still queued with the old value drop itself.
        transitionToken++;
        // Clears every post on the main handler, including the advance, pairing, poll and refresh
        // timers and any results that background tasks have posted.
        mainHandler.removeCallbacksAndMessages(null);
        stopTimers();
        cancelCover();
        cancelFadeAnimator();
        releaseMainPlayer();
        releaseNextPlayer();
        releaseFadingPlayer();
        // Registered only once an install has started, so the null check avoids unregistering a
        // receiver that was never registered.
        if (installReceiver != null) unregisterReceiver(installReceiver);
        // shutdownNow interrupts running tasks and drops queued ones, so no sync, poll or download
        // keeps going after the activity is gone.
        commandExecutor.shutdown();
        super.onDestroy();
    }

    public String siteUrl() {
        return NetworkUtils.normalizeBaseUrl(prefs.getString("site_url", DEFAULT_SITE_URL));
    }

    public String deviceQuery() {
        // Starts with "?", so callers append further parameters with "&".
        return "?device=" + NetworkUtils.urlEncode(prefs.getString("device_id", ""));
    }

    public String channel() {
        // A stored channel is sanitized again on every read, so a bad value still yields a usable
        // slug.
        return sanitizeChannel(prefs.getString("channel", "principal"));
    }

    public static boolean isPortraitOrientation(String value) {
        return "portrait_left".equals(value) || "portrait_right".equals(value);
    }

    /** Turns the stage for the portrait names; anything else is landscape. */
    public void applyOrientation(String value) {
        // Any value other than the two portrait names, null included, becomes "landscape".
        orientation = isPortraitOrientation(value) ? value : "landscape";
        int width = rootLayout.getWidth();
        int height = rootLayout.getHeight();
        boolean portrait = isPortraitOrientation(orientation);
        // In portrait the stage gets the root's size with the axes swapped and is rotated ±90°
        // about its centre: a 1920×1080 root gets a 1080×1920 stage that turns to fill it. Before
        // the first layout the size is 0, so match_parent stays.
        stage.setLayoutParams(portrait && width > 0 && height > 0
                ? new FrameLayout.LayoutParams(height, width, Gravity.CENTER) : matchParams());
        stage.setRotation(!portrait ? 0f : "portrait_left".equals(orientation) ? -90f : 90f);
    }

    /** A lower-case slug of letters, digits, "-" and "_"; "principal" when nothing is left. */
    public static String sanitizeChannel(String value) {
        // Example: " Café Centro! " is split by NFD into e plus an accent mark, the mark is
        // removed, then the text is trimmed, lowered, runs of other characters become "-", and the
        // outer dashes are cut, giving "cafe-centro".
        String slug = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        return slug.isEmpty() ? "principal" : slug;
    }

    public static boolean isHex32(String value) {
        // Accepts upper- and lower-case digits; null and any other length are rejected.
        return value != null && value.matches("[0-9a-fA-F]{32}");
    }

    public static String deviceLabel() {
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        return model.isEmpty() ? "Pantalla NOVA" : "Pantalla " + model;
    }

    public int dp(int value) {
        // Rounds density times value: at density 2.0, dp(46) gives 92 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static LinearLayout.LayoutParams wrapParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static FrameLayout.LayoutParams matchParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public TextView makeLabel(String text, int sp, int color, int style) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setTextColor(color);
        label.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /** Primary buttons are teal, the others ivory; a focused one turns teal with gold text. */
    public Button makeButton(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(primary ? COLOR_IVORY : Color.rgb(24, 67, 56));
        StateListDrawable states = new StateListDrawable();
        // The focused state is added first because StateListDrawable uses the first state that
        // matches, and the empty state set matches everything, so listed first it would hide the
        // focus style.
        states.addState(new int[] {android.R.attr.state_focused}, panelBackground(COLOR_DEEP_TEAL, COLOR_GOLD, 2, 10));
        states.addState(new int[0], primary ? panelBackground(Color.rgb(24, 67, 56), COLOR_DEEP_TEAL, 1, 10)
                : panelBackground(COLOR_IVORY, Color.rgb(160, 116, 27), 1, 10));
        button.setBackground(states);
        button.setFocusable(true);
        button.setOnFocusChangeListener(new FocusScaleListener(primary));
        return button;
    }

    public GradientDrawable panelBackground(int fill, int stroke, int strokeDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(dp(strokeDp), stroke);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public void showToast(String text, boolean warning) {
        // Warnings use dark text on amber and stay up longer, and other messages are ivory on
        // teal; the toast shows this custom label instead of the default text.
        TextView view = makeLabel(text, 16, warning ? Color.rgb(58, 32, 0) : COLOR_IVORY, 1);
        view.setPadding(dp(20), dp(10), dp(20), dp(10));
        view.setBackground(panelBackground(warning ? Color.rgb(245, 196, 92) : COLOR_DEEP_TEAL, COLOR_GOLD, 1, 12));
        Toast toast = new Toast(this);
        toast.setView(view);
        toast.setDuration(warning ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    /** Full-screen message over the stage, with a spinner while busy. */
    public void showLoadingMessage(String text, boolean busy) {
        messageView.setText(text);
        // The spinner is gone for final messages such as an empty channel.
        messageSpinner.setVisibility(busy ? View.VISIBLE : View.GONE);
        messageLayer.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------- pairing

    public void showSetupLayer() {
        // An earlier code can't pair with the server now set: the placeholder stands until a new one comes.
        pairingCodeView.setText("···   ···");
        // Clears any old QR image together with the code text.
        qrView.setImageDrawable(null);
        setupLayer.setVisibility(View.VISIBLE);
        // Brought to the front so it covers the message layer, and the settings overlay is raised
        // again so it stays above setup.
        setupLayer.bringToFront();
        if (pairingOverlay != null) pairingOverlay.bringToFront();
    }

    public void startPairing() {
        if (pairingInProgress || destroyed) return;
        // Removes a scheduled retry so that this request doesn't run next to a second one.
        mainHandler.removeCallbacks(pairingRunnable);
        pairingInProgress = true;
        // The screen name falls back to deviceLabel() until a name is saved; both values are
        // URL-encoded.
        String url = siteUrl() + "/api/pair.php" + deviceQuery() + "&name="
                + NetworkUtils.urlEncode(prefs.getString("screen_name", deviceLabel()));
        commandExecutor.requestExecutor.execute(new NetworkTask(commandExecutor, url, new ContentCache(this, prefs), 1));
    }

    // ---------------------------------------------------------------- content sync

    public void fetchPlaylistNow(boolean manual) {
        // A refresh carries the empty token, so it is never reported as a command result, and
        // while a sync runs it is dropped rather than queued.
        fetchPlaylist("", manual);
    }

    /** One sync at a time; a command token that comes meanwhile waits for the running one. */
    public void fetchPlaylist(String token, boolean manual) {
        if (destroyed) return;
        // While a sync runs, only a valid command token that differs from the running one is kept,
        // and a newer one overwrites it: with A running, B then C arriving leaves only C queued
        // and B is lost.
        if (syncTask != null && !syncTask.isDone()) {
            if (isHex32(token) && !token.equals(pendingCommand)) queuedCommand = token;
            return;
        }
        pendingCommand = token;
        String url = siteUrl() + "/api/playlist.php" + deviceQuery() + "&channel=" + NetworkUtils.urlEncode(channel());
        // A manual sync sends an empty revision instead of currentRevision(); syncExecutor is
        // single-threaded, so even a cancelled or racing submission can't run in parallel with
        // another.
        syncTask = commandExecutor.syncExecutor.submit(new ChannelUpdateTask(commandExecutor, url,
                new LoadRequest(this, token, manual), manual ? "" : currentRevision(), mediaCache, 1));
    }

    public String currentRevision() {
        // The pending list is newer than the one on screen, so its revision is the one the device
        // holds.
        return pendingPlaylist != null ? pendingPlaylist.revision : currentPlaylist != null ? currentPlaylist.revision : "";
    }

    /** End of every sync: the command's report, the stored result, then the queued command. */
    public static void reportSyncResult(MainActivity activity, String token, boolean ok, String revision, String error) {
        // A sync started after this one finished its work keeps running.
        if (activity.syncTask != null && activity.syncTask.isDone()) activity.syncTask = null;
        // Only command syncs send a report, and only a successful one is stored as the last
        // command and revision.
        if (isHex32(token)) {
            activity.commandExecutor.submitRequest(activity.buildStatusUrl(), token, ok ? "completed" : "failed", revision, error);
            if (ok) {
                activity.prefs.edit().putString("last_sync_command", token).putString("last_sync_revision", revision).apply();
            }
        }
        activity.pendingCommand = "";
        String queued = activity.queuedCommand;
        activity.queuedCommand = "";
        // The refresh timer is re-armed after every sync from the newest list's refreshSeconds: 60
        // gives 60 000 ms, and with no list the default is 300 s.
        activity.mainHandler.removeCallbacks(activity.refreshRunnable);
        if (!activity.destroyed) {
            Playlist playlist = activity.pendingPlaylist != null ? activity.pendingPlaylist : activity.currentPlaylist;
            activity.mainHandler.postDelayed(activity.refreshRunnable, (playlist == null ? 300 : playlist.refreshSeconds) * 1000L);
        }
        // The queued command runs as a manual sync, so it is sent without a revision.
        if (!queued.isEmpty()) activity.fetchPlaylist(queued, true);
    }

    /** Sync work that has not started yet is dropped. */
    public void cancelDownloads() {
        // cancel(false) stops a sync that hasn't started; one already running finishes, and its
        // report still comes.
        if (syncTask != null) syncTask.cancel(false);
    }

    // ---------------------------------------------------------------- status and remote commands

    public String buildStatusUrl() {
        // The status URL also serves as the report address used by reportSyncResult.
        return siteUrl() + "/api/status.php" + deviceQuery() + "&channel=" + NetworkUtils.urlEncode(channel());
    }

    public void pollStatus() {
        if (statusPollInProgress || destroyed) return;
        // Removing the timer first keeps one poll per cycle even when pollStatus is called
        // directly.
        mainHandler.removeCallbacks(pollRunnable);
        statusPollInProgress = true;
        commandExecutor.requestExecutor.execute(new NetworkTask(commandExecutor, buildStatusUrl(), new ContentCache(this, prefs), 2));
    }

    public static void schedulePoll(MainActivity activity) {
        activity.mainHandler.removeCallbacks(activity.pollRunnable);
        // A single poll 15 s later; each cycle has to call this again to keep polling.
        if (!activity.destroyed) activity.mainHandler.postDelayed(activity.pollRunnable, 15_000L);
    }

    // ---------------------------------------------------------------- playback

    public MediaItem currentItem() {
        Playlist playlist = currentPlaylist;
        // Null when no list is loaded or the index is out of range, as with -1.
        return playlist != null && playlistIndex >= 0 && playlistIndex < playlist.items.size() ? playlist.items.get(playlistIndex) : null;
    }

    /** Plays item index; past the end it wraps to 0, where a pending playlist takes over. */
    public void playItem(int index, boolean immediate) {
        if (destroyed || currentPlaylist == null) return;
        boolean replaced = false;
        // Any out-of-range index, -1 included, restarts at 0, and a waiting pendingPlaylist is
        // swapped in only here, so a list never changes mid-run.
        if (index < 0 || index >= currentPlaylist.items.size()) {
            index = 0;
            if (pendingPlaylist != null) {
                currentPlaylist = pendingPlaylist;
                pendingPlaylist = null;
                replaced = true;
                stage.setBackgroundColor(currentPlaylist.background);
            }
        }
        // The new generation makes timers, listeners and decodes of the previous item stale before
        // anything else changes.
        int generation = ++transitionToken;
        stopTimers();
        cancelPendingFreeze();
        // An empty list tears down both players, the overlays and the still, and leaves the
        // message up instead of a blank stage.
        if (currentPlaylist.items.isEmpty()) {
            playlistIndex = -1;
            releaseMainPlayer();
            releaseNextPlayer();
            clearContentViews();
            clearFrame();
            showLoadingMessage("El canal no tiene contenido publicado.", false);
            return;
        }
        playlistIndex = index;
        messageLayer.setVisibility(View.GONE);
        MediaItem item = currentPlaylist.items.get(index);
        // Crossfade only when every condition holds: an ordinary advance, the same list as before
        // (a preload belongs to the old list), a video item, and a prepared preload for exactly
        // this index.
        if (!immediate && !replaced && item.isVideo() && mainPlayer != null && preloadPlayer != null
                && preloadReady && preloadIndex == index) {
            crossfadeTo(generation);
            return;
        }
        releaseNextPlayer();
        transitioning = true;
        cancelCover();
        cancelFadeAnimator();
        releaseFadingPlayer();
        if (mainPlayer != null) {
            // A still of the outgoing video stays under the cover while its player is freed.
            Bitmap still = videoViewA.getBitmap();
            // getBitmap runs before the release so the still is read while the view still shows
            // the last frame; the still then replaces any older still.
            releaseMainPlayer();
            if (still != null) {
                clearFrame();
                frameBitmap = still;
                frameView.setImageBitmap(still);
                frameView.setVisibility(View.VISIBLE);
                frameCaptured = true;
            }
        }
        // The cover takes the list's background colour so that it blends with the stage.
        fadeLayer.setBackgroundColor(currentPlaylist.background);
        fadeLayer.setVisibility(View.VISIBLE);
        long duration = transitionDurationMs();
        // The animation is skipped when it is immediate, when the style is "cut" (duration 0), or
        // when the cover is already opaque; loadItem then runs at once.
        if (immediate || duration <= 0 || fadeLayer.getAlpha() >= 1f) {
            fadeLayer.setAlpha(1f);
            loadItem(generation, item);
            return;
        }
        // Animates from the current alpha, so a cover already part raised only finishes the rest.
        ObjectAnimator cover = ObjectAnimator.ofFloat(fadeLayer, View.ALPHA, 1f);
        cover.setDuration(duration);
        cover.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The generation check drops this end when a newer playItem started meanwhile.
                if (generation == transitionToken && !destroyed) loadItem(generation, item);
            }
        });
        coverAnimator = cover;
        cover.start();
    }

    /** Runs under the full cover: clears what the last item left and starts this one. */
    private void loadItem(int generation, MediaItem item) {
        // A catalog decode still running for the previous item is interrupted before the views it
        // would fill are cleared.
        cancelSlideLoad();
        clearContentViews();
        clearFrame();
        if (item.isVideo()) {
            startVideo(generation, item);
        } else if (item.isCatalog()) {
            // The future is kept so cancelSlideLoad can interrupt it; image loads go through
            // execute and can't be cancelled this way.
            slideTask = commandExecutor.decodeExecutor.submit(new SlideThumbsTask(this, item, generation, item.products.size()));
        } else {
            commandExecutor.decodeExecutor.execute(new ImageLoader(this, item, generation));
        }
    }

    private void startVideo(int generation, MediaItem item) {
        // Reset so applyVideoTransform waits for this video's own size.
        videoWidth = 0;
        videoHeight = 0;
        MediaPlayer player = new MediaPlayer();
        mainPlayer = player;
        videoViewA.setAlpha(1f);
        videoViewB.setAlpha(0f);
        // When the view has no SurfaceTexture yet, the player gets no surface here.
        attachSurface(player, videoViewA);
        player.setOnPreparedListener(new PlayerPreparedListener(this, generation));
        player.setOnInfoListener(new PlayerInfoListener(this, generation));
        player.setOnCompletionListener(new PlayerCompletionListener(this, 0));
        player.setOnErrorListener(new PlayerErrorListener(this, item));
        player.setOnVideoSizeChangedListener(new VideoSizeListener(this, 0));
        try {
            // A missing file takes the same error path as a failed setDataSource; posting it runs
            // the error handling after this method returns.
            if (item.cachedFile == null) throw new IllegalStateException("Archivo no disponible.");
            player.setDataSource(item.cachedFile.getAbsolutePath());
            player.prepareAsync();
        } catch (Exception error) {
            mainHandler.post(new UiUpdateTask(this, item, 6));
        }
    }

    private static void attachSurface(MediaPlayer player, TextureView view) {
        SurfaceTexture texture = view.getSurfaceTexture();
        if (texture != null) player.setSurface(new Surface(texture));
    }

    public void onPlayerPrepared(MediaPlayer player, int generation) {
        // Drops a prepare that belongs to an older item, to teardown, or to a player that is no
        // longer main.
        if (generation != transitionToken || destroyed || player != mainPlayer) return;
        // Playlist volume runs 0 to 100 and MediaPlayer takes 0 to 1: 80 becomes 0.8 on both
        // channels.
        float volume = currentPlaylist.volume / 100f;
        player.setVolume(volume, volume);
        player.start();
        MediaItem item = currentItem();
        // Playback has only just started, so the full duration serves as the time left for the
        // overlays.
        if (item != null) showOverlays(item, generation, player.getDuration());
        scheduleLoopOrAdvance(player);
        preloadNext(generation);
    }

    public void onPlaybackFinished() {
        // Removes the early advance so a clip that ends before its timer fires doesn't advance
        // twice.
        mainHandler.removeCallbacks(advanceRunnable);
        playItem(playlistIndex + 1, false);
    }

    /** The preload becomes the main player on the other view, and the old one fades out. */
    private void crossfadeTo(int generation) {
        transitioning = true;
        fadeStarted = false;
        swapped = false;
        cancelFadeAnimator();
        releaseFadingPlayer();
        clearContentViews();
        // The preload is handed over to the main player and its fields are cleared, so
        // releaseNextPlayer can't free the clip now playing.
        MediaPlayer incoming = preloadPlayer;
        preloadPlayer = null;
        preloadIndex = -1;
        preloadReady = false;
        MediaPlayer outgoing = mainPlayer;
        TextureView outView = videoViewA;
        TextureView inView = videoViewB;
        fadingPlayer = outgoing;
        fadingView = outView;
        // The two view fields swap, so after both startVideo and crossfadeTo mainPlayer draws into
        // videoViewA and videoViewB holds the outgoing clip.
        videoViewA = inView;
        videoViewB = outView;
        mainPlayer = incoming;
        inView.setAlpha(0f);
        // Raising the incoming view puts it over the outgoing one, and raising the rest again
        // restores the order: still, content and cover on top.
        inView.bringToFront();
        frameView.bringToFront();
        contentLayer.bringToFront();
        fadeLayer.bringToFront();
        attachSurface(incoming, inView);
        incoming.setOnInfoListener(new PlaybackInfoListener(this, generation, incoming, inView, outView));
        incoming.setOnErrorListener(new PlayerErrorHandler(this, 0));
        incoming.setOnCompletionListener(new PlayerCompletionListener(this, 0));
        incoming.setOnVideoSizeChangedListener(new VideoSizeListener(this, 0));
        // The outgoing player's completion now goes to SwapCompletionListener instead of
        // advancing.
        outgoing.setOnCompletionListener(new SwapCompletionListener(this, generation, incoming, inView, outView));
        // Starts muted; CrossfadeEndListener restores the playlist volume once the fade ends.
        incoming.setVolume(0f, 0f);
        incoming.start();
    }

    /** The incoming video's first frame: the fade starts so that it ends with the outgoing clip. */
    public void revealVideo(int generation, MediaPlayer player, TextureView view, TextureView otherView) {
        // fadeStarted makes this run once per transition even when first-frame info arrives more
        // than once.
        if (generation != transitionToken || destroyed || player != mainPlayer || fadeStarted) return;
        fadeStarted = true;
        if ("cut".equals(currentPlaylist.transitionStyle)) {
            completeCutPlayback(generation, player, view, otherView);
            return;
        }
        long fade = transitionDurationMs();
        long remaining = 0;
        try {
            if (fadingPlayer != null) remaining = fadingPlayer.getDuration() - fadingPlayer.getCurrentPosition();
        } catch (RuntimeException ignored) {
            // A player in a bad state has nothing left to wait for.
        }
        // When the outgoing clip has more left than the fade, the fade-in waits so both end
        // together: with 5000 ms left and a 1000 ms fade it starts after 4000 ms. Otherwise it
        // starts now, capped at 250 ms once swapped.
        if (!swapped && remaining > fade) {
            pendingFreezeTask = new DelayedPlayTask(this, generation, player, view, otherView, fade);
            mainHandler.postDelayed(pendingFreezeTask, remaining - fade);
        } else {
            startFadeIn(generation, player, view, otherView, swapped ? Math.min(250L, fade) : fade);
        }
    }

    public void startFadeIn(int generation, MediaPlayer player, TextureView view, TextureView otherView, long durationMs) {
        if (generation != transitionToken || destroyed || player != mainPlayer) return;
        cancelFadeAnimator();
        float volume = currentPlaylist.volume / 100f;
        // Starts from the view's current alpha, so a restarted fade doesn't jump back to
        // transparent.
        ValueAnimator animator = ValueAnimator.ofFloat(view.getAlpha(), 1f);
        animator.setDuration(Math.max(0L, durationMs));
        animator.addUpdateListener(new CrossfadeListener(this, generation, player, view, otherView, volume));
        animator.addListener(new CrossfadeEndListener(this, generation, player, view, otherView, volume));
        fadeAnimator = animator;
        animator.start();
    }

    /** "cut": the incoming video is shown at once and the transition ends as a fade would. */
    public void completeCutPlayback(int generation, MediaPlayer player, TextureView view, TextureView otherView) {
        cancelPendingFreeze();
        cancelFadeAnimator();
        // Runs the fade-end work at once with a null animation; fadeAnimator is already null here,
        // so the listener's reference check still passes.
        new CrossfadeEndListener(this, generation, player, view, otherView, currentPlaylist.volume / 100f).onAnimationEnd(null);
    }

    public void cancelPendingFreeze() {
        if (pendingFreezeTask != null) mainHandler.removeCallbacks(pendingFreezeTask);
        pendingFreezeTask = null;
    }

    /** Stops the cover's fade without running what its end would do. */
    private void cancelCover() {
        stopQuietly(coverAnimator);
        coverAnimator = null;
    }

    private void cancelFadeAnimator() {
        stopQuietly(fadeAnimator);
        fadeAnimator = null;
    }

    private static void stopQuietly(Animator animator) {
        if (animator == null) return;
        // Listeners are removed before cancel() because cancel also fires onAnimationEnd, which
        // would otherwise run loadItem or the crossfade cleanup.
        animator.removeAllListeners();
        if (animator instanceof ValueAnimator) ((ValueAnimator) animator).removeAllUpdateListeners();
        animator.cancel();
    }

    /** One item loops; otherwise the advance comes early enough for the transition to overlap the end. */
    public void scheduleLoopOrAdvance(MediaPlayer player) {
        mainHandler.removeCallbacks(advanceRunnable);
        // A list with a single item and nothing pending loops inside the player, and no advance is
        // posted.
        if (currentPlaylist.items.size() == 1 && pendingPlaylist == null) {
            player.setLooping(true);
            return;
        }
        player.setLooping(false);
        long remaining = player.getDuration() - player.getCurrentPosition();
        if (remaining > 0) {
            // The advance fires a transition early: with 12 000 ms left and a 1500 ms transition
            // it runs at 10 500 ms, clamped at 0. When remaining is 0 or less, nothing is posted
            // here.
            mainHandler.postDelayed(advanceRunnable, Math.max(0L, remaining - transitionDurationMs()));
        }
    }

    /** The next item, when it is a video, is prepared in the background for the crossfade. */
    public void preloadNext(int generation) {
        if (generation != transitionToken || destroyed || currentPlaylist == null) return;
        int size = currentPlaylist.items.size();
        int next = playlistIndex + 1;
        // No preload with fewer than two items, or when the next step would wrap while a pending
        // list waits, since that list would supply the next item.
        if (size < 2 || (next >= size && pendingPlaylist != null)) return;
        // Wraps to the first item: with 3 items at index 2, the next is 0.
        next = next % size;
        MediaItem item = currentPlaylist.items.get(next);
        // Only cached videos are preloaded, and a preload already made for this index is kept.
        if (!item.isVideo() || item.cachedFile == null || (preloadPlayer != null && preloadIndex == next)) return;
        releaseNextPlayer();
        MediaPlayer player = new MediaPlayer();
        preloadPlayer = player;
        preloadIndex = next;
        preloadReady = false;
        player.setOnPreparedListener(new PreparedListener(this, generation, next));
        player.setOnErrorListener(new PlayerErrorHandler(this, 1));
        try {
            player.setDataSource(item.cachedFile.getAbsolutePath());
            player.prepareAsync();
        } catch (Exception error) {
            releaseNextPlayer();
        }
    }

    /** The cover fades away over the transition, then the advance waits waitMs (3 s at least). */
    public void fadeOutItem(int generation, long waitMs, boolean advance) {
        if (generation != transitionToken || destroyed) return;
        // Replaces the cover animation, so a cover still rising stops and fades out instead.
        cancelCover();
        ObjectAnimator fade = ObjectAnimator.ofFloat(fadeLayer, View.ALPHA, 0f);
        fade.setDuration(transitionDurationMs());
        fade.addListener(new FadeOutListener(generation, waitMs, this, advance));
        coverAnimator = fade;
        fade.start();
    }

    public long transitionDurationMs() {
        Playlist playlist = currentPlaylist;
        // "cut" and no list both mean zero, which every caller treats as no animation.
        return playlist == null || "cut".equals(playlist.transitionStyle) ? 0L : playlist.transitionMs;
    }

    public void showPlaybackError(String message) {
        showToast(message, true);
        // Posted with the current generation, so a reset is dropped once a newer item has started.
        mainHandler.post(new ResetTask(transitionToken, 0L, this, true));
    }

    /** Back to the state between items: the cover up, no crossfade running. */
    public void resetTransitionViews() {
        cancelFadeAnimator();
        cancelPendingFreeze();
        cancelCover();
        videoViewB.setAlpha(0f);
        // The cover is left opaque and visible, so the next item loads under it.
        fadeLayer.setAlpha(1f);
        fadeLayer.setVisibility(View.VISIBLE);
    }

    public void applyVideoTransform() {
        int viewWidth = videoViewA.getWidth();
        int viewHeight = videoViewA.getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return;
        // The video fills the view's width or height and keeps its aspect ratio.
        float scale = Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // TextureView stretches the frame to the view, and the matrix scales it back to the aspect
        // ratio around the centre: a 1440×1080 video in 1920×1080 gives scale 1, x factor 0.75 and
        // y factor 1, so it is pillarboxed.
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
        videoViewA.setTransform(matrix);
    }

    public void releaseMainPlayer() {
        MediaPlayer player = mainPlayer;
        // The field is cleared before release, so code that runs again meanwhile finds no player
        // to reuse.
        mainPlayer = null;
        if (player != null) player.release();
    }

    public void releaseNextPlayer() {
        MediaPlayer player = preloadPlayer;
        preloadPlayer = null;
        // Index and ready flag reset with the player so that playItem never sees a stale match.
        preloadIndex = -1;
        preloadReady = false;
        if (player != null) player.release();
    }

    public void releaseFadingPlayer() {
        MediaPlayer player = fadingPlayer;
        fadingPlayer = null;
        fadingView = null;
        if (player != null) player.release();
    }

    public void clearFrame() {
        // The view drops the bitmap before it is recycled, so it never draws a recycled bitmap.
        frameView.setImageBitmap(null);
        frameView.setVisibility(View.GONE);
        if (frameBitmap != null && !frameBitmap.isRecycled()) frameBitmap.recycle();
        frameBitmap = null;
        frameCaptured = false;
    }

    public void clearCatalogViews() {
        // Unlike clearContentViews, overlays and their bitmaps stay; only the grid and the
        // background go.
        if (catalogGrid != null) contentLayer.removeView(catalogGrid);
        catalogGrid = null;
        contentLayer.setBackground(null);
    }

    /** Removes the overlays and the catalog and frees the bitmaps they showed. */
    public void clearContentViews() {
        // Views are removed before their bitmaps are recycled, so nothing on screen holds a freed
        // bitmap.
        contentLayer.removeAllViews();
        contentLayer.setBackground(null);
        catalogGrid = null;
        for (Bitmap bitmap : bitmapsToRecycle) {
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
        bitmapsToRecycle.clear();
    }

    public void cancelSlideLoad() {
        // cancel(true) interrupts a decode that is already running.
        if (slideTask != null) slideTask.cancel(true);
        slideTask = null;
    }

    public void stopTimers() {
        mainHandler.removeCallbacks(advanceRunnable);
        // Overlay timers are removed one by one, since they are distinct objects, and the list is
        // cleared so stopTimers can be called again.
        for (Runnable runnable : frameRunnables) mainHandler.removeCallbacks(runnable);
        frameRunnables.clear();
    }

    private int stageWidth() {
        int width = stage.getWidth();
        if (width > 0) return width;
        boolean portrait = isPortraitOrientation(orientation);
        // Before layout it uses the display size, with the axes swapped in portrait to match the
        // rotated stage.
        return portrait ? getResources().getDisplayMetrics().heightPixels : getResources().getDisplayMetrics().widthPixels;
    }

    private int stageHeight() {
        int height = stage.getHeight();
        if (height > 0) return height;
        boolean portrait = isPortraitOrientation(orientation);
        return portrait ? getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels;
    }

    /** One view per layer, placed in stage percent, shown from its start to its end. */
    public void showOverlays(MediaItem item, int generation, long durationMs) {
        int width = stageWidth();
        int height = stageHeight();
        // Layer times count from the clip's start: the part of a video already played comes off.
        long played = item.isVideo() && mainPlayer != null ? mainPlayer.getCurrentPosition() : 0;
        // Example: a layer from 2000 to 8000 ms, with 3000 played and 7000 left, gives a 10 000 ms
        // clip, a start delay of 0 and an end of 5000; endMs of 0 means the clip's end, and a
        // negative end skips the layer.
        long clipMs = played + durationMs;
        for (OverlayLayer layer : item.layers) {
            long start = Math.max(0, Math.min(layer.startMs, clipMs) - played);
            long end = (layer.endMs > 0 ? Math.min(layer.endMs, clipMs) : clipMs) - played;
            if (end < 0) continue;
            View view;
            if ("image".equals(layer.type)) {
                // Decoded at about the layer's width and the stage height, and skipped when the
                // file can't be read.
                Bitmap bitmap = decodeScaledBitmap(layer.cachedFile, width * layer.width / 100, height);
                if (bitmap == null) continue;
                bitmapsToRecycle.add(bitmap);
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_START);
                image.setImageBitmap(bitmap);
                view = image;
            } else {
                TextView text = new TextView(this);
                text.setText(layer.text);
                boolean serif = switch (layer.fontFamily) {
                    case "playfair-display", "cinzel", "great-vibes", "marcellus", "cormorant-garamond",
                         "libre-baskerville", "dm-serif-display", "bodoni-moda" -> true;
                    default -> false;
                };
                // Weights of 600 and up are bold, and italic is combined with it.
                int style = (layer.fontWeight >= 600 ? Typeface.BOLD : Typeface.NORMAL) | (layer.fontItalic ? Typeface.ITALIC : 0);
                text.setTypeface(Typeface.create(serif ? Typeface.SERIF : Typeface.SANS_SERIF, style));
                // Sizes are given for a 1080-pixel short side.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, layer.fontSize * Math.min(width, height) / 1080f);
                text.setTextColor(layer.color);
                // The shadow sits below the text by a third of its radius.
                text.setShadowLayer(layer.shadowRadius, 0f, layer.shadowRadius / 3f, layer.shadowColor);
                text.setGravity("center".equals(layer.textAlign) ? Gravity.CENTER_HORIZONTAL
                        : "right".equals(layer.textAlign) ? Gravity.END : Gravity.START);
                view = text;
            }
            // Percent placement: on a 1920 px stage, x 25 puts the left edge at 480 px and width
            // 50 makes it 960 px wide.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width * layer.width / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = width * layer.x / 100;
            params.topMargin = height * layer.y / 100;
            // Hidden until the first timer animates it in.
            view.setAlpha(0f);
            contentLayer.addView(view, params);
            postFrameRunnable(new ViewUpdateTask(this, generation, view, layer, 0), start);
            // The exit starts transitionMs before the end but never before the entry: 5000 end and
            // 800 ms give 4200; the last timer runs at the end itself.
            postFrameRunnable(new ViewUpdateTask(this, generation, view, layer, 1), Math.max(start, end - layer.transitionMs));
            postFrameRunnable(new UiUpdateTask(this, view, 7), Math.max(start, end));
        }
    }

    private void postFrameRunnable(Runnable runnable, long delayMs) {
        // Registered first so stopTimers can cancel it with the others.
        frameRunnables.add(runnable);
        mainHandler.postDelayed(runnable, delayMs);
    }

    /** Plays one of OverlayLayer.normalizeAnimation's names in or out over ms. */
    public void animateTransition(View view, String name, boolean in, long ms) {
        float shift = dp(60);
        float dx = 0f, dy = 0f, scale = 1f, scaleX = 1f;
        switch (name) {
            case "slide_up": dy = shift; break;
            case "slide_down": dy = -shift; break;
            case "slide_left": dx = shift; break;
            case "slide_right": dx = -shift; break;
            case "zoom": scale = 0.8f; break;
            case "pop": scale = 0.6f; break;
            case "elegant": dy = shift / 3f; scale = 0.97f; break;
            case "drift": dx = shift / 2f; dy = shift / 4f; break;
            case "reveal": scaleX = 0f; view.setPivotX(0f); break;
            default: break;
        }
        // Cancels a running animation on the view so the new one starts from a known state.
        view.animate().cancel();
        // Entry sets the offset state and then animates to rest; the exit moves to the opposite
        // offset. slide_up enters from 60 dp below and leaves 60 dp upward.
        if (in) {
            view.setAlpha(0f);
            view.setTranslationX(dx);
            view.setTranslationY(dy);
            view.setScaleX(scale * scaleX);
            view.setScaleY(scale);
        }
        // "pop" overshoots only on entry, and "none" runs with zero duration, so the view jumps to
        // its end state.
        view.animate()
                .alpha(in ? 1f : 0f)
                .translationX(in ? 0f : -dx)
                .translationY(in ? 0f : -dy)
                .scaleX(in ? 1f : scale * scaleX)
                .scaleY(in ? 1f : scale)
                .setInterpolator("pop".equals(name) && in ? new OvershootInterpolator() : new DecelerateInterpolator())
                .setDuration("none".equals(name) ? 0L : ms)
                .start();
    }

    public static int columnsFor(int count, boolean portrait) {
        // Portrait uses 1 column up to 3 items, 3 from 12 up, and 2 in between. Landscape uses the
        // count itself up to 3 (at least 1), 4 from 12 up, and half rounded up between: 5 gives 3
        // and 8 gives 4.
        if (portrait) return count <= 3 ? 1 : count >= 12 ? 3 : 2;
        return count <= 3 ? Math.max(1, count) : count >= 12 ? 4 : (count + 1) / 2;
    }

    public static Drawable backgroundDrawable(String theme) {
        // "pine" and "editorial" get dark gradients, and any other theme gets the ivory gradient.
        int[] colors = "pine".equals(theme) ? new int[] {Color.rgb(24, 67, 56), COLOR_DEEP_TEAL}
                : "editorial".equals(theme) ? new int[] {Color.rgb(32, 30, 28), Color.rgb(12, 12, 12)}
                : new int[] {COLOR_IVORY, Color.rgb(236, 227, 210)};
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    /** One catalog page: perPage cells in columnsFor columns, with title and price as asked. */
    public void showCatalogGrid(List products, List bitmaps, int perPage, String theme, boolean showTitle, boolean showPrice, boolean animate) {
        if (catalogGrid != null) contentLayer.removeView(catalogGrid);
        // Every theme other than "pearl" counts as dark and uses ivory text on translucent cells.
        boolean dark = !"pearl".equals(theme);
        int textColor = dark ? COLOR_IVORY : COLOR_DEEP_TEAL;
        int columns = columnsFor(perPage, isPortraitOrientation(orientation));
        // Rows round up: 5 items in 3 columns make 2 rows, and the sixth cell stays empty.
        int rows = Math.max(1, (int) Math.ceil((double) perPage / columns));
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(24), dp(24), dp(24), dp(24));
        for (int row = 0; row < rows; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                LinearLayout cell = new LinearLayout(this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setPadding(dp(8), dp(8), dp(8), dp(8));
                // Cells past the product count are added empty so that every row keeps equal
                // widths.
                if (index < products.size()) {
                    PlaylistProduct product = (PlaylistProduct) products.get(index);
                    cell.setBackground(panelBackground(dark ? Color.argb(40, 255, 255, 255) : Color.WHITE, COLOR_GOLD, 1, 12));
                    ImageView image = new ImageView(this);
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // bitmaps is read at the product's index, so both lists must line up and be at
                    // least as long as the products shown.
                    image.setImageBitmap((Bitmap) bitmaps.get(index));
                    cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                    if (showTitle) cell.addView(makeLabel(product.title, 16, textColor, 1), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (showPrice && !product.price.isEmpty()) cell.addView(makeLabel(product.price, 18, COLOR_GOLD, 1), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                cellParams.setMargins(dp(8), dp(8), dp(8), dp(8));
                line.addView(cell, cellParams);
            }
            grid.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        // Inserted at index 0, so the grid lies beneath any overlay views in contentLayer.
        contentLayer.addView(grid, 0, matchParams());
        catalogGrid = grid;
        if (animate) {
            grid.setAlpha(0f);
            grid.animate().alpha(1f).setDuration(400L).start();
        }
    }

    /** Power-of-two downsampling that still covers width x height; null when it can't be read. */
    public static Bitmap decodeScaledBitmap(File file, int width, int height) {
        if (file == null || !file.isFile()) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            // Halves while both sides still cover the target: 4000×3000 into 1000×700 goes to 2,
            // then 4 (1000×750); 8 would give 500 wide, so it stops at 4.
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError error) {
            // Running out of memory is treated like an unreadable file.
            return null;
        }
    }

    // ---------------------------------------------------------------- settings overlay

    public void showSettings() {
        // Opens one overlay at a time, and none before the views exist.
        if (pairingOverlay != null || rootLayout == null) return;
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.argb(230, 2, 11, 9));
        // Clickable so that touches don't reach the views beneath.
        overlay.setClickable(true);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(30), dp(24), dp(30), dp(24));
        panel.setBackground(panelBackground(COLOR_IVORY, COLOR_GOLD, 1, 18));
        panel.addView(makeLabel("Configuración", 24, COLOR_DEEP_TEAL, 1), wrapParams());
        String siteUrl = siteUrl();
        EditText urlField = addField(panel, "Servidor", siteUrl, InputType.TYPE_TEXT_VARIATION_URI);
        EditText channelField = addField(panel, "Canal", channel(), InputType.TYPE_CLASS_TEXT);
        EditText nameField = addField(panel, "Nombre de la pantalla", prefs.getString("screen_name", deviceLabel()), InputType.TYPE_CLASS_TEXT);
        Button save = makeButton("Guardar", true);
        save.setOnClickListener(new SettingsSaveListener(this, urlField, channelField, nameField, prefs));
        LinearLayout actions = new LinearLayout(this);
        actions.addView(save, new LinearLayout.LayoutParams(0, dp(46), 1f));
        String[] labels = {"Sincronizar ahora", "Vaciar caché", "Salir", "Cerrar"};
        // kinds pairs with labels by position, so both arrays must change together.
        int[] kinds = {2, 3, 1, 0};
        for (int i = 0; i < labels.length; i++) {
            Button button = makeButton(labels[i], false);
            button.setOnClickListener(new ActionClickListener(this, kinds[i]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1f);
            params.leftMargin = dp(8);
            actions.addView(button, params);
        }
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(16);
        panel.addView(actions, actionParams);
        LinearLayout updateRow = new LinearLayout(this);
        updateRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = makeLabel("Versión instalada 2.5.5", 13, Color.rgb(66, 88, 80), 0);
        label.setGravity(Gravity.START);
        Button check = makeButton("Comprobar", false);
        check.setOnClickListener(new ButtonClickListener(new ItemHolder(this, label, check, siteUrl), siteUrl, label, check, 0));
        updateRow.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        updateRow.addView(check, new LinearLayout.LayoutParams(dp(170), dp(46)));
        panel.addView(updateRow, actionParams);
        overlay.addView(panel, new FrameLayout.LayoutParams(dp(760), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        rootLayout.addView(overlay, matchParams());
        overlay.bringToFront();
        // The update row's views are stored only while the overlay is open; dismissPairingOverlay
        // clears them.
        pairingOverlay = overlay;
        updateStatusView = label;
        updateButton = check;
        // Focus on the first field lets a remote control start editing at once.
        urlField.requestFocus();
    }

    private EditText addField(LinearLayout panel, String title, String value, int inputType) {
        TextView caption = makeLabel(title, 12, Color.rgb(66, 88, 80), 1);
        caption.setGravity(Gravity.START);
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        captionParams.topMargin = dp(10);
        panel.addView(caption, captionParams);
        EditText field = new EditText(this);
        field.setSingleLine(true);
        // TYPE_CLASS_TEXT is combined with the variation, since a URI variation alone has no input
        // class.
        field.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        field.setText(value);
        field.setTextColor(COLOR_DEEP_TEAL);
        panel.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    public void dismissPairingOverlay() {
        // The update views are cleared too, so setSetupStatus does nothing once settings are
        // closed.
        if (pairingOverlay != null) rootLayout.removeView(pairingOverlay);
        pairingOverlay = null;
        updateStatusView = null;
        updateButton = null;
    }

    /** Writes the update row of the settings overlay, while it is open. */
    public void setSetupStatus(String text, String buttonText, boolean enabled) {
        // Returns while settings are closed, since the update views are null then.
        if (pairingOverlay == null) return;
        updateStatusView.setText(text);
        updateButton.setText(buttonText);
        updateButton.setEnabled(enabled);
    }

    // ---------------------------------------------------------------- app update

    public void runUpdateAction(String url, TextView label, Button button) {
        label.setText("Comprobando actualizaciones…");
        // The button stays disabled until the check's result re-enables it.
        button.setEnabled(false);
        commandExecutor.requestExecutor.execute(new NetworkTask(commandExecutor, url, new ItemHolder(this, label, button, url), 0));
    }

    /** Downloads the available update and checks its size and SHA-256 before offering the install. */
    public static void runUpdateCheck(MainActivity activity, TextView label, Button button) {
        DownloadInfo info = activity.availableUpdate;
        // Does nothing until a check has found an update.
        if (info == null) return;
        ItemHolder holder = new ItemHolder(activity, label, info, button);
        button.setEnabled(false);
        activity.commandExecutor.requestExecutor.execute(() -> activity.downloadUpdate(holder, info));
    }

    private void downloadUpdate(ItemHolder holder, DownloadInfo info) {
        // The same fixed name ApkFileProvider uses, in the app's cache folder; a new download
        // overwrites the old file.
        File target = new File(getCacheDir(), ApkFileProvider.FILE_NAME);
        HttpURLConnection connection = null;
        try {
            connection = NetworkUtils.openHttpsConnection(info.url);
            // The download gets a longer read timeout than the 20 s default of
            // openHttpsConnection.
            connection.setReadTimeout(45_000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IllegalStateException("El servidor respondió HTTP " + code + ".");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long done = 0L;
            int lastPercent = -1;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target, false)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    done += read;
                    // The size is checked before the chunk is written, so the download stops at
                    // the first chunk past the announced size.
                    if (done > info.bytes) throw new SecurityException("La descarga supera el tamaño anunciado.");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    // Progress is posted only when the whole percent changes: 10 MiB of 40 MiB is
                    // 25.
                    int percent = (int) (done * 100 / info.bytes);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(new ProgressTask(holder, percent, 2));
                    }
                }
            }
            // Also catches short downloads, which the loop above can't see.
            if (done != info.bytes) throw new SecurityException("La descarga está incompleta.");
            StringBuilder hex = new StringBuilder();
            // Lower-case hex, compared exactly, so the descriptor's sha256 must be lower-case too.
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            if (!hex.toString().equals(info.sha256)) throw new SecurityException("La firma SHA-256 no coincide.");
            mainHandler.post(new UiUpdateTask(holder, target, 0));
        } catch (Exception error) {
            // Any failure deletes the partial file, so a file that failed the checks is never left
            // to install.
            target.delete();
            mainHandler.post(new UiUpdateTask(holder, NetworkUtils.errorMessage(error), 1));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Sends the downloaded APK to PackageInstaller; its answer comes back to installReceiver. */
    public void installDownloadedApk() {
        if (downloadedApk == null || destroyed) return;
        // Registered once and kept for later installs.
        if (installReceiver == null) {
            installReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only answers that carry a status are acted on.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                    // A missing status counts as success and is ignored. User confirmation is
                    // started in a new task, since it comes from a broadcast, and other failures
                    // show the installer's message or a default one.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) mainHandler.post(new UiUpdateTask(MainActivity.this, confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 5));
                    } else if (status != PackageInstaller.STATUS_SUCCESS) {
                        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                        mainHandler.post(new UiUpdateTask(new ActivityRef(MainActivity.this), message == null ? "Android rechazó la instalación." : message, 4));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
            // From API 33 a runtime receiver has to declare its export state; here it accepts only
            // broadcasts from inside the app.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(installReceiver, filter);
        }
        setSetupStatus("Preparando la instalación…", "Instalando…", false);
        Intent intent = new Intent(ACTION_INSTALL_STATUS).setPackage(getPackageName());
        // FLAG_MUTABLE on API 31 and up lets the installer add its status extras to the broadcast.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
        commandExecutor.requestExecutor.execute(new ChannelUpdateTask(commandExecutor, this, downloadedApk,
                pending.getIntentSender(), new ActivityRef(this), 0));
    }
}
