package fi.fenravo.kit.sanomakit_base;

/**
 * Work registered with {@link FenravoKit#registerItemToRunAtInit} to run during init. It runs on
 * the init's background thread, after the advertising id has been read.
 */
public interface FenravoKitInitRunnableItem {

    void doAtInit();
}
