package fi.fenravo.kit.sanomakit_analytics_sac;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Reads what the replacement server keeps: the analytics collector's bodies and the RATAS
 * requests.
 */
public final class Collector {

    private Collector() {
    }

    /**
     * The JSON that the server lists at the path of its origin, e.g. "/sac" or "/ratas/requests".
     */
    public static JsonArray get(String path) throws Exception {
        String origin = System.getProperty("huutonet.base.url").replaceAll("/v1/$", "");
        InputStream in = new URL(origin + path).openStream();
        try {
            return new JsonParser().parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonArray();
        } finally {
            in.close();
        }
    }

    /**
     * Every collected body's events whose JSON text contains the given text, oldest first.
     */
    public static List<JsonObject> events(String text) throws Exception {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement body : get("/sac")) {
            for (JsonElement event : body.getAsJsonObject().getAsJsonArray("events")) {
                if (event.toString().contains(text)) {
                    found.add(event.getAsJsonObject());
                }
            }
        }
        return found;
    }

    /**
     * The value of the event's custom parameter, or null.
     */
    public static String custom(JsonObject event, String key) {
        for (JsonElement parameter : event.getAsJsonArray("custom")) {
            if (key.equals(parameter.getAsJsonObject().get("key").getAsString())) {
                return parameter.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }
}
