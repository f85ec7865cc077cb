/*
 * Three-value enum, PORTRAIT, LANDSCAPE or BOTH, with no data or behavior attached.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE,
    BOTH
}
