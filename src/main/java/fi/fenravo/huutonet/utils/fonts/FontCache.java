package fi.fenravo.huutonet.utils.fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Fontcache for using fonts
 */
public class FontCache {

    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    /**
     * Gets a font from the given string
     *
     * @param name    String by which to look for the font file
     * @param context Current application context
     * @return The TypeFace object
     * @note Check for null after calling this function
     */
    public static Typeface get(String name, Context context) {

        // Appending ".ttf" makes "Name" and "Name.ttf" share one cache key and one asset path. A
        // null name throws NullPointerException here.
        if (!name.endsWith(".ttf")) {
            name = name + ".ttf";
        }

        Typeface tf;
        tf = fontCache.get(name);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                // A missing or unreadable asset returns null and is not cached, so each later call
                // tries the load again.
                return null;
            }
            fontCache.put(name, tf);
        }
        return tf;
    }
}
