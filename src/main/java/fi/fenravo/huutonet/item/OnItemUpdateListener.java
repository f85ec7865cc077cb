package fi.fenravo.huutonet.item;

public interface OnItemUpdateListener {
    void onUpdate(int itemId);
}
