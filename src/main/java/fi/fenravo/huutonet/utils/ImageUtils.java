package fi.fenravo.huutonet.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps read from content URIs, scaled down to a size limit, and JPEG bytes for upload.
 */
public final class ImageUtils {

    /**
     * Longest side, in pixels, of a bitmap read without an explicit limit.
     */
    private static final int DEFAULT_MAX_SIZE = 1000;

    private ImageUtils() {
    }

    /**
     * Reads the image at the URI so that neither side exceeds 1000 pixels.
     *
     * @throws FileNotFoundException when the URI cannot be opened
     */
    public static Bitmap getScaledBitmap(ContentResolver contentResolver, Uri uri) throws FileNotFoundException {
        return getScaledBitmap(contentResolver, uri, DEFAULT_MAX_SIZE);
    }

    /**
     * Reads the image at the URI text so that neither side exceeds maxSize pixels.
     *
     * @throws FileNotFoundException when the URI cannot be opened
     */
    public static Bitmap getScaledBitmap(ContentResolver contentResolver, String uri, int maxSize) throws FileNotFoundException {
        return getScaledBitmap(contentResolver, Uri.parse(uri), maxSize);
    }

    /**
     * Decodes at the largest power-of-two reduction that stays at or above maxSize, which saves
     * memory, then scales the rest of the way keeping the aspect ratio. Null when the data is not
     * an image.
     */
    private static Bitmap getScaledBitmap(ContentResolver contentResolver, Uri uri, int maxSize) throws FileNotFoundException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(contentResolver, uri, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(contentResolver, uri, options);
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / Math.max(width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap decode(ContentResolver contentResolver, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = contentResolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The misspelt name is the one its callers use.
     *
     * @param quality JPEG quality 0-100
     * @return the bitmap as JPEG bytes
     * @throws IllegalStateException if the bitmap could not be compressed
     */
    public static byte[] commpressToJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw new IllegalStateException("Could not compress a picture");
        }
        return out.toByteArray();
    }

    /**
     * Frees the bitmap behind a bitmap drawable once it is no longer shown; other drawables and
     * null are left alone.
     */
    public static void recycle(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
