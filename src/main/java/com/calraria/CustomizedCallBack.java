/*
 * Extends the SDK router callback with empty handlers for the payment result and permission check,
 * plus a no-op run(Context); callers override run to receive results.
 */
package com.calraria;

import android.content.Context;

import cn.com.raldato.spdbpay.Router;
import cn.com.raldato.spdbpay.SpdbPayConstant;

public class CustomizedCallBack extends Router.RouterCallback {

    @Override
    public void run(Context context, String payResult, String plain, String signature) {


    }

    @Override
    public void permissionCheck(SpdbPayConstant.PERMISSION permission, String message, boolean must) {

    }

    public void run(Context context) {
    }
}
