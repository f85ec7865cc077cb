package fi.fenravo.kit.sanomakit_advertisement;

/**
 * Kind of ad a provider makes.
 */
public enum AdvertisementType {
    BANNER,
    INTERSTITIAL,
    NATIVE
}
