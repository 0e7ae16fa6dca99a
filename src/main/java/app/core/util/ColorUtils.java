/*
 * Parses colour strings and picks black or white text for a background by its weighted brightness.
 */
package app.core.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** The colour as an ARGB int; -1 (white) when it cannot be parsed. */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException ex) {
            return Color.WHITE;
        }
    }

    /** White for icons on a dark background, black on a light one. */
    public static int getContrastColor(String backgroundColor) {
        return textColorFor(parseColor(backgroundColor));
    }

    public static int textColorFor(int backgroundColor) {
        // Green weighs most. Pure red 255,0,0 gives 0.299, so white text; yellow 255,255,0 gives
        // 0.886, so black. Exactly 0.5 still gives white.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
