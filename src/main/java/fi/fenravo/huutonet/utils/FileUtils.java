package fi.fenravo.huutonet.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture files of the publish form: the file a camera app writes a new photo to, and the JPEG
 * copies of rotated photos. Both are handed on as file:// URIs, which a ContentResolver can read.
 */
public class FileUtils {

    private static final String LOG_TAG = FileUtils.class.getSimpleName();
    private static final int JPEG_QUALITY = 90;

    /**
     * Creates an empty file in the public Pictures folder for a camera app to write a photo to.
     *
     * @return the file's URI, or null when external storage is not available
     */
    public static Uri createPhotoUri() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.w(LOG_TAG, "Could not create " + directory);
            return null;
        }
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File photo = File.createTempFile("IMG_" + timeStamp + "_", ".jpg", directory);
            return Uri.fromFile(photo);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not create a photo file", e);
            return null;
        }
    }

    /**
     * Deletes the file of a file:// URI. A null URI or another kind of URI is left alone.
     *
     * @return whether a file was deleted
     */
    public static boolean deleteFile(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        return new File(uri.getPath()).delete();
    }

    /**
     * Writes the bitmap as a JPEG into a new file in the app's cache folder.
     *
     * @return the file's URI, or null if it could not be written
     */
    public static Uri createTempPictureFile(Context context, Bitmap bitmap) {
        OutputStream out = null;
        try {
            File picture = File.createTempFile("picture_", ".jpg", context.getCacheDir());
            out = new FileOutputStream(picture);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                Log.w(LOG_TAG, "Could not compress a picture into " + picture);
                return null;
            }
            return Uri.fromFile(picture);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not write a picture file", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Could not close a picture file", e);
                }
            }
        }
    }
}
