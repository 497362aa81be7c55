/*
 * Robolectric tests of how the activity reacts to status-poll answers: remote sync commands, a new
 * target revision, a channel change, failed or forbidden polls, and reporting sync results. A
 * command is a 32-character hex token. The device reports "received" and then "completed" lines,
 * which the tests read from the server's record for that device while holding the lock on
 * Host.server. The prefs last_sync_command and last_sync_revision remember the finished command,
 * so a repeat of it is acknowledged without running again.
 */
package com.massijoyeria.tvpublicidad;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.ContentCache;
import app.update.UiUpdateTask;
import app.update.sync.SyncStatus;
import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Remote sync commands through the status polling. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    static final String TOKEN = "0123456789abcdef0123456789abcdef";

    @After
    public void tearDown() {
        Host.stop();
    }

    static ContentServer.Device device(MainActivity activity) throws Exception {
        // Finds the server-side record by the device_id the activity stored in its prefs.
        return Host.server().devices.get(activity.prefs.getString("device_id", ""));
    }

    static boolean reported(MainActivity activity, String line) throws Exception {
        ContentServer.Device device = device(activity);
        return Host.waitFor(activity, () -> {
            synchronized (Host.server) {
                return device.reports.contains(line);
            }
        });
    }

    @Test
    public void operatorCommandIsReceivedSyncedAndCompletedOnce() throws Exception {
        MainActivity activity = Host.synced("principal");
        String token = Host.operator("/operator/sync?device=" + activity.prefs.getString("device_id", ""));
        assertTrue(Host.waitFor(activity, () -> Host.toasted("Actualización remota recibida · sincronizando…")));
        // The "received" line carries an empty revision. The "completed" line on the next line
        // carries the revision the sync actually loaded.
        assertTrue(reported(activity, "received token=" + token + " revision= error="));
        assertTrue(reported(activity, "completed token=" + token + " revision=" + activity.currentPlaylist.revision + " error="));
        assertTrue(Host.waitFor(activity, () -> token.equals(activity.prefs.getString("last_sync_command", ""))));
        assertFalse(device(activity).completedAt.isEmpty());
        // Lets further polls happen, with a condition that never holds, then requires exactly two
        // reports. This shows the finished token is not run or reported again.
        Host.runUntil(activity, () -> false, 500, 1_000);
        synchronized (Host.server) {
            assertEquals(2, device(activity).reports.size());
        }
    }

    @Test
    public void statusAnswersPickWhatToSync() throws Exception {
        MainActivity activity = Host.synced("principal");
        ContentCache location = new ContentCache(activity, activity.prefs);
        String revision = activity.currentPlaylist.revision;

        // A command already done is acknowledged again and not run.
        activity.prefs.edit().putString("last_sync_command", TOKEN).putString("last_sync_revision", revision).apply();
        // From how the tests build it, SyncStatus takes a token, a flag, a channel and a target
        // revision. This case sends a token equal to last_sync_command with the stored revision.
        new UiUpdateTask(location, new SyncStatus(TOKEN, false, "", revision), 11).run();
        assertTrue(reported(activity, "completed token=" + TOKEN + " revision=" + revision + " error="));
        assertNull(activity.syncTask);
        // Tokens that are not 32 hex, and malformed targets, are ignored.
        new UiUpdateTask(location, new SyncStatus("abc", false, "", "R2"), 11).run();
        assertNull(activity.syncTask);
        // A new target revision is fetched.
        new UiUpdateTask(location, new SyncStatus("", false, "", revision.replace(revision.charAt(0), revision.charAt(0) == 'a' ? 'b' : 'a')), 11).run();
        assertNotNull(activity.syncTask);
        assertTrue(Host.toasted("Contenido nuevo detectado · sincronizando…"));
        assertTrue(Host.waitFor(activity, () -> activity.syncTask == null));
        // A channel change is stored and fetched.
        new UiUpdateTask(location, new SyncStatus("", false, "Otro Canal", ""), 11).run();
        // The channel name is stored in slug form, so "Otro Canal" becomes "otro-canal". The next
        // poll stays scheduled.
        assertEquals("otro-canal", activity.prefs.getString("channel", ""));
        assertNotNull(activity.syncTask);
        assertTrue(activity.mainHandler.hasCallbacks(activity.pollRunnable));
    }

    @Test
    public void failedPollsRetryAndForbiddenUnpairs() throws Exception {
        MainActivity activity = Host.start(true, "https://localhost:1");
        ContentCache location = new ContentCache(activity, activity.prefs);
        // Removes the pending poll first, so the later hasCallbacks check proves the failure
        // scheduled a new one.
        activity.mainHandler.removeCallbacks(activity.pollRunnable);
        new UiUpdateTask(location, "Connection refused", 12).run();
        assertTrue(activity.mainHandler.hasCallbacks(activity.pollRunnable));
        assertTrue(Host.prefs().getBoolean("paired", false));
        // Unlike the connection error above, an HTTP 403 message unpairs the screen and brings
        // back the setup layer.
        new UiUpdateTask(location, "El servidor respondio HTTP 403.", 12).run();
        assertFalse(Host.prefs().getBoolean("paired", true));
        assertEquals(View.VISIBLE, activity.setupLayer.getVisibility());
    }

    @Test
    public void syncReportStoresTheCommandAndStartsTheQueuedOne() throws Exception {
        MainActivity activity = Host.synced("principal");
        // A different token waits in the queue. Reporting TOKEN as successful stores it and its
        // revision, moves the queued token into pendingCommand, starts its sync, empties the queue
        // and reports the completion.
        activity.queuedCommand = TOKEN.replace('0', 'f');
        MainActivity.reportSyncResult(activity, TOKEN, true, "R1", "");
        assertEquals(TOKEN, activity.prefs.getString("last_sync_command", ""));
        assertEquals("R1", activity.prefs.getString("last_sync_revision", ""));
        assertEquals(TOKEN.replace('0', 'f'), activity.pendingCommand);
        assertNotNull(activity.syncTask);
        assertEquals("", activity.queuedCommand);
        assertTrue(reported(activity, "completed token=" + TOKEN + " revision=R1 error="));
    }
}
