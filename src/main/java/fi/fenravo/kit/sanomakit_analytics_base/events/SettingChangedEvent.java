/*
 * Holds one changed user setting as a name and its new value, both stored exactly as given with no
 * null or empty check.
 */
package fi.fenravo.kit.sanomakit_analytics_base.events;

/**
 * A user setting changed, e.g. ("opt-out", "location").
 */
public class SettingChangedEvent extends Event {

    private final String name;
    private final String newValue;

    public SettingChangedEvent(String name, String newValue) {
        this.name = name;
        this.newValue = newValue;
    }

    public String getName() {
        return name;
    }

    public String getNewValue() {
        return newValue;
    }
}
