/*
 * Stand-in for the Krux ad-data SDK (com.krux.androidsdk.aggregator), which no registry serves.
 * Only the members that the kit calls; no Krux server is contacted.
 */
package com.krux.androidsdk.aggregator;

/**
 * Receives the user's Krux audience segments.
 */
public interface KruxSegments {

    /**
     * @param segments the segments comma-separated, "" when there are none
     */
    void getSegments(String segments);
}
