package fi.fenravo.kit.sanomakit_fue_v2.model;

/**
 * Four sides in dp, parsed from the config's "left", "top", "right" and "bottom" keys. Used for
 * both padding and margin; a missing side is 0.
 */
public class Padding {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
