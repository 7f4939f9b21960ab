/*
 * Sends SDK messages to the Android log under one shared tag, so they can be filtered together;
 * each method uses the Log level of the same name.
 */
package io.jalvato.internal.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "JalvaTo";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void wtf(String message, Throwable throwable) {
        Log.wtf(TAG, message, throwable);
    }
}
