/*
 * Sends log lines to the Android log under one fixed tag.
 */
package app.core.util;

import android.util.Log;

public final class AppLog {
    public static final String TAG = "MedicalNews";

    private AppLog() {
    }

    public static void error(Throwable ex) {
        // String.valueOf turns a null message into the text "null", and the stack trace is logged
        // with it.
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
