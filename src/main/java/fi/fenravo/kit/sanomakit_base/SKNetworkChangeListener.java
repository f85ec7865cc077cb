package fi.fenravo.kit.sanomakit_base;

/**
 * Told by {@link FenravoKit#notifyNetworkChange(boolean)} when the device's connectivity changes.
 */
public interface SKNetworkChangeListener {

    /**
     * @param connected true when the device has a connected network
     */
    void onNetworkChanged(boolean connected);
}
