/*
 * Holds a pairing reply as six final fields that only the constructor sets, so a result never
 * changes once it is built; the class has no logic of its own.
 */
package app.update;

/** One answer of the pairing endpoint. */
public final class PairingResult {
    public final boolean paired;
    public final String code;
    public final String pairUrl;
    public final String channel;
    public final String screenName;
    public final String orientation;

    public PairingResult(boolean paired, String code, String pairUrl, String channel, String screenName, String orientation) {
        this.paired = paired; this.code = code; this.pairUrl = pairUrl;
        this.channel = channel; this.screenName = screenName; this.orientation = orientation;
    }
}
