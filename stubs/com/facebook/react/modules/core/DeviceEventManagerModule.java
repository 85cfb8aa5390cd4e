package com.facebook.react.modules.core;

/**
 * Stand-in for React Native's DeviceEventManagerModule (the host, React Native, can't run here):
 * only its JavaScript module RCTDeviceEventEmitter, which ReactContext.getJSModule hands out.
 */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
