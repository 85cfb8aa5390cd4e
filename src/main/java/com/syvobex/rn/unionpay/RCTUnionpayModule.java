package com.syvobex.rn.unionpay;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The UnionPay module that RCTUnionpayPackage registers. The UnionPay payment control behind it is
 * a billing service and is not rebuilt, so the module offers JavaScript no method.
 */
public class RCTUnionpayModule extends ReactContextBaseJavaModule {

    public RCTUnionpayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RCTUnionpay";
    }
}
