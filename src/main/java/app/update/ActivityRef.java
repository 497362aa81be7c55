/*
 * Wraps one MainActivity reference in a final field, set once at construction.
 */
package app.update;

import com.massijoyeria.tvpublicidad.MainActivity;

public final class ActivityRef {
    public final MainActivity activity;

    public ActivityRef(MainActivity activity) { this.activity = activity;
}
}
