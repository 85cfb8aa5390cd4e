package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for React Native's WritableMap (the host, React Native, can't run here): a map, in the
 * order of its keys, that native code sends to JavaScript. toHashMap reads it back (nested maps
 * and arrays as HashMap and ArrayList); toString gives it as JSON.
 */
public class WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    WritableMap() {
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.put(entry.getKey(), WritableArray.plain(entry.getValue()));
        }
        return copy;
    }

    @Override
    public String toString() {
        return new JSONObject(toHashMap()).toString();
    }
}
