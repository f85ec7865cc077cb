/*
 * Mutable description of one carousel page: title, body and extra message elements, an extra
 * button, option groups, list margin and background, alignment and divider. createNew makes a copy
 * in which only the title and body are new objects; every other field is shared with the source
 * page.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

import java.util.List;

public class CarouselPage {
    private CarouselPageDataElement title;
    private CarouselPageDataElement body;
    private Button extraButton;
    private CarouselPageDataElement extraMessage;
    private Padding listMargin;
    /**
     * Option groups are compared by id alone, so two groups with the same id count as equal in
     * this list.
     */
    private List<OptionGroup> options;
    private String listBackgroundAsset;
    private ColorCode listBackgroundColor;
    private Alignment alignment;
    private Divider divider;

    public CarouselPage() {
    }

    public CarouselPageDataElement getTitle() {
        return title;
    }

    public void setTitle(CarouselPageDataElement title) {
        this.title = title;
    }

    public CarouselPageDataElement getBody() {
        return body;
    }

    public void setBody(CarouselPageDataElement body) {
        this.body = body;
    }

    public Button getExtraButton() {
        return extraButton;
    }

    public void setExtraButton(Button extraButton) {
        this.extraButton = extraButton;
    }

    public CarouselPageDataElement getExtraMessage() {
        return extraMessage;
    }

    public void setExtraMessage(CarouselPageDataElement extraMessage) {
        this.extraMessage = extraMessage;
    }

    public Padding getListMargin() {
        return listMargin;
    }

    public void setListMargin(Padding listMargin) {
        this.listMargin = listMargin;
    }

    public List<OptionGroup> getOptions() {
        return options;
    }

    public void setOptions(List<OptionGroup> options) {
        this.options = options;
    }

    public String getListBackgroundAsset() {
        return listBackgroundAsset;
    }

    public void setListBackgroundAsset(String listBackgroundAsset) {
        this.listBackgroundAsset = listBackgroundAsset;
    }

    public ColorCode getListBackgroundColor() {
        return listBackgroundColor;
    }

    public void setListBackgroundColor(ColorCode listBackgroundColor) {
        this.listBackgroundColor = listBackgroundColor;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public Divider getDivider() {
        return divider;
    }

    public void setDivider(Divider divider) {
        this.divider = divider;
    }

    /**
     * Copy is part deep, part shallow: title and body go through
     * CarouselPageDataElement.createNew, so setting a new text on the copy's title leaves the
     * source alone, while the button, extra message, options list, margin, color and divider are
     * the same objects, so editing them changes both pages.
     */
    public CarouselPage createNew() {
        CarouselPage page = new CarouselPage();
        // The null check keeps a missing title or body as null in the copy instead of calling
        // createNew on null.
        page.setTitle(this.getTitle() != null ? this.getTitle().createNew() : null);
        page.setBody(this.getBody()!= null ? this.getBody().createNew() : null);
        page.setExtraButton(this.getExtraButton());
        // extraMessage is the same element type as title and body but is shared, not copied.
        page.setExtraMessage(this.getExtraMessage());
        page.setOptions(this.getOptions());
        page.setListMargin(this.getListMargin());
        page.setListBackgroundAsset(this.getListBackgroundAsset());
        page.setListBackgroundColor(this.getListBackgroundColor());
        page.setAlignment(this.getAlignment());
        page.setDivider(this.getDivider());
        return page;
    }
}
