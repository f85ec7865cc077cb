package fi.fenravo.kit.sanomakit_fue_v2.model;

/**
 * One switchable row of an option group: title and HTML description, the initial "selected"
 * state, margins around the switch, row padding and row background.
 */
public class OptionItem {
    private Text title;
    private Text description;
    private boolean selected;
    private Padding switchMargin;
    private Padding padding;
    private String backgroundAsset;
    private ColorCode backgroundColor;

    public Text getTitle() {
        return title;
    }

    public Text getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Padding getSwitchMargin() {
        return switchMargin;
    }

    public Padding getPadding() {
        return padding;
    }

    public String getBackgroundAsset() {
        return backgroundAsset;
    }

    public ColorCode getBackgroundColor() {
        return backgroundColor;
    }
}
