package com.valteren.bluetoothlesdk;

/** Thrown by PlkBleService.transmitDataSyncRaw when the reader does not answer. */
public class PlkException extends Exception {
}
