package fi.fenravo.kit.sanomakit_analytics_base.events;

/**
 * The user contacted a seller.
 */
public class ContactSellerEvent extends Event {
}
