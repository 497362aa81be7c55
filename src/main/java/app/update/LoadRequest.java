package app.update;

import com.massijoyeria.tvpublicidad.MainActivity;

/**
 * Immutable holder for one load: the activity, the address and the forceReload flag.
 */
public final class LoadRequest { public final MainActivity activity; public final String url; public final boolean forceReload; public LoadRequest(MainActivity activity, String url, boolean forceReload) { this.activity = activity; this.url = url; this.forceReload = forceReload; }
}
