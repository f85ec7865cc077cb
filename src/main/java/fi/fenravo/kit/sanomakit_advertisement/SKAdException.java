package fi.fenravo.kit.sanomakit_advertisement;

/**
 * Thrown when an ad cannot be built or loaded.
 */
public class SKAdException extends Exception {

    public SKAdException(String message) {
        super(message);
    }
}
