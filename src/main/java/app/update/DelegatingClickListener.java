/*
 * Click listener that calls the static MainActivity.runUpdateCheck with the activity of its holder
 * plus the stored label and button.
 */
package app.update;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class DelegatingClickListener implements View.OnClickListener {
    public final int variant;
    public final Object holder;
    public final TextView label;
    public final Button button;

    /**
     * holder is typed Object but cast to ItemHolder on every click, so any other object fails with
     * ClassCastException only when the button is pressed.
     */
    public DelegatingClickListener(Object holder, TextView label, Button button, int variant) { this.variant = variant; this.holder = holder; this.label = label; this.button = button; }

    // Both variants run the same update check.
    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:
                MainActivity.runUpdateCheck(((ItemHolder) holder).activity, label, button);
                return;
            default:
                MainActivity.runUpdateCheck(((ItemHolder) holder).activity, label, button);
                return;
        }
    }
}
