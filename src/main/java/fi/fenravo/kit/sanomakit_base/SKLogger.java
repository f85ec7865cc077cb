package fi.fenravo.kit.sanomakit_base;

import android.util.Log;

/**
 * Logging of the kits. Messages go to {@link android.util.Log} under one tag, and only while
 * {@link #logEnabled} is set; otherwise every call returns at once.
 */
public class SKLogger {

    private static final String LOG_TAG = "FenravoKit";

    /**
     * Set from {@link FenravoKit#DEBUG} at each FenravoKit.init.
     */
    public static boolean logEnabled = false;

    /**
     * Level of a message, mapped to the Log method of the same level.
     */
    public enum LogType {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    private SKLogger() {
        // Not instantiable
    }

    public static void log(LogType logType, String message) {
        log(logType, message, null);
    }

    /**
     * Writes the message, and the stack trace of the throwable when one is given. A null message
     * is written as "null", since Log rejects a null message.
     */
    public static void log(LogType logType, String message, Throwable throwable) {
        if (!logEnabled) {
            return;
        }

        String text = String.valueOf(message);
        switch (logType) {
            case DEBUG:
                Log.d(LOG_TAG, text, throwable);
                break;
            case INFO:
                Log.i(LOG_TAG, text, throwable);
                break;
            case WARNING:
                Log.w(LOG_TAG, text, throwable);
                break;
            default:
                Log.e(LOG_TAG, text, throwable);
                break;
        }
    }
}
