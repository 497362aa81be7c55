/*
 * Groups the activity, a label and a button with one extra value in data: a check URL string or a
 * DownloadInfo, depending on the constructor, so readers must cast it.
 */
package app.update;

import android.widget.Button;
import android.widget.TextView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class ItemHolder {
    public final MainActivity activity; public final TextView label; public final Button button; public final Object data;

    public ItemHolder(MainActivity activity, TextView label, Button button, String checkUrl) { this.activity = activity; this.label = label; this.button = button; this.data = checkUrl; }

    public ItemHolder(MainActivity activity, TextView label, DownloadInfo info, Button button) { this.activity = activity; this.label = label; this.data = info; this.button = button; }
}
