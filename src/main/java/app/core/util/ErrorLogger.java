package app.core.util;

import android.util.Log;

/**
 * The app's one logger: exceptions and errors go to the Android log under one tag.
 */
public class ErrorLogger {
    public static final String TAG = "ChristianNews";

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logException(Exception ex) {
        log(ex);
    }

    public static void logError(Error error) {
        log(error);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
