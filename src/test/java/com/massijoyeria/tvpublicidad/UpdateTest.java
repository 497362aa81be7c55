/*
 * Robolectric tests of the in-app update flow behind the settings overlay's update row. publish()
 * places an APK and update.properties on the content server. Repeated clicks on the row's button
 * check for a version, download it, verify the download against its SHA-256 and size, and hand it
 * to the installer, whose status broadcasts update the row. A separate local HTTPS server serves
 * hand-written descriptors to check which ones are rejected. tearDown removes the published APK
 * after each test.
 */
package com.massijoyeria.tvpublicidad;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.DownloadInfo;
import app.update.ItemHolder;
import app.update.NetworkTask;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app update from the settings overlay's update row. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @After
    public void tearDown() throws Exception {
        Host.stop();
        Files.deleteIfExists(Host.server().contentDir.resolve("update").resolve("app.apk"));
    }

    static void publish(byte[] apk, int versionCode) throws Exception {
        Path folder = Files.createDirectories(Host.server().contentDir.resolve("update"));
        Files.write(folder.resolve("app.apk"), apk);
        Files.writeString(folder.resolve("update.properties"), "versionCode=" + versionCode + "\nversionName=2.6.0\n");
    }

    static boolean row(MainActivity activity, String label, String button) throws Exception {
        // Polls until the status text starts with the label and the button text matches exactly.
        return Host.waitFor(activity, () -> activity.updateStatusView.getText().toString().startsWith(label)
                && activity.updateButton.getText().toString().equals(button));
    }

    static Intent installStatus(MainActivity activity, int status) {
        // The status broadcast is limited to this app's package and carries one of the
        // PackageInstaller status codes.
        return new Intent("com.massijoyeria.tvpublicidad.INSTALL_STATUS").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void newerVersionIsDownloadedVerifiedAndSentToTheInstaller() throws Exception {
        byte[] apk = "PK stand-in apk".getBytes(StandardCharsets.UTF_8);
        publish(apk, 33);
        MainActivity activity = SettingsTest.settings();
        activity.updateButton.performClick();
        assertTrue(row(activity, "Versión 2.6.0 disponible", "Actualizar ahora"));
        activity.updateButton.performClick();
        assertTrue(row(activity, "Descarga verificada.", "Instalar en el TV"));
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(activity.downloadedApk.toPath())));

        activity.updateButton.performClick();
        assertTrue(row(activity, "Instalación enviada a Android.", "Esperando Android…"));
        // Android's answers, as the host delivers them: a confirmation screen to start, then a failure.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action with an attached intent should make the activity start that
        // confirmation screen. The always-false runUntil only lets time pass before the check.
        activity.sendBroadcast(installStatus(activity, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Host.runUntil(activity, () -> false, 10, 200);
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // A conflict failure shows its status message after the prefix and offers "Reintentar".
        activity.sendBroadcast(installStatus(activity, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        assertTrue(row(activity, "No se pudo preparar la instalación · INSTALL_FAILED_UPDATE_INCOMPATIBLE", "Reintentar"));
    }

    @Test
    public void checkSaysUpToDateOrWhyItFailed() throws Exception {
        publish(new byte[] {1}, 32);
        MainActivity activity = SettingsTest.settings();
        activity.updateButton.performClick();
        assertTrue(row(activity, "La aplicación está al día · 2.5.5", "Comprobar"));
        // Checking against an unreachable address fails with an empty-looking reason after the
        // prefix, which is why only the prefix is matched.
        activity.runUpdateAction("https://localhost:1", activity.updateStatusView, activity.updateButton);
        assertTrue(row(activity, "No se pudo comprobar · ", "Reintentar"));

        // A download that does not match its descriptor is refused.
        publish(new byte[] {1, 2, 3}, 33);
        activity.availableUpdate = new DownloadInfo("2.6.0", Host.server().baseUrl() + "/update/app.apk", "0".repeat(64), 3);
        MainActivity.runUpdateCheck(activity, activity.updateStatusView, activity.updateButton);
        assertTrue(row(activity, "No se pudo descargar · La firma SHA-256 no coincide.", "Reintentar"));
        activity.availableUpdate = new DownloadInfo("2.6.0", Host.server().baseUrl() + "/update/app.apk", "0".repeat(64), 2);
        MainActivity.runUpdateCheck(activity, activity.updateStatusView, activity.updateButton);
        assertTrue(row(activity, "No se pudo descargar · La descarga supera el tamaño anunciado.", "Reintentar"));
    }

    @Test
    public void descriptorsMustBeHttpsOnTheSameHostWithAHashAndASize() throws Exception {
        MainActivity activity = Host.start(true, "https://localhost:1");
        // Loads the content server's keystore so the extra HTTPS server below presents the same
        // key.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Host.server().keystore)) {
            store.load(input, ContentServer.STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, ContentServer.STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A one-element array lets the handler serve whichever descriptor the loop last stored.
        String[] descriptor = new String[1];
        server.createContext("/", exchange -> {
            byte[] body = descriptor[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String site = "https://localhost:" + server.getAddress().getPort();
        // A valid hash is 64 uppercase hex characters. The last case shows it is kept lowercased.
        String hash = "\"sha256\":\"" + "AB".repeat(32) + "\"";
        // Cases in order: an http URL, a host other than the site, a short hash, zero bytes, and
        // 209715201 bytes, which is one over 209715200 (200 × 1024 × 1024). Exactly 209715200
        // bytes is accepted.
        String[][] cases = {
                {"\"url\":\"http://localhost/a.apk\"," + hash + ",\"bytes\":10", "La dirección remota debe usar HTTPS."},
                {"\"url\":\"https://otro.example/a.apk\"," + hash + ",\"bytes\":10", "La actualización no pertenece al servidor NOVA."},
                {"\"url\":\"" + site + "/a.apk\",\"sha256\":\"abc\",\"bytes\":10", "La información de la actualización no es válida."},
                {"\"url\":\"" + site + "/a.apk\"," + hash + ",\"bytes\":0", "La información de la actualización no es válida."},
                {"\"url\":\"" + site + "/a.apk\"," + hash + ",\"bytes\":209715201", "La información de la actualización no es válida."},
                {"\"url\":\"" + site + "/a.apk\"," + hash + ",\"bytes\":209715200", null}};
        try {
            for (String[] test : cases) {
                TextView label = new TextView(activity);
                Button button = new Button(activity);
                // Each case gets a fresh label, button and pairingOverlay.
                activity.pairingOverlay = new android.widget.FrameLayout(activity);
                descriptor[0] = "{\"available\":true,\"versionCode\":33,\"versionName\":\"2.6.0\"," + test[0] + "}";
                // The task runs on the test thread. Idling the main looper then applies its result
                // to this case's label.
                new NetworkTask(activity.commandExecutor, site, new ItemHolder(activity, label, button, site), 0).run();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(test[1] == null ? "Versión 2.6.0 disponible" : "No se pudo comprobar · " + test[1], label.getText().toString());
            }
            // After the accepted last case, availableUpdate holds the descriptor, with its hash
            // lowercased.
            assertFalse(activity.availableUpdate == null);
            assertEquals("ab".repeat(32), activity.availableUpdate.sha256);
        } finally {
            server.stop(0);
        }
    }
}
