package app.update;

import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

/** Marca la sesión de instalación como iniciada por el usuario. */
public abstract class PackageInstallReason {
    /**
     * Takes effect only if set before the session is created from these params.
     */
    public static void apply(PackageInstaller.SessionParams params) {
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
    }
}
