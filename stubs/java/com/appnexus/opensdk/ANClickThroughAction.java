/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

/**
 * What a click on an ad opens. The stand-in's ads open nothing, so it defines no actions.
 */
public enum ANClickThroughAction {
}
