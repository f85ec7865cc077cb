package fi.fenravo.huutonet.ui.annotations;

/**
 * Annotation to disable any warning classes inspection.
 */
public @interface IgnoreInspection {
}
