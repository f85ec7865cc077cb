/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk.transitionanimation;

/**
 * Direction of the animation between a banner's ads.
 */
public enum TransitionDirection {
    UP
}
