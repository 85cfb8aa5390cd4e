package cn.com.raldato.spdbpay;

import android.content.Context;

public class Router {

    /**
     * What the host hands to Engine.registerModule: JsInterface calls run with the pay result
     * and permissionCheck when the pay page needs a permission the app does not hold.
     */
    public abstract static class RouterCallback {
        public abstract void run(Context context, String payResult, String plain, String signature);

        public abstract void permissionCheck(SpdbPayConstant.PERMISSION permission, String message, boolean must);
    }
}
