package fi.fenravo.kit.sanomakit_base;

/**
 * Thrown when a part of the kit is used before it has been initialized, e.g.
 * {@link FenravoKit#getInstance()} before {@link FenravoKit#init}.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
