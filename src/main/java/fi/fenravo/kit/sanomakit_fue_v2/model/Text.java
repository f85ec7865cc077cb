package fi.fenravo.kit.sanomakit_fue_v2.model;

/**
 * A text from the config ("value") with its optional font style and padding.
 */
public class Text {
    private String value;
    private FontStyle fontStyle;
    private Padding padding;

    public String getValue() {
        return value;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public Padding getPadding() {
        return padding;
    }
}
