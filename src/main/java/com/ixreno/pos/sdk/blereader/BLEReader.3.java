/*
 * Keeps one process-wide BLE card-reader session: scan filters, the selected device model, the
 * Android Bluetooth adapter and GATT handle, scan results, and values cached for the current
 * connection. Callers are expected to call setApplication first, then isBLEnabled, which is what
 * fills bluetoothAdapter. After that they call startLeScan and stopLeScan, then connectGatt by
 * list position or by MAC address. connectGatt only issues the request; the outcome arrives later
 * through mGattCallback. disconnectGatt stops the service timer, closes the GATT link and clears
 * the cached values, and setDeviceModel decides which service, write and notification UUIDs later
 * sends use. Small helpers split reader response frames into payload bytes and the trailing
 * two-byte status word.
 */
package com.ixreno.pos.sdk.blereader;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import com.ixreno.pos.sdk.utils.PosUtils;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

// The BLEReader class wraps Android's Bluetooth GATT functionality for the supported readers.
public class BLEReader {

    //define a unique instance of BLEReader
    private static BLEReader INSTANCE = null;

    /**
     * True only after a non-empty name filter has been set; when it is false, BLE_READER_PREFIX
     * may still hold an older prefix array that is simply not consulted.
     */
    private boolean config_filter_unknown_BLE_Reader;
    /**
     * Holds copies of the caller's prefixes, replaced as a whole by each non-empty
     * setBLENameFilterOnScan call.
     */
    private String[] BLE_READER_PREFIX;
    // HID reader
    private HidReader[] HID_READER_PREFIX;
    /**
     * When true, both connectGatt overloads close any existing GATT link (via disconnectGatt, with
     * its sleeps) before opening the new one.
     */
    private boolean config_disconnectGatt_first_before_connectGatt;
    /**
     * When true, startLeScan calls disconnectGatt before clearing the device lists and starting
     * the scan.
     */
    private boolean config_disconnectGatt_first_before_Scan;

    /**
     * One service/write/notification triple per reader family; setDeviceModel copies this triple
     * for models 3 and 4.
     */
    private final UUID UUID_SERVICE_W1981;
    private final UUID UUID_WRITE_W1981;
    private final UUID UUID_NOTIFICATION_W1981;

    /**
     * Triple selected for model 2.
     */
    private final UUID UUID_SERVICE_CQCT;
    private final UUID UUID_WRITE_CQCT;
    private final UUID UUID_NOTIFICATION_CQCT;

    /**
     * Triple shared by models 1, 5 and 6.
     */
    private final UUID UUID_SERVICE_W1982L;
    private final UUID UUID_WRITE_W1982L;
    private final UUID UUID_NOTIFICATION_W1982L;

    /**
     * Triple selected for model 7.
     */
    private final UUID UUID_SERVICE_W1983;
    private final UUID UUID_WRITE_W1983;
    private final UUID UUID_NOTIFICATION_W1983;


    // set according to the device model
    private UUID UUID_SERVICE;
    /**
     * UUID_SERVICE, UUID_WRITE and UUID_NOTIFICATION keep their previous values when
     * setDeviceModel rejects a model, so an unsupported value never clears the active triple.
     */
    private UUID UUID_WRITE;
    private UUID UUID_NOTIFICATION;

    // device model
    private int device_model;
    // guessed
    private int device_model_guessed;

    // Service Retry Times
    private AtomicInteger service_retry_times;

    /**
     * Only 1 or 2 is ever stored through setReaderCommunicationMode; other values are logged and
     * ignored.
     */
    private int g_reader_comm_mode;

    /**
     * Must be set through setApplication before isBLEnabled; while it is null, isBLEnabled returns
     * false with error -6.
     */
    private Application app;
    /**
     * Assigned in isBLEnabled; startLeScan and stopLeScan use it without a null check, so
     * isBLEnabled must have succeeded before scanning.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null from a connectGatt call until raw_disconnectGatt closes it; updateDeviceRssi and
     * raw_disconnectGatt treat null as "no link".
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Every device seen in the current scan; connectGatt(int) indexes into it, so positions are
     * only meaningful until the next startLeScan clears it.
     */
    private List<WDBluetoothDevice> device_lists = null;

    /**
     * Cleared together with device_lists at the start of each scan.
     */
    private List<WDBluetoothDevice> device_lists_filtered = null;
    /**
     * The device chosen by connectGatt or getDeviceByAddress; getBroadcastInfo reads its scan
     * record.
     */
    private WDBluetoothDevice mDevice;

    // RSSI Value of Curent Device
    private int mDeviceRssi;

    /**
     * Captured from the device when connectGatt runs, not refreshed afterwards.
     */
    private String mDeviceBleName;
    /**
     * Reflects only whether startLeScan or stopLeScan was called last, not whether the adapter
     * accepted the request.
     */
    private boolean mScanning;

    /**
     * Replaced by set_callback.
     */
    private IBLEReader_Callback callback;

    /**
     * Set to false by raw_disconnectGatt.
     */
    private boolean isServiceConnected;

    ////////////////////////////////////////////////////////////////
    // cache leaded start
    ////////////////////////////////////////////////////////////////
    private Context mContext;


    // cache value when connect if reader support
    private int g_CardType;

    /**
     * -1 after ClearCacheValue.
     */
    private int g_FirmwareVersion;

    // cache value when connect if reader support
    private String g_FirmwareVersionString;
    // cache value when connect if reader support
    private String g_ApplicationVersionString;

    // cache value when connect if reader support
    private String g_USN;
    // cache value when connect if reader support
    private String g_macaddress;

    // if send "SetProtocolVersion" before?
    private boolean g_HaveSetProvotolVersion = false;
    /**
     * Reset to false by ClearCacheValue on each disconnect without an HID link.
     */
    private boolean g_HaveCallback_SetBLEParameter = false;

    /**
     * Reset to 1 by ClearCacheValue.
     */
    private int g_ChipModel;

    ////////////////////////////////////////////////////////////////
    // cache leaded end
    ////////////////////////////////////////////////////////////////


    /**
     * 获取单例
     */
    public static BLEReader getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, ensures that two threads racing past the first check still create only one
        // instance.
        if (INSTANCE == null) {
            synchronized (BLEReader.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BLEReader();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Delegates to LOG, so the switch applies to every log call in this class.
     */
    public void setLogEnabled(boolean bEnable) {
        LOG.setLogEnabled(bEnable);
    }

    public boolean getLogEabled() {
        return LOG.getLogEabled();
    }

    public void setReaderCommunicationMode(int mode) {
        LOG.d("BLEReader", "setReaderCommunicationMode()");
        LOG.d("BLEReader", "   mode=" + mode);

        // Any other value leaves the previous mode in place; for example,
        // setReaderCommunicationMode(3) only logs an error.
        if ((mode == 2) || (mode == 1)) {
            g_reader_comm_mode = mode;
        } else {
            LOG.e("BLEReader", "   err:invalid mode");
        }
    }

    public int getReaderCommunicationMode() {
        LOG.d("BLEReader", "getReaderCommunicationMode()");
        LOG.d("BLEReader", "   ret=" + g_reader_comm_mode);
        return g_reader_comm_mode;
    }

    public void set_callback(IBLEReader_Callback callback) {
        LOG.d("BLEReader", "set_callback()");

        // Replaces any earlier callback; only one listener is held at a time.
        this.callback = callback;
    }


    public void setApplication(Application app) {
        LOG.d("BLEReader", "setApplication()");

        // app must be non-null, because getApplicationContext is called on it straight away;
        // mContext is later used for the BLE feature check and for connectGatt.
        this.app = app;

        // save context
        this.mContext = this.app.getApplicationContext();
    }

    /**
     * @param str_filter name prefix to filter on; null or empty disables filtering
     */
    public void setBLENameFilterOnScan(String str_filter) {
        LOG.d("BLEReader", "setBLENameFilterOnScan");
        LOG.d("BLEReader", "   filter=" + str_filter);

        // Null or "" turns filtering off but leaves BLE_READER_PREFIX as it was; a later non-empty
        // call such as "WD" builds a fresh one-element array.
        if ((str_filter == null) || (str_filter.length() == 0)) {
            config_filter_unknown_BLE_Reader = false;
        } else {
            config_filter_unknown_BLE_Reader = true;
            BLE_READER_PREFIX = new String[1];
            BLE_READER_PREFIX[0] = new String(str_filter);
        }
    }

    /**
     * @param str_filters name prefixes to filter on; null or empty disables filtering
     */
    public void setBLENameFilterOnScan(String[] str_filters) {
        LOG.d("BLEReader", "setBLENameFilterOnScan");
        if (str_filters != null) {
            for (int i = 0; i < str_filters.length; i++) {
                LOG.d("BLEReader", "   filter[" + i + "]=" + str_filters[i]);
            }
        } else {
            LOG.d("BLEReader", "   filter=null");
        }

        // Same rule as the single-prefix overload: null or a zero-length array disables filtering,
        // and otherwise the array is rebuilt with one copied string per element, so later edits to
        // the caller's array have no effect.
        if ((str_filters == null) || (str_filters.length == 0)) {
            config_filter_unknown_BLE_Reader = false;
        } else {
            config_filter_unknown_BLE_Reader = true;
            BLE_READER_PREFIX = new String[str_filters.length];
            for (int i = 0; i < str_filters.length; i++) {
                BLE_READER_PREFIX[i] = new String(str_filters[i]);
            }
        }
    }

    public void setHidFilterOnScan(HidReader hidfilter) {
        LOG.d("BLEReader", "setHidFilterOnScan");

        // Unlike the name filter, null does not clear anything: the previous HID filter stays
        // active.
        if (hidfilter == null) {
            LOG.w("BLEReader", "   filter=null");
            return;
        }
        LOG.d("BLEReader", "   filter=" + hidfilter.toString());

        HID_READER_PREFIX = new HidReader[1];
        // Copies the three fields into a new HidReader, so the stored filter does not share the
        // caller's object.
        HID_READER_PREFIX[0] = new HidReader(hidfilter.product_id, hidfilter.vendor_id, hidfilter.model);
    }

    public void setHidFilterOnScan(HidReader[] hidfilters) {
        LOG.d("BLEReader", "setHidFilterOnScan");


        if (hidfilters == null) {
            LOG.w("BLEReader", "   filter is null");
            return;
        }

        // Two passes: first count the non-null entries, then allocate an array of exactly that
        // size. For example, {a, null, b} gives a two-element filter [a, b], while an all-null
        // array returns here and keeps the old filter.
        int count_valid = 0;
        for (int i = 0; i < hidfilters.length; i++) {
            if (hidfilters[i] == null) {
                LOG.d("BLEReader", "   filter[" + i + "]=null");
            } else {
                count_valid++;
                LOG.d("BLEReader", "   filter[" + i + "]=" + hidfilters[i].toString());
            }
        }
        if (count_valid == 0) {
            return;
        }

        HID_READER_PREFIX = new HidReader[count_valid];

        int index = 0;
        for (int i = 0; i < hidfilters.length; i++) {
            if (hidfilters[i] == null) {
                continue;
            }

            HID_READER_PREFIX[index] = new HidReader(hidfilters[i].product_id, hidfilters[i].vendor_id, hidfilters[i].model);
            index++;
        }
    }


    /**
     * @param model
     * @return 0--ok; -1--Unsupported
     */
    public int setDeviceModel(int model) {
        LOG.d("BLEReader", "setDeviceModel");
        LOG.d("BLEReader", "   model=" + model);

        // Maps each supported model number to its UUID triple and records the model; the case
        // grouping is the only place these pairs are decided.
        switch (model) {
            case 3:
            case 4: {
                device_model = model;

                UUID_SERVICE = UUID_SERVICE_W1981;
                UUID_WRITE = UUID_WRITE_W1981;
                UUID_NOTIFICATION = UUID_NOTIFICATION_W1981;
            }
            break;

            case 1:
            case 5:
            case 6: {
                device_model = model;

                UUID_SERVICE = UUID_SERVICE_W1982L;
                UUID_WRITE = UUID_WRITE_W1982L;
                UUID_NOTIFICATION = UUID_NOTIFICATION_W1982L;
            }
            break;

            case 7: {
                device_model = model;

                UUID_SERVICE = UUID_SERVICE_W1983;
                UUID_WRITE = UUID_WRITE_W1983;
                UUID_NOTIFICATION = UUID_NOTIFICATION_W1983;
            }
            break;

            case 2: {
                device_model = model;

                UUID_SERVICE = UUID_SERVICE_CQCT;
                UUID_WRITE = UUID_WRITE_CQCT;
                UUID_NOTIFICATION = UUID_NOTIFICATION_CQCT;
            }
            break;

            // Returns before device_model or any UUID field is touched.
            default:
                return -1;
        }

        return 0;
    }

    public int getDeviceModel() {
        LOG.d("BLEReader", "getDeviceModel");

        LOG.d("BLEReader", "   ret model=" + device_model);

        return device_model;
    }


    /**
     * Returns the stored device_model_guessed as it is; nothing here computes it.
     */
    public int guessDeviceModel() {
        LOG.d("BLEReader", "guessDeviceModel");

        LOG.d("BLEReader", "   ret model_guessed=" + device_model_guessed);

        return device_model_guessed;
    }

    /**
     * @param seconds The timeout of OTA Process in seconds.
     * @return 0--ok; others--failed
     */
    public int setOTARoutineTimeout(int seconds) {
        LOG.d("BLEReader", "setOTARoutineTimeout");

        LOG.d("BLEReader", "   timeout_seconds=" + seconds);

        // Zero or negative timeouts are rejected and leave the previous timeout unchanged.
        if (seconds <= 0) {
            return -1;
        }

        OTA_ROUTINE_TIMEOUT_SECONDS = seconds;

        return 0;
    }

    //
    // Test if the BLE connection is established.
    public boolean isServiceConnected() {
        LOG.d("BLEReader", "isServiceConnected(): " + isServiceConnected);
        return isServiceConnected;
    }


    /**
     * Test if the BLE is supported and it is enabled.
     *
     * @return true if device supports Bluetooth low energy AND it is enabled or false otherwise.
     */
    public boolean isBLEnabled() {
        // Passes null, so the caller gets only true or false, with no error code.
        return isBLEnabled(null);
    }


    /**
     * Test if the BLE is supported and it is enabled.
     *
     * @param retError receives the error code in its first element:
     *                 -6 when no application has been set,
     *                 -14 when BLE is unsupported (checked by hasSystemFeature of PackageManager),
     *                 -15 when BLE is not opened (checked by isEnabled of BluetoothAdapter),
     *                 -7 on an exception.
     * @return true if device supports Bluetooth low energy AND it is enabled or false otherwise.
     */
    public boolean isBLEnabled(int[] retError) {
        // The checks run in a fixed order, and the first one that fails picks the code: missing
        // app (-6), no BLE hardware (-14), adapter missing or switched off (-15), and any
        // exception (-7). A successful call also refreshes bluetoothAdapter as a side effect.
        try {
            if (this.app == null) {
                LOG.e("BLEReader", "please call setApplication() to set the app instance!!!");
                LOG.e("BLEReader", "isBLEnabled(): false");
                if (retError != null && retError.length > 0) {
                    retError[0] = -6;
                }
                return false;
            }

            //First check if device support BLE
            if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                LOG.e("BLEReader", "BLE NOT Supported.");
                LOG.e("BLEReader", "isBLEnabled(): false");
                if (retError != null && retError.length > 0) {
                    retError[0] = -14;
                }
                return false;
            } else {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) this.app.getSystemService(Context.BLUETOOTH_SERVICE);

                // The adapter is fetched again on every call, so the field always holds the one
                // seen by the latest check.
                bluetoothAdapter = bluetoothManager.getAdapter();

                // Checks if Bluetooth is available and enabled on the device.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    LOG.e("BLEReader", "BLE not opened");
                    LOG.e("BLEReader", "isBLEnabled(): false");
                    if (retError != null && retError.length > 0) {
                        retError[0] = -15;
                    }
                    return false;
                }

                LOG.d("BLEReader", "isBLEnabled(): true");
                return true;
            }
        } catch (Exception e) {
            // Any runtime failure in the checks, such as a missing system service, ends up here
            // and is reported as -7.
            e.printStackTrace();
            LOG.e("BLEReader", "isBLEnabled(): false (exception)");
            if (retError != null && retError.length > 0) {
                retError[0] = -7;
            }
            return false;
        }
    }


    /**
     * Resets every per-connection cache to its "unknown" marker: -999 for card type, -1 for
     * firmware version, null for the strings, false for the protocol and parameter flags, and 1
     * for chip model.
     */
    private void ClearCacheValue() {
        LOG.d("BLEReader", "!!! ClearCacheValue !!!");
        // cache value when connect if reader support
        g_CardType = -999;

        g_FirmwareVersion = -1;

        // cache value when connect if reader support
        g_FirmwareVersionString = null;
        // cache value when connect if reader support
        g_ApplicationVersionString = null;

        // cache value when connect if reader support
        g_USN = null;
        // cache value when connect if reader support
        g_macaddress = null;

        // if send "SetProtocolVersion" before?
        g_HaveSetProvotolVersion = false;
        g_HaveCallback_SetBLEParameter = false;

        // ChipModel
        g_ChipModel = 1;
    }


    /**
     * Requires isBLEnabled to have set bluetoothAdapter. Clearing both lists first means positions
     * from an earlier scan no longer select the same device.
     */
    public boolean startLeScan() {
        LOG.d("BLEReader", "startLeScan() start");

        if (config_disconnectGatt_first_before_Scan) {
            LOG.d("BLEReader", "   disconnectGatt before startLeScan()");
            disconnectGatt();
        }

        //Should clear the devices found before
        device_lists.clear();
        device_lists_filtered.clear();

        // Uses the legacy adapter scan API; each result is delivered to mLeScancallback.
        boolean ret = bluetoothAdapter.startLeScan(mLeScancallback);

        LOG.d("BLEReader", "startLeScan(): ret=" + ret);

        // mScanning becomes true even when the adapter returned false, so callers should check the
        // return value.
        setScanning(true);

        return ret;
    }


    public void stopLeScan() {
        LOG.d("BLEReader", "stopLeScan");

        // Must be given the same callback object that startLeScan registered, so that the adapter
        // stops that scan.
        bluetoothAdapter.stopLeScan(mLeScancallback);

        setScanning(false);
    }

    //Get BLE Scanning status
    public boolean inScanning() {
        return mScanning;
    }

    private void setScanning(boolean running) {
        mScanning = running;
    }

    // Get the list of all scanned devices
    public List<WDBluetoothDevice> getDeviceLists() {
        // Returns the live list rather than a copy, so its contents change with the next scan.
        return device_lists;
    }

    // Get the current device which is connected or scaned(ready for connect)
    public WDBluetoothDevice getCurDevice() {
        return mDevice;
    }

    // Get the current device's name
    public String getCurDeviceName() {
        LOG.d("BLEReader", "getCurDeviceName(), ret=" + mDeviceBleName);

        return mDeviceBleName;
    }

    // Get the current device's Rssi value(get while scaning)
    public int getCurDeviceRssi() {
        LOG.d("BLEReader", "getCurDeviceRssi(), ret=" + mDeviceRssi);

        return mDeviceRssi;
    }

    /**
     * readRemoteRssi only queues the request; the new value arrives asynchronously through the
     * GATT callback, and this method does not update mDeviceRssi itself.
     */
    public boolean updateDeviceRssi() {
        boolean ret = false;
        if (mBluetoothGatt != null) {
            ret = mBluetoothGatt.readRemoteRssi();
            LOG.d("BLEReader", "updateDeviceRssi(), ret=" + ret);
        } else {
            LOG.e("BLEReader", "updateDeviceRssi() failed, mBluetoothGatt is null");
        }

        return ret;
    }


    //Get the device object from the adapter or the scaned Lists if found,else null
    private WDBluetoothDevice getDeviceByAddress(String address) {
        // Tries the adapter first, then the scan list. The first path overwrites mDevice with a
        // wrapper built from 0 and null instead of scan values. An address the adapter rejects
        // raises an exception, which the catch turns into null.
        try {
            // 1st method: use getRemoteDevice() first
            if ((bluetoothAdapter != null) && (address != null)) {
                LOG.d("BLEReader", "getDeviceByAddress().getRemoteDevice()");
                BluetoothDevice mTempDevice = bluetoothAdapter.getRemoteDevice(address);
                if (mTempDevice != null) {
                    mDevice = new WDBluetoothDevice(mTempDevice, 0, null);
                    return mDevice;
                }
            }

            // 2nd method, search from device_lists
            LOG.d("BLEReader", "getDeviceByAddress().search_from_device_lists()");
            // Reached only when the adapter or the address is null; it compares
            // case-insensitively, so "aa:bb:cc:dd:ee:ff" matches a device reported as
            // "AA:BB:CC:DD:EE:FF".
            for (int i = 0; i < device_lists.size(); i++) {
                //这里使用忽略大小写方法，防止设备MAC中的大写字母被输入成小写
                if (device_lists.get(i).device.getAddress().equalsIgnoreCase(address)) {
                    return device_lists.get(i);
                }
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //Get the scaned device object by position which has added to Lists
    private WDBluetoothDevice getDeviceByPositron(int position) {
        // An out-of-range position throws inside get and is caught, so callers receive null and
        // connectGatt maps it to -10.
        WDBluetoothDevice device = null;

        try {
            device = device_lists.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }


    /**
     * Connect to device
     *
     * @param position in the full list of all scanned devices
     * @return 0--ok, negative values mean failure
     */
    public int connectGatt(int position) {
        // Unlike the address overload, this one does not call isBLEnabled and does not validate
        // anything; it relies on a prior scan having filled device_lists. Returning 0 only means
        // the connect request was issued.
        LOG.d("BLEReader", "connectGatt(+" + position + ") by positron");

        try {

            mDevice = getDeviceByPositron(position);

            if (mDevice == null) {
                LOG.d("BLEReader", "   connectGatt failed,can't find device in list");
                return -10;
            }

            // Starts each new connection attempt with a zero service retry count.
            service_retry_times.set(0);

            if (config_disconnectGatt_first_before_connectGatt) {
                LOG.d("BLEReader", "disconnectGatt_first_before_connectGatt");

                // Runs after mDevice is chosen; disconnectGatt may block the caller for up to
                // about 1.3 seconds.
                disconnectGatt();
            }

            mDeviceBleName = mDevice.device.getName();
            mDeviceRssi = mDevice.rssi;
            // autoConnect is false, so Android attempts a direct connection instead of waiting for
            // the device to appear. Connection state changes arrive through mGattCallback.
            mBluetoothGatt = mDevice.device.connectGatt(mContext, false, mGattCallback);

            LOG.d("BLEReader", "    connectGatt successful, waiting result from callback");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();

            LOG.d("BLEReader", "   connectGatt failed(e)");
            // Any exception while connecting is reported as -90, which keeps it apart from the
            // lookup failure code -10.
            return -90;
        }
    }


    /**
     * Connect to device
     *
     * @param address MAC address of the device
     * @return 0--ok, negative values mean failure
     */
    public int connectGatt(String address) {
        LOG.d("BLEReader", "connectGatt(" + address + ") by address");

        try {

            // Besides checking, this refreshes bluetoothAdapter, which getDeviceByAddress relies
            // on.
            if (!isBLEnabled()) {
                LOG.e("BLEReader", "   connectGatt failed, BLE not enabled");

                return -15;
            }

            if (address == null || address.length() == 0) {
                LOG.e("BLEReader", "   connectGatt failed, address is null or length is 0");

                return -1;
            }

            if (bluetoothAdapter != null) {
                // checkBluetoothAddress accepts only upper-case hex with colons, so upper-casing
                // lets "aa:bb:cc:dd:ee:ff" pass while a malformed string returns -16.
                if (!BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
                    LOG.e("BLEReader", "   connectGatt failed, invalid MAC address");

                    return -16;
                }
            }

            // The upper-cased form is passed on, so getRemoteDevice receives the same address that
            // passed validation.
            mDevice = getDeviceByAddress(address.toUpperCase());

            if (mDevice == null) {
                LOG.e("BLEReader", "   connectGatt failed, can't find device in list, or getRemoteDevice failed");
                return -10;
            }

            service_retry_times.set(0);

            if (config_disconnectGatt_first_before_connectGatt) {
                LOG.d("BLEReader", "disconnectGatt_first_before_connectGatt");

                disconnectGatt();
            }

            mDeviceBleName = mDevice.device.getName();
            mDeviceRssi = mDevice.rssi;
            mBluetoothGatt = mDevice.device.connectGatt(mContext, false, mGattCallback);

            LOG.d("BLEReader", "   connectGatt successful, waiting result from callback");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();

            LOG.e("BLEReader", "   connectGatt failed(e)");
            return -90;
        }
    }


    /**
     * Disconnect a connected gatt hasn't use any more
     *
     * @return 0--ok, negative values mean failure
     */
    public int disconnectGatt() {
        // The order matters: stop the service timer and wait 1000 ms for its task, close the GATT,
        // then wait 300 ms only if a link was actually closed. The cache is cleared last, and the
        // result of raw_disconnectGatt (0, -11 or -7) is returned.
        if (Service_TimerRunning()) {
            Service_StopTimer();

            LOG.d("BLEReader", "sleep 1000ms to let the scheduled task exit");
            try {
                // An interrupt is printed and swallowed, so the wait simply ends early and the
                // disconnect still proceeds.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        int resInt = raw_disconnectGatt();

        // wait gatt finish
        if (resInt == 0) {
            LOG.d("BLEReader", "sleep 300ms to let the gatt disconnect really");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Cached reader values are kept while an HID link is still up, so that they stay valid for
        // that link.
        if (!isHidConnected()) {
            ClearCacheValue();
        }

        return resInt;
    }

    /**
     * Disconnect a connected gatt hasn't use any more
     *
     * @return 0--ok, negative values mean failure
     */
    private int raw_disconnectGatt() {
        // Calling disconnect and then close releases the GATT client. Setting the field to null
        // makes a second call return -11 instead of closing the handle again.
        try {

            if (mBluetoothGatt == null) {
                LOG.w("BLEReader", "disconnectGatt(): mBluetoothGatt is null");
                return -11;
            }

            LOG.d("BLEReader", "disconnectGatt(): disconnect and close");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            isServiceConnected = false;
            LOG.i("BLEReader", "@@@ isServiceConnected --> false");


            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -7;
        }
    }


    private void reConnect() {
        LOG.d("BLEReader", "reConnect(), not implemented");
    }


    /**
     * Returns "" when there is no current device or no scan record. Otherwise it parses the record
     * with BLEScanRecordUtil, logs each field and returns the parsed object's text form.
     */
    private String getBroadcastInfo() {

        if (mDevice == null) {
            LOG.e("BLEReader", "getBroadcastInfo():device null");
            return "";
        }

        if (mDevice.scanRecord == null) {
            LOG.e("BLEReader", "getBroadcastInfo():scanRecord null");
            return "";
        }

        // Logs the raw scan record through PosUtils.bcdToString before parsing.
        LOG.d("BLEReader", "getBroadcastInfo(): scanRecord=" + PosUtils.bcdToString(mDevice.scanRecord));

        BLEScanRecordUtil mBLEScanRecordUtil = BLEScanRecordUtil.getInstance();

        BLEScanRecordUtil info = mBLEScanRecordUtil.parseFromBytes(mDevice.scanRecord);
        LOG.d("BLEReader", "---parse---\n" + info);
        LOG.d("BLEReader", "   mAdvertiseFlags=" + info.getAdvertiseFlags());
        LOG.d("BLEReader", "   mServiceUuids=" + info.getServiceUuids().toString());
        LOG.d("BLEReader", "   mManufacturerSpecificData=" + info.toString(mBLEScanRecordUtil.getManufacturerSpecificData()));
        LOG.d("BLEReader", "   mServiceData=" + info.toString(info.getServiceData()));
        LOG.d("BLEReader", "   mTxPowerLevel=" + info.getTxPowerLevel());
        LOG.d("BLEReader", "   mDeviceName=" + info.getDeviceName());

        return info.toString();
    }

    // NAD frame: length (short) at offset 1, data starts at offset 3
    private byte[] getNAD_SW(byte[] apduRet, int szApduRet) {
        // The NAD frame carries one header byte, a length L at offsets 1-2, then L bytes ending in
        // the status word, so the frame uses L+3 bytes. For example, with L=6 and 9 bytes
        // received, szData is 9 and the status word is bytes 7-8.
        if (apduRet == null) return null;

        if (szApduRet < 5) return null;

        // Frames shorter than 5 bytes (header, length, status word) or whose declared length
        // overruns the buffer yield null.
        int szData = ByteUtil.getShort(apduRet, 1) + 3;

        if (szData > szApduRet) return null;

        byte[] retData = new byte[2];
        System.arraycopy(apduRet, szData - 2, retData, 0, 2);

        return retData;
    }

    /**
     * Returns the payload between the length field and the status word, L-2 bytes from offset 3.
     * For example, L=6 gives 4 bytes, bytes 3-6. It needs more than 5 received bytes, and L=2
     * gives an empty array.
     */
    private byte[] getNAD_Data(byte[] apduRet, int szApduRet) {
        if (apduRet == null) return null;

        if (szApduRet <= 5) return null;

        int szData = ByteUtil.getShort(apduRet, 1) + 3;

        if (szData > szApduRet) return null;

        byte[] retData = new byte[szData - 5];
        System.arraycopy(apduRet, 3, retData, 0, retData.length);

        return retData;
    }

    /**
     * Returns the payload together with its status word, the whole L bytes from offset 3. For
     * example, L=6 gives bytes 3-8.
     */
    private byte[] getNAD_DataSW(byte[] apduRet, int szApduRet) {
        if (apduRet == null) return null;

        if (szApduRet < 5) return null;

        int szData = ByteUtil.getShort(apduRet, 1) + 3;

        if (szData > szApduRet) return null;

        byte[] retData = new byte[szData - 3];
        System.arraycopy(apduRet, 3, retData, 0, retData.length);

        return retData;
    }

    /**
     * ICC responses have no header: the status word is the last two of the first szApduRet bytes.
     * For example, with szApduRet=4 it is bytes 2-3.
     */
    private byte[] getICC_SW(byte[] apduRet, int szApduRet) {
        if (apduRet == null) return null;

        if (szApduRet < 2) return null;

        byte[] retData = new byte[2];
        System.arraycopy(apduRet, szApduRet - 2, retData, 0, 2);

        return retData;
    }

    /**
     * Everything before the two status bytes. For example, with szApduRet=4 it is bytes 0-1, and
     * exactly 2 received bytes give null rather than an empty array.
     */
    private byte[] getICC_Data(byte[] apduRet, int szApduRet) {
        if (apduRet == null) return null;

        if (szApduRet <= 2) return null;

        byte[] retData = new byte[szApduRet - 2];
        System.arraycopy(apduRet, 0, retData, 0, retData.length);

        return retData;
    }

    ////////////////////////////////////////////////////////////////
    // ota start
    ////////////////////////////////////////////////////////////////

    private final UUID OTA_UPDATE_SERVICE_UUID;

    /**
     * OTA_sendData writes to this service and characteristic pair; OTA_sendUartData uses the UART
     * pair below.
     */
    private final UUID OTA_UPDATE_CHARACTERISTIC_UUID;

    private final UUID OTA_UART_SERVICE_UUID;

    private final UUID OTA_UART_CHARACTERISTIC_READ_UUID;


    /**
     * OTA_receiveData issues a read only while this is set; otherwise it just logs a warning.
     */
    private BluetoothGattCharacteristic characteristic_ota_update;

    /**
     * Reset to 0 by every 100th OTA_sendData call.
     */
    private AtomicInteger ota_established_seconds;

    private void OTA_receiveData() {

        if (characteristic_ota_update != null) {
            // Only queues the read; the characteristic's value is delivered later through the GATT
            // callback.
            mBluetoothGatt.readCharacteristic(characteristic_ota_update);

            return;
        } else {
            LOG.w("SYD_OTA", "GattCallback characteristic_ota_update is null");
        }
    }

    /**
     * Passes -1 as the write type along with "SYD_OTA"-tagged logging; the method is synchronized
     * on the instance, like the other send methods, so sends do not interleave.
     */
    private synchronized int OTA_sendUartData(byte[] cmd) {
        return sendData(cmd, cmd.length, OTA_UART_SERVICE_UUID, OTA_UART_CHARACTERISTIC_READ_UUID, -1,
                "SYD_OTA", "ota_uart_");
    }

    /**
     * Counts OTA update writes so that every hundredth one resets ota_established_seconds.
     */
    private int ota_send_counter;

    private synchronized int OTA_sendData(byte[] cmd) {
        return OTA_sendData(cmd, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private synchronized int OTA_sendData(byte[] cmd, int writeType) {
        ota_send_counter = ota_send_counter + 1;
        // For example, the counter goes 99 -> 100; 100 % 100 == 0, so both the counter and
        // ota_established_seconds return to 0, once per 100 packets.
        if ((ota_send_counter % 100) == 0) {
            ota_send_counter = 0;

            ota_established_seconds.set(0);
        }

        return sendData(cmd, cmd.length, OTA_UPDATE_SERVICE_UUID, OTA_UPDATE_CHARACTERISTIC_UUID, writeType,
                "SYD_OTA", "ota_update_");
    }


    /**
     * Changed only through setOTARoutineTimeout, which accepts positive values alone.
     */
    private int OTA_ROUTINE_TIMEOUT_SECONDS;

    ////////////////////////////////////////////////////////////////
    // ota end
    ////////////////////////////////////////////////////////////////


    private BluetoothAdapter.LeScanCallback mLeScancallback;

    /**
     * Passed to connectGatt; connection, read and RSSI results for mBluetoothGatt are delivered to
     * it.
     */
    private BluetoothGattCallback mGattCallback;


    /**
     * cmd must be non-null because its length is read here; the whole array length is sent.
     */
    public synchronized int sendData(byte[] cmd) {
        return sendData(cmd, cmd.length);
    }

}
