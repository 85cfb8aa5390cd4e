/*
 * Wraps android.util.Log with the default tag "MADP". Debug and info calls check one static flag
 * first, so with it off they cost only that check.
 */
package tech.belnevex.core.utils;

import android.util.Log;

/**
 * The engine's log. Debug and info lines are written only while the switch set by
 * Engine.initEnvironment is on; errors always.
 */
public final class MADPLogger {

    private static final String TAG = "MADP";
    /**
     * volatile so that a change made on one thread is seen by logging calls on any other.
     */
    private static volatile boolean debug;

    private MADPLogger() {
    }

    public static void setIsDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (debug) {
            // String.valueOf writes a null message as "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg, Throwable throwable) {
        if (debug) {
            Log.d(TAG, msg, throwable);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
