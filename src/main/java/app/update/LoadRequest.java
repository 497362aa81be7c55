package app.update;

import com.massijoyeria.tvpublicidad.MainActivity;

/**
 * Immutable holder for one load: the activity, the sync command's token and the manual flag.
 */
public final class LoadRequest { public final MainActivity activity; public final String token; public final boolean manual; public LoadRequest(MainActivity activity, String token, boolean manual) { this.activity = activity; this.token = token; this.manual = manual; }
}
