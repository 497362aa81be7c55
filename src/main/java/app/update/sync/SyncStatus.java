package app.update.sync;

/** One answer of the status endpoint: the open sync command, if any, and the channel's target. */
public final class SyncStatus {
    public final String token;
    public final boolean completed;
    public final String channel;
    public final String targetRevision;

    public SyncStatus(String token, boolean completed, String channel, String targetRevision) {
        this.token = token; this.completed = completed; this.channel = channel; this.targetRevision = targetRevision;
    }
}
