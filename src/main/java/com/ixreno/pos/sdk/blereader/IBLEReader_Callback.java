/*
 * Callback interface through which a BLE reader's owner receives connection changes, service
 * discovery, incoming data, scan results, RSSI readings and firmware-update progress; the
 * constants are the status codes passed to those callbacks.
 */
package com.ixreno.pos.sdk.blereader;

import java.util.List;

public interface IBLEReader_Callback {
	public final static int BT_GATT_onConnectionStateChange_CONNECTED = 0;
	public final static int BT_GATT_onConnectionStateChange_DISCONNECTED = 1;
	public final static int BT_GATT_onConnectionStateChange_CONNECT_DISCONNECT_OPERATION_FAILED = 2;
    /**
     * status is one of the BT_GATT_onConnectionStateChange_ codes above.
     */
    public void onConnectGatt(int status, Object onwner);
    public final static int BT_GATT_onServicesDiscovered = 30;
    public void onServicesDiscovered(int baudrate, Object onwner);
    public final static int BT_GATT_onCharacteristicChanged_DATA_READ = 20;
    public void onCharacteristicChanged(int nlen, Object onwner);
    
    public void onLeScan(List<WDBluetoothDevice> devices);
    
    public void onReadRemoteRssi(int rssi);

    /**
     * These OTA_STATUS_ codes go to onOTA: 1 to 3 report progress, 10 to 13 failure, and 20 and 21
     * success.
     */
    public final static int OTA_STATUS_ERASH_SPACE = 1;
    public final static int OTA_STATUS_UPDATE_PROCESSING_RATE = 2;
    public final static int OTA_STATUS_UPDATE_ESTABLISHED_TIME = 3;
    public final static int OTA_STATUS_FINISHED_SUCCESSFUL = 20;
    public final static int OTA_STATUS_FINISHED_24K_SUCCESSFUL = 21;
    public final static int OTA_STATUS_FAILED = 10;
    public final static int OTA_STATUS_FAILED_24K = 11;
    public final static int OTA_STATUS_FAILED_DISCONNECTED = 12;
    public final static int OTA_STATUS_FAILED_ROUTINE_TIMEOUT = 13;
    
    public void onOTA(int status, Object onwner);
    
    public int onChangeBLEParameter();

}
