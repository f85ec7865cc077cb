/*
 * Wraps one packed ARGB int, made from an int or a parsed color string, and prints it back as a
 * hex string.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

import android.graphics.Color;
import android.util.Log;

public class ColorCode {
    private final int color;

    public ColorCode(int color) {
        this.color = color;
    }

    /**
     * A string Color.parseColor rejects gives a warning log and transparent instead of an
     * exception.
     */
    public ColorCode(String color) {
        int cl;
        try {
            cl = Color.parseColor(color);
        } catch (IllegalArgumentException ex) {
            Log.w("JSON", "Failed to parse color, using transparent instead: " + color, ex);
            cl = Color.TRANSPARENT;
        }
        this.color = cl;
    }

    public int toInt() {
        return color;
    }

    @Override
    public String toString() {
        // Opaque colors print without alpha, e.g. 0xFF336699 gives "#336699"; 0x80336699 gives
        // "#80336699".
        if (Color.alpha(color) == 255) return String.format("#%06X", 0xFFFFFF & color);
        return String.format("#%08X", color);
    }
}
