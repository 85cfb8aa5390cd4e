/*
 * Exposes one payment call to React Native JavaScript. doPay first registers an anonymous
 * CustomizedCallBack under "payResult". It then starts the SDK stage with the caller's Plain and
 * Signature. When the SDK reports back, the callback packs the result into a map and emits it to
 * JavaScript as an event rather than resolving a promise.
 */
package com.calraria;

import android.content.Context;

import androidx.annotation.Nullable;

import cn.com.raldato.spdbpay.Engine;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class XPPayApiModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;

    public XPPayApiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, as NativeModules.XPPayApi.
        return "XPPayApi";
    }

    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    // 浦发钱包相关
    @ReactMethod
    public void doPay(String Plain, String Signature){
        // The callback is registered before launchStage, so it is in place when the stage reports
        // its result; each doPay call registers a fresh instance.
        Engine.registerModule("payResult", new CustomizedCallBack() {
            @Override
            public void run(Context context, String payResult, String plain, String signature) {
                WritableMap payRes = Arguments.createMap();
                payRes.putString("payResultStr", payResult);
                payRes.putString("Plain", plain);
                payRes.putString("Signature", signature);
                WritableMap params = Arguments.createMap();
                // Only the exact string "fail" gives code 1; any other value, including null,
                // gives code 0 with the success message.
                params.putInt("code", "fail".equals(payResult) ? 1 : 0);
                params.putString("msg", "fail".equals(payResult) ? "支付失败" : "支付成功");
                params.putMap("data", payRes);
                // JavaScript listens for "onPayFinish"; this callback reports code 0 with the
                // success message, or code 1 when the SDK could not read the page's result
                // ("fail"), and passes the raw result, Plain and Signature under "data".
                sendEvent(getReactApplicationContext(), "onPayFinish", params);
            }
        });
        // Plain and Signature are inserted as given. For example, Plain "a" and Signature "b" give
        // "main.login?Plain=a&Signature=b&LaunchSPDBBankAPP=no".
        String tag_url = "main.login?Plain=" + Plain + "&Signature=" + Signature + "&LaunchSPDBBankAPP=no";
        Engine.launchStage(tag_url);
    }
}
