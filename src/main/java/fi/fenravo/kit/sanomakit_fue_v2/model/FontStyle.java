package fi.fenravo.kit.sanomakit_fue_v2.model;

/**
 * Font settings: "name" is a font asset path or a family name, "size" is in sp (0 keeps the
 * view's size), colours are ColorCode strings and "alignment" sets the text gravity.
 */
public class FontStyle {
    private String name;
    private float size;
    private ColorCode color;
    private ColorCode linkColor;
    private Alignment alignment;

    public String getName() {
        return name;
    }

    public float getSize() {
        return size;
    }

    public ColorCode getColor() {
        return color;
    }

    public ColorCode getLinkColor() {
        return linkColor;
    }

    public Alignment getAlignment() {
        return alignment;
    }
}
