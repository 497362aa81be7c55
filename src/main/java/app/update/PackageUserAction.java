package app.update;

import android.content.pm.PackageInstaller;

/** Pide que la actualización no requiera confirmación del usuario. */
public abstract class PackageUserAction {
    /**
     * This is only a request; the system may still ask the user to confirm.
     */
    public static void apply(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
