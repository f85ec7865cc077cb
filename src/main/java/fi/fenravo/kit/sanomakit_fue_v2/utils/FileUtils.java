/*
 * Reads text assets into strings and resolves resource names to ids, looking a name up as a
 * drawable first and as a color second, in the app's own package.
 */
package fi.fenravo.kit.sanomakit_fue_v2.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_base.SKLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {


    /**
     * Main private constructor.
     */
    private FileUtils() {

    }

    /**
     * Reads every line of the asset into one string; readLine drops line endings and nothing adds
     * them back, so lines a and b come back as ab. An IOException from opening or reading reaches
     * the caller after the finally block has tried to close the streams.
     */
    public static String readAssetFile(String filePath, Context context) throws IOException {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        StringBuilder total = new StringBuilder();
        try {
            inputStream = context.getResources().getAssets().open(filePath, AssetManager.ACCESS_UNKNOWN);

            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                total.append(line);
            }
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                SKLogger.log(SKLogger.LogType.ERROR, "Failed to close stream.", e);
            }
        }
        return total.toString();
    }

    /**
     * Returns 0 for a null or empty name without a lookup, and also when no drawable or color of
     * that name exists; a name defined as both resolves to the drawable.
     */
    public static int getResourceByName(Context context, String resourceName) {
        if(TextUtils.isEmpty(resourceName)) {
            return 0;
        }
        int identifier = getResourceByName(context, "drawable", resourceName);
        return identifier != 0 ? identifier: getResourceByName(context, "color", resourceName) ;
    }

    private static int getResourceByName(Context context, String type, String resourceName) {
        return context.getResources().getIdentifier(resourceName, type,
                context.getApplicationInfo().packageName);
    }

}
