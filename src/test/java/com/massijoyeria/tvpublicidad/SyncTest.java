/*
 * Robolectric tests of playlist sync against the test content server. A paired screen downloads
 * its channel's media into the cache and saves the playlist JSON with its revision. The tests also
 * cover a refetch that changes nothing, an offline restart from the saved playlist, skipping media
 * that fails, an error for a channel with nothing playable, holding a new revision until the round
 * ends, refresh timing, and unpairing when the server forbids access.
 */
package com.massijoyeria.tvpublicidad;

import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.ChannelUpdateTask;
import app.update.ContentCache;
import app.update.LoadRequest;
import app.update.Playlist;
import app.update.UiUpdateTask;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void pairedScreenSyncsTheChannelAndSkipsAnUnchangedRevision() throws Exception {
        MainActivity activity = Host.synced("principal");
        File[] cached = ((File) activity.mediaCache.cacheDir).listFiles();
        // The image, its image layer, the video and four product pictures.
        assertEquals(7, cached.length);
        JSONObject saved = new JSONObject(ContentCache.readText((File) activity.mediaCache.playlistFile));
        // The revision is 64 lowercase hex characters, and the in-memory playlist carries the same
        // value as the saved file.
        assertTrue(saved.getString("revision").matches("[a-f0-9]{64}"));
        assertEquals(saved.getString("revision"), activity.currentPlaylist.revision);
        assertEquals(3, activity.currentPlaylist.items.size());

        // The saved file is backdated by 60 seconds before a forced fetch. If the file were
        // written again, its modification time would move away from that value.
        long written = ((File) activity.mediaCache.playlistFile).lastModified();
        ((File) activity.mediaCache.playlistFile).setLastModified(written - 60_000);
        activity.fetchPlaylistNow(false);
        assertTrue(Host.waitFor(activity, () -> activity.syncTask == null));
        // 304: nothing is written again.
        assertEquals(written - 60_000, ((File) activity.mediaCache.playlistFile).lastModified());
    }

    @Test
    public void restartWithTheServerDownPlaysTheSavedPlaylist() throws Exception {
        // The first run syncs and saves the playlist. After a restart pointed at an unreachable
        // address, the saved three items load, starting at index 0, and the failed sync ends with
        // the offline notice.
        Host.synced("principal");
        Host.stop();
        MainActivity activity = Host.start(true, "https://localhost:1");
        assertEquals(3, activity.currentPlaylist.items.size());
        assertEquals(0, activity.playlistIndex);
        assertTrue(Host.waitFor(activity, () -> activity.syncTask == null));
        assertTrue(Host.toasted("Sin conexión · usando contenido guardado"));
    }

    @Test
    public void failedMediaIsSkipped() throws Exception {
        // Channel "roto" has two images, and the second one does not exist. Only the first
        // survives, both in memory and on disk, and the revision stays empty.
        Host.channel("roto", "{\"channel\":\"roto\",\"items\":[{\"id\":\"a\",\"type\":\"image\",\"url\":\"portada.png\"},"
                + "{\"id\":\"b\",\"type\":\"image\",\"title\":\"Falta\",\"url\":\"no-existe.png\"}]}");
        MainActivity activity = Host.synced("roto");
        assertEquals(1, activity.currentPlaylist.items.size());
        assertEquals("", activity.currentPlaylist.revision);
        JSONObject saved = new JSONObject(ContentCache.readText((File) activity.mediaCache.playlistFile));
        assertEquals(1, saved.getJSONArray("items").length());
        assertEquals("", saved.getString("revision"));
    }

    @Test
    public void channelWithNothingToPlayIsAnError() throws Exception {
        Host.channel("vacio", "{\"items\":[{\"type\":\"image\",\"url\":\"no-existe.png\"}]}");
        // Starts against an unreachable address and waits for that sync to end, so the direct
        // ChannelUpdateTask below is the only one touching the message view.
        MainActivity empty = Host.start(true, "https://localhost:1");
        assertTrue(Host.waitFor(empty, () -> empty.syncTask == null));
        // The task runs on the test thread against the real server. Idling the main looper
        // delivers the error it posts, which includes the reason that no file of the channel could
        // be prepared.
        new ChannelUpdateTask(empty.commandExecutor, Host.server().baseUrl() + "/api/playlist.php?device=x&channel=vacio",
                new LoadRequest(empty, "", false), "", empty.mediaCache, 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No fue posible sincronizar.\nNo fue posible preparar ningún archivo del canal.\n\nPulsa Atrás para revisar la configuración.",
                empty.messageView.getText().toString());
    }

    @Test
    public void newRevisionWaitsForTheEndOfTheRound() throws Exception {
        MainActivity activity = Host.synced("principal");
        // A parsed playlist with revision "r2" and no items arrives while the old one is still
        // playing. It is kept in pendingPlaylist and announced, but it is not applied yet.
        Playlist next = Playlist.parse("{\"revision\":\"r2\",\"items\":[]}");
        new UiUpdateTask(new LoadRequest(activity, "", false), next, 10).run();
        assertSame(next, activity.pendingPlaylist);
        assertTrue(Host.toasted("Contenido nuevo listo; se aplicará al cerrar la vuelta completa."));
        assertNotEquals(next, activity.currentPlaylist);
        // Asking to play the index equal to the item count, one past the last item, closes the
        // round. That swaps in the pending playlist and clears pendingPlaylist.
        activity.playItem(activity.currentPlaylist.items.size(), false);
        assertSame(next, activity.currentPlaylist);
        assertNull(activity.pendingPlaylist);
    }

    @Test
    public void forbiddenSyncUnpairsAndRefreshFollowsThePlaylistPeriod() throws Exception {
        MainActivity activity = Host.synced("principal");
        // The end of a sync sets the next plain refresh at the playlist's period; with the server
        // down, that refresh shows up as the offline notice.
        activity.prefs.edit().putString("site_url", "https://localhost:1").apply();
        // A successful report with an empty token schedules the next refresh. After 299 idle
        // seconds the refresh is still pending and has not run. It only shows up later as the
        // offline notice, because site_url now points nowhere.
        MainActivity.reportSyncResult(activity, "", true, activity.currentPlaylist.revision, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertTrue(activity.mainHandler.hasCallbacks(activity.refreshRunnable));
        assertFalse(Host.toasted("Sin conexión · usando contenido guardado"));
        assertTrue(Host.runUntil(activity, () -> Host.toasted("Sin conexión · usando contenido guardado"), 1, 10_000));
        activity.prefs.edit().putString("site_url", Host.server().baseUrl()).apply();

        // After the server is told to unpair this device, a forced fetch ends with the screen
        // unpaired and pairing restarted.
        Host.operator("/operator/unpair?device=" + activity.prefs.getString("device_id", ""));
        activity.fetchPlaylistNow(true);
        assertTrue(Host.waitFor(activity, () -> !Host.prefs().getBoolean("paired", true)));
        assertEquals(View.VISIBLE, activity.setupLayer.getVisibility());
        assertTrue(activity.pairingInProgress);
    }
}
