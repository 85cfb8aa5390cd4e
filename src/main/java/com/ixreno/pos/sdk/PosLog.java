package com.ixreno.pos.sdk;

import android.util.Log;

/**
 * Log calls of the card-reader SDK, handed to android.util.Log under the caller's tag.
 */
public class PosLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
