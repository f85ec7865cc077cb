package fi.fenravo.huutonet.model;

/**
 * Purchase = item data
 */
public class Purchase extends Item {
}
