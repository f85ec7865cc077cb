package fi.fenravo.kit.sanomakit_analytics_base.events;

/**
 * A state change of the app itself, e.g. its launch.
 */
public class AppEvent extends Event {

    /**
     * The app state changes reported, each with the name sent to the backends.
     */
    public enum AppEventType {
        Launch("launch");

        private final String value;

        AppEventType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final AppEventType appEventType;

    public AppEvent(AppEventType appEventType) {
        this.appEventType = appEventType;
    }

    /**
     * @return the name of the state change sent to the backends, e.g. "launch"
     */
    public String getAppEventTypeString() {
        return appEventType.getValue();
    }
}
