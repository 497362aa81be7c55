package app.update;

/** A verified app-update descriptor: the APK's version, address, SHA-256 and size. */
public final class DownloadInfo {
    public final String versionName;
    public final String url;
    public final String sha256;
    public final long bytes;

    public DownloadInfo(String versionName, String url, String sha256, long bytes) {
        this.versionName = versionName; this.url = url; this.sha256 = sha256; this.bytes = bytes;
    }
}
