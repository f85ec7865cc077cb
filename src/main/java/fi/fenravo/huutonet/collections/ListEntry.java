package fi.fenravo.huutonet.collections;

/**
 * One row of an item list: its type and its content, which for COMMODITY and PROMOTION rows is an
 * {@code Observable<? extends Item>} and for the SCREENSHOT slot is null.
 */
public class ListEntry {

    /**
     * Row types; the code is the adapter view type, so codes start at 0.
     */
    public enum Type {
        COMMODITY(0),
        PROMOTION(1),
        SCREENSHOT(2);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Type type;
    private final Object content;

    public ListEntry(Type type, Object content) {
        this.type = type;
        this.content = content;
    }

    public Type getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }
}
