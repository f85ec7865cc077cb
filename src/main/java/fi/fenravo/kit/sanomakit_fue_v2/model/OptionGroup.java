/*
 * Mutable group of option items with a title and three display flags, whose identity for equals
 * and hashCode is its numeric id alone.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

import java.util.List;

public class OptionGroup {
    /**
     * The sole key for equals and hashCode; changing it while the group sits in a hash set or map
     * makes it unfindable there.
     */
    private long id;
    private Text title;
    private List<OptionItem> items;
    private boolean hideHeader;
    private boolean showGroupDivider;
    private boolean showItemDivider;

    public OptionGroup() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Text getTitle() {
        return title;
    }

    public void setTitle(Text title) {
        this.title = title;
    }

    public List<OptionItem> getItems() {
        return items;
    }

    public void setItems(List<OptionItem> items) {
        this.items = items;
    }

    public boolean isHideHeader() {
        return hideHeader;
    }

    public void setHideHeader(boolean hideHeader) {
        this.hideHeader = hideHeader;
    }

    public boolean isShowGroupDivider() {
        return showGroupDivider;
    }

    public void setShowGroupDivider(boolean visible) {
        this.showGroupDivider = visible;
    }

    public boolean isShowItemDivider() {
        return showItemDivider;
    }

    public void setShowItemDivider(boolean visible) {
        this.showItemDivider = visible;
    }

    /**
     * Groups with the same id are equal even if their titles or items differ, so in a set the
     * second one counts as a duplicate.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof OptionGroup)) return false;
        OptionGroup other = (OptionGroup) obj;
        return other.getId() == this.getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, e.g. id 5 gives 5,
        // so equal ids always give equal hashes.
        return (int) (id ^ (id >>> 32));
    }
}
