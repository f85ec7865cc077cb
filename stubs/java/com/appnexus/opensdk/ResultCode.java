/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

/**
 * Why an ad request failed.
 */
public enum ResultCode {
    /**
     * No ad was available for the request.
     */
    UNABLE_TO_FILL
}
