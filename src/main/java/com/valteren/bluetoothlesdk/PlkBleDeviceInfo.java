/*
 * Holds a scanned BluetoothDevice with its signal strength and a distance estimate computed from
 * it, and orders instances so the nearest sorts first. Only setRssi writes distance, so the two
 * values stay in step.
 */
package com.valteren.bluetoothlesdk;

import android.bluetooth.BluetoothDevice;

import java.math.BigDecimal;

public class PlkBleDeviceInfo implements Comparable {
    private BluetoothDevice device;
    private int rssi;
    private float distance;  //距离 单位：m  保留两位小数

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;

        setDistance(rssi);
    }

    private void setDistance(int rssi) {
        // Estimate is 10^((|rssi|-78)/20): rssi -78 gives 1.0, -98 gives 10.0, and -58 gives 0.1.
        double exp = (Math.abs(rssi) - 78) / (10 * 2.0f);
        double base = 10;
        double result = Math.pow(base, exp);

        distance = (float) NumberUtils.round(result, 2, BigDecimal.ROUND_HALF_DOWN);
    }

    public float getDistance() {
        return distance;
    }

    @Override
    public int compareTo(Object another) {
        // An object of any other type compares as equal rather than failing.
        if (another instanceof PlkBleDeviceInfo) {
            PlkBleDeviceInfo info = (PlkBleDeviceInfo) another;
            if (info.getDistance() > getDistance()) {
                return -1;
            } else if (info.getDistance() < getDistance()) {
                return 1;
            } else {
                return 0;
            }

        } else {
            return 0;
        }

    }
}
