/*
 * Checked exception for an unusable configuration file; its four constructors pass message and
 * cause straight to Exception.
 */
package fi.fenravo.kit.sanomakit_fue_v2.exception;

public class InvalidConfigFileException extends Exception {

    public InvalidConfigFileException() {
        super();
    }

    public InvalidConfigFileException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidConfigFileException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    public InvalidConfigFileException(Throwable cause) {
        super(cause);
    }
}
