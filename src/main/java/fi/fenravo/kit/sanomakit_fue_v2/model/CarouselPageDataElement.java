/*
 * Mutable piece of page text with its font style, padding and two link flags, plus createNew to
 * make a copy that can be edited apart from the source.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

public class CarouselPageDataElement {
    private String text;
    private FontStyle style;
    private Padding padding;
    /**
     * Both setContentLinkClickable and setIsContentLinkClickable write this one field, so either
     * name sets the same flag.
     */
    private boolean isContentLinkClickable;
    private boolean removeUnderlinesFromUrl;

    public CarouselPageDataElement() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public FontStyle getStyle() {
        return style;
    }

    public void setStyle(FontStyle style) {
        this.style = style;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public void setContentLinkClickable(boolean contentLinkClickable) {
        this.isContentLinkClickable = contentLinkClickable;
    }
    public boolean isContentLinkClickable() {
        return this.isContentLinkClickable;
    }

    public void setIsContentLinkClickable(boolean isContentLinkClickable) {
        this.isContentLinkClickable = isContentLinkClickable;
    }

    public boolean isRemoveUnderlinesFromUrl() {
        return this.removeUnderlinesFromUrl;
    }

    public void setRemoveUnderlinesFromUrl(boolean removeUnderlinesFromUrl) {
        this.removeUnderlinesFromUrl = removeUnderlinesFromUrl;
    }

    /**
     * A shallow copy: text is an immutable String and the two flags are copied by value, but style
     * and padding are the same objects, so changing a field inside them shows in both copies.
     */
    public CarouselPageDataElement createNew() {
        CarouselPageDataElement dataElement = new CarouselPageDataElement();
        dataElement.setText(this.getText());
        dataElement.setStyle(this.getStyle());
        dataElement.setPadding(this.getPadding());
        dataElement.setIsContentLinkClickable(this.isContentLinkClickable());
        dataElement.setRemoveUnderlinesFromUrl(this.isRemoveUnderlinesFromUrl());
        return dataElement;
    }
}
