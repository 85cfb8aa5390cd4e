package com.facebook.react.bridge;

/**
 * Stand-in for React Native's NativeModule (the host, React Native, can't run here): a Java object
 * that JavaScript reaches as NativeModules.&lt;getName()&gt;, calling its @ReactMethod methods.
 */
public interface NativeModule {
    String getName();
}
