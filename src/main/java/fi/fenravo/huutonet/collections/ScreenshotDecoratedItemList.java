package fi.fenravo.huutonet.collections;

/**
 * Puts a screenshot slot at index 0, followed by the wrapped list starting at initialPosition.
 */
public class ScreenshotDecoratedItemList implements ImmutableList<ListEntry> {
    private ImmutableList<ListEntry> itemList;
    private int initialPosition;

    /**
     * Entries before initialPosition are hidden. With 10 entries and initialPosition 4, the count
     * is 7 and index 1 maps to wrapped index 4.
     */
    public ScreenshotDecoratedItemList(ImmutableList<ListEntry> itemList, int initialPosition) {
        this.itemList = itemList;
        this.initialPosition = initialPosition;
    }

    @Override
    public ListEntry get(int i) {
        if (i == 0) {
            //first item slot is always the screenshot one
            return new ListEntry(ListEntry.Type.SCREENSHOT, null);
        } else {
            //i is one larger than what the indexing of the original list is
            return itemList.get(i + initialPosition - 1);
        }
    }

    @Override
    public int getCount() {
        //original list from the initial position on, plus the screenshot
        return itemList.getCount() - initialPosition + 1;
    }

    @Override
    public int getInitialPosition() {
        //the item at the original initial position follows the screenshot
        return 1;
    }

    @Override
    public void setInitialPosition(int position) {
        //NOP
    }

}
