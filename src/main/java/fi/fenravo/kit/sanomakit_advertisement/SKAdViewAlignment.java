package fi.fenravo.kit.sanomakit_advertisement;

/**
 * Where a banner sits inside its ad view.
 */
public enum SKAdViewAlignment {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    CENTER_LEFT,
    CENTER,
    CENTER_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT
}
