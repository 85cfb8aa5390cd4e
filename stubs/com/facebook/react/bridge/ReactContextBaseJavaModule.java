package com.facebook.react.bridge;

/**
 * Stand-in for React Native's ReactContextBaseJavaModule (the host, React Native, can't run
 * here): a NativeModule that keeps the context it was made for.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
