/*
 * Loads typefaces from assets by path and caches them in a static map shared by every instance, so
 * each file that loads successfully is read once per process.
 */
package fi.fenravo.kit.sanomakit_fue_v2;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;

import fi.fenravo.kit.sanomakit_base.SKLogger;

import java.util.HashMap;
import java.util.Map;

class FueFontManager {

    private static final Map<String, Typeface> fontCache = new HashMap<>();

    private static final String TAG = "SKit_Fue_Font_Manager";

    private Context context;

    FueFontManager(Context context) {
        this.context = context;
    }

    @Nullable
    Typeface getTypeface(String fontFile) {
        // The check, the load and the store all happen under one lock, so concurrent callers
        // cannot create the same typeface twice.
        synchronized (fontCache) {
            if (!fontCache.containsKey(fontFile)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), fontFile);
                    fontCache.put(fontFile, t);
                } catch (Exception e) {
                    SKLogger.log(SKLogger.LogType.ERROR, "Could not get typeface '" + fontFile
                            + "' because " + e.getMessage(), e);
                    // Failures are not cached, so a later call tries the asset again.
                    return null;
                }
            }

            return fontCache.get(fontFile);
        }
    }
}
