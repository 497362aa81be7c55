/*
 * Turns byte-count callbacks into a whole percentage and posts a mode-1 SyncResultRunnable through
 * target's main handler only when that percentage changes. The progress array is shared, and its
 * first slot holds the last value published.
 */
package app.update;

public final class DownloadProgress {
        public final LoadRequest ui;
public final int current;
public final int total;
public final NetworkUtils target;
// progress[0] guarda el último porcentaje publicado.
public final int[] progress;
        public DownloadProgress(NetworkUtils target, int[] progress, LoadRequest ui, int current, int total) {
        this.target = target;
            this.progress=progress;
          this.ui=ui;
            this.current=current;
            this.total=total;
    }

    public final void onProgress(long done, long totalBytes) {
        NetworkUtils target = this.target;
        if (totalBytes > 0) {
                // For example, 512 of 2048 bytes gives 25; the min caps at 100 if done overshoots.
                // A zero or negative total publishes nothing.
                int percent = (int) Math.min(100, done * 100 / totalBytes);
                if (percent != progress[0]) {
                progress[0] = percent;
                    target.mainHandler.post(new SyncResultRunnable(ui, "Descargando " + current + " de " + total + " · " + percent + "%", 1));
                }
            }
    }
}
