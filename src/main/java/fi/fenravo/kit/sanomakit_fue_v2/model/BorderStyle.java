package fi.fenravo.kit.sanomakit_fue_v2.model;

/**
 * Button border: "size" is the stroke width in px, "cornerRadius" is in dp.
 */
public class BorderStyle {
    private int size;
    private ColorCode color;
    private int cornerRadius;

    public int getSize() {
        return size;
    }

    public ColorCode getColor() {
        return color;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }
}
