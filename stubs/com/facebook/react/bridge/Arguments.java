package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Arguments (the host, React Native, can't run here): makes the maps
 * and arrays that native code sends to JavaScript.
 */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
