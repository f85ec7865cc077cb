/*
 * Three-value enum, NONE, TOP or BOTTOM, held by BaseScreenData's carouselIndicatorType field.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

public enum CarouselIndicatorType {
    NONE,
    TOP,
    BOTTOM
}
