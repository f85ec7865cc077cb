/*
 * Stand-in for com.google.android.gms.tagmanager.DataLayer of Google Tag Manager
 * (play-services-tagmanager), which no registry here serves. Only the members the app calls. It
 * keeps what is pushed (each push in order, and the model that the pushes merge into, later values
 * winning) and logs every push; nothing is sent anywhere.
 */
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tag data layer: key/value maps pushed by the app; a map with EVENT_KEY marks an event.
 */
public class DataLayer {

    private static final String LOG_TAG = "DataLayer";

    /**
     * The key whose value names the event of a pushed map.
     */
    public static final String EVENT_KEY = "event";

    private final List<Map<String, Object>> pushes = new ArrayList<Map<String, Object>>();
    private final Map<String, Object> model = new HashMap<String, Object>();

    DataLayer() {
    }

    /**
     * Builds a map from alternating keys and values, e.g. mapOf("event", "openScreen").
     *
     * @throws IllegalArgumentException for an odd number of arguments or a key that is not a
     *         String
     */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("mapOf needs an even number of arguments");
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("mapOf keys must be Strings: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }

    /**
     * Keeps a copy of the map, merges it into the model and logs it.
     */
    public void push(Map<String, Object> update) {
        Map<String, Object> copy = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(update));
        synchronized (this) {
            pushes.add(copy);
            model.putAll(copy);
        }
        Log.i(LOG_TAG, "push " + copy);
    }
}
