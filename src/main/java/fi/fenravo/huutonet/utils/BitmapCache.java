package fi.fenravo.huutonet.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * App-wide memory cache of generated bitmaps (e.g. the "picture not available" images), keyed by
 * name and bounded to an eighth of the heap. A bitmap held here may be shown by several views, so
 * whoever frees bitmaps checks contains() first; bitmaps dropped from the cache are not recycled
 * here, as a view may still show them.
 */
public class BitmapCache {

    private static final int CACHE_SIZE_KB = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE_KB) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    /**
     * @return the bitmap stored under the key, or null
     */
    public static Bitmap get(String key) {
        return cache.get(key);
    }

    public static void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        cache.put(key, bitmap);
    }

    /**
     * @return whether the very bitmap instance is held by the cache
     */
    public static boolean contains(Bitmap bitmap) {
        return bitmap != null && cache.snapshot().containsValue(bitmap);
    }
}
