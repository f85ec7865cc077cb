/*
 * Serializable holder for a button's title and url plus optional style, font, border, padding and
 * margin parts, all set through plain setters.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

import java.io.Serializable;

public class Button implements Serializable {

    private String title;
    private String url;
    private ButtonStyle buttonStyle;
    private FontStyle fontStyle;
    private BorderStyle borderStyle;
    private Padding padding;
    /**
     * Margin reuses the Padding type, so it carries the same fields as padding.
     */
    private Padding margin;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public Button() {
    }

    /**
     * Sets only title and url; all style, border, padding and margin fields stay null.
     */
    public Button(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ButtonStyle getButtonStyle() {
        return buttonStyle;
    }

    public void setButtonStyle(ButtonStyle style) {
        this.buttonStyle = style;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public Padding getMargin() {
        return margin;
    }

    public void setMargin(Padding margin) {
        this.margin = margin;
    }
}
