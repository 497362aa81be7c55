/*
 * Checks and saves the settings form, then restarts content loading. The URL must use https and
 * have a host; otherwise the field shows an error and nothing is saved. Trailing slashes are
 * stripped, the channel is sanitized, and a blank screen name is replaced with the device label.
 * If the URL differs from the stored one, pairing is cleared and setup and pairing start again;
 * otherwise only the playlist is fetched again.
 */
package app.update;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class SettingsSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText urlField;
    public final EditText channelField;
    public final EditText nameField;
    public final SharedPreferences prefs;

    public SettingsSaveListener(MainActivity activity, EditText urlField, EditText channelField, EditText nameField, SharedPreferences prefs) {
        this.activity = activity;
        this.urlField = urlField;
        this.channelField = channelField;
        this.nameField = nameField;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(View v) {
        boolean sourceChanged;
        String url = this.urlField.getText().toString().trim();
        Uri parsed = Uri.parse(url);
        if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null) {
            this.urlField.setError("Usa una dirección HTTPS válida.");
            this.urlField.requestFocus();
            return;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String channel = MainActivity.sanitizeChannel(this.channelField.getText().toString());
        String screenName = this.nameField.getText().toString().trim();
        if (screenName.isEmpty()) {
            screenName = MainActivity.deviceLabel();
        }
        // The default is returned when no site_url has been saved, so a first save to any other
        // address counts as a change.
        String previousUrl = this.prefs.getString("site_url", "https://tv.vitrina.example");
        if (previousUrl != null) {
            sourceChanged = !url.equals(previousUrl.replaceAll("/+$", ""));
        } else {
            sourceChanged = true;
        }
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("site_url", url).putString("channel", channel).putString("screen_name", screenName);
        // A different server invalidates the existing pairing
        if (sourceChanged) {
            editor.putBoolean("paired", false);
        }
        editor.apply();
        this.activity.dismissPairingOverlay();
        // Any pending playlist is dropped before loading restarts under the new settings.
        this.activity.pendingPlaylist = null;
        if (sourceChanged) {
            this.activity.showSetupLayer();
            this.activity.startPairing();
        } else {
            this.activity.fetchPlaylistNow(false);
        }
    }
}
