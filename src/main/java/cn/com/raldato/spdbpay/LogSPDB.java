/*
 * Writes debug messages under the SPDBPAY tag only while Engine.log_open is set.
 */
package cn.com.raldato.spdbpay;

import android.util.Log;

class LogSPDB {

    private static final String LOG_TAG = "SPDBPAY";

    static void log(String message) {
        if (Engine.log_open) {
            Log.d(LOG_TAG, message);
        }
    }
}
