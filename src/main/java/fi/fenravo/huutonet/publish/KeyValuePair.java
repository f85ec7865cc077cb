package fi.fenravo.huutonet.publish;

import com.google.common.base.Objects;

/**
 * A choice in a list: the key sent to the API and the value shown to the user. Two pairs are equal
 * when both key and value are; toString gives the value, so adapters show it as the label.
 */
public class KeyValuePair {

    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeyValuePair)) {
            return false;
        }
        KeyValuePair other = (KeyValuePair) o;
        return Objects.equal(key, other.key) && Objects.equal(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key, value);
    }

    @Override
    public String toString() {
        return value;
    }
}
