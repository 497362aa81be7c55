/*
 * Click listener that hands its stored value, label and button to runUpdateAction on the activity
 * held by its ItemHolder.
 */
package app.update;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class ButtonClickListener implements View.OnClickListener {
    public final int variant;
    public final ItemHolder holder;
    public final String value;
    public final TextView label;
    public final Button button;

    /**
     * Arguments arrive with variant last although it is stored first; every field is final, so one
     * listener always sends the same value.
     */
    public ButtonClickListener(ItemHolder holder, String value, TextView label, Button button, int variant) { this.variant = variant; this.holder = holder; this.value = value; this.label = label; this.button = button; }

    // Both variants run the same action.
    @Override public final void onClick(View v) {
        switch (variant) {
            case 0:
                holder.activity.runUpdateAction(value, label, button);
                return;
            default:
                holder.activity.runUpdateAction(value, label, button);
                return;
        }
    }
}
