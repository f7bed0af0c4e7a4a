/*
 * Static debug logging. log() tags every message with one fixed app tag, while logObject() tags it
 * with the object's runtime class, which must not be null.
 */
package app.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "ReverseTalk";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Logs under the simple class name of the given object.
     */
    public static void logObject(Object object, String message) {
        Log.d(object.getClass().getSimpleName(), message);
    }
}
