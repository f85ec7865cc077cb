/*
 * Which orientations the privacy screens allow: portrait only, landscape only, or both.
 */
package fi.fenravo.kit.sanomakit_controlcenter.model;

public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE,
    BOTH;
}
