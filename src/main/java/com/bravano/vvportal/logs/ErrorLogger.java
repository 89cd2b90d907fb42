package com.bravano.vvportal.logs;

import android.util.Log;

/**
 * The app's log: messages and caught exceptions go to the Android log under one tag.
 */
public final class ErrorLogger {

    private static final String TAG = "vvportal";

    private ErrorLogger() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logError(Throwable throwable) {
        log(throwable);
    }

    public static void logException(Throwable throwable) {
        log(throwable);
    }
}
