/*
 * Caches decoded bitmaps by URL, keeping at most 30 entries because sizeOf is not overridden and
 * each entry counts as one. Bitmaps that the cache evicts are recycled.
 */
package fi.fenravo.huutonet.network;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache extends LruCache<String, Bitmap> {

    private final static int CACHE_SIZE = 30; // number of items in the cache

    public ImageCache() {
        super(CACHE_SIZE);
    }

    public Bitmap getBitmap(String url) {

        Bitmap bitmap = get(url);

        if (bitmap != null) {
            // A bitmap recycled elsewhere is removed and reported as a miss, returning null.
            synchronized (bitmap) {
                if (bitmap.isRecycled()) {
                    remove(url);
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // Only eviction recycles; remove() or replacing a key leaves the old bitmap untouched.
        if (evicted && oldValue != null) {
            oldValue.recycle();
        }
    }
}
