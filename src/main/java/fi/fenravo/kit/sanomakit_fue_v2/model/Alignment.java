package fi.fenravo.kit.sanomakit_fue_v2.model;

import android.view.Gravity;

/*
 * Supported gravities are Gravity.START/END/BOTTOM/TOP which are tied to
 * horizontal or vertical orientation or some permutation of these.
 */
public enum Alignment {
    /**
     * START and END follow layout direction, so LEFT and RIGHT mirror in right-to-left layouts.
     */
    LEFT(Gravity.START),
    TOP(Gravity.TOP),
    RIGHT(Gravity.END),
    BOTTOM(Gravity.BOTTOM),

    // Supported permutations (vertical first, horizontal second)
    TOP_LEFT(Gravity.TOP|Gravity.START),
    TOP_CENTER(Gravity.TOP|Gravity.CENTER_HORIZONTAL),
    TOP_RIGHT(Gravity.TOP|Gravity.END),
    CENTER_LEFT(Gravity.CENTER_VERTICAL|Gravity.START),
    CENTER(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL),
    CENTER_RIGHT(Gravity.CENTER_VERTICAL|Gravity.END),
    BOTTOM_LEFT(Gravity.BOTTOM|Gravity.START),
    BOTTOM_CENTER(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL),
    BOTTOM_RIGHT(Gravity.BOTTOM|Gravity.END);

    private int gravity;

    Alignment(int gravity) {
        this.gravity = gravity;
    }

    /**
     * The flags are OR-ed together, ready to use as a view or layout gravity.
     */
    public int getGravity() {
        return gravity;
    }
}
