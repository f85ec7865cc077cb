/*
 * Stand-in for com.google.android.gms.tagmanager.TagManager of Google Tag Manager
 * (play-services-tagmanager), which no registry here serves. Only the members the app calls: the
 * process-wide instance and its data layer. No container is loaded and no tags fire.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

/**
 * Entry point to the tag data layer; one instance per process.
 */
public class TagManager {

    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }
}
