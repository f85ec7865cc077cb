/*
 * Stand-in for the Krux ad-data SDK (com.krux.androidsdk.aggregator), which no registry serves.
 * Only the members that the kit calls; no Krux server is contacted.
 */
package com.krux.androidsdk.aggregator;

/**
 * Receives the answers to consent requests. The stand-in sends none, so it has no methods.
 */
public interface KruxConsentCallback {
}
