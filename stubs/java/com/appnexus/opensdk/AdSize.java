/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

/**
 * An ad size in density-independent pixels.
 */
public class AdSize {

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
