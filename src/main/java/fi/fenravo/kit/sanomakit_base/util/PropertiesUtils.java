package fi.fenravo.kit.sanomakit_base.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Reads properties files from the app's assets.
 */
public class PropertiesUtils {

    private PropertiesUtils() {
        // Not instantiable
    }

    /**
     * @param assetName path of the file under assets/, e.g. "FenravoKit.properties"
     * @param context   any context of the app
     * @return the properties of the file, read as UTF-8
     * @throws IOException when the asset is missing or cannot be read
     */
    public static Properties readProperties(String assetName, Context context) throws IOException {
        InputStream inputStream = context.getAssets().open(assetName);
        try {
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        } finally {
            inputStream.close();
        }
    }
}
