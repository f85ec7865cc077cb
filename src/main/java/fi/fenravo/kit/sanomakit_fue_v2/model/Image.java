package fi.fenravo.kit.sanomakit_fue_v2.model;

/**
 * A screen image: "name" is a drawable resource name of the app, "weight" its layout weight,
 * "alignment" the gravity within its parent and "margin" in dp.
 */
public class Image {
    private String name;
    private float weight;
    private Alignment alignment;
    private Padding margin;

    public String getName() {
        return name;
    }

    public float getWeight() {
        return weight;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public Padding getMargin() {
        return margin;
    }
}
