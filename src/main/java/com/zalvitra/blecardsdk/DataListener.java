/*
 * Callback base whose empty defaults let subclasses override only what they need.
 */
package com.zalvitra.blecardsdk;

abstract class DataListener {
    DataListener() {
    }

    public void onWriteComplete() {
    }

    public void onData(byte[] data) {
    }
}
