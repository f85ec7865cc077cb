package fi.fenravo.huutonet.exeptions;

/**
 * Unchecked; thrown by ErrorMapper when the server rejects the value of one form field. The
 * message is the server's own text for that field.
 */
public class FieldValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String field;

    public FieldValidationException(String field, String message) {
        super(message);
        this.field = field;
    }

    /**
     * @return the API name of the rejected field, e.g. "title"
     */
    public String getField() {
        return field;
    }
}
