package fi.fenravo.kit.sanomakit_fue_v2.model;

/**
 * A divider line: "size" is its height in dp, drawn with the drawable or colour named by "asset"
 * or else with "color", and placed with "margin" (dp).
 */
public class Divider {
    private int size;
    private String asset;
    private ColorCode color;
    private Padding margin;

    public int getSize() {
        return size;
    }

    public String getAsset() {
        return asset;
    }

    public ColorCode getColor() {
        return color;
    }

    public Padding getMargin() {
        return margin;
    }
}
