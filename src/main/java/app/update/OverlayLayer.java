package app.update;

import java.io.File;

/**
 * One overlay on an item. Only layers whose type is exactly "image" are downloaded or marked as
 * cached; the rest keep cachedFile null.
 */
public final class OverlayLayer {
    public final String key;
    public final String type;
    public final String label;
    public final String url;
    public final String version;
    public final long sizeBytes;
    public final int x;
    public final int y;
    public final int width;
    public final String text;
    public final int fontSize;
    public final int color;
    public final boolean visible;
    public final String animation;
    public final int delayMs;
    public final int durationMs;
    public final float alpha;
    public final String fontName;
    public final String align;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public File cachedFile;

    public OverlayLayer(String key, String type, String label, String url, String version, long sizeBytes, int x, int y, int width, String text, int fontSize, int color, boolean visible, String animation, int delayMs, int durationMs, float alpha, String fontName, String align, int paddingLeft, int paddingTop, int paddingRight) {
        this.key = key; this.type = type; this.label = label; this.url = url;
        this.version = version; this.sizeBytes = sizeBytes; this.x = x; this.y = y;
        this.width = width; this.text = text; this.fontSize = fontSize;
        this.color = color; this.visible = visible;
        this.animation = animation; this.delayMs = delayMs;
        this.durationMs = durationMs; this.alpha = alpha; this.fontName = fontName;
        this.align = align; this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop; this.paddingRight = paddingRight;
    }

    /**
     * Assumes min <= max. Otherwise the result is always min, e.g. clamp(5, 10, 0) gives 10.
     */
    public static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value));
    }

    // Unknown animation names fall back to "fade".
    public static String normalizeAnimation(String value) {
        // Matching is exact and case-sensitive, so "Fade", an empty string or null all become
        // "fade".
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
