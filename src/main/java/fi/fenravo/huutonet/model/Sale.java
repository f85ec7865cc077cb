package fi.fenravo.huutonet.model;

/**
 * Sale = item data
 */
public class Sale extends Item {
}
