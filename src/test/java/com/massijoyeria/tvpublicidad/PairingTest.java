package com.massijoyeria.tvpublicidad;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.ContentCache;
import app.update.NetworkTask;
import app.update.PairingResult;
import app.update.UiUpdateTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void freshScreenPairsOnceTheOperatorConfirms() throws Exception {
        MainActivity activity = Host.start(false);
        // The code appears as two groups of three digits separated by three spaces; the spaces are
        // removed before it is sent.
        assertTrue(Host.waitFor(activity, () -> activity.pairingCodeView.getText().toString().matches("\\d{3}   \\d{3}")));
        assertEquals(520, activity.lastFrame.getWidth());
        assertEquals("Esperando confirmación · el código se renueva cada 15 minutos", activity.pairingStatusView.getText().toString());
        String code = activity.pairingCodeView.getText().toString().replace(" ", "");

        // The operator's request assigns the channel, orientation and name. The test waits until
        // the screen stores itself as paired, then checks each stored value.
        assertTrue(Host.operator("/pair?code=" + code + "&channel=principal&orientation=portrait_right&name=Sala").startsWith("Pantalla vinculada"));
        assertTrue(Host.waitFor(activity, () -> Host.prefs().getBoolean("paired", false)));
        assertEquals("principal", Host.prefs().getString("channel", ""));
        assertEquals("portrait_right", Host.prefs().getString("screen_orientation", ""));
        assertEquals("Sala", Host.prefs().getString("screen_name", ""));
        assertEquals(View.GONE, activity.setupLayer.getVisibility());
        // portrait_right turns the stage by 90 degrees.
        assertEquals(90f, activity.stage.getRotation(), 0f);
        // The content sync and the status polling start with the pairing.
        assertTrue(Host.waitFor(activity, () -> activity.currentPlaylist != null && activity.playlistIndex == 0));
    }

    @Test
    public void pairingAnswersAreCleanedBeforeTheyAreShownOrStored() throws Exception {
        MainActivity activity = Host.start(false, "https://localhost:1");
        ContentCache location = new ContentCache(activity, activity.prefs);
        // Dashes in a code are dropped and the six digits are grouped as 123 and 456. A five-digit
        // code is ignored, and the previous code stays.
        new UiUpdateTask(location, new PairingResult(false, "12-34-56", "https://localhost:1/pair?code=123456", "", "", ""), 8).run();
        assertEquals("123   456", activity.pairingCodeView.getText().toString());
        new UiUpdateTask(location, new PairingResult(false, "12345", "", "", "", ""), 8).run();
        assertEquals("123   456", activity.pairingCodeView.getText().toString());
        // Shown again (first start, a 403 or a server change), the screen drops the old code and QR.
        activity.showSetupLayer();
        // showSetupLayer puts placeholders in place of the code and clears the QR image.
        assertEquals("···   ···", activity.pairingCodeView.getText().toString());
        assertNull(activity.qrView.getDrawable());

        activity.prefs.edit().putString("screen_name", "Recepción").apply();
        // The channel Canal Norte is stored as canal-norte and the unknown orientation as
        // landscape. A blank name leaves the stored name as it was.
        new UiUpdateTask(location, new PairingResult(true, "", "", "Canal Norte", "  ", "sideways"), 8).run();
        assertEquals("canal-norte", Host.prefs().getString("channel", ""));
        assertEquals("landscape", Host.prefs().getString("screen_orientation", ""));
        assertEquals("Recepción", Host.prefs().getString("screen_name", ""));
    }

    @Test
    public void pairingFailuresShowTheReasonAndRetryAfterEightSeconds() throws Exception {
        MainActivity activity = Host.start(false, "https://localhost:1");
        // Steps of 1 ms move the clock evenly until the failed attempt ends.
        assertTrue(Host.runUntil(activity, () -> !activity.pairingInProgress, 1, 20_000));
        assertTrue(activity.pairingStatusView.getText().toString().startsWith("Sin conexión con NOVA TV. Reintentando automáticamente…\n"));
        // The time left until the next scheduled task must be just under or at 8 seconds, which is
        // the retry.
        long retryIn = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue(retryIn > 7_900 && retryIn <= 8_000);

        ContentCache location = new ContentCache(activity, activity.prefs);
        // A plain http pairing URL ends in a message asking for HTTPS.
        new NetworkTask(activity.commandExecutor, "http://localhost:1/api/pair.php", location, 1).run();
        // The result reaches the view through the main looper, so the looper is idled before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.pairingStatusView.getText().toString().endsWith("\nEl servidor de vinculación debe usar HTTPS."));
        // The stand-in answers ok false without a device id; its error text is shown.
        new NetworkTask(activity.commandExecutor, Host.server().baseUrl() + "/api/pair.php", location, 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.pairingStatusView.getText().toString().endsWith("\nFalta el identificador del dispositivo."));
    }

    @Test
    public void setupScreenButtonOpensTheSettings() throws Exception {
        MainActivity activity = Host.start(false, "https://localhost:1");
        // The settings button is the setup layer's last child.
        activity.setupLayer.getChildAt(activity.setupLayer.getChildCount() - 1).performClick();
        assertTrue(activity.pairingOverlay != null);
    }
}
