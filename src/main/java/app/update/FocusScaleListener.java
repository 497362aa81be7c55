/*
 * Enlarges a focused button by 4% and turns its text gold. When focus leaves, it restores normal
 * size and the resting colour: ivory for primary buttons, dark green for the rest. The view must
 * be a Button, or the cast fails.
 */
package app.update;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final boolean primary;

    public FocusScaleListener(boolean primary) {
        this.primary = primary;
    }

    @Override
    public final void onFocusChange(View v, boolean focus) {
        v.setScaleX(focus ? 1.04f : 1.0f);
        v.setScaleY(focus ? 1.04f : 1.0f);
        ((Button) v).setTextColor(focus ? MainActivity.COLOR_GOLD : (this.primary ? MainActivity.COLOR_IVORY : Color.rgb(24, 67, 56)));
    }
}
