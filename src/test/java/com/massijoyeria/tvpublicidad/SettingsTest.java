/*
 * Robolectric tests that drive the settings overlay the way a remote would, by walking the view
 * tree to find its fields and buttons and then clicking them. Every test first calls settings(),
 * which syncs a screen with "principal" and then presses Back to open the overlay. The tests check
 * that stored values are shown, that only HTTPS addresses are saved, that a manual sync runs, that
 * the cache is cleared and downloaded again, and that exiting asks for confirmation. tearDown
 * stops the Host after each test.
 */
package com.massijoyeria.tvpublicidad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings overlay opened with Back, as the remote would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Walks the tree depth first, adding the root before its children in child-index order, so the
     * list follows layout order. The tests rely on that order to pick fields by position: in the
     * overlay, field 0 holds the server address and field 1 shows "principal". Field 2 is the one
     * whose blank value ends up as screen_name.
     */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Matches the exact text of the first Button in tree order. It throws AssertionError rather
     * than returning null, so a missing label fails the test at this call and names the label.
     */
    static Button button(View root, String text) {
        for (Button button : find(root, Button.class, new ArrayList<>())) {
            if (button.getText().toString().equals(text)) return button;
        }
        throw new AssertionError("no button " + text);
    }

    static MainActivity settings() throws Exception {
        MainActivity activity = Host.synced("principal");
        // The overlay field is only set once Back opens it, so the assertion checks that Back
        // worked before any test uses it.
        activity.onBackPressed();
        assertNotNull(activity.pairingOverlay);
        return activity;
    }

    @Test
    public void settingsShowTheStoredValuesAndSaveOnlyHttps() throws Exception {
        MainActivity activity = settings();
        List<EditText> fields = find(activity.pairingOverlay, EditText.class, new ArrayList<>());
        assertEquals(Host.server().baseUrl(), fields.get(0).getText().toString());
        assertEquals("principal", fields.get(1).getText().toString());
        Button close = button(activity.pairingOverlay, "Cerrar");
        // Calls the focus listener directly instead of moving focus. A focused button is expected
        // to grow to exactly 1.04 and turn gold; the delta of 0 demands an exact scale.
        close.getOnFocusChangeListener().onFocusChange(close, true);
        assertEquals(1.04f, close.getScaleX(), 0f);
        assertEquals(MainActivity.COLOR_GOLD, close.getCurrentTextColor());

        // A plain http address must be refused: the field shows the error, and site_url in prefs
        // still holds the old server.
        fields.get(0).setText("http://localhost:1");
        button(activity.pairingOverlay, "Guardar").performClick();
        assertEquals("Usa una dirección HTTPS válida.", fields.get(0).getError().toString());
        assertEquals(Host.server().baseUrl(), Host.prefs().getString("site_url", ""));

        // The same server keeps the pairing and fetches again; a blank name becomes the device label.
        fields.get(0).setText(Host.server().baseUrl() + "/");
        // A single space counts as a blank name, which is why screen_name is expected to equal
        // deviceLabel().
        fields.get(2).setText(" ");
        button(activity.pairingOverlay, "Guardar").performClick();
        assertNull(activity.pairingOverlay);
        assertEquals(MainActivity.deviceLabel(), Host.prefs().getString("screen_name", ""));
        assertTrue(Host.prefs().getBoolean("paired", false));
        assertNotNull(activity.syncTask);
        // Waits for the started sync to end so the Back presses below do not overlap it.
        assertTrue(Host.waitFor(activity, () -> activity.syncTask == null));

        activity.onBackPressed();
        activity.onBackPressed();
        assertNull(activity.pairingOverlay);
        activity.onBackPressed();
        fields = find(activity.pairingOverlay, EditText.class, new ArrayList<>());
        // An HTTPS address for another server passes validation but drops the pairing, so the
        // setup layer shows and pairing starts again.
        fields.get(0).setText("https://localhost:1");
        button(activity.pairingOverlay, "Guardar").performClick();
        assertFalse(Host.prefs().getBoolean("paired", true));
        assertEquals(View.VISIBLE, activity.setupLayer.getVisibility());
        assertTrue(activity.pairingInProgress);
    }

    @Test
    public void syncNowRunsAManualSync() throws Exception {
        MainActivity activity = settings();
        button(activity.pairingOverlay, "Sincronizar ahora").performClick();
        assertNull(activity.pairingOverlay);
        assertTrue(Host.toasted("Sincronizando ahora…"));
        assertTrue(Host.waitFor(activity, () -> Host.toasted("Sincronización completada · contenido al día")));
    }

    @Test
    public void clearCacheDeletesTheFilesAndDownloadsAgain() throws Exception {
        MainActivity activity = settings();
        // The file references are taken before clearing, because clearing sets currentPlaylist to
        // null.
        File playlist = (File) activity.mediaCache.playlistFile;
        File media = activity.currentPlaylist.items.get(0).cachedFile;
        // Wait for the sync started by the status poll, if any, so only the clearing one runs.
        assertTrue(Host.waitFor(activity, () -> activity.syncTask == null));
        button(activity.pairingOverlay, "Vaciar caché").performClick();
        assertFalse(playlist.exists() || media.exists());
        assertNull(activity.currentPlaylist);
        assertNull(activity.mainPlayer);
        assertEquals("Caché vacío. Descargando de nuevo…", activity.messageView.getText().toString());
        assertTrue(Host.waitFor(activity, () -> activity.currentPlaylist != null && media.isFile() && playlist.isFile()));
    }

    @Test
    public void exitAsksFirstAndStayGivesFocusBack() throws Exception {
        MainActivity activity = settings();
        // Exit first shows a confirmation overlay with focus already on "Seguir reproduciendo".
        // Choosing stay closes it and hands focus back to the settings overlay, which is polled
        // for rather than expected at once.
        button(activity.pairingOverlay, "Salir").performClick();
        Button stay = button(activity.exitOverlay, "Seguir reproduciendo");
        assertTrue(stay.isFocused());
        stay.performClick();
        assertNull(activity.exitOverlay);
        Host.runUntil(activity, () -> activity.pairingOverlay.hasFocus(), 1, 2_000);
        assertTrue(activity.pairingOverlay.hasFocus());

        button(activity.pairingOverlay, "Salir").performClick();
        // Confirming with "Salir ahora" finishes the activity.
        button(activity.exitOverlay, "Salir ahora").performClick();
        assertTrue(activity.isFinishing());
    }
}
