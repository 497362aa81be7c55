/*
 * Holds one overlay drawn over a media item: placement, font, colors, shadow, enter and exit
 * animations, and a timing window in milliseconds. Only layers whose type is "image" are
 * downloaded by ContentCache, which stores the result in cachedFile; all other fields are final.
 * The static helpers bound integers and reduce animation names to a known set.
 */
package app.update;

import java.io.File;

public final class OverlayLayer {
    public final String key;
    /**
     * Compared with "image" to decide whether url, version and sizeBytes are used for a download.
     */
    public final String type;
    public final String text;
    public final String url;
    public final String version;
    public final long sizeBytes;
    public final int x;
    public final int y;
    public final int width;
    public final String fontFamily;
    public final int fontSize;
    public final int fontWeight;
    public final boolean fontItalic;
    public final String textAlign;
    public final int color;
    public final int shadowColor;
    public final float shadowRadius;
    public final String enterAnimation;
    public final String exitAnimation;
    public final int transitionMs;
    public final int startMs;
    public final int endMs;
    public File cachedFile;

    public OverlayLayer(String key, String type, String text, String url, String version, long sizeBytes, int x, int y, int width, String fontFamily, int fontSize, int fontWeight, boolean fontItalic, String textAlign, int color, int shadowColor, float shadowRadius, String enterAnimation, String exitAnimation, int transitionMs, int startMs, int endMs) {
        this.key = key; this.type = type; this.text = text; this.url = url;
        this.version = version; this.sizeBytes = sizeBytes; this.x = x; this.y = y;
        this.width = width; this.fontFamily = fontFamily; this.fontSize = fontSize;
        this.fontWeight = fontWeight; this.fontItalic = fontItalic;
        this.textAlign = textAlign; this.color = color;
        this.shadowColor = shadowColor; this.shadowRadius = shadowRadius; this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation; this.transitionMs = transitionMs;
        this.startMs = startMs; this.endMs = endMs;
    }

    /**
     * Applies max after min, so min wins when the bounds are reversed: clamp(150, 0, 100) is 100
     * and clamp(5, 10, 0) is 10.
     */
    public static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value));
    }

    // Unknown animation names fall back to "fade".
    public static String normalizeAnimation(String value) {
        // A null value also yields "fade", since equals is called on the literals.
        return "none".equals(value) ||
            "fade".equals(value) ||
            "elegant".equals(value) ||
            "slide_up".equals(value) ||
            "slide_down".equals(value) ||
            "slide_left".equals(value) ||
            "slide_right".equals(value) ||
            "zoom".equals(value) ||
            "pop".equals(value) ||
            "reveal".equals(value) ||
            "drift".equals(value) ? value : "fade";
    }
}
