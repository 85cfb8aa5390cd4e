/*
 * Bridges a Bluetooth LE card reader to React Native JavaScript: JS calls the @ReactMethod entry
 * points to scan, connect, read or write a card and query the battery. Results come back
 * asynchronously as named device events through sendEvent, not as return values. The constructor
 * registers the inner BLEReader_Callback with the BLEReader singleton, so scan results and
 * connection changes arrive there and are turned into maps with "code" and "msg" keys. Card reads
 * and writes run on new threads through DL_CPU_Command, sharing the CardHelper built in the
 * constructor. Both scanning entry points drop any GATT connection first.
 */
package com.jallalix;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;

import com.android.utils.CardHelper;
import com.android.xf.DL_CPU_Command;
import com.android.xf.Write_Log;
import com.android.xf.rGasCard;
import com.android.xf.wGasCard;
import com.ixreno.pos.sdk.blereader.BLEReader;
import com.ixreno.pos.sdk.blereader.IBLEReader_Callback;
import com.ixreno.pos.sdk.blereader.WDBluetoothDevice;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import java.util.List;

public class BlueToothModule extends ReactContextBaseJavaModule {

    /**
     * Replaced wholesale by each onLeScan call; it holds only the most recent scan result.
     */
    private List<WDBluetoothDevice> deviceInfoList;
    private ReactContext mReactContext;
    private DL_CPU_Command mDlCpuCommand;
    private CardHelper cardHelper;
    /**
     * Set on the JS thread by writeCard and read by the worker thread it starts. The worker reads
     * this field rather than a local copy, so it uses whatever the latest writeCard stored.
     */
    private String mJsonParam = "";
    private int batteryLevel;
    /**
     * Raw JSON of the last read that passed the area-field check; a failed read leaves the
     * previous value in place.
     */
    private String cardInfo;

    /**
     * Field initializers run before the constructor body, so this callback already exists when it
     * is handed to set_callback.
     */
    BLEReader_Callback ble_callback = new BLEReader_Callback();

    public BlueToothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // The reader singleton is given the Application context before the other calls.
        // Auto-reconnect is off, so a dropped link only surfaces as onConnectLost and JS has to
        // call connectDevice again.
        BLEReader.getInstance().setApplication((Application) reactContext.getApplicationContext());
        BLEReader.getInstance().setAutoReconnect(false);
        BLEReader.getInstance().set_callback(ble_callback);
        cardHelper = new CardHelper(mReactContext);
    }

    class BLEReader_Callback implements IBLEReader_Callback {
        /**
         * Stops any running scan and drops any GATT link before reporting. It then emits
         * onScannedFinish with code 0, a msg ending in the device count, and data as an array of
         * {name, distance, macAddress}. For example, three devices found gives a msg ending in "3"
         * and three maps in data.
         */
        public void onLeScan(List<WDBluetoothDevice> objects) {
            if (BLEReader.getInstance().inScanning()) {
                BLEReader.getInstance().stopLeScan();
            }
            BLEReader.getInstance().disconnectGatt();
            try {
                // Blocks whichever thread delivers this callback for 500 ms before the list is
                // built.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            deviceInfoList = objects;

            WritableArray deviceList = Arguments.createArray();
            for (WDBluetoothDevice device : deviceInfoList) {
                WritableMap deviceInfo = Arguments.createMap();
                deviceInfo.putString("name", device.device.getName());
                // The RSSI value is sent under the key "distance"; a less negative value means a
                // stronger signal.
                deviceInfo.putDouble("distance", device.rssi);
                deviceInfo.putString("macAddress", device.device.getAddress());

                deviceList.pushMap(deviceInfo);
            }
            WritableMap deviceInfoMap = Arguments.createMap();
            deviceInfoMap.putString("msg", "onScannedWithDevice：" + deviceList.size());
            deviceInfoMap.putArray("data", deviceList);
            deviceInfoMap.putInt("code", 0);
            sendEvent(getReactApplicationContext(), "onScannedFinish", deviceInfoMap);
        }

        /**
         * A CONNECTED state emits nothing, because success is reported only after service
         * discovery in onServicesDiscovered. A disconnect gives onConnectLost with code 2, and a
         * failed connect or disconnect gives onConnectFailed with code 1. Any other status is
         * ignored.
         */
        public void onConnectGatt(int status, Object objects) {
            switch (status) {
                case BT_GATT_onConnectionStateChange_CONNECTED:
                    break;
                case BT_GATT_onConnectionStateChange_DISCONNECTED:
                    WritableMap connect_lost_map = Arguments.createMap();
                    connect_lost_map.putInt("code", 2);
                    connect_lost_map.putString("msg", "");
                    sendEvent(getReactApplicationContext(), "onConnectLost", connect_lost_map);
                    break;
                case BT_GATT_onConnectionStateChange_CONNECT_DISCONNECT_OPERATION_FAILED:
                    WritableMap connect_failed_map = Arguments.createMap();
                    connect_failed_map.putInt("code", 1);
                    connect_failed_map.putString("msg", "");
                    sendEvent(getReactApplicationContext(), "onConnectFailed", connect_failed_map);
                    break;
            }
        }

        public void onServicesDiscovered(int status, Object objects) {
            switch (status) {
                case BT_GATT_onServicesDiscovered:
                    // The cast throws ClassCastException if the object is not a Boolean, and
                    // unboxing a null Boolean in the if throws NullPointerException. A false
                    // result emits no event at all.
                    Boolean serviceFlag = (Boolean) objects;
                    if (serviceFlag) {
                        BLEReader.getInstance().getDeviceMacAddress();
                        WritableMap connect_success_map = Arguments.createMap();
                        connect_success_map.putInt("code", 0);
                        connect_success_map.putString("msg", "");
                        sendEvent(getReactApplicationContext(), "onConnectSuccess", connect_success_map);
                    }
                    break;
            }
        }

        public void onOTA(int status, Object objects) {

        }

        public void onCharacteristicChanged(int what, Object obj) {
        }

        public void onReadRemoteRssi(int rssi) {

        }

        /**
         * Returns 0 unless the device model is W1982L and Build.MODEL matches the compared value.
         * In that case it applies BLE parameter set 2 and returns the reader's result.
         */
        public int onChangeBLEParameter()
        {
            if (BLEReader.getInstance().getDeviceModel() == BLEReader.DEVICE_MODEL_W1982L) {
                String model = Build.MODEL;
                if (model.equals("")) {
                    return BLEReader.getInstance().setBLEParameter(BLEReader.BLE_PARAMETER_SET2);
                }
            }
            return 0;
        }
    }

    //向JS发送事件
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // Events go through RCTDeviceEventEmitter, so JS must subscribe using these exact event
        // names; params may be null.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * @功能介绍 扫描设备
     */
    @ReactMethod
    public void scanBleDevice() {
        // If Bluetooth is off, this asks the system to enable it and returns without scanning, so
        // JS must call again once it is on. FLAG_ACTIVITY_NEW_TASK is required because the
        // activity is started from a non-Activity context.
        if (!BLEReader.getInstance().isBLEnabled()) {
            mReactContext.startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }

        if (BLEReader.getInstance().inScanning()) {
            BLEReader.getInstance().stopLeScan();
        }

        // Scanning always starts disconnected, matching the stop-and-disconnect that onLeScan
        // performs when results arrive.
        BLEReader.getInstance().disconnectGatt();
        BLEReader.getInstance().startLeScan();
    }

    /**
     * Same steps as stopScanBleDevice, but not exposed to JS.
     */
    private void stopScan() {
        if (BLEReader.getInstance().inScanning()) {
            BLEReader.getInstance().stopLeScan();
        }
        BLEReader.getInstance().disconnectGatt();
    }

    /**
     * @功能介绍 停止扫描设备
     */
    @ReactMethod
    public void stopScanBleDevice() {
        if (BLEReader.getInstance().inScanning()) {
            BLEReader.getInstance().stopLeScan();
        }
        // Stopping a scan also drops the GATT link, so calling this while connected disconnects
        // the reader.
        BLEReader.getInstance().disconnectGatt();
    }

    /**
     * @param address 设备地址
     * @功能介绍 按地址连接设备
     */
    @ReactMethod
    public void connectDevice(int address) {
        // The int is passed unchanged to connectGatt, and the model is then fixed to W1011
        // whichever device was chosen.
        BLEReader.getInstance().connectGatt(address);
        BLEReader.getInstance().setDeviceModel(BLEReader.DEVICE_MODEL_W1011);
    }

    /**
     * @功能介绍 断开连接
     */
    @ReactMethod
    public void disconnectGatt() {
        BLEReader.getInstance().disconnectGatt();
    }

    /**
     * @功能介绍 读卡
     */
    @ReactMethod
    public void readCard() {
        // Runs off the JS thread because readGasCard blocks on reader I/O. The outcome arrives
        // only as onReadSucceed or onReadFail.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDlCpuCommand = DL_CPU_Command.getInstance();
                WritableMap readCardMap = Arguments.createMap();
                // Defaults to "55" so that an exception from readGasCard still falls into the
                // failure branch.
                String[] readResult = {"55",""};
                try {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    readResult = mDlCpuCommand.readGasCard(cardHelper);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The codes "55", "56" and "57" all give onReadFail with code 1; only "57" carries
                // a message, a network request timeout.
                if (readResult[0].equals("55")) {
                    readCardMap.putInt("code",1);
                    readCardMap.putString("msg", "");
                    sendEvent(getReactApplicationContext(), "onReadFail", readCardMap);
                } else if (readResult[0].equals("56")) {
                    readCardMap.putInt("code",1);
                    readCardMap.putString("msg", "");
                    sendEvent(getReactApplicationContext(), "onReadFail", readCardMap);
                } else if (readResult[0].equals("57")) {
                    readCardMap.putInt("code",1);
                    readCardMap.putString("msg", "网络请求超时");
                    sendEvent(getReactApplicationContext(), "onReadFail", readCardMap);
                } else {
                    // Any other code is treated as success, and element 1 is parsed as rGasCard
                    // JSON. An empty dqdm still reports onReadFail and returns before cardInfo is
                    // updated.
                    rGasCard result = new Gson().fromJson(readResult[1], rGasCard.class);
                    if (result.dqdm.equalsIgnoreCase("")) {
                        readCardMap.putInt("code",1);
                        readCardMap.putString("msg", "");
                        sendEvent(getReactApplicationContext(), "onReadFail", readCardMap);
                        return;
                    }
                    cardInfo = readResult[1];
                    // The raw card JSON is logged before the success event is sent.
                    Write_Log.writeComLog("readCard: " + cardInfo);
                    readCardMap.putInt("code",0);
                    readCardMap.putString("msg", "");
                    readCardMap.putString("data",cardInfo);
                    sendEvent(getReactApplicationContext(), "onReadSucceed", readCardMap);
                }
            }
        }).start();
    }

    /**
     * @param gasQuantity 燃气量
     * @param cardNo      卡号
     * @param areaCode    行政编码
     * @功能介绍 写卡
     */
    @ReactMethod
    public void writeCard(int gasQuantity, String cardNo, String areaCode) {
        // The card is built and serialized on the JS thread before the worker starts.
        wGasCard card = new wGasCard();
        card.kh = cardNo;
        card.dqdm = areaCode;
        card.ql = gasQuantity;
        mJsonParam = new Gson().toJson(card);
        new Thread(new Runnable() {
            @Override
            public void run() {
                WritableMap writeCardMap = Arguments.createMap();
                // Defaults to "55" so that an exception reports onWriteFail with code "55" and an
                // empty msg.
                String[] writeResult = {"55", ""};
                try {
                    writeResult = DL_CPU_Command.getInstance().writeGasCard(mJsonParam, cardHelper);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // "AA", in any case, is the only success result. Success sends code as the int 0,
                // while failure sends the reader's code as a string, so JS must accept both types.
                if (writeResult[0].equalsIgnoreCase("AA")) {
                    writeCardMap.putInt("code", 0);
                    writeCardMap.putString("msg", "");
                    sendEvent(getReactApplicationContext(), "onWriteSuccess", writeCardMap);
                } else {
                    writeCardMap.putString("code", writeResult[0]);
                    writeCardMap.putString("msg", writeResult[1]);
                    sendEvent(getReactApplicationContext(), "onWriteFail", writeCardMap);
                }
            }
        }).start();
    }

    /**
     * @功能介绍 获取电池电量
     */
    @ReactMethod
    public void getBatteryLevel() {
        WritableMap batteryLevelMap = Arguments.createMap();
        // Synchronous call on the JS thread. A negative value is passed through unchanged in data,
        // with code 1.
        batteryLevel = BLEReader.getInstance().getBatteryLevel();
        // A negative level is the reader's error code (no link, no reply).
        batteryLevelMap.putInt("code", batteryLevel < 0 ? 1 : 0);
        batteryLevelMap.putInt("data", batteryLevel);
        batteryLevelMap.putString("msg", "");
        sendEvent(getReactApplicationContext(), "onGetBatteryLevel", batteryLevelMap);
    }

    /**
     * @功能介绍 封装原生模块的名字
     */
    @Override
    public String getName() {
        // JS reaches this module through NativeModules under this name.
        return "BlueToothModuleApi";
    }
}
