package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's WritableArray (the host, React Native, can't run here): a list that
 * native code sends to JavaScript. toArrayList reads it back (nested maps as HashMap); toString
 * gives it as JSON.
 */
public class WritableArray {
    private final List<Object> values = new ArrayList<>();

    WritableArray() {
    }

    public void pushMap(WritableMap value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> copy = new ArrayList<>();
        for (Object value : values) {
            copy.add(plain(value));
        }
        return copy;
    }

    static Object plain(Object value) {
        if (value instanceof WritableMap) {
            return ((WritableMap) value).toHashMap();
        }
        if (value instanceof WritableArray) {
            return ((WritableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public String toString() {
        return new JSONArray(toArrayList()).toString();
    }
}
