package fi.fenravo.huutonet.ui.annotations;

/**
 * Annotation to disable unused classes/methods -inspection.
 */
public @interface UsedByLayouts {
}
