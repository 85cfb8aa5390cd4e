/*
 * Stores and reads string preferences in the SPDBPAY file, Base64-encoding values on write and
 * decoding them on read through EncryptUtil. The preferences handle is kept in a shared static
 * field. It is opened lazily from Engine.application or assigned by Engine.launchStage.
 */
package cn.com.raldato.spdbpay;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferencesUtil {
    private static final String SP_NAME = "SPDBPAY";
    static SharedPreferences preferences;

    static void setEncryptInfoToShared(String key, String value) {
        if (preferences == null)
            preferences = Engine.application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            // If encoding throws, the error is logged and the value is stored as given.
            value = EncryptUtil.encrypt(value);
        } catch (Exception e2) {
            LogSPDB.log("加密失败" + e2.getMessage() + "--key=" + key);
        }
        editor.putString(key, value);
        // commit writes synchronously, so a following read sees the new value.
        editor.commit();
    }

    static String getDecryptInfoFromShared(String key, String defValue) {
        if (preferences == null)
            preferences = Engine.application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(key, defValue);
        // A missing key returns defValue without decoding, as does a stored raw value equal to
        // defValue.
        if (value.equals(defValue))
            return defValue;
        else {
            try {
                // On malformed Base64 the error is logged and the raw stored text is returned
                // instead.
                value = EncryptUtil.decrypt(value);
            } catch (Exception e2) {
                LogSPDB.log("解密失败" + e2.getMessage() + "--key=" + key);
            }
            return value;
        }
    }
}
