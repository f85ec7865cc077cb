/*
 * Enumerates three levels of location access: never, while the app is in use, or always.
 */
package fi.fenravo.kit.sanomakit_controlcenter.model;

public enum LocationAccessMode {
    NEVER,
    WHILE_USING_THE_APP,
    ALWAYS
}
