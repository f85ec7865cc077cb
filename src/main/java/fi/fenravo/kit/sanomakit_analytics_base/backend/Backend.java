package fi.fenravo.kit.sanomakit_analytics_base.backend;

import android.content.Context;

import fi.fenravo.kit.sanomakit_analytics_base.events.Event;

import org.json.JSONException;

/**
 * An analytics backend that the Engine hands events to.
 */
public interface Backend {

    /**
     * Configures this backend from its properties file in the assets.
     *
     * @return this backend, ready to receive events
     * @throws BackEndInitializationException when the file is missing or lacks a required value
     */
    Backend initializeFromConfigFile(Context context) throws BackEndInitializationException;

    /**
     * Sends one event, or drops it when this backend does not take it.
     */
    void sendData(Event event) throws JSONException;

    /**
     * Releases what the backend holds; it receives no events afterwards.
     */
    void shutdown();

    void toggleDebugMode();

    /**
     * Sends whatever the backend has kept for later.
     */
    void dispatch();

    /**
     * @return true when the backend's properties file can be read from the assets
     */
    boolean hasPropertiesFile(Context context);

    /**
     * Thrown when a backend, or the Engine, cannot be set up or is used before setup.
     */
    class BackEndInitializationException extends Exception {

        public BackEndInitializationException(String message) {
            super(message);
        }
    }
}
