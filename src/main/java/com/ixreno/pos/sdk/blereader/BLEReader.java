/*
 * Holds the configuration, connection state and result codes for a smart-card reader SDK that
 * talks to its device either over a Bluetooth LE GATT link or over a USB HID connection. The
 * negative public constants form the error vocabulary returned to callers, and the positive
 * card-type and device-model constants identify what was detected. Per-model UUID sets, framing
 * bytes and command arrays are final fields, so each is assigned once per instance. The only
 * behaviour here is OTATimerTask, which runs on ota_handleTimer, counts ticks in
 * ota_established_seconds and reports a timeout through callback_ota once
 * OTA_ROUTINE_TIMEOUT_SECONDS is reached.
 */
package com.ixreno.pos.sdk.blereader;

import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.BT_GATT_onCharacteristicChanged_DATA_READ;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.BT_GATT_onConnectionStateChange_CONNECTED;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.BT_GATT_onConnectionStateChange_CONNECT_DISCONNECT_OPERATION_FAILED;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.BT_GATT_onConnectionStateChange_DISCONNECTED;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.BT_GATT_onServicesDiscovered;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.OTA_STATUS_ERASH_SPACE;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.OTA_STATUS_FAILED;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.OTA_STATUS_FAILED_24K;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.OTA_STATUS_FAILED_DISCONNECTED;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.OTA_STATUS_FAILED_ROUTINE_TIMEOUT;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.OTA_STATUS_FINISHED_24K_SUCCESSFUL;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.OTA_STATUS_FINISHED_SUCCESSFUL;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.OTA_STATUS_UPDATE_ESTABLISHED_TIME;
import static com.ixreno.pos.sdk.blereader.IBLEReader_Callback.OTA_STATUS_UPDATE_PROCESSING_RATE;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import com.ixreno.pos.sdk.utils.ConvertHelper;
import com.ixreno.pos.sdk.utils.PosUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * These suppressions only silence lint warnings about unused members and non-diamond generic
 * creation; they have no effect at run time.
 */
@SuppressWarnings({"UnusedDeclaration", "Convert2Diamond"})
public class BLEReader {

    /// Counts the seconds of a running OTA routine and reports a timeout once the limit is reached
    private class OTATimerTask extends TimerTask {
        /**
         * Each run adds one to the shared tick counter and returns quietly while it is below the
         * limit; for example, with a limit of 30, runs 1 to 29 return early and run 30 reports the
         * timeout. The counter is never reset here, so every later run also reports it for as long
         * as the task stays scheduled.
         */
        @Override
        public void run() {
            // Inside the inner class, this is the OTATimerTask object, not the outer BLEReader, so
            // the lock only keeps runs of this one task apart and guards none of the reader's
            // other fields.
            synchronized (this) {
                // The counter is an AtomicInteger, so the increment stays correct even when other
                // threads read or reset it without taking this lock.
                BLEReader.this.ota_established_seconds.incrementAndGet();
                // String.valueOf on the AtomicInteger uses its toString, so the log shows the
                // current count.
                LOG.d("SYD_OTA",
                        "OTA Timer Triggered, ota_established_seconds="
                        + String.valueOf(BLEReader.this.ota_established_seconds));
                // A limit of zero or less makes the very first run report a timeout, because the
                // count is already 1 at this point.
                if (BLEReader.this.ota_established_seconds.get() < BLEReader.this.OTA_ROUTINE_TIMEOUT_SECONDS) {
                    return;
                }
                LOG.e("SYD_OTA", "OTA Routine timeout !!!");
                // Reports the timeout to the outer reader through callback_ota with status 13;
                // this is the only path out of the method that does not return early.
                BLEReader.this.callback_ota(OTA_STATUS_FAILED_ROUTINE_TIMEOUT, "");
                return;
            }
        }
    }

    /// SDK version
    public static final String BLE_SDK_VERSION = "1.0.10.20210207.1";

    // Public selectors for a BLE parameter set; they are plain ints, not an enum, so any other
    // value can reach the code that receives them.
    public static final int BLE_PARAMETER_SET1 = 1;
    public static final int BLE_PARAMETER_SET2 = 2;

    // Assigned once per instance; used as log tags.
    // BLE接口
    private final String TAG = "BLEReader";
    private final String OTA_TAG = "SYD_OTA";

    /// For Android with BLE
    private boolean isServiceConnected;
    // Not final, so it can be replaced after construction; any Android call made through it needs
    // it set first.
    private Context mContext;

    private BluetoothAdapter bluetoothAdapter;
    // Null until a GATT connection exists; ERR_BLUETOOTHGATT_NULL is the public code that
    // describes this state.
    private BluetoothGatt mBluetoothGatt;
    private boolean mScanning;
    private int     mDeviceRssi;
    private String  mDeviceBleName;
    // Two lists are kept so that a filtered view can be built without losing the full scan result;
    // config_filter_unknown_BLE_Reader is the flag whose name ties it to that filtering.
    private List<WDBluetoothDevice> device_lists;
    private List<WDBluetoothDevice> device_lists_filtered;
    // Null means no reader has been chosen; ERR_DEVICE_NULL is the code that stands for this case.
    private WDBluetoothDevice mDevice;

    private int _connectHID_status = -1;

    ///< Expection between layers
    public static final int ERR_INVALID_PARAMETER       = -1;
    // Every error code is negative, so callers can treat any return value below zero as failure.
    // The codes are grouped by range: single digits for layer errors, -10s for GATT, -20s for
    // async send, -40s for receive and write waits, -50s to -80s for memory-card operations, -100s
    // for function-level errors, and -300s for USB.
    public static final int ERR_INVALID_CAPDU_NULL      = -2;
    public static final int ERR_RAPDU_NULL              = -3;
    public static final int ERR_SW_NULL                 = -4;
    public static final int ERR_SW_NOT_9000             = -5;
    public static final int ERR_APPLICATION_INSTANCE_NOT_SET = -6;
    public static final int ERR_UNKNOWN_EXCEPTION       = -7;
    public static final int ERR_DEVICE_NULL             = -10;  ///< mDevice == null, which means no device found
    public static final int ERR_BLUETOOTHGATT_NULL      = -11;  ///< mBluetoothGatt == null
    public static final int ERR_BLUETOOTHGATT_SERVICE_NULL = -12; ///< mBluethGatt.getService == null
    public static final int ERR_BLUETOOTHGATT_CHARACTERISTIC_NULL = -13; ///< BluetoothGatt..getCharacteristic == null
    public static final int ERR_BLE_FEATURE_NOT_SUPPORTED = -14;///< Bluetooth Low Energy feature is not supported
    public static final int ERR_BLE_NOT_ENABLED         = -15; ///< Bluetooth Low Energe is not enabled
    public static final int ERR_BLE_INVALID_MAC_ADDRESS = -16; ///< Invalid Bluetooth MAC address
    public static final int ERR_SENDATA_ASYNC_SERVICE_NOT_CONNECTED = -20;
    public static final int ERR_SENDATA_ASYNC_EXCEPTION = -21;
    // -101, -102 and -103 are also used by CARD_TYPE_ERR_CARD_NOT_FOUND,
    // CARD_TYPE_ERR_CARD_EJECTED and CARD_TYPE_ERR_MEMORY_CARD_INSTRUCT_EXCEPTION, so a caller can
    // only tell them apart by knowing which call produced the value.
    public static final int ERR_FUNCTION_UNSUPPORTED    = -101; ///< Function not supported by API
    public static final int ERR_INSTRUCTION_UNSUPPORTED = -102;
    public static final int ERR_CRC_FAILED              = -103;
    // Sits between the -40s receive codes and the -50s to -80s memory-card codes, so a range check
    // on the numbers alone cannot separate these groups cleanly.
    public static final int ERR_CONNECT_GATT_EXCEPTION  = -90;  ///< Exception catch when connectGatt()
    public static final int ERR_INVALID_BATTERY_LEVEL   = -110;
    public static final int ERR_OTA_INVALID_FLASHDATA   = -120; ///< ERR_OTA_INVALID_FLASHDATA


    ///< Errors between APDU of 14443_APDU and ICC_APDU
    public static final int ERR_RECV_TIMEOUT            = -40;  ///< HID read or BLE notification timeout
    // Timeout and unknown-event cases are kept separate for both receiving and writing, so a
    // caller can decide whether to retry or give up.
    public static final int ERR_RECV_UNKNOWN_EVENT      = -41;  ///< HID Read or BLE notification cause unkonwn event
    public static final int ERR_BUFFER_TOO_SMALL        = -42;  ///< The buffer passed from Application layer is too small.
    public static final int ERR_WRITE_TIMEOUT           = -43;  ///< Wait isWritable() timeout
    public static final int ERR_WRITE_UNKNOWN_EVENT     = -44;  ///< Wait isWritable() catch unknown event
    public static final int ERR_RESPONSE_DATA_NOT_START_WITH_NAD_BACK = -45;
    // The -31x codes narrow down which step of HID enumeration failed, from a missing UsbManager
    // to a device that could not be opened, and -310 is the general fallback.
    public static final int ERR_ENUMERATE_HID_DEVICE               = -310;  ///< EnumerateHIDDevice common error
    public static final int ERR_ENUMERATE_HID_DEVICE_USB_MANAGER_NULL = -311;  ///< EnumerateHIDDevice, UsbManager is NULL
    public static final int ERR_ENUMERATE_HID_DEVICE_DEVLCE_LIST_EMPTY = -312;  ///< EnumerateHIDDevice, deviceList is empty
    public static final int ERR_ENUMERATE_HID_DEVICE_DEVLCE_LIST_UNMATCH = -313;  ///< EnumerateHIDDevice, failed to match device in deviceList
    public static final int ERR_ENUMERATE_HID_DEVICE_NO_PERMISSION = -314;
    public static final int ERR_ENUMERATE_HID_DEVICE_INVALID_ENDPOINT = -315;  ///< EnumerateHIDDevice, endpoint == null
    public static final int ERR_ENUMERATE_HID_DEVICE_OPEN_DEVICE = -316;  ///< EnumerateHIDDevice, UsbManager->OpenDevice(g_usbDevice) failed

    // In this group only STATUS_GET_USB_PERMISSION_OK is zero; the -30x values split failure into
    // no device, user refusal and timeout.
    public static final int ERR_GET_USB_PERMISSION_FAILED = -300;                       ///< GetUSBPermission common error
    public static final int ERR_GET_USB_PERMISSION_FAILED_NO_DEVICE = -301;             ///< GetUSBPermission failed
    public static final int ERR_GET_USB_PERMISSION_FAILED_USER_CHOOSE_NO = -302;        ///< GetUSBPermission failed user choose NO
    public static final int ERR_GET_USB_PERMISSION_FAILED_TIMEOUT = -303;
    public static final int STATUS_GET_USB_PERMISSION_OK = 0;

    // The -32x codes cover HID report sending; -321, -322 and -323 name the precondition that
    // failed, and -320 is the general case.
    public static final int ERR_HID_SEND_FAILED = -320;                                 ///< USB HID Report sent failed
    public static final int ERR_HID_SEND_FAILED_DEVICE_NULL = -321;                     ///< USB HID Report sent failed, device not ready
    public static final int ERR_HID_SEND_FAILED_INVALID_PACKET_SIZE = -322;             ///< USB HID Report sent failed, invalid packet size
    public static final int ERR_HID_SEND_FAILED_UNSUPPORTED_MODE = -323;                ///< USB HID Report sent failed, unsupported mode


    ///< Errors between ICC command and APDU
    public static final int ERR_MC_READ_SW_NULL               = -52;
    // The memory-card read and write codes are not declared in numeric order, so new codes must be
    // checked against the whole block to avoid reusing a value.
    public static final int ERR_MC_READ_EXCEED_MAX_LENGTH     = -51;
    public static final int ERR_MC_READ_EXCEPTION             = -50;
    public static final int ERR_MC_READ_EXCEED_CARD_PREDEFINED_SPACE = -53;
    public static final int ERR_MC_READ_INVALID_ADDRESS      = -54;
    public static final int ERR_MC_READ_UNSATISFACTORY_SECURITY = -55;
    public static final int ERR_MC_READ_INVALID_P1P2          = -56;
    public static final int ERR_MC_READ_SW_NOT_9000           = -57;
    public static final int ERR_MC_READ_DATA_NULL             = -58;

    public static final int ERR_MC_WRITE_SW_NULL               = -63;
    public static final int ERR_MC_WRITE_EXCEED_RANGE          = -62;
    public static final int ERR_MC_WRITE_EXCEED_MAX_LENGTH     = -61;
    public static final int ERR_MC_WRITE_EXCEPTION             = -60;
    public static final int ERR_MC_WRITE_UNSATISFACTORY_SECURITY = -67;
    public static final int ERR_MC_WRITE_SW_NOT_9000           = -64;
    public static final int ERR_MC_WRITE_EXCEED_CARD_PREDEFINED_SPACE = -66;
    public static final int ERR_MC_WRITE_INVALID_P1P2           = -70;
    public static final int ERR_MC_WRITE_COMM_TIMEOUT           = -65;
    public static final int ERR_MC_WRITE_BIT_WRITE_PROTECTION   = -68;
    public static final int ERR_MC_WRITE_UNMATCH_OF_THE_DATA_AND_PROTECTED_DATA = -69;

    // The PIN codes run from -71 to -79. -77 is the one case where a failed check still leaves
    // retries, which a caller may want to handle apart from a hard failure.
    public static final int ERR_MC_OPERATE_PIN_COMM_TIMEOUT               = -78;
    public static final int ERR_MC_OPERATE_PIN_WRITE_EEPROM               = -79;
    public static final int ERR_MC_OPERATE_PIN_FAILED_VERIFICATION_WITH_RETRY_LEFT = -77;
    public static final int ERR_MC_OPERATE_PIN_INVALID_ADDRESS            = -76;
    public static final int ERR_MC_OPERATE_PIN_WRONG_USER_PIN            = -75;
    public static final int ERR_MC_OPERATE_PIN_SW_NOT_9000                = -74;
    public static final int ERR_MC_OPERATE_PIN_UNSATISFACTORY_SECURITY    = -73;
    public static final int ERR_MC_OPERATE_PIN_INVALID_PIN_LENGTH         = -72;
    public static final int ERR_MC_OPERATE_PIN_SW_NULL                    = -71;

    // The PAC codes take -80 and -81, right after the PIN range.
    public static final int ERR_MC_PAC_READ                           = -80;
    public static final int ERR_MC_PAC_READ_UNKNOWN_VALUE             = -81;


    ///< Internal errors
    private static final int CARD_TYPE_NOT_DETECTED     = -999;

    ///< Errors between ICC command and card resp
    public static final int CARD_TYPE_UNKNOWN           = -100; ///< Unknown
    // The public card-type failures are -100 to -103, while the private CARD_TYPE_NOT_DETECTED
    // uses -999, so that internal state cannot be mistaken for one of these public values.
    public static final int CARD_TYPE_ERR_CARD_NOT_FOUND = -101;
    public static final int CARD_TYPE_ERR_CARD_EJECTED  = -102;

    public static final int CARD_TYPE_ERR_MEMORY_CARD_INSTRUCT_EXCEPTION = -103;


    /// Normal
    public static final int CARD_TYPE_SLE4442           = 1;
    // Detected card types are the positive values 1 to 7, so a result above zero means a card type
    // was recognised.
    public static final int CARD_TYPE_AT24C02           = 2;
    public static final int CARD_TYPE_AT88SC1608        = 3;
    public static final int CARD_TYPE_AT88SC102         = 4;
    public static final int CARD_TYPE_CPU               = 5;
    public static final int CARD_TYPE_AT24C16           = 6;
    public static final int CARD_TYPE_AT88SC153         = 7;

    private static final String CHARACTER_SLE4442          = "A2131091";

    // These private hex-digit strings do not share one length: CHARACTER_AT88SC102 has four digits
    // and the rest have eight, so matching code must not assume a fixed width.
    private static final String CHARACTER_AT24C02          = "240C010A";

    private static final String CHARACTER_AT24C16          = "240C160A";

    private static final String CHARACTER_AT88SC102        = "F0F0";
    private static final String CHARACTER_AT88SC1608       = "2CAA55A0";
    private static final String CHARACTER_AT88SC153        = "2CAA88A1";


    /// Device model
    public static final int DEVICE_MODEL_UNKNOWN      = 0;
    // Model 0 is the unknown case; device_model and device_model_guessed are the int fields that
    // hold values of this kind.
    public static final int DEVICE_MODEL_W1982L       = 1;
    public static final int DEVICE_MODEL_CQCT         = 2;
    public static final int DEVICE_MODEL_W1981        = 3;
    public static final int DEVICE_MODEL_W1981L       = 4;
    public static final int DEVICE_MODEL_W1011        = 5;
    public static final int DEVICE_MODEL_W1012        = 6;
    public static final int DEVICE_MODEL_W1983        = 7;

    /// ErrorCode for W1983
    public static final int ERR_1983_RESP_RAPDU_TOO_LESS_DATA = -201;
    // The W1983-specific codes occupy -201 to -208, apart from the general ranges, so
    // protocol-level rejections from that model can be told apart from transport errors.
    public static final int ERR_1983_RESP_FUNCTION_UNSUPPORTED = -202;
    public static final int ERR_1983_RESP_INVALID_PARAMETER = -203;
    public static final int ERR_1983_RESP_INVALID_FRAME_FORMAT = -204;
    public static final int ERR_1983_RESP_INVALID_LRC = -205;
    public static final int ERR_1983_RESP_OTHER = -206;
    public static final int ERR_1983_RESP_NOT_00 = -207;
    public static final int ERR_1983_RESP_UNKNOWN_EXCEPTION = -208;

    // Static, so a single reference is shared by every BLEReader in the process.
    private static volatile BLEReader INSTANCE;

    private Application app;

    // Action strings for intents; all of them are private to this class.
    private static final String ACTION_DATA_READ = "com.bluetooth.ble.ACTION_DATA_READ";
    private static String ACTION_RSSI_READ = "com.bluetooth.ble.ACTION_RSSI_READ";
    private static final String ACTION_DATA_WRITE = "com.bluetooth.ble.ACTION_DATA_WRITE";
    private static final String ACTION_DATA_CHANGED = "com.bluetooth.ble.ACTION_DATA_CHANGED";
    private static final String GATT_CONNECTED = "com.bluetooth.ble.GATT_CONNECTED";
    private static final String GATT_DISCONNECTED = "com.bluetooth.ble.GATT_DISCONNECTED";
    private static final String GATT_SERVICES_DISCOVERED = "com.bluetooth.ble.GATT_SERVICES_DISCOVERED";

    // HID parameters
    private final int DEFAULT_RECV_TIMEOUT_MS = 4000;
    // Separate receive timeouts per model and per memory-card operation; they are final, so they
    // cannot be tuned after construction.
    private final int DEFAULT_RECV_TIMEOUT_MS_1981 = 8000;
    private final int DEFAULT_RECV_TIMEOUT_MS__MC_READ_AT88SC102 = 2000; //for MC:read w1982L basic
    private final int DEFAULT_RECV_TIMEOUT_MS__MC_WRITE = 5000; //for MC_write cpu apdu
    private final int DEFAULT_RECV_TIMEOUT_MS__MC_WRITE_AT88SC102 = 5000; //for MC_write AT88SC102
    private final int DEFAULT_WRITE_TIMEOUT_MS__EACH_SLICE = 100;

    // Upper limits on the size of a BLE slice and of a memory-card read or write; they are fixed
    // for the life of the instance.
    private final int MAX_BLE_SLICE_LEN = 20;
    private final int MC_MAX_READ_BYTES;
    private final int MC_MAX_WRITE_BYTES;

    /// GATT UUIDs per device model
    private final UUID UUID_SERVICE_W1981 = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    // Each supported model has its own service, write and notification UUID triple. These are
    // final, while the non-final UUID_SERVICE, UUID_WRITE and UUID_NOTIFICATION can change and so
    // hold whichever set is currently in use.
    private final UUID UUID_WRITE_W1981 = UUID.fromString("A54BC439-ABFD-32C2-B575-925416129600");
    private final UUID UUID_NOTIFICATION_W1981 = UUID.fromString("A54BC439-ABFD-32C2-B575-925416129601");
    private final UUID UUID_SERVICE_CQCT = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID UUID_WRITE_CQCT = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID UUID_NOTIFICATION_CQCT = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID UUID_SERVICE_W1982L = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    private final UUID UUID_WRITE_W1982L = UUID.fromString("0000C439-0000-1000-8000-00805F9B34FB");
    private final UUID UUID_NOTIFICATION_W1982L = UUID.fromString("0000c439-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_SERVICE_W1983 = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private final UUID UUID_WRITE_W1983 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private final UUID UUID_NOTIFICATION_W1983 = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private UUID UUID_SERVICE = UUID_SERVICE_W1982L;
    private UUID UUID_WRITE = UUID_WRITE_W1982L;
    private UUID UUID_NOTIFICATION = UUID_NOTIFICATION_W1982L;

    // Single-byte framing markers; being final bytes, they stay the same for the whole session.
    private final byte NAD_NULL = (byte) 0xFF;
    private final byte NAD = (byte) 0x12;
    private final byte NAD_BACK = (byte) 0x21;
    private final byte NAD_20 = (byte) 0x20;
    private final byte NAD_BACK_20 = (byte) 0x02;
    private final byte STX = (byte) 0x02;
    private final byte ETX = (byte) 0x03;

    private final int W1983_REQ_FIX_LEN = 7;

    // Command byte arrays are final references, but the arrays themselves can still be changed by
    // any code that writes into them.
    //application protocol commands
    private final byte[] CMD_GET_SYSTEM_INFO = new byte[]{(byte) 0x42, (byte) 0x41, (byte) 0x54, (byte) 0x54, (byte) 0x45, (byte) 0x52, (byte) 0x59};
    //application protocol version
    private final byte PROTOCOL_VERSION = 0x02;
    private final byte[] CMD_SET_PROTOCOL_VERSION = new byte[]{(byte) 0x56, (byte) 0x45, (byte) 0x52, (byte) 0x53, (byte) 0x49, (byte) 0x4F, (byte) 0x4E, PROTOCOL_VERSION};

    private final byte[] CMD_SET_BLE_PARAMETER = new byte[]{(byte) 0x50, (byte) 0x41, (byte) 0x52, (byte) 0x41, (byte) 0x4D, (byte) 0x45, (byte) 0x54, (byte) 0x45, (byte) 0x52};  ///< SET BLE PARAMETER

    private final byte[] CMD_RESET = new byte[]{(byte) 0x00, NAD, (byte)0x00, (byte)0x00, (byte) 0x00, (byte) 0x00};
    private final byte[] CMD_GET_DEBUGLOG = new byte[]{(byte) 0x44, (byte) 0x45, (byte) 0x42, (byte) 0x55, (byte) 0x47};

    /// Chip model
    private final byte[] CMD_GET_CHIP_MODEL = new byte[]{(byte) 0x43, (byte) 0x48, (byte) 0x49, (byte) 0x50, (byte) 0x49, (byte) 0x44};

    private final byte[] CMD_SET_BLECARD_MODE_BLE = new byte[]{(byte) 0x4d, (byte) 0x4f, (byte) 0x44, (byte) 0x45, (byte) 0x00};
    private final byte[] CMD_SET_BLECARD_MODE_CARD = new byte[]{(byte) 0x4d, (byte) 0x4f, (byte) 0x44, (byte) 0x45, (byte) 0x01};


    /// Firmware
    private final int CRC_MODE_NONE = 0;    ///< No Check and Crc
    // CRC_MODE_NONE, CRC_MODE_XOR and CRC_MODE_LRC pick the check applied to a frame.
    private final int CRC_MODE_XOR = 1;     ///< XOR Check
    private final int CRC_MODE_LRC = 2;     ///< LRC Check
    private final byte[] dummy_crc = new byte[1];

    private final boolean config_enable_MC_WRITE_SLE4442__ZONE_TYPE_SZ = false;

    // Not final; holds the USB packet size used for the HID connection, which
    // ERR_HID_SEND_FAILED_INVALID_PACKET_SIZE relates to.
    private int g_usbPacketSize;

    private String g_USN;
    private String g_macaddress;
    private int device_model = DEVICE_MODEL_W1982L;
    private int device_model_guessed;


    private int g_FirmwareVersion = -1;
    private int g_CardType = CARD_TYPE_NOT_DETECTED;
    private String g_FirmwareVersionString;
    private String g_ApplicationVersionString;

    ///< for DEVICE_MODEL_W1981
    private boolean g_HaveSetProvotolVersion;
    // State flags recording whether one-time steps have already happened, so those steps are not
    // repeated on a connection.
    private boolean g_HaveCallback_SetBLEParameter;
    private final byte[] CMD_GET_BATTERY_LEVEL_1981 = new byte[]{(byte) 0x20, (byte) 0x00, (byte) 0x04, (byte) 0xEA, (byte) 0x0A, (byte) 0x01, (byte) 0x00};
    private final byte[] CMD_GET_FIRMWARE_VERSION_1981 = new byte[]{NAD, (byte) 0x00, (byte) 0x05, (byte) 0x00, (byte) 0x19, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    private final byte[] CMD_GET_USN_1981 = new byte[]{NAD, (byte) 0x00, (byte) 0x05, (byte) 0x80, (byte) 0x17, (byte) 0x40, (byte) 0x00, (byte) 0x20};
    private final byte[] CMD_RESET_1981 = new byte[]{(byte) 0x00, NAD, (byte)0x00, (byte)0x00, (byte) 0x00};
    // These config flags are mutable, unlike config_filter_HID, so scan and connect behaviour can
    // be changed at run time.
    private boolean config_auto_connect = true;
    private boolean config_filter_unknown_BLE_Reader = true;
    private boolean config_disconnectGatt_first_before_Scan = true;
    private boolean config_disconnectGatt_first_before_connectGatt = true;

    private String[] BLE_READER_PREFIX = new String[] {"W1982"}; //default filter W1982

    private int g_HID_READER_PREFIX_matching_index;
    // Holds the known HID reader entries; g_HID_READER_PREFIX_matching_index is the int field that
    // holds a position in this array.
    // usb key: vendorId:2601 productId:5692
    private HidReader[] HID_READER_PREFIX = new HidReader[] {
            new HidReader(2601, 5692, 3)};
    private int config_Hid_send_interval_ms;

    ///< For HID
    private UsbManager mUsbManager;

    private final boolean config_filter_HID = true;
    // Package-private and final; the action string for the USB permission broadcast handled by
    // mUsbPermissionActionReceiver.
    final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private UsbDevice g_usbDevice;
    private UsbEndpoint g_usbHidRead;
    private UsbEndpoint g_usbHidWrite;
    private UsbInterface g_usbHidInterface;
    // The USB device, its read and write endpoints, interface and open connection form one set,
    // and all of them are needed before HID traffic can flow.
    private UsbDeviceConnection g_usbHidConnection;

    private final int CHIP_MODEL_01 = 1;
    private final int CHIP_MODEL_02 = 2;
    private final int CHIP_MODEL_03 = 3;
    private int g_ChipModel = CHIP_MODEL_01;

    private byte[] g_atr = new byte[128];
    private int g_atrlen;

    private final int EVENT_READABLE = 1;     ///< EventGroup for g_uart_recv_buffer
    // Event objects paired with the EVENT_ bit constants, used to wait for data to become
    // readable, a write to finish and HID permission to be settled.
    private Event eventgroup_readable = new Event("BLEReader_Readable");
    private final int EVENT_WRITE_FINISHED = 1;  ///< EventGroup for g_uart_write
    private Event eventgroup_writable = new Event("BLEReader_Writable");
    private final int EVENT_AFTER_HID_PERMISSION;    ///< EventGroup for HID Permission reques
    private Event eventgroup_hid_connect;


    private USBThreadDataReceiver usbThreadDataReceiver;

    private final int PROTOCOL_MODE_LINKED;
    private final int PROTOCOL_MODE_NAD_RAW;
    private final int PROTOCOL_MODE_NAD_LINKED;
    private final int PROTOCOL_MODE_RAW_DATA;
    private int g_protocol_mode = 3; // NAD linked
    // Not final; READER_COMM_MODE_HID is 1 and READER_COMM_MODE_BLE is 2.
    private int g_reader_comm_mode = READER_COMM_MODE_BLE;

    private IBLEReader_Callback callback;
    private IUSBHelper_Callback usb_callback;

    public static final int READER_COMM_MODE_HID  = 1;
    public static final int READER_COMM_MODE_BLE  = 2;


    // Presence values are 0 for absent and 1 for present, so they can be tested as a zero or
    // non-zero flag.
    public static final int CONTACT_CARD_ABSENT                 = 0;
    public static final int CONTACT_CARD_PRESENT                = 1;

    /// APDU field offsets
    private final int CLA;
    // Field offsets within a command APDU.
    private final int INS;
    private final int P1;
    private final int P2;
    private final int L1;
    private final int L2;
    private final int DATA;

    /// OTA
    private final int OTA_BEFORE_SELECT_SPECIAL_OPERATION;
    // OTA step markers; g_OTA_Before is final, while g_OTA_Doing and g_OTA_Version are mutable and
    // hold the current step and protocol variant.
    private final int OTA_BEFORE_SEND_FC_COM_TO_UUID_0X0001;
    private final int OTA_DOING_SELECT_SPECIAL_OPERATION;
    private final int OTA_DOING_READ_CHARACTERISTIC_AFTER_WRITE;
    private final int OTA_VERSION_V1;
    private final int OTA_VERSION_V2;
    private final int OTA_VERSION_V3;
    // Both flags are final, so the 24K command family and repeat behaviour are fixed once the
    // instance is built.
    private final boolean g_OTA_24K;
    private final boolean g_OTA_Repeat;
    private final int g_OTA_Before;
    private int g_OTA_Doing;
    private int g_OTA_Version;
    private final UUID OTA_UPDATE_SERVICE_UUID;
    private final UUID OTA_UPDATE_CHARACTERISTIC_UUID;
    private final UUID OTA_UART_SERVICE_UUID;
    private final UUID OTA_UART_CHARACTERISTIC_READ_UUID;
    private final UUID OTA_UART_CHARACTERISTIC_NOTIFY_UUID;
    private final UUID OTA_CCCD_DESCRIPTOR;
    // GATT services and characteristics used for the OTA update and UART channels; they are
    // non-final references, so they can be swapped for a new connection.
    private BluetoothGattService GATT_Service_ota_update;
    private BluetoothGattCharacteristic characteristic_ota_update;
    private BluetoothGattCharacteristic characteristic_uart_notify;
    private BluetoothGattService GATT_Service_uart;
    private BluetoothGattCharacteristic characteristic_uart_write;
    // GATT takes one descriptor write at a time: onServicesDiscovered queues them here, and each
    // onDescriptorWrite sends the next.
    private final Queue<BluetoothGattDescriptor> pending_descriptor_writes = new ConcurrentLinkedQueue<BluetoothGattDescriptor>();
    private int ota_send_counter;
    // Read on every OTATimerTask run, so changing it while the timer runs moves the point at which
    // the timeout is reported.
    private int OTA_ROUTINE_TIMEOUT_SECONDS;
    private final int TIME_COST_MS_ERASH_FLASH;
    // Limits for the service timer; service_established_seconds and service_retry_times are the
    // counters of the same kind.
    private int SERVICE_ROUTINE_TIMEOUT_SECONDS;
    private int SERVICE_MAX_RETRY_TIMES;
    private long g_connected_timestamp_ms;
    // Package-private and mutable; g_connected_timestamp_ms is the connection time value that goes
    // with it.
    boolean b_need_check_timestamp;

    private BluetoothAdapter.LeScanCallback mLeScancallback;
    private BluetoothGattCallback mGattCallback;

    /// Receive buffer for sliced UART data
    private int g_slice_counter;
    // Holds sliced incoming data. The readable length is how much has arrived so far, and the
    // expected length is the target the buffer is filled toward.
    private byte[] g_uart_recv_buffer;
    private int g_uart_recv_buffer_readable_len;
    private int g_uart_recv_buffer_expected_len;
    private byte[] g_data;
    private byte[] g_sw;

    final int BLE_MODE;
    final int CARD_MODE;
    private final int DEFAULT_BLE_PARAM_CON_INTERVAL_MIN;
    private final int DEFAULT_BLE_PARAM_CON_INTERVAL_MAX;

    /***
     * MC
     */
    private final int OPERATE_PIN_MODE_VERIFY;
    private final int OPERATE_PIN_MODE_UPDATE;
    private final int PIN_ALL;
    // PIN_WRITE and PIN_READ are public selectors with the values 0 and 1, while the verify,
    // update and all-PIN modes are private.
    public static final int PIN_WRITE = 0x00;                   ///< For MC_OPERATE
    public static final int PIN_READ = 0x01;

    // actionType is an int, while the ACTIONTYPE_ constants are bytes, so the byte values are
    // widened when assigned to it.
    private int actionType;
    private final byte ACTIONTYPE_CMD_FW_WRITE_START;
    private final byte ACTIONTYPE_CMD_FW_WRITE_END;
    private final byte ACTIONTYPE_CMD_FW_ERASE;
    private final byte ACTIONTYPE_CMD_FW_WRITE;
    private final byte ACTIONTYPE_CMD_FW_UPGRADE;
    private final byte ACTIONTYPE_CMD24K_FW_ERASE;
    private final byte ACTIONTYPE_CMD24K_FW_WRITE;
    private final byte ACTIONTYPE_CMD24K_FW_UPGRADE;
    private final byte ACTIONTYPE_CMD_FW_FINISH;
    private final byte ACTIONTYPE_CMD_FW24k_FINISH;
    private long ota_start_time;
    private boolean oat_start_result;
    // Progress counters for the packet, packet total, section and CRCs of the firmware transfer in
    // progress.
    private int SendPacketID;
    private int SendPacketAllNum;
    private int SendSectionID;
    private int CRC;
    private int SECTION_CRC;
    private final byte CMD_FW_WRITE_START;
    private final byte CMD_FW_ERASE;
    private final byte CMD_FW_WRITE;
    private final byte CMD_FW_UPGRADE;
    private final byte CMD_FW_UPGRADEV20;
    private final byte CMD24K_FW_ERASE;
    private final byte CMD24K_FW_WRITE;
    private final byte CMD24K_FW_UPGRADE;
    private final byte ERR_COMMAND_SUCCESS;
    private final byte ERR_COMMAND_FAILED;
    private final byte EVT_COMMAND_COMPLETE;
    // MAX_TRANS_COUNT and MAX_TRANS_COUNT_V30 are transfer limits for different protocol variants;
    // MAX_TRANS_SECTIONALL_SIZE is not final and can be changed.
    private final int MAX_TRANS_COUNT;
    private final int MAX_TRANS_COUNT_V30;
    private final int MAX_TRANS_SECTIONALL_COUNT;
    private final int MAX_TRANS_SECTIONALL_PACKET_COUNT;
    private int MAX_TRANS_SECTIONALL_SIZE;
    private final BroadcastReceiver mGattUpdateReceiver;
    // The whole firmware image; ERR_OTA_INVALID_FLASHDATA is the public code that covers bad
    // contents here.
    private byte[] all_flash_data;
    private final int FIRMWARE_W1982L_OLD_CHIP;
    private final int FIRMWARE_W1982L_NEW_CHIP;
    private final int FIRMWARE_UNKNOWN;

    /// Timers
    private Timer ota_handleTimer;
    private OTATimerTask ota_taskTimer;
    // AtomicInteger, because the timer thread changes this value while other threads may read or
    // reset it.
    private AtomicInteger ota_established_seconds;
    private Timer service_handleTimer;
    private ServiceTimerTask service_taskTimer;
    private AtomicInteger service_established_seconds;
    private AtomicInteger service_retry_times;
    private final BroadcastReceiver mUsbPermissionActionReceiver;

    // Vendor ID 0x163C and product ID 0xa29 (2601 decimal) are the public USB identifiers for the
    // W1981.
    public static final int USB_VENDOR_ID_W1981 = 0x163C;
    public static final int USB_PRODUCT_ID_W1981 = 0xa29;



    public BLEReader() {
        EVENT_AFTER_HID_PERMISSION = 1;
        eventgroup_hid_connect = new Event("HID Connect");

        /*********************** Communication mode ***********************/
        PROTOCOL_MODE_LINKED = 1;
        PROTOCOL_MODE_NAD_RAW = 2;
        PROTOCOL_MODE_NAD_LINKED = 3;
        PROTOCOL_MODE_RAW_DATA = 5;

        callback = null;

        MC_MAX_READ_BYTES = 256;
        MC_MAX_WRITE_BYTES = 256;

        CLA = 0;
        INS = 1;
        P1 = 2;
        P2 = 3;
        L1 = 4;
        L2 = 5;
        DATA = 6;

        //0xFC command
        OTA_BEFORE_SELECT_SPECIAL_OPERATION = 0;
        OTA_BEFORE_SEND_FC_COM_TO_UUID_0X0001 = 1;
        OTA_DOING_SELECT_SPECIAL_OPERATION = 0;
        OTA_DOING_READ_CHARACTERISTIC_AFTER_WRITE = 1;
        OTA_VERSION_V1 = 0;
        OTA_VERSION_V2 = 1;
        OTA_VERSION_V3 = 2;
        g_OTA_24K = false;
        g_OTA_Repeat = false;
        g_OTA_Before = 0;
        g_OTA_Doing = 0;
        g_OTA_Version = 1;

        OTA_UPDATE_SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
        OTA_UPDATE_CHARACTERISTIC_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
        OTA_UART_SERVICE_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
        OTA_UART_CHARACTERISTIC_READ_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
        OTA_UART_CHARACTERISTIC_NOTIFY_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
        OTA_CCCD_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        GATT_Service_ota_update = null;
        characteristic_ota_update = null;
        characteristic_uart_notify = null;
        GATT_Service_uart = null;
        characteristic_uart_write = null;
        ota_send_counter = 0;

        OTA_ROUTINE_TIMEOUT_SECONDS = 15; //15 seconds
        TIME_COST_MS_ERASH_FLASH = 4000; //4 seconds

        SERVICE_ROUTINE_TIMEOUT_SECONDS = 2; //2 seconds
        SERVICE_MAX_RETRY_TIMES = 10; //10 times

        g_connected_timestamp_ms = 0L;
        b_need_check_timestamp = false;

        mLeScancallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi,
                    final byte[] scanRecord) {

                /**
                 已在列表中的设备只更新信号强度和广播数据。
                 名称为空或不符合名称前缀的设备只加入到过滤器列表中。
                 */

                int i = 0;
                for( i=0;i<device_lists.size();i++)
                {
                    if(device_lists.get(i).device.getAddress().equalsIgnoreCase(device.getAddress()))
                    {
                        device_lists.get(i).setRssi(rssi);
                        device_lists.get(i).setScanRecord(scanRecord);
                        return;
                    }
                }

                if (config_filter_unknown_BLE_Reader == true){
                    for( i=0;i<device_lists_filtered.size();i++)
                    {
                        if(device_lists_filtered.get(i).device.getAddress().equalsIgnoreCase(device.getAddress()))
                        {
                            device_lists_filtered.get(i).setRssi(rssi);
                            device_lists_filtered.get(i).setScanRecord(scanRecord);
                            return;
                        }
                    }
                }

                if (config_filter_unknown_BLE_Reader == true){
                    String name = device.getName();
                    if(name == null)
                    {
                        LOG.d(TAG, "   >>> onLeScan(): filtered #" + device_lists_filtered.size()+": " + "null"
                                + "  " + device.getAddress()+ "  "+ device.getBondState());
                        device_lists_filtered.add(new WDBluetoothDevice(device, rssi, scanRecord)) ;
                        return;
                    }

                    boolean isFiltered = (BLE_READER_PREFIX != null);
                    if (BLE_READER_PREFIX != null){
                        for (int index = 0; index < BLE_READER_PREFIX.length; index ++){
                            if (name.startsWith(BLE_READER_PREFIX[index])){
                                isFiltered = false;
                                break;
                            }
                        }
                    }

                    if(isFiltered)
                    {
                        LOG.d(TAG, "   >>> onLeScan(): filtered #" + device_lists_filtered.size()+": " + name
                           + "  " + device.getAddress()+ "  "+ device.getBondState()) ;
                        device_lists_filtered.add(new WDBluetoothDevice(device, rssi, scanRecord)) ;
                        return;
                    }
                }

                LOG.i(TAG, "   >> onLeScan(): add to devicelist #" + device_lists.size()+": "
                    + device.getName()
                    + "  " + device.getAddress()+ "  "+ device.getBondState()) ;

                device_lists.add(new WDBluetoothDevice(device, rssi, scanRecord));
                if (callback != null) {
                    callback.onLeScan(device_lists);
                }
            }
        };

        mGattCallback = new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                    int newState) {

                super.onConnectionStateChange(gatt, status, newState);
                LOG.d(TAG, "   >> onConnectionStateChange: status=" + status + " ,newState="
                        + newState);

                // 成功执行的状态码
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {

                        ClearCacheValue();

                        Service_StartTimer();
                        if (mBluetoothGatt.discoverServices()) {
                            LOG.d(TAG, "      STATE_CONNECTED: remote service discovery has been started");
                        } else {
                            LOG.e(TAG, "      STATE_CONNECTED: remote service discovery not started !!!");
                        }

                        broadcastUpdate(GATT_CONNECTED);
                        if (callback != null) {
                            callback.onConnectGatt(BT_GATT_onConnectionStateChange_CONNECTED, mDeviceBleName);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                        isServiceConnected = false;
                        ClearCacheValue();
                        LOG.w(TAG, "@@@ isServiceConnected --> false(2)");
                        LOG.w(TAG, "      STATE_DISCONNECTED");
                        LOG.w(TAG, "      gatt.close()");
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.disconnect();
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        if (gatt != null)
                            gatt.close();

                        broadcastUpdate(GATT_DISCONNECTED);
                        if (callback != null) {
                            callback.onConnectGatt(BT_GATT_onConnectionStateChange_DISCONNECTED, "");
                        }

                        if (config_auto_connect && mDevice != null) {
                            LOG.i(TAG, "      auto connect(2)");
                            service_retry_times.set(0);
                            mBluetoothGatt =
                            mDevice.device.connectGatt(mContext, false, mGattCallback);
                        }

                    }
                    // 连接失败的状态码，例如 133
                } else {
                    isServiceConnected = false;
                    ClearCacheValue();
                    LOG.w(TAG, "@@@ isServiceConnected --> false(1)");

                    String errorCode = "Cannot connect device with error status: "+ status;
                    LOG.w(TAG, "      err(5): " + getGattStatusMessage(status));
                    LOG.w(TAG, "      gatt.close()");
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    if (gatt != null)
                        gatt.close();

                    broadcastUpdate(GATT_DISCONNECTED);
                    if (callback != null) {
                        callback.onConnectGatt(BT_GATT_onConnectionStateChange_CONNECT_DISCONNECT_OPERATION_FAILED, errorCode);
                    }

                    if (status == 133 && mDevice != null) {
                        LOG.i(TAG, "      auto connect(133)");
                        service_retry_times.set(0);
                        mBluetoothGatt =
                        mDevice.device.connectGatt(mContext, false, mGattCallback);
                    } else if (config_auto_connect && mDevice != null) {
                        LOG.i(TAG, "      auto connect(1)");
                        service_retry_times.set(0);
                        mBluetoothGatt =
                        mDevice.device.connectGatt(mContext, false, mGattCallback);
                    }

                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                LOG.d(TAG, "   >> onServicesDiscovered(), status=" + status);
                // 返回状态成功之后
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    boolean serviceFound_uuid = false;
                    boolean serviceFound_ota = false;

                    if (mBluetoothGatt != null) {
                        pending_descriptor_writes.clear();
                        // 发现该service之后，并且uuid为此service
                        BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
                        if (service != null) {
                            BluetoothGattCharacteristic characteristic = service
                                    .getCharacteristic(UUID_NOTIFICATION);
                            if (characteristic != null) {
                                boolean isEnableNotification = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                                if (isEnableNotification) {
                                    List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
                                    for (BluetoothGattDescriptor descriptor : list) {
                                        boolean isSetValue = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        if (isSetValue) {
                                            pending_descriptor_writes.add(descriptor);
                                        }
                                    }
                                    LOG.d(TAG, "      set characteristic successful");
                                }
                            } else {
                                LOG.e(TAG, "      no characteristic with the given UUID was found. UUID_NOTIFICATION=" + String.valueOf(UUID_NOTIFICATION));
                            }
                            serviceFound_uuid = true;
                        } else {
                            LOG.e(TAG, "      the requested service is not offered by the remote device. UUID_SERVICE=" + String.valueOf(UUID_SERVICE));
                        }

                        GATT_Service_uart = mBluetoothGatt.getService(OTA_UART_SERVICE_UUID);
                        if (GATT_Service_uart != null) {
                            characteristic_uart_write = GATT_Service_uart.getCharacteristic(OTA_UART_CHARACTERISTIC_READ_UUID);
                            if(characteristic_uart_write == null) {
                                LOG.e(TAG, "GattCallback characteristic_uart_write is null");
                            }

                            characteristic_uart_notify = GATT_Service_uart.getCharacteristic(OTA_UART_CHARACTERISTIC_NOTIFY_UUID);

                            if (characteristic_uart_notify != null) {
                                BluetoothGattDescriptor descriptor = characteristic_uart_notify.getDescriptor(OTA_CCCD_DESCRIPTOR);
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    pending_descriptor_writes.add(descriptor);
                                }

                                mBluetoothGatt.setCharacteristicNotification(characteristic_uart_notify, true);

                                LOG.d(TAG, "      set ota_characteristic successful");
                            } else {
                                LOG.e(TAG ,"      no ota_characteristic with the given UUID was found. OTA_UART_CHARACTERISTIC_NOTIFY_UUID=" + String.valueOf(OTA_UART_CHARACTERISTIC_NOTIFY_UUID));
                            }
                        }

                        if (!pending_descriptor_writes.isEmpty()) {
                            mBluetoothGatt.writeDescriptor(pending_descriptor_writes.peek());
                        }

                        GATT_Service_ota_update = mBluetoothGatt.getService(OTA_UPDATE_SERVICE_UUID);
                        if (GATT_Service_ota_update != null) {
                            characteristic_ota_update = GATT_Service_ota_update.getCharacteristic(OTA_UPDATE_CHARACTERISTIC_UUID);
                            serviceFound_ota = true;
                        }

                        // 根据远端提供的服务猜测设备型号
                        device_model_guessed = DEVICE_MODEL_UNKNOWN;
                        if (mBluetoothGatt.getService(UUID_SERVICE_CQCT) != null) {
                            if (mBluetoothGatt.getService(UUID_SERVICE_CQCT).getCharacteristic(UUID_NOTIFICATION_CQCT) != null) {
                                device_model_guessed = DEVICE_MODEL_CQCT;
                            }

                        } else if (mBluetoothGatt.getService(UUID_SERVICE_W1983) != null) {
                            if (mBluetoothGatt.getService(UUID_SERVICE_W1983).getCharacteristic(UUID_NOTIFICATION_W1983) != null) {
                                device_model_guessed = DEVICE_MODEL_W1983;
                            }

                        } else if (mBluetoothGatt.getService(UUID_SERVICE_W1982L) != null) {
                            BluetoothGattCharacteristic characteristic_W1981 = mBluetoothGatt.getService(UUID_SERVICE_W1982L).getCharacteristic(UUID_NOTIFICATION_W1981);
                            BluetoothGattCharacteristic characteristic_W1982L = mBluetoothGatt.getService(UUID_SERVICE_W1982L).getCharacteristic(UUID_NOTIFICATION_W1982L);

                            if (characteristic_W1981!=null && characteristic_W1982L!=null) {
                                device_model_guessed = DEVICE_MODEL_W1981L;
                            } else if (characteristic_W1981!=null) {
                                device_model_guessed = DEVICE_MODEL_W1981;
                            } else if (characteristic_W1982L!=null) {
                                device_model_guessed = DEVICE_MODEL_W1982L;
                            }
                        }

                        // 这些型号还需要 OTA 服务
                        if(device_model==DEVICE_MODEL_W1982L || device_model==DEVICE_MODEL_W1011 || device_model==DEVICE_MODEL_W1012)
                        {
                            if (serviceFound_uuid && serviceFound_ota) {
                                isServiceConnected = true;
                                LOG.i(TAG, "@@@ isServiceConnected --> true");

                                Service_StopTimer();

                                if (callback != null) {
                                    LOG.d(TAG, "sleep 200ms to let the service created really");
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    g_connected_timestamp_ms = System.currentTimeMillis();
                                    b_need_check_timestamp = true;

                                    LOG.d(TAG, "aaa set conenct timestamp=" + g_connected_timestamp_ms);

                                    callback.onServicesDiscovered(BT_GATT_onServicesDiscovered,isServiceConnected);
                                }
                            } else {
                                LOG.w(TAG, "serviceFound_uuid=" + serviceFound_uuid);
                                LOG.w(TAG, "serviceFound_ota=" + serviceFound_ota);
                            }
                        }
                        else {
                            if (serviceFound_uuid) {
                                isServiceConnected = true;
                                LOG.i(TAG, "@@@ isServiceConnected --> true");

                                Service_StopTimer();

                                if (callback != null) {
                                    LOG.d(TAG, "sleep 200ms to let the service created really");
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    g_connected_timestamp_ms = System.currentTimeMillis();
                                    b_need_check_timestamp = true;

                                    LOG.d(TAG, "aaa set conenct timestamp=" + g_connected_timestamp_ms);

                                    callback.onServicesDiscovered(BT_GATT_onServicesDiscovered,isServiceConnected);
                                }
                            } else {
                                LOG.w(TAG, "serviceFound_uuid=" + serviceFound_uuid);
                                LOG.w(TAG, "serviceFound_ota=" + serviceFound_ota);
                            }
                        }
                    }
                }
                else
                {
                    LOG.e(TAG, "      err(6): " + getGattStatusMessage(status));
                }
            }

            // 读取蓝牙属性的回调函数
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic, int status) {
                LOG.d(TAG, "   >> onCharacteristicRead(), status=" + status);
                super.onCharacteristicRead(gatt, characteristic, status);
                if (characteristic == characteristic_ota_update) {
                    broadcastUpdate(ACTION_DATA_READ, status,
                            characteristic.getValue());
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LOG.d(TAG, "      value(1): " + PosUtils.bcdToString(characteristic.getValue()));
                } else  {
                    LOG.e(TAG, "      err(1): " + getGattStatusMessage(status));
                }
            }

            // 写入蓝牙属性的回调函数
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    //回调成功之后，蓝牙将数据写入到外设中
                    LOG.d(TAG, "   >> onCharacteristicWrite(), status=" + status);
                    LOG.d(TAG, "      value(2): " + PosUtils.bcdToString(characteristic.getValue()));

                    //根据UUID判断等待
                    if (characteristic.getUuid().compareTo(UUID_WRITE) == 0){
                        eventgroup_writable.Set_Events(EVENT_WRITE_FINISHED);
                    } else if (characteristic.getUuid().compareTo(OTA_UPDATE_CHARACTERISTIC_UUID) == 0){
                        broadcastUpdate(ACTION_DATA_WRITE, status);
                    }
                } else {
                    LOG.e(TAG, "   >> onCharacteristicWrite(), status=" + status);
                    LOG.e(TAG, "      err(2): " + getGattStatusMessage(status));
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
            {
                super.onReadRemoteRssi(gatt, rssi, status);
                LOG.d(TAG, "   >> onReadRemoteRssi: status="+ status+", rssi=" + rssi);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LOG.d(TAG, "      will update the rssi=" + rssi);
                    mDeviceRssi = rssi;

                    if (callback!=null) {
                        callback.onReadRemoteRssi(rssi);
                    }
                } else {
                    LOG.e(TAG, "      won't update the rssi");
                }

                broadcastUpdate(ACTION_RSSI_READ, rssi);
            }

            // 单片机返回数据，通过该通知方式返回数据
            @Override
            final public void onCharacteristicChanged(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic) {
                LOG.d(TAG, "   >> onCharacteristicChanged()");

                if (characteristic.getUuid().compareTo(UUID_NOTIFICATION) == 0 ||
                        characteristic.getUuid().compareTo(OTA_UPDATE_CHARACTERISTIC_UUID) != 0) {
                    byte[] data = null;
                    try {
                        data = characteristic.getValue();

                        LOG.v(TAG, "recvData_async(): \n"
                            +"      __c__ "+ PosUtils.bcdToString(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                        LOG.v(TAG, "recvData_async(): \n"
                            +"      __c__ " + "error");
                    }

                    if (g_protocol_mode == PROTOCOL_MODE_NAD_RAW) {  //for business uart communication
                        UartRecvBuffer_Append(data, 0);
                        eventgroup_readable.Set_Events(EVENT_READABLE);

                        if (callback != null) {
                            callback.onCharacteristicChanged(BT_GATT_onCharacteristicChanged_DATA_READ, data);
                        }
                        return;
                    }

                    // 首包带长度字段，后续分片直接追加
                    if(UartRecvBuffer_getReadableLen() == 0) {
                        g_slice_counter = 0;
                        if (data[0] == NAD_BACK) {
                            if(device_model == DEVICE_MODEL_W1981) {
                                int expected_len = ByteUtil.getShort(data, 1);
                                UartRecvBuffer_setExpectedLen(1 +expected_len);

                                LOG.d(TAG, "      first slice(Memory), expected_len="+ expected_len);
                                if (data.length > 3) {
                                    UartRecvBuffer_Append(data, 3);
                                }
                            } else {
                                int expected_len = ByteUtil.getShort(data, 1);
                                UartRecvBuffer_setExpectedLen(expected_len);

                                LOG.d(TAG, "      first slice(Memory), expected_len="+ expected_len);
                                if (data.length > 3) {
                                    UartRecvBuffer_Append(data, 3);
                                }
                            }
                        } else if (data[0] == STX && device_model == DEVICE_MODEL_W1981){
                            int expected_len = ByteUtil.getShort(data, 1);
                            UartRecvBuffer_setExpectedLen(1 +expected_len);

                            LOG.d(TAG, "      first slice(Memory), expected_len="+ expected_len);
                            if (data.length > 3) {
                                UartRecvBuffer_Append(data, 3);
                            }
                        } else{
                            int expected_len = ByteUtil.getShort(data, 0);
                            UartRecvBuffer_setExpectedLen(expected_len);

                            LOG.d(TAG, "      first slice(CPU), expected_len="+ expected_len);
                            if (data.length > 2) {
                                UartRecvBuffer_Append(data, 2);
                            }
                        }
                    } else {
                        g_slice_counter =  g_slice_counter + 1;

                        UartRecvBuffer_Append(data, 0);
                    }

                    int expected_len = UartRecvBuffer_getExpectedLen();
                    int readable_len = UartRecvBuffer_getReadableLen();
                    LOG.d(TAG, "      slice #"+ g_slice_counter +" (" +readable_len+","+ expected_len+")");

                    if (readable_len >= expected_len) {
                        LOG.d(TAG, "      all data ready, set event readable");
                        eventgroup_readable.Set_Events(EVENT_READABLE);
                    }

                    if (callback != null) {
                        callback.onCharacteristicChanged(BT_GATT_onCharacteristicChanged_DATA_READ, data);
                    }

                } else if (characteristic.getUuid().compareTo(OTA_UPDATE_CHARACTERISTIC_UUID) == 0){
                    LOG.v(OTA_TAG, "      __c__ " + PosUtils.bcdToString(characteristic.getValue()));
                    broadcastUpdate(ACTION_DATA_CHANGED, 0,
                            characteristic.getValue());
                }
            }

            // 发现了服务，相当于解锁通知功能。
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt,
                    BluetoothGattDescriptor descriptor, int status) {
                LOG.d(TAG, "   >> onDescriptorWrite(), status=" + status);
                super.onDescriptorWrite(gatt, descriptor, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LOG.d(TAG, "      value(3): " + PosUtils.bcdToString(descriptor.getValue()));
                } else {
                    LOG.e(TAG, "      err(3): " + getGattStatusMessage(status));
                }
                pending_descriptor_writes.poll();
                if (!pending_descriptor_writes.isEmpty()) {
                    gatt.writeDescriptor(pending_descriptor_writes.peek());
                }

            }

            // 读取蓝牙属性的回调函数
            @Override
            public void onDescriptorRead(BluetoothGatt gatt,
                    BluetoothGattDescriptor descriptor, int status) {
                LOG.d(TAG, "   >> onDescriptorRead(), status=" + status);
                super.onDescriptorRead(gatt, descriptor, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LOG.d(TAG, "      value(4): " + PosUtils.bcdToString(descriptor.getValue()));
                } else {
                    LOG.e(TAG, "      err(4): " + getGattStatusMessage(status));
                }
            }
        };  //end of Gatt callback

        g_slice_counter = 0;
        g_uart_recv_buffer = new byte[1024];
        g_uart_recv_buffer_readable_len = 0;
        g_uart_recv_buffer_expected_len = 0;
        g_data = null;
        g_sw = null;

        BLE_MODE = 0;
        CARD_MODE = 1;
        DEFAULT_BLE_PARAM_CON_INTERVAL_MIN = 10; // minimum connection interval (in unit of 1.25msec)
        DEFAULT_BLE_PARAM_CON_INTERVAL_MAX = 20; // maximum connection interval (in unit of 1.25msec)
        OPERATE_PIN_MODE_VERIFY = 1;
        OPERATE_PIN_MODE_UPDATE = 2;
        PIN_ALL = 0x02;

        actionType = 0;
        ACTIONTYPE_CMD_FW_WRITE_START = 1; // 0x14
        ACTIONTYPE_CMD_FW_WRITE_END = 2;
        ACTIONTYPE_CMD_FW_ERASE = 3; // 0x16
        ACTIONTYPE_CMD_FW_WRITE = 4; // 0x17
        ACTIONTYPE_CMD_FW_UPGRADE = 5;  // 0x18
        ACTIONTYPE_CMD24K_FW_ERASE = 6; // 0X20
        ACTIONTYPE_CMD24K_FW_WRITE = 7; // 0X21
        ACTIONTYPE_CMD24K_FW_UPGRADE = 8; // 0X22
        ACTIONTYPE_CMD_FW_FINISH = 9;
        ACTIONTYPE_CMD_FW24k_FINISH = 10;

        ota_start_time = 0L;
        oat_start_result = false;
        SendPacketID = 0;
        SendPacketAllNum = 0;
        SendSectionID = 0;
        CRC = 0x00;
        SECTION_CRC = 0x00;

        CMD_FW_WRITE_START = 0x14;
        CMD_FW_ERASE = 0x16;
        CMD_FW_WRITE = 0x17;
        CMD_FW_UPGRADE = 0x18;
        CMD_FW_UPGRADEV20 = 0x15;
        CMD24K_FW_ERASE = 0X20;
        CMD24K_FW_WRITE = 0X21;
        CMD24K_FW_UPGRADE = 0X22;

        ERR_COMMAND_SUCCESS = 0x00;
        ERR_COMMAND_FAILED = 0x01;

        EVT_COMMAND_COMPLETE = 0x0E;

        MAX_TRANS_COUNT = 15;
        MAX_TRANS_COUNT_V30 = 20;
        MAX_TRANS_SECTIONALL_COUNT = 0x1400;
        MAX_TRANS_SECTIONALL_PACKET_COUNT = 256;
        MAX_TRANS_SECTIONALL_SIZE = 0;

        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (GATT_CONNECTED.equals(action)) {
                    oat_start_result = false;

                    OTA_Process_repeat();

                } else if (GATT_DISCONNECTED.equals(action)) {
                    if (oat_start_result) {
                        callback_ota(OTA_STATUS_FAILED_DISCONNECTED, "");
                        oat_start_result = false;
                    }

                    OTA_Process_init();
                    OTA_Process_repeat();

                } else if (ACTION_RSSI_READ.equals(action)) {
                    intent.getStringExtra("value");
                }
                else if (ACTION_DATA_WRITE.equals(action)) {
                    int status = intent.getIntExtra("value", 0);
                    byte[] inputdata = intent.getByteArrayExtra("data");

                    if (g_OTA_Doing == OTA_DOING_SELECT_SPECIAL_OPERATION) {

                        LOG.d("SYD_OTA", "Send PacketID:" + SendPacketID + "" + "  AllNum:"+ SendPacketAllNum);

                        OTA_Process_doing(status, inputdata);
                    }else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OTA_receiveData();
                            }
                        }, 800);
                    }

                } else if (ACTION_DATA_READ.equals(action)) {
                    LOG.d("SYD_OTA", "ACTION_DATA_READ");
                    if (g_OTA_Doing == OTA_DOING_READ_CHARACTERISTIC_AFTER_WRITE) {

                        int status = intent.getIntExtra("value", 0);
                        byte[] inputdata = intent.getByteArrayExtra("data");

                        LOG.d("SYD_OTA", "Send and read PacketID:" + SendPacketID + "" + "  AllNum:"+ SendPacketAllNum);
                        LOG.d("SYD_OTA", "ACTION_DATA_READ Data--->data:" + Arrays.toString(inputdata));
                        LOG.d("SYD_OTA", "ACTION_DATA_READ Data--->status:" + status);
                        LOG.d("SYD_OTA", "ACTION_DATA_READ Data--->actionType:" + actionType);

                        OTA_Process_doing(status, inputdata);
                    }
                }
            }
        };

        all_flash_data = null;

        // reset_protocol(0xFC) return state define
        FIRMWARE_W1982L_OLD_CHIP = 1;
        FIRMWARE_W1982L_NEW_CHIP = 2;
        FIRMWARE_UNKNOWN = -100;

        ota_handleTimer = null;
        ota_established_seconds = new AtomicInteger(0);
        service_handleTimer = null;
        service_established_seconds = new AtomicInteger(0);
        service_retry_times = new AtomicInteger(0);

        mUsbPermissionActionReceiver = new BroadcastReceiver() {
            @Override
            @TargetApi(21)
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    LOG.i(TAG, "BroadcastReceiver::ACTION_USB_PERMISSION");
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (usbDevice != null) {
                                LOG.d(TAG, "   user choose YES for your previously popup window asking for grant perssion for this usb device");
                                if (usb_callback != null) {
                                    LOG.d(TAG, "   do callback, status=0");
                                    usb_callback.afterGetUsbPermission(STATUS_GET_USB_PERMISSION_OK, usbDevice);
                                }
                            } else {
                                LOG.w(TAG, "   user choose NO for your previously popup window asking for grant perssion for this usb device");
                                if (usb_callback != null) {
                                    LOG.d(TAG, "   do callback, status=-302");
                                    usb_callback.afterGetUsbPermission(ERR_GET_USB_PERMISSION_FAILED_USER_CHOOSE_NO, usbDevice);
                                }
                            }
                        } else {
                            LOG.w(TAG, "   err:get UsbManager.EXTRA_PERMISSION_GRANTED = false");
                            LOG.w(TAG, "   user choose NO for your previously popup window asking for grant perssion for this usb device");
                            if (usb_callback != null) {
                                LOG.d(TAG, "   do callback, status=-302");
                                usb_callback.afterGetUsbPermission(ERR_GET_USB_PERMISSION_FAILED_USER_CHOOSE_NO, usbDevice);
                            }
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    LOG.i(TAG, "BroadcastReceiver::ACTION_USB_DEVICE_DETACHED");
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // 只处理当前已连接的 HID 读卡器
                    if (usbDevice != null && g_usbDevice != null
                            && usbDevice.getVendorId() == HID_READER_PREFIX[g_HID_READER_PREFIX_matching_index].vendor_id
                            && usbDevice.getProductId() == HID_READER_PREFIX[g_HID_READER_PREFIX_matching_index].product_id) {
                        g_usbHidConnection.releaseInterface(g_usbHidInterface);
                        g_usbHidConnection.close();
                        g_usbHidConnection = null;
                        g_usbDevice = null;
                        if (usbThreadDataReceiver != null) {
                            usbThreadDataReceiver.stopThis();
                        }
                        setReaderCommunicationMode(READER_COMM_MODE_BLE);
                        LOG.d(TAG, "USB connection closed");
                    }
                }
            }
        };

        LOG.d(TAG, "Constructor()");

        device_lists = new ArrayList<WDBluetoothDevice>();
        device_lists_filtered = new ArrayList<WDBluetoothDevice>();
    }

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
        if ((mode == READER_COMM_MODE_BLE) || (mode == READER_COMM_MODE_HID)) {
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
            case DEVICE_MODEL_W1981:
            case DEVICE_MODEL_W1981L: {
                device_model = model;

                UUID_SERVICE = UUID_SERVICE_W1981;
                UUID_WRITE = UUID_WRITE_W1981;
                UUID_NOTIFICATION = UUID_NOTIFICATION_W1981;
            }
            break;

            case DEVICE_MODEL_W1982L:
            case DEVICE_MODEL_W1011:
            case DEVICE_MODEL_W1012: {
                device_model = model;

                UUID_SERVICE = UUID_SERVICE_W1982L;
                UUID_WRITE = UUID_WRITE_W1982L;
                UUID_NOTIFICATION = UUID_NOTIFICATION_W1982L;
            }
            break;

            case DEVICE_MODEL_W1983: {
                device_model = model;

                UUID_SERVICE = UUID_SERVICE_W1983;
                UUID_WRITE = UUID_WRITE_W1983;
                UUID_NOTIFICATION = UUID_NOTIFICATION_W1983;
            }
            break;

            case DEVICE_MODEL_CQCT: {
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
        g_CardType = CARD_TYPE_NOT_DETECTED;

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
        g_ChipModel = CHIP_MODEL_01;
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
    private WDBluetoothDevice getDeviceByPosition(int position) {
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

            mDevice = getDeviceByPosition(position);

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
     * cmd must be non-null because its length is read here; the whole array length is sent.
     */
    public synchronized int sendData(byte[] cmd) {
        return sendData(cmd, cmd.length);
    }


    /*
     * Drives a BLE card reader. Commands are copied and sent either through the HID path or as a write
     * to a GATT characteristic. Incoming slices are put back together in a receive buffer, and
     * eventgroup_readable is signalled once a full message has arrived. Reader facts such as firmware
     * version, USN and MAC are cached in g_ fields. Each public getter first checks its cache, then
     * picks a query by device_model, and that query fills the fields from the parsed reply.
     */

    /**
     * Clearing first drops bytes left from an earlier reply, so the next response is stored from
     * offset 0.
     */
    public synchronized int sendData(byte[] data, boolean bClearBuffer)
    {
        if (bClearBuffer)
            UartRecvBuffer_Reset();

        return sendData(data, data.length);
    }

    public synchronized int sendData(byte[] data, int data_len) {
        // Uses the default service and write UUIDs with write type 1, which is
        // WRITE_TYPE_NO_RESPONSE on Android.
        return sendData(data, data_len, UUID_SERVICE, UUID_WRITE, 1, "BLEReader", "");
    }

    /**
     * Returns 0 when the write is issued. Failures give -1 for bad arguments, -320 for a failed
     * HID send, -11 with no GATT, -20 when not connected, -12 or -13 for a missing service or
     * characteristic, and -21 on an exception.
     */
    private synchronized int sendData(byte[] data, int data_len, UUID serviceUuid, UUID writeUuid, int writeType,
            String tag, String logPrefix) {
        byte[] buffer = null;
        if (data == null) {
            LOG.e(tag, logPrefix + "sendData_async(): null");
            return -1;
        }

        // For example, a 5-byte array with data_len 6, or with data_len 0, returns -1 before
        // anything is sent.
        if ((data_len <= 0) || (data_len > data.length)) {
            LOG.e(tag, logPrefix + "sendData_async(): invalid parameter, data.length=" + data.length + " ,data_len="
                    + data_len);
            return -1;
        }

        buffer = new byte[data_len];
        System.arraycopy(data, 0, buffer, 0, data_len);

        // The HID branch returns before the GATT checks, so it works even when mBluetoothGatt is
        // null, and it marks the link writable as soon as the send succeeds.
        if (g_reader_comm_mode == READER_COMM_MODE_HID) {
            LOG.v(tag, "      " + logPrefix + "sendData_async_HID(): \n      __ut__ " + PosUtils.bcdToString(buffer));
            if (sendHidDataHex(buffer, 0, buffer.length) > 0){
                eventgroup_writable.Set_Events(EVENT_WRITE_FINISHED);
                return 0;
            }else{
                LOG.e(tag, "      ret=-2 (ERR_HID_SEND_FAILED)");
                return -320;
            }
        }else{
            LOG.v(tag, "      " + logPrefix + "sendData_async(): \n      __t__ " + PosUtils.bcdToString(buffer));
        }

        if (mBluetoothGatt == null) {
            LOG.e(tag, "      ret=-2 (mBluetoothGatt is null)");
            return -11;
        }
        if (!isServiceConnected) {
            LOG.e(tag, "      ret=-2 (isServiceConnected == false)");
            return -20;
        }

        try {
            BluetoothGattService gattService = mBluetoothGatt.getService(serviceUuid);

            if (gattService == null) {
                LOG.e(tag, "   gattService is null");
                LOG.e(tag, "      ret=-12");
                return -12;
            }
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(writeUuid);
            if (characteristic == null) {
                LOG.e(tag, "   characteristic is null");
                LOG.e(tag, "      ret=-13");
                return -13;
            }
            // Notification is turned on for the write characteristic on every send.
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);

            characteristic.setValue(buffer);
            // apply the requested write type, if any
            if (writeType > 0) {
                characteristic.setWriteType(writeType);
            }

            // The GATT write completes asynchronously; its outcome arrives through the Bluetooth
            // stack's callback, not through this return value.
            mBluetoothGatt.writeCharacteristic(characteristic);
            LOG.d(tag, "      ret=0");
            return 0;

        } catch (Exception e) {
            e.printStackTrace();
            LOG.d(tag, "   ret=-21(e)");
            return -21;
        }
    }

    /**
     * Turns a BluetoothGatt status into a readable message for logs; any other code becomes
     * "Unknow(" + status + ")".
     */
    private String getGattStatusMessage(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: 
                return "GATT_SUCCESS: A GATT operation completed successfully";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: 
                return "GATT_CONNECTION_CONGESTED: A remote device connection is congested";
            case BluetoothGatt.GATT_FAILURE: 
                return "GATT_FAILURE: A GATT operation failed, errors other than the above";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: 
                return "GATT_INSUFFICIENT_AUTHENTICATION: Insufficient authentication for a given operation";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: 
                return "GATT_INSUFFICIENT_ENCRYPTION: Insufficient encryption for a given operation";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: 
                return "GATT_INVALID_ATTRIBUTE_LENGTH: A write operation exceeds the maximum length of the attribute";
            case BluetoothGatt.GATT_INVALID_OFFSET: 
                return "GATT_INVALID_OFFSET: A read or write operation was requested with an invalid offset";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: 
                return "GATT_READ_NOT_PERMITTED: GATT read operation is not permitted";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: 
                return "GATT_REQUEST_NOT_SUPPORTED: The given request is not supported";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: 
                return "GATT_WRITE_NOT_PERMITTED: GATT write operation is not permitted";
        }
        return "Unknow(" + status + ")";
    }

    /**
     * Calls BluetoothGatt's hidden refresh method through reflection to clear the cached service
     * list. getMethod throws rather than returning null when the method is absent, so that case
     * ends in the catch and returns false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return ((Boolean) refresh.invoke(gatt)).booleanValue();
            }
            LOG.w("BLEReader","refresh method not supported!!!");
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e("BLEReader", "An exception occured while refreshing device");
        }
        return false;

    }

    private List<BluetoothGattService> getSupportedGattServices() {

        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Handles one incoming slice. Byte 0 must be 33 or 2, the high nibble of byte 1 is the link
     * field (0 means last slice), its low nibble is the sequence, and byte 2 is the payload
     * length. For example, header 02 10 05 means link_next, sequence 0, and 5 payload bytes.
     */
    private void onLowRecvData_Hid(byte[] bytes, int offset, int len)
    {
        int link_field;
        int packet_seq;
        int packet_len;
        int packet_len_remain;

        if (g_protocol_mode == PROTOCOL_MODE_NAD_RAW) {
            if (bytes[0] == 33 || bytes[0] == 2) {

            } else {
                LOG.e("BLEReader", "   err:unknown NAD: " + Integer.toHexString(bytes[0]));
                return;
            }

            link_field = (bytes[1] >> 4) & 0x0F; // link field
            packet_seq = bytes[1] & 0x0F; // packet sequence
            packet_len = bytes[2] & 0xFF;
            LOG.d("BLEReader", "      slice(#" + packet_seq + ((link_field == 0) ? " link_end" : " link_next")
                    + "), slice_len=" + packet_len);


            // In mode 2 the header and payload are stored, cut to what arrived: with packet_len 5
            // and len 20, 8 bytes are appended.
            packet_len_remain = 3 + packet_len;
            if (len > packet_len_remain ) {
                UartRecvBuffer_Append(bytes, 0, packet_len_remain);
            } else {
                UartRecvBuffer_Append(bytes, 0, len);
            }

            // In mode 2 readable is signalled on every slice, whatever the link field says.
            eventgroup_readable.Set_Events(EVENT_READABLE);
            if(callback != null) {
                byte[] ret_data = new byte[3 + packet_len];
                System.arraycopy(bytes, 0, ret_data, 0, 3 + packet_len);
                // Listeners get the 3-byte header plus the payload, tagged with code 20.
                callback.onCharacteristicChanged(BT_GATT_onCharacteristicChanged_DATA_READ, ret_data);
            }
        } else {
            if (bytes[0] == 33 || bytes[0] == 2) {
                
            } else {
                LOG.e("BLEReader", "   err:unknown NAD: " + Integer.toHexString(bytes[0]));
                return;
            }

            link_field = (bytes[1] >> 4) & 0x0F; // link field
            packet_seq = bytes[1] & 0x0F; // packet sequence
            packet_len = bytes[2] & 0xFF;
            LOG.d("BLEReader", "      slice(#" + packet_seq + ((link_field == 0) ? " link_end" : " link_next")
                    + "), slice_len=" + packet_len);

            // Sequence 0 starts a new message by resetting the buffer; later slices add to the
            // expected length, so slices of 5 and 4 bytes give 9.
            if (packet_seq == 0) {
                g_slice_counter = 0;
                LOG.d("BLEReader", "   UartRecvBuffer_Reset() for first slice");
                UartRecvBuffer_Reset();
                UartRecvBuffer_setExpectedLen(packet_len);
            } else {
                g_slice_counter++;
                UartRecvBuffer_setExpectedLen(UartRecvBuffer_getExpectedLen() + packet_len);
            }

            // Payload bytes follow the 3-byte header.
            if (bytes.length > 3) {
                UartRecvBuffer_Append(bytes, 3, packet_len);
            }

            // On the last slice, model 3 gets one byte from dummy_crc appended after the payload,
            // and then readers are signalled.
            if (link_field == 0) {
                // append a placeholder check byte for this model
                if (device_model == DEVICE_MODEL_W1981)
                    UartRecvBuffer_Append(dummy_crc, 0, 1);
                LOG.d("BLEReader", "      all data ready, set event readable");
                eventgroup_readable.Set_Events(EVENT_READABLE);

            }
            if(callback != null) {
                byte[] ret_data = new byte[3 + packet_len];
                System.arraycopy(bytes, 0, ret_data, 0, 3 + packet_len);
                callback.onCharacteristicChanged(BT_GATT_onCharacteristicChanged_DATA_READ, ret_data);
            }
        }
    }
    

    
    /**
     * Only the counters are zeroed; old bytes stay in the array until the next append overwrites
     * them.
     */
    private void UartRecvBuffer_Reset() {
        g_uart_recv_buffer_readable_len = 0;
        g_uart_recv_buffer_expected_len = 0;
    }

    /**
     * Appends everything from offset to the end of data.
     */
    private int UartRecvBuffer_Append(byte[] data, int offset) {
        return UartRecvBuffer_Append(data, offset, data.length - offset);
    }

    /**
     * Clamps the copy to the free space: with a 512-byte buffer holding 510 bytes, a 5-byte append
     * copies 2. An exception counts as 0 bytes copied. Returns the new readable length.
     */
    private int UartRecvBuffer_Append(byte[] data, int offset, int data_len) {
        try {

            if (data_len > (g_uart_recv_buffer.length - g_uart_recv_buffer_readable_len)) {
                int free_len = (g_uart_recv_buffer.length - g_uart_recv_buffer_readable_len);
                LOG.e("BLEReader", "UartRecvBuffer_Append(): buffer overflow, data_len=" + data_len + "offset="
                        + offset + " ,buffer_len=" + g_uart_recv_buffer.length + " ,readble_len="
                        + g_uart_recv_buffer_readable_len);
                data_len = free_len;
            }

            System.arraycopy(data, offset, g_uart_recv_buffer, g_uart_recv_buffer_readable_len, data_len);

        } catch (Exception e) {
            e.printStackTrace();
            data_len = 0;
            LOG.e("BLEReader", "UartRecvBuffer_Append():exception");
        }

        g_uart_recv_buffer_readable_len += data_len;
        return g_uart_recv_buffer_readable_len;
    }

    /**
     * Returns the backing array itself; only the first UartRecvBuffer_getReadableLen() bytes
     * belong to the current message.
     */
    private byte[] UartRecvBuffer_getBuffer() {
        return g_uart_recv_buffer;
    }

    private int UartRecvBuffer_getReadableLen() {
        return g_uart_recv_buffer_readable_len;
    }

    private int UartRecvBuffer_getExpectedLen() {
        return g_uart_recv_buffer_expected_len;
    }

    private void UartRecvBuffer_setExpectedLen(int expected_len) {
        g_uart_recv_buffer_expected_len = expected_len;
    }


    public int getFirmwareVersion() {
        return getFirmwareVersion(true);
    }

    /**
     * Uses the cached version only when it is positive. A failed query returns its negative code
     * through the same int, so callers tell errors apart by sign. Model 2 always gives -101.
     */
    public int getFirmwareVersion(boolean useCache) {
        LOG.d("BLEReader", "getFirmwareVersion()");
        int ret;

        if ((g_FirmwareVersion > 0) && (useCache == true)) {
            LOG.d("BLEReader", "   ver(cache)=" + g_FirmwareVersion);
            return g_FirmwareVersion;
        }

        if (device_model == DEVICE_MODEL_CQCT) {
            ret = CQCT_getFirmwareVersion();
        } else if (device_model == DEVICE_MODEL_W1981) {
            ret = W1981_getFirmwareVersion();
        } else if (device_model == DEVICE_MODEL_W1983){
            ret = W1983_getFirmwareVersion();
        }else {
            ret = getSystemInfo();
        }

        if (ret != 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return ret;
        }

        return g_FirmwareVersion;
    }

    public String getFirmwareVersionString() {
        return getFirmwareVersionString(true);
    }

    /**
     * Same dispatch as getFirmwareVersion, but any failure returns null instead of a code.
     */
    public String getFirmwareVersionString(boolean useCache) {
        LOG.d("BLEReader", "getFirmwareVersionString()");

        int ret;

        if ((g_FirmwareVersionString != null) && (useCache == true)) {
            LOG.d("BLEReader", "   verstring(cache)=" + g_FirmwareVersionString);
            return g_FirmwareVersionString;
        }

        if (device_model == DEVICE_MODEL_CQCT) {
            ret = CQCT_getFirmwareVersionString();
        } else if (device_model == DEVICE_MODEL_W1981) {
            ret = W1981_getFirmwareVersionString();
        } else if (device_model == DEVICE_MODEL_W1983){
            ret = W1983_getFirmwareVersionString();
        }else {
            ret = getSystemInfo();
        }

        if (ret != 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return null;
        }
        return g_FirmwareVersionString;
    }
    
    public String getApplicationVersionString() {
        return getApplicationVersionString(true);
    }
    
    /**
     * Only model 7 is queried. Other models store "", and since the cache test is non-null, later
     * calls return that "" without querying.
     */
    public String getApplicationVersionString(boolean useCache) {
        LOG.d("BLEReader", "getApplicationString()");
        int ret = 0;

        if ((g_ApplicationVersionString != null) && (useCache == true)) {
            LOG.d("BLEReader", "   appstring(cache)=" + g_ApplicationVersionString);
            return g_ApplicationVersionString;
        }

        if (device_model == DEVICE_MODEL_W1983) {
            ret = W1983_getApplicationVersionString();
        } else {
            ret = 0;
            g_ApplicationVersionString = "";
        }

        if (ret != 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return null;
        }
        return g_ApplicationVersionString;
    }

    public String getUSN() {
        return getUSN(true);
    }

    /**
     * Models 3 and 7 ask the reader; others use the BLE name. If that name is null, g_USN stays
     * null and is recomputed on each call.
     */
    public String getUSN(boolean useCache) {
        LOG.d("BLEReader", "getUSN()");
        int ret = 0;

        if ((g_USN != null) && (useCache == true)) {
            LOG.d("BLEReader", "   usn(cache)=" + g_USN);
            return g_USN;
        }

        if (device_model == DEVICE_MODEL_W1981) {
            ret = W1981_getUSN();
        } else if (device_model == DEVICE_MODEL_W1983){
            ret = W1983_getUSN();
        } else {
            // use the BLE device name as USN
            ret = 0;
            g_USN = mDeviceBleName;
        }

        if (ret != 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return null;
        }
        LOG.d("BLEReader", "   usn=" + g_USN);
        return g_USN;
    }

    /**
     * Reads the address straight from the device object and bypasses the g_macaddress cache.
     */
    public String getDeviceMacAddress() {
        return mDevice.device.getAddress();
    }

    public String getMacAddress() {
        return getMacAddress(true);
    }

    public String getMacAddress(boolean useCache) {
        LOG.d("BLEReader", "getMacAddress()");
        int ret = 0;

        if ((g_macaddress != null) && (useCache == true)) {
            LOG.d("BLEReader", "   mac address(cache)=" + g_macaddress);
            return g_macaddress;
        }

        // For these models the MAC comes from the system-info reply, which also refreshes the
        // firmware version cache.
        if (device_model == DEVICE_MODEL_W1982L || device_model == DEVICE_MODEL_W1011 || device_model == DEVICE_MODEL_W1012) {
            ret = getSystemInfo();

        } else {
            ret = 0;
            if (g_reader_comm_mode == READER_COMM_MODE_HID) {
                g_macaddress = "";
            } else if (mDevice != null && mDevice.device != null) {
                g_macaddress = mDevice.device.getAddress();
            } else {
                g_macaddress = "";
            }
        }

        if (ret != 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return null;
        }
        return g_macaddress;
    }

    /**
     * Reply layout: byte 0 battery, byte 1 version, bytes 2 to 7 MAC written as hex. One query
     * fills the version, version string and MAC caches together. Any non-positive transfer result
     * becomes -1.
     */
    private int getSystemInfo() {
        onFirstConnected();

        byte[] response = new byte[16];
        Arrays.fill(response, (byte) 0);
        int ret;

        ret = Raw_transmitApdu(CMD_GET_SYSTEM_INFO, response, PROTOCOL_MODE_NAD_RAW);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return -1;
        }

        LOG.d("BLEReader", "   battery level=" + response[0]);
        // response[1] is a signed byte, so versions above 0x7F come out negative and
        // getFirmwareVersion will not serve them from cache.
        g_FirmwareVersion = response[1];
        g_FirmwareVersionString = "" + g_FirmwareVersion;

        LOG.d("BLEReader", "   ver=" + g_FirmwareVersion);

        // mac address
        g_macaddress = PosUtils.bcdToString(response, 2, 6);

        LOG.d("BLEReader", "   mac address=" + g_macaddress);

        return 0;

    }

    private int CQCT_getFirmwareVersion() {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * Takes the third space-separated token of the version string with its dots removed, so
     * "1.2.3" gives 123. If the string is null, too short or not numeric, the version becomes 1.
     * This method always returns 0.
     */
    private int W1981_getFirmwareVersion() {

        W1981_getFirmwareVersionString();

        String[] versionParts = null;

        try {
            versionParts = g_FirmwareVersionString.split("[ ]");
            versionParts[2] = versionParts[2].replace(".", "");
            g_FirmwareVersion = Integer.parseInt(versionParts[2]);
        } catch (Exception e) {
            e.printStackTrace();
            g_FirmwareVersion = 1;
        }
        return 0;
    }

    /**
     * Splits a raw reply into status word and data. Returns 0 only for SW 90 00, -4 when no SW is
     * found, -5 for any other SW, and -7 on an exception. g_data is set before the SW check, so it
     * can be non-null after a -5.
     */
    private int Analysis_RawResponse_1981(byte[] response, int response_len) {
        g_data = null;
        g_sw = null;

        try {

            g_sw = getICC_SW(response, response_len);
            g_data = getICC_Data(response, response_len);

            if (g_sw == null) {
                LOG.e("BLEReader", "   err, sw=null, ret=-4");
                return -4;
            }

            if ((g_sw[0] != (byte) 0x90) || (g_sw[1] != (byte) 0x00)) {
                LOG.e("BLEReader",
                        "   err, sw=" + String.format("%02X%02X", g_sw[0], g_sw[1]) + " ,ret=-5");
                return -5;
            }

            return 0;

        } catch (Exception e) {
            e.printStackTrace();

            g_data = null;
            g_sw = null;
            return -7;
        }
    }


    private int CQCT_getFirmwareVersionString()
    {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }
    


    /**
     * A non-positive transfer result is passed back unchanged. The data part is decoded with the
     * platform default charset.
     */
    private int W1981_getFirmwareVersionString(){
        onFirstConnected();

        byte[] response = new byte[64];
        Arrays.fill(response, (byte) 0);
        int ret;

        ret = Raw_transmitApdu(CMD_GET_FIRMWARE_VERSION_1981, response, PROTOCOL_MODE_RAW_DATA, NAD_NULL, CRC_MODE_XOR);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return ret;
        }

        ret = Analysis_RawResponse_1981(response, ret);

        if (ret != 0)
            return ret;

        if (g_data != null) {
            try {
                g_FirmwareVersionString = new String(g_data);
                LOG.d("BLEReader", "   g_FirmwareVersionString=" + g_FirmwareVersionString);
                ret = 0;
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("BLEReader", "   g_FirmwareVersionString=null (exception)");
                g_FirmwareVersionString = null;
                ret = -7;
            }
        } else {
            LOG.e("BLEReader", "   g_FirmwareVersionString=null (data is null)");
            g_FirmwareVersionString = null;
            ret = -3;
        }

        return ret;

    }

    /**
     * A result of 0 or below from Raw_transmitApdu is passed back as the error code.
     */
    private int W1981_getUSN() {

        onFirstConnected();

        byte[] response = new byte[64];
        Arrays.fill(response, (byte) 0);
        int ret;

        ret = Raw_transmitApdu(CMD_GET_USN_1981, response, PROTOCOL_MODE_RAW_DATA, NAD_NULL, CRC_MODE_XOR);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return ret;
        }

        ret = Analysis_RawResponse_1981(response, ret);

        if (ret != 0)
            return ret;

        if (g_data != null) {
            try {
                // get USN data before the character 0xff
                int k = 0;
                // For example, data 41 42 FF FF gives "AB", and a leading FF gives "".
                while (k < g_data.length) {
                    if (g_data[k] == (byte) 0xff)
                        break;
                    k++;
                }
                if (k > 0) {
                    g_USN = new String(g_data, 0, k);
                } else {
                    g_USN = "";
                }

                LOG.d("BLEReader", "   g_USN=" + g_USN);
                ret = 0;
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("BLEReader", "   g_USN=null (exception)");
                g_USN = null;
                ret = -7;
            }
        } else {
            LOG.e("BLEReader", "   g_USN=null (data is null)");
            g_USN = null;
            ret = -3;
        }

        return ret;
    }

    /**
     * Frame layout: byte 0 is 2, bytes 1 and 2 hold the length, byte 3 is 82, bytes 4 and 5 are
     * the command, then an optional tag 18 with a 2-byte length, then the data, then a trailing 3.
     * Returns null when cmd is null, or when cmd is shorter than 2 bytes, since arraycopy throws
     * and the catch clears the result.
     */
    private byte[] W1983_Make_Request(byte[] cmd, byte[] data,boolean isTLV){
        byte[] ret = null;
        try {
            if (cmd == null) {
                LOG.e("BLEReader", "W1983_Make_Request failed, cmd null");
                return ret;
            }

            int request_len = 7;
            // The TLV header adds 3 bytes only when there is data. With 4 data bytes, TLV gives 14
            // bytes and no TLV gives 11.
            if(data!=null&isTLV&&data.length>0) {
                request_len = 10 + (data == null ? 0 : data.length);
            }else {
                request_len = 7 + (data == null ? 0 : data.length);
            }

            ret = new byte[request_len];

            ret[0] = 2;
            ret[3] = 82;
            System.arraycopy(cmd, 0, ret, 4, 2);
            int k = 6;
            if (data != null) {
                if(data.length>0){
                    if(isTLV) {
                        ret[k] = 18;
                        k ++;
                        // Fills the two bytes reserved at k with the data length, then moves past
                        // them.
                        ByteUtil.makeShort(data.length, ret, k, 2);
                        k = k + 2;
                    }
                }
                System.arraycopy(data, 0, ret, k, data.length);
                k = k + data.length;
            }
            ret[k] = 3;
            k ++;

            // length field excludes the first four header bytes
            k = k - 4;
            // Tracing the 4-byte TLV case: k ends at 14, so 10 is stored in bytes 1 and 2. This
            // count covers the command, the TLV header, the data and the trailing 3.
            ByteUtil.makeShort(k, ret, 1, 2);
        } catch (Exception e) {
            LOG.e("BLEReader", "W1983_Make_Request failed, exception");
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }


    /*
     * Frames reader commands into a request/response packet, sends them through Raw_transmitApdu and
     * parses the reply into the shared fields g_data and g_sw, which every parse overwrites. Typed
     * helpers then read firmware, application and USN strings, battery level and ICC module state, or
     * relay card APDUs. Before each framed command, onFirstConnected runs unless a caller opts out: it
     * may delay an AR62 for a timing window, runs the per-model protocol setup once, and calls the
     * callback's onChangeBLEParameter until it succeeds. The ICC turn-on and detect helpers skip that
     * step, because setup for DEVICE_IC_SAMLL_CPU itself calls turn-on.
     */

    /**
     * Model codes compared against device_model to pick the setup path in setProtocolVersion, the
     * timing delay in onFirstConnected and which models setBLEParameter accepts.
     */
    private final static int DEVICE_MR04 = 1;
    private final static int DEVICE_AR62 = 5;
    private final static int DEVICE_cpu02 = 6;
    private final static int DEVICE_IC_SAMLL_CPU = 7;


    /**
     * Results of Analysis_RawResponse_1983: -202 to -206 stand for response codes "01" and "03" to
     * "06", -207 for any other non-"00" code including "02", and -208 when parsing throws.
     */
    private final static int ERR_RESP_LENGTH = -201;
    private final static int ERR_RESP_CODE_01 = -202;
    private final static int ERR_RESP_CODE_03 = -203;
    private final static int ERR_RESP_CODE_04 = -204;
    private final static int ERR_RESP_CODE_05 = -205;
    private final static int ERR_RESP_CODE_06 = -206;
    private final static int ERR_RESP_CODE_UNKNOWN = -207;
    private final static int ERR_RESP_PARSE_FAILED = -208;

    /**
     * Expects STX(1) LEN(2) identification(1) CMD(2) response code(2) data ETX(1), so an empty
     * reply is 1+2+1+2+2+1 = 9 bytes. Only a null buffer, a short length, a non-"00" code or an
     * exception give an error; bad STX, LEN, identification, CMD or ETX only log a warning and
     * still return 0.
     */
    private int Analysis_RawResponse_1983(byte[] rapdu, int rapdu_length, byte[] cmd)
    {
        g_data = null;
        g_sw = null;

        try
        {
            int index = 0;

            if (rapdu == null)
            {
                LOG.e(TAG, "Analysis_RawResponse_1983 failed, rapdu null");
                // -3 here rather than one of the ERR_RESP_ codes.
                return -3;
            }

            if (rapdu_length < 9)
            {
                LOG.e(TAG, "Analysis_RawResponse_1983 failed, too less data, at least 9bytes");
                return ERR_RESP_LENGTH;
            }

            //1.check STX
            if (rapdu[index] != 0x02)
            {
                LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid STX");
            }
            index += 1;

            //2.check LEN
            short totalLength = ByteUtil.getShort(rapdu, index);
            // LEN counts everything except STX, its own two bytes and ETX, so a 9-byte empty reply
            // should carry LEN 5.
            if (totalLength != rapdu_length - 4)
            {
                LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid LEN");
            }
            index += 2;

            //3.check Identification
            if (rapdu[index] != 'T' && rapdu[index] != 'R')
            {
                LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid Identify Byte");
            }
            index += 1;

            //4.check CMD
            LOG.d(TAG, "Analysis_RawResponse_1983::resp_cmd=" + PosUtils.bcdToString(rapdu, index, 2));
            // The reply should echo the two request command bytes; cmd therefore needs at least
            // two elements.
            if ((rapdu[index] != cmd[0]) || (rapdu[index + 1] != cmd[1]))
            {
                LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid command");
            }
            index += 2;

            //5.check response code
            g_sw = new byte[2];
            // Copied before the code is judged, so g_sw keeps the raw code bytes even when an
            // error code is returned.
            System.arraycopy(rapdu, index, g_sw, 0, 2);

            // The code is two characters, so bytes '0','0' give "00"; the bytes are decoded with
            // the platform default charset.
            String resp_code = new String(rapdu, index, 2);
            index += 2;

            if (resp_code.equalsIgnoreCase("00"))
            {
                LOG.d(TAG, "Analysis_RawResponse_1983::response code=" + resp_code);
            }
            else
            {
                LOG.w(TAG, "Analysis_RawResponse_1983::response code=" + resp_code);
            }

            if (resp_code.equalsIgnoreCase("00"))
            {
                //6.check variable data
                int variable_data_length;
                // Data length comes from the header LEN, not from rapdu_length. Example: LEN 8
                // gives 8-1-2-2 = 3 data bytes starting at index 8, with ETX expected at index 11.
                variable_data_length = totalLength - 1 /*Identify Byte*/ - 2 /*CMD*/ - 2 /*Response Code*/;
                // A negative length leaves g_data null and the method still returns 0.
                if (variable_data_length < 0)
                {
                    LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid variable data length=" + variable_data_length);
                }
                else if (variable_data_length == 0)
                {
                    LOG.d(TAG, "Analysis_RawResponse_1983:no data");
                }
                else
                {
                    g_data = new byte[variable_data_length];
                    // If LEN points past the end of rapdu, arraycopy throws and the catch returns
                    // ERR_RESP_PARSE_FAILED.
                    System.arraycopy(rapdu, index, g_data, 0, variable_data_length);
                    index += variable_data_length;
                    LOG.d(TAG, "Analysis_RawResponse_1983:data=" + PosUtils.bcdToString(g_data));
                }

                //7.check ETX
                if (rapdu[index] != (byte) 0x03)
                {
                    // index now sits just after the data. A read past the array end throws and
                    // gives -208.
                    LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid ETX");
                }
            }
            else
            {
                // Each non-"00" code returns before ETX is checked and leaves g_data null.
                if (resp_code.equalsIgnoreCase("01"))
                {
                    return ERR_RESP_CODE_01;
                }
                else if (resp_code.equalsIgnoreCase("03"))
                {
                    return ERR_RESP_CODE_03;
                }
                else if (resp_code.equalsIgnoreCase("04"))
                {
                    return ERR_RESP_CODE_04;
                }
                else if (resp_code.equalsIgnoreCase("05"))
                {
                    return ERR_RESP_CODE_05;
                }
                else if (resp_code.equalsIgnoreCase("06"))
                {
                    return ERR_RESP_CODE_06;
                }
                else
                {
                    return ERR_RESP_CODE_UNKNOWN;
                }
            }

            return 0;
        }
        catch (Exception e)
        {
            // Both outputs are cleared so a failed parse never leaves a partial result for
            // W1983_Transmit to copy.
            e.printStackTrace();
            g_data = null;
            g_sw = null;
            return ERR_RESP_PARSE_FAILED;
        }
    }

    private int W1983_Transmit(byte[] cmd, byte[] data, byte rapdu_out[], int[] rapdu_out_len, boolean apduTransmit)
    {
        // Uses the default 4000 ms timeout.
        return W1983_Transmit(cmd, data, rapdu_out, rapdu_out_len, apduTransmit, DEFAULT_RECV_TIMEOUT_MS);
    }

    private int W1983_Transmit(byte[] cmd, byte[] data, byte rapdu_out[], int[] rapdu_out_len, boolean apduTransmit,
        int timeoutMS)
    {
        // Passes needWriteToNotifyCmd as true, so onFirstConnected runs before the command.
        return W1983_Transmit(cmd, data, rapdu_out, rapdu_out_len, apduTransmit, true, timeoutMS);
    }

    /**
     * Returns 0 on success, -2 if framing returns null, -3 on a transport failure, or the negative
     * parse code. Replies are received into a 512-byte buffer. rapdu_out receives g_data cut to
     * its own size, while rapdu_out_len[0] always gets the full g_data length. A caller can spot
     * truncation when that length exceeds its buffer.
     */
    private int W1983_Transmit(byte[] cmd, byte[] data, byte rapdu_out[], int[] rapdu_out_len, boolean apduTransmit,
        boolean needWriteToNotifyCmd, int timeoutMS)
    {
        int ret;
        byte[] t_apdu;
        byte[] rapdu = new byte[512];
        int rapdu_length;

        if (needWriteToNotifyCmd == true)
        {
            // Runs before framing, so setup commands and the AR62 delay come before this command.
            // Setup can itself send commands, which is why the ICC turn-on path passes false here.
            this.onFirstConnected();
        }
        //1.Make TData
        t_apdu = W1983_Make_Request(cmd, data, apduTransmit);
        if (t_apdu == null)
        {
            LOG.e(TAG, "W1983_Transmit failed, null");
            return -2;
        }

        //2.Communication
        Arrays.fill(rapdu, (byte) 0);
        ret = Raw_transmitApdu(t_apdu, rapdu, timeoutMS, PROTOCOL_MODE_LINKED, NAD_NULL, CRC_MODE_LRC);
        // A positive result is the reply length; zero or negative becomes -3 and the raw code is
        // only logged.
        if (ret > 0)
        {
            rapdu_length = ret;
        }
        else
        {
            LOG.e(TAG, "   err, W1983_Transmit failed of comm, ret=" + ret);
            return -3;
        }

        //3.Analysis_RawResponse_1983
        ret = Analysis_RawResponse_1983(rapdu, rapdu_length, cmd);
        if (ret != 0)
        {
            LOG.e(TAG, "W1983_Transmit failed of resp, ret=" + ret);
            return ret;
        }
        // g_data is null on success when the reply carried no variable data, so the caller sees a
        // length of 0.
        if (g_data == null)
        {
            if (rapdu_out_len != null)
            {
                rapdu_out_len[0] = 0;
            }
        }
        else
        {
            if (rapdu_out_len != null)
            {
                rapdu_out_len[0] = g_data.length;
            }
            if (rapdu_out != null)
            {
                if (rapdu_out.length >= g_data.length)
                {
                    System.arraycopy(g_data, 0, rapdu_out, 0, g_data.length);
                }
                else
                {
                    LOG.w(TAG, "warn:W1983_Transmit, rapdu_out too small, expected " + g_data.length);
                    System
                        .arraycopy(g_data, 0, rapdu_out, 0,
                            rapdu_out.length);
                }
            }
        }
        return 0;
    }

    private final static byte[] W1983_ICC_CMD_GET_FIRMWARE_VERSION_STRING = {(byte) 0xA1, 0x02};

    /**
     * Stores the reply as g_FirmwareVersionString and returns 0. It returns -3 on transmit failure
     * or empty data, with the field set to null. A reply longer than 64 bytes leaves data_length
     * above the buffer size, so the String constructor throws and the method returns -7.
     */
    private int W1983_getFirmwareVersionString()
    {
        int ret;
        byte data[] = new byte[64];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_GET_FIRMWARE_VERSION_STRING, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_getFirmwareVersionString failed, ret=" + ret);
            g_FirmwareVersionString = null;;
            return -3;
        }
        if (data_length[0] > 0)
        {
            try
            {
                // Decoded with the platform default charset.
                g_FirmwareVersionString = new String(data, 0, data_length[0]);
                LOG.d(TAG, "   g_FirmwareVersionString=" + g_FirmwareVersionString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LOG.e(TAG, "   g_FirmwareVersionString=null (exception)");
                g_FirmwareVersionString = null;
                return -7;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_getFirmwareVersionString failed (data is null)");
            g_FirmwareVersionString = null;
            return -3;
        }

        return 0;
    }

    /**
     * Ignores the fetch result and always returns 0. It reads characters 8 to 11 as hex, so "0102"
     * there gives 258. A null string or one under 12 characters throws, and g_FirmwareVersion
     * becomes 1.
     */
    private int W1983_getFirmwareVersion()
    {
        W1983_getFirmwareVersionString();
        try
        {
            g_FirmwareVersion = Integer.parseInt(g_FirmwareVersionString.substring(8, 12), 16);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            g_FirmwareVersion = 1;
        }

        return 0;
    }

    private final static byte[] W1983_ICC_CMD_GET_APPLICATION_VERSION_STRING = {(byte) 0xA1, 0x01};
    /**
     * Same pattern as the firmware string fetch: -3 for transmit failure or empty data, -7 when
     * decoding throws, and g_ApplicationVersionString is set to null on any failure.
     */
    private int W1983_getApplicationVersionString()
    {
        int ret;
        byte data[] = new byte[64];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_GET_APPLICATION_VERSION_STRING, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_getApplicationVersionString failed, ret=" + ret);
            g_ApplicationVersionString = null;;
            return -3;
        }
        if (data_length[0] > 0)
        {
            try
            {
                g_ApplicationVersionString = new String(data, 0, data_length[0]);
                LOG.d(TAG, "   g_ApplicationVersionString=" + g_ApplicationVersionString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LOG.e(TAG, "   g_ApplicationVersionString=null (exception)");
                g_ApplicationVersionString = null;
                return -7;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_getApplicationVersionString failed (data is null)");
            g_ApplicationVersionString = null;
            return -3;
        }

        return 0;
    }

    private final static byte[] W1983_ICC_CMD_GET_USN_STRING = {(byte) 0xA1, 0x04};
    /**
     * Same pattern again, storing the reply as g_USN or null on failure.
     */
    private int W1983_getUSN()
    {
        int ret;
        byte[] data = new byte[64];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_GET_USN_STRING, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_getUSN failed, ret=" + ret);
            g_USN = null;;
            return -3;
        }
        if (data_length[0] > 0)
        {
            try
            {
                g_USN = new String(data, 0, data_length[0]);
                LOG.d(TAG, "   g_USN=" + g_USN);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LOG.e(TAG, "   W1983_getUSN=null (exception)");
                g_USN = null;
                return -7;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_getUSN failed (data is null)");
            g_USN = null;
            return -3;
        }

        return 0;
    }

    private final static byte[] W1983_ICC_CMD_GET_BATTERY_LEVEL = {(byte) 0xA1, 0x05};
    /**
     * Returns the first reply byte as a signed Java byte, so the result ranges from -128 to 127.
     * Any further bytes are ignored, and transmit failure or empty data gives -3.
     */
    private int W1983_getBatteryLevel()
    {
        int ret;
        byte data[] = new byte[64];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_GET_BATTERY_LEVEL, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_getBatteryLevel failed, ret=" + ret);
            return -3;
        }
        if (data_length[0] > 0)
        {
            try
            {
                LOG.d(TAG, "   BatteryLevel=" + data[0]);
                return data[0];
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LOG.e(TAG, "   W1983_getBatteryLevel=null (exception)");
                return -7;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_getBatteryLevel failed (data is null)");
            return -3;
        }
    }

    private final static byte[] W1983_ICC_CMD_ICC_MODULE_TURN_ON = {(byte) 0xB1, 0x02};
    /**
     * Passes needWriteToNotifyCmd false so it never re-enters onFirstConnected; setProtocolVersion
     * calls it from there for DEVICE_IC_SAMLL_CPU. Parse errors pass through unchanged. Success
     * only needs non-empty data, whose content is not inspected.
     */
    private int W1983_ICC_Module_TurnOn()
    {
        int ret;
        byte data[] = new byte[128];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_ICC_MODULE_TURN_ON, null, data, data_length, false, false,
            DEFAULT_RECV_TIMEOUT_MS);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_ICC_Module_TurnOn failed, ret=" + ret);
            return ret;
        }
        if (data_length[0] > 0)
        {
            LOG.d(TAG, "W1983_ICC_Module_TurnOn ok");
            return 0;
        }
        else
        {
            LOG.e(TAG, "   W1983_ICC_Module_TurnOn failed (data is null)");
            return -3;
        }
    }

    private final static byte[] W1983_ICC_CMD_ICC_MODULE_TURN_OFF_STRING = {(byte) 0xB1, 0x03};
    /**
     * Uses the default transmit path, so onFirstConnected and protocol setup run first.
     */
    private int W1983_ICC_Module_TurnOff()
    {
        int ret;
        byte data[] = new byte[128];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_ICC_MODULE_TURN_OFF_STRING, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_ICC_Module_TurnOff failed, ret=" + ret);
            return ret;
        }
        if (data_length[0] > 0)
        {
            LOG.d(TAG, "W1983_ICC_Module_TurnOff ok");
            return 0;
        }
        else
        {
            LOG.e(TAG, "   W1983_ICC_Module_TurnOff failed (data is null)");
            return -3;
        }
    }

    private final static byte[] W1983_ICC_CMD_ICC_MODULE_DETECT_CARD = {(byte) 0xB1, 0x01};
    /**
     * Returns 1 when the first data byte is nonzero, 0 when it is zero, and a negative code on
     * failure. It also skips onFirstConnected.
     */
    private int W1983_ICC_Module_DetectCard()
    {
        int ret;
        byte data[] = new byte[128];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_ICC_MODULE_DETECT_CARD, null, data, data_length, false, false,
            DEFAULT_RECV_TIMEOUT_MS);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_ICC_Module_DetectCard failed, ret=" + ret);
            return ret;
        }
        if (data_length[0] > 0)
        {
            if (data[0] == 0)
            {
                LOG.d(TAG, "W1983_ICC_Module_DetectCard ok, card absent");
                return 0;
            }
            else
            {
                LOG.d(TAG, "W1983_ICC_Module_DetectCard ok, card present");
                return 1;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_ICC_Module_DetectCard failed (data is null)");
            return -3;
        }
    }

    private final static byte[] W1983_ICC_CMD_ICC_TRANSMIT_APDU = {(byte) 0xB1, 0x04};

    private int W1983_ICC_Transmit(byte[] capdu, byte rapdu[])
    {
        // Defaults to 4000 ms.
        return W1983_ICC_Transmit(capdu, rapdu, DEFAULT_RECV_TIMEOUT_MS, true);
    }

    private int W1983_ICC_Transmit(byte[] capdu, byte rapdu[], boolean apduTransmit)
    {
        return W1983_ICC_Transmit(capdu, rapdu, DEFAULT_RECV_TIMEOUT_MS, apduTransmit);
    }

    private int W1983_ICC_Transmit(byte[] capdu, byte rapdu[], int timeoutMS, boolean apduTransmit)
    {
        // Forwards to the five-argument form, whose fourth parameter is apduTransmit and fifth is
        // remove_NAD, passing true and then this method's apduTransmit.
        return W1983_ICC_Transmit(capdu, rapdu, timeoutMS, true, apduTransmit);
    }

    /**
     * Returns the number of bytes copied into rapdu after optional NAD stripping. It returns -3 on
     * transmit failure or empty data, and -7 when rapdu is too small. Replies over 300 bytes
     * arrive cut to 300 while data_length keeps the full size, so the copy throws and gives -7.
     */
    private int W1983_ICC_Transmit(byte[] capdu, byte rapdu[], int timeoutMS, boolean apduTransmit, boolean remove_NAD)
    {
        int ret;
        byte[] data = new byte[300];
        int[] data_length;
        data_length = new int[1];
        
        ret = W1983_Transmit(W1983_ICC_CMD_ICC_TRANSMIT_APDU, capdu, data, data_length, apduTransmit, timeoutMS);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_ICC_Transmit failed, ret=" + ret);
            return -3;
        }
        if (data_length[0] > 0)
        {
            if (remove_NAD == false)
            {
                //不需要去除
            }
            else if (data[0] == 0x21)
            {
                // strip the leading NAD bytes, keep data and SW
                data = getNAD_DataSW(data, data_length[0]);
                data_length[0] = data.length;
            }
            if (rapdu != null)
            {
                try
                {
                    System.arraycopy(data, 0, rapdu, 0, data_length[0]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    LOG.e(TAG, "   W1983_ICC_Transmit=null (exception)");
                    return -7;
                }
            }

            return data_length[0];
        }
        else
        {
            LOG.e(TAG, "   W1983_ICC_Transmit failed (data is null)");
            return -3;
        }
    }

    /**
     * For an AR62 still under the timing check, a call 5000 to 7000 ms after connect sleeps until
     * 7000 ms have passed. For example, 5500 ms sleeps for 1500 ms. Under 5000 ms there is no
     * sleep and the check stays on. Protocol setup follows, then the callback.
     */
    private void onFirstConnected()
    {
        if (device_model == DEVICE_AR62 && b_need_check_timestamp == true)
        {
            long now = System.currentTimeMillis();
            long diff = now - this.g_connected_timestamp_ms;

            //1.within [5,7]s
            if (diff >= 5000 && diff <= 7000)
            {
                diff = 7000 - diff;
                LOG.d(TAG, "aaa in [5~7]s, sleep(7-n)s=" + diff);
                try
                {
                    // An interrupt ends the wait early and is only printed; the command still
                    // proceeds.
                    Thread.sleep(diff);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            //2.exceed 7s
            else if (diff > 7000)
            {
                LOG.d(TAG, "aaa in [7~]s, won't check timestamp again");
                b_need_check_timestamp = false;
            }
        }
        
        if (device_model == DEVICE_MR04 || device_model == DEVICE_AR62 || device_model == DEVICE_cpu02
            || device_model == DEVICE_IC_SAMLL_CPU)
        {
            // Its result is ignored, so a failed setup is simply tried again before the next
            // notifying transmit. DEVICE_cpu02 and DEVICE_MR04 take the default branch.
            setProtocolVersion();
        }
        //A.call onChangeBLEParameter() until it has succeeded once
        if (g_HaveCallback_SetBLEParameter == false && callback != null)
        {
            LOG.d(TAG, "callback.onChangeBLEParameter()");

            // Any nonzero return keeps the flag false, so the callback is called again on the next
            // notifying transmit.
            int ret = callback.onChangeBLEParameter();
            if (ret == 0)
            {
                LOG.d(TAG, "callback.onChangeBLEParameter() returned successful");
                g_HaveCallback_SetBLEParameter = true;
            }
            else
            {
                LOG.e(TAG, "callback.onChangeBLEParameter() returned failed, ret=" + ret);
            }
        }
    }

    private int setProtocolVersion()
    {
        // Passes true, so setup is skipped once it has succeeded.
        return setProtocolVersion(true);
    }

    /**
     * Sends the stored command directly, without W1983 framing, into a 16-byte buffer. It returns
     * 0 for status 90 00, -3 on transport failure, -4 when getICC_SW returns null, and -5 for any
     * other status. The getICC_Data result is discarded.
     */
    private int setProtocolVersion_raw()
    {
        int ret;
        byte data[] = new byte[16];

        Arrays.fill(data, (byte) 0);
        ret = Raw_transmitApdu(CMD_SET_PROTOCOL_VERSION, data, PROTOCOL_MODE_NAD_RAW);
        if (ret <= 0)
        {
            LOG.e(TAG, "   err, ret=" + ret);
            return -3;
        }
        byte[] sw = getICC_SW(data, ret);
        getICC_Data(data, ret);

        if (sw == null)
        {
            LOG.e(TAG, "   err, sw=null, ret=-4");
            return -4;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0)
        {
            LOG.d(TAG, "  setProtocolVersion() successful");
            return 0;
        }
        else
        {
            LOG.e(TAG, "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
            return -5;
        }
    }

    /**
     * On status 90 00 it always returns 0, but it changes g_ChipModel only when exactly 8 data
     * bytes arrive. Byte 6 values 1, 2 and 3 are kept, and any other value becomes 1. Byte 7 is
     * only logged.
     */
    private int getChipModel_raw()
    {
        LOG.d(TAG, "getChipModel_raw()");
        int ret;
        byte data[] = new byte[16];

        Arrays.fill(data, (byte) 0);
        ret = Raw_transmitApdu(CMD_GET_CHIP_MODEL, data, PROTOCOL_MODE_NAD_RAW);
        if (ret <= 0)
        {
            LOG.e(TAG, "   err, ret=" + ret);
            return -3;
        }
        byte[] sw = getICC_SW(data, ret);
        byte[] cardResp = getICC_Data(data, ret);

        if (sw == null)
        {
            LOG.e(TAG, "   err, sw=null, ret=-4");
            return -4;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0)
        {
            LOG.d(TAG, "  getChipModel_raw() successful");
            if (cardResp == null || cardResp.length != 8)
            {
            }
            else
            {
                LOG.d(TAG, "  data=" + PosUtils.bcdToString(cardResp));

                // byte 6 holds the chip model, byte 7 the project
                if (cardResp[6] == 1)
                {
                    g_ChipModel = CHIP_MODEL_01;
                }
                else if (cardResp[6] == 2)
                {
                    g_ChipModel = CHIP_MODEL_02;
                }
                else if (cardResp[6] == 3)
                {
                    g_ChipModel = CHIP_MODEL_03;
                }
                else
                {
                    g_ChipModel = CHIP_MODEL_01;
                }
                LOG.i(TAG, "  g_ChipModel=" + g_ChipModel);
                if (cardResp[7] == 1)
                {
                    LOG.i(TAG, "  g_Project=Reader");
                }
                else if (cardResp[7] == 1)
                {
                    LOG.i(TAG, "  g_Project=CPU Card");
                }
                else
                {
                    LOG.i(TAG, "  g_Project=" + cardResp[7] + " (known)");
                }
            }
            return 0;
        }
        else
        {
            LOG.e(TAG, "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
            return -5;
        }
    }

    private int setBLECardMode_to_BLE_raw()
    {
        return setBLECardMode_raw(0);
    }

    private int setBLECardMode_to_Card_raw()
    {
        return setBLECardMode_raw(1);
    }

    /**
     * Mode 0 selects CMD_SET_BLECARD_MODE_BLE and any other value selects the card command. Return
     * codes match setProtocolVersion_raw: 0, -3, -4 or -5.
     */
    private int setBLECardMode_raw(int mode)
    {
        int ret;
        byte data[] = new byte[16];

        Arrays.fill(data, (byte) 0);

        if (mode == 0)
        {
            LOG.d(TAG, "will send command to switch to BLE MODE");
            ret = Raw_transmitApdu(CMD_SET_BLECARD_MODE_BLE, data, PROTOCOL_MODE_NAD_RAW);
        }
        else
        {
            LOG.d(TAG, "will send command to switch to CARD MODE");
            ret = Raw_transmitApdu(CMD_SET_BLECARD_MODE_CARD, data, PROTOCOL_MODE_NAD_RAW);
        }
        if (ret <= 0)
        {
            LOG.e(TAG, "   err, ret=" + ret);
            return -3;
        }
        byte[] sw = getICC_SW(data, ret);
        getICC_Data(data, ret);

        if (sw == null)
        {
            LOG.e(TAG, "   err, sw=null, ret=-4");
            return -4;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0)
        {
            LOG.d(TAG, "  setBLECardMode_raw() successful");
            return 0;
        }
        else
        {
            LOG.e(TAG, "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
            return -5;
        }
    }

    /**
     * With needRetry true it returns 0 at once after an earlier success. AR62 sends the protocol,
     * card-mode and BLE-mode commands in that order, sets the flag only when protocol and BLE mode
     * both succeed, and reports a protocol error ahead of a BLE one. DEVICE_IC_SAMLL_CPU turns the
     * ICC module on. All other models send the protocol command only.
     */
    private int setProtocolVersion(boolean needRetry)
    {
        int ret;

        if (g_HaveSetProvotolVersion == true && needRetry == true)
        {
            return 0;
        }

        if (device_model == DEVICE_AR62)
        {
            LOG.d(TAG, "setProtocolVersion()");
            //switch protocol
            int protocolRet = setProtocolVersion_raw();

            LOG.d(TAG, "setBLECardMode_to_Card()");
            // This result is not checked; only the BLE switch that follows counts toward success.
            setBLECardMode_to_Card_raw();

            //switch to BLE MODE
            LOG.d(TAG, "setBLECardMode_to_BLE()");
            int bleModeRet = setBLECardMode_to_BLE_raw();

            if (protocolRet == 0 && bleModeRet == 0)
            {
                g_HaveSetProvotolVersion = true;
                ret = 0;
            }
            else if (protocolRet != 0)
            {
                ret = protocolRet;
            }
            else if (bleModeRet != 0)
            {
                ret = bleModeRet;
            }
            else
            {
                ret = -100;
            }
            return ret;
        }
        else if (device_model == DEVICE_IC_SAMLL_CPU)
        {
            LOG.d(TAG, "W1983_ICC_Module_TurnOn()");
            ret = W1983_ICC_Module_TurnOn();
            if (ret == 0)
            {
                g_HaveSetProvotolVersion = true;
            }

            return ret;
        }
        else
        {
            LOG.d(TAG, "setProtocolVersion()");
            ret = setProtocolVersion_raw();
            if (ret == 0)
            {
                g_HaveSetProvotolVersion = true;
            }

            if (device_model == DEVICE_MR04)
            {
                // Runs whatever the protocol result was, and its own result does not change the
                // return value.
                getChipModel_raw();
            }

            return ret;
        }
    }

    /**
     * Returns -101 for any model other than MR04, AR62 or cpu02, so DEVICE_IC_SAMLL_CPU is
     * refused. Preset 1 maps to connect_param 10 with connect_timeout 2000, and preset 2 to
     * connect_param 100 with 100; any other preset returns -1. Both presets pass fixed 10 and 20
     * as the last two arguments.
     */
    public int setBLEParameter(int ble_parameter_set)
    {
        LOG.d(TAG, "setBLEParameter()");
        LOG.d(TAG, "   ble_parameter_set=" + ble_parameter_set);

        //1.check
        if (device_model != DEVICE_MR04 && device_model != DEVICE_AR62 && device_model != DEVICE_cpu02)
        {
            LOG.e(TAG, "   unsupported");
            return -101;
        }

        //2.calculate parameters
        int ret;
        int connect_param;
        int connect_timeout;

        switch (ble_parameter_set)
        {
            case BLE_PARAMETER_SET1:
                connect_param = 10;
                connect_timeout = 2000;
                break;
            case BLE_PARAMETER_SET2:
                connect_param = 100;
                connect_timeout = 100;
                break;
            default:
                LOG.e(TAG, "   invalid parameter");
                ret = -1;
                return ret;
        }

        ret = setBLEParameter(connect_param, connect_timeout, 10, 20);

        LOG.d(TAG, "   ret=" + ret);
        return ret;
    }

    /**
     * Does no model check and passes the same fixed 10 and 20 as the preset form.
     */
    public int setBLEParameter(int connect_param, int connect_timeout)
    {
        return setBLEParameter(connect_param, connect_timeout, 10, 20);
    }


    /*
     * Drives a card reader over BLE. Each public operation branches on device_model, builds a command
     * byte array, and sends it through the Raw_transmitApdu overload chain, which fills in a 4000 ms
     * timeout, NAD 0x12 and CRC mode 0 when those are not given. Replies are split into status word and
     * data by getICC_SW/getICC_Data, by the NAD variants, or for W1981 by Analysis_RawResponse_1981,
     * which leaves its results in g_sw and g_data. ICC_Reset owns the card state: it clears and
     * refills the cached ATR and g_CardType, and ICC_GetCardType and ICC_GetCardATR read that state
     * back. Results are ints where negative values mean failure.
     */

    /**
     * Log tag used for every "unsupported" message, including ones unrelated to OTA.
     */
    private static final String SYD_OTA = "SYD_OTA";  // SYD_OTA Log TAG

    /**
     * Returned when the current device_model has no implementation for a call. ICC_Reset also
     * returns -101 (card not found), the same number, from a different path.
     */
    protected static final int ERR_UNSUPPORTED = -101;
    private static final int MODEL_W1982L = 1;
    private static final int MODEL_CQCT = 2;
    private static final int MODEL_W1981 = 3;
    private static final int MODEL_MT1001 = 5;
    private static final int MODEL_TLS1000 = 6;
    private static final int MODEL_W1983 = 7;
    //endregion


    /**
     * 設定 BLE 連線參數
     * @param connect_param         10~100
     * @param connect_timeout       100~2000
     * @param connect_interval_min
     * @param connect_interval_max
     * @return 0: 設定成功,  <0: 設定失敗
     */
    public int setBLEParameter(int connect_param, int connect_timeout, int connect_interval_min, int connect_interval_max) {
        LOG.d("BLEReader", "setBLEParameter()");
        LOG.d("BLEReader", "   connect_param=" + connect_param);
        LOG.d("BLEReader", "   connect_timeout=" + connect_timeout);
        LOG.d("BLEReader", "   connect_interval_min=" + connect_interval_min);
        LOG.d("BLEReader", "   connect_interval_max=" + connect_interval_max);

        // Only W1982L, MT1001 and TLS1000 accept this command. The interval arguments are not
        // range-checked and are truncated to one byte each.
        if (device_model != MODEL_W1982L && device_model != MODEL_MT1001 && device_model != MODEL_TLS1000) {
            LOG.e(SYD_OTA, "   unsupported");
            return ERR_UNSUPPORTED;
        }
        if (connect_param < 10 || connect_param > 100) {
            LOG.e("BLEReader", "   invalid parameter: connect_param must be [10-100]");
            return -1;
        }
        if (connect_timeout < 100 || connect_timeout > 2000) {
            LOG.e("BLEReader", "   invalid parameter: connect_timeout must be [100-2000]");
            return -1;
        }

        // Layout after the prefix of length L: connect_param at L, connect_timeout as two bytes at
        // L+1 and L+2, interval min at L+3, interval max at L+4. For example, with L=4 the array
        // is 9 bytes long.
        byte[] cmd = new byte[CMD_SET_BLE_PARAMETER.length + 5];
        System.arraycopy(CMD_SET_BLE_PARAMETER, 0, cmd, 0, CMD_SET_BLE_PARAMETER.length);
        int index = CMD_SET_BLE_PARAMETER.length + 0;
        cmd[index] = (byte) connect_param;
        ByteUtil.makeShort(connect_timeout, cmd, index + 1, 2);
        index += 3;
        cmd[index] = (byte) connect_interval_min;
        cmd[index + 1] = (byte) connect_interval_max;

        // The reply is only inspected for status word and data. Success requires exactly 90 00;
        // any other status gives -5, and a missing status gives -4.
        byte[] response = new byte[16];
        Arrays.fill(response, (byte) 0x00);
        int ret = Raw_transmitApdu(cmd, response, PROTOCOL_MODE_NAD_RAW);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return -3;
        }

        byte[] sw = getICC_SW(response, ret);
        // Return value unused; the call is kept alongside getICC_SW on every 90 00 path in this
        // class.
        getICC_Data(response, ret);
        if (sw == null) {
            LOG.e("BLEReader", "   err, sw=null, ret=-4");
            return -4;
        } else {
            if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
                LOG.d("BLEReader", "  setBLEParameter() successful");
                return 0;
            } else {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
                return -5;
            }
        }
    }


    /**
     * 設定 Auto reconnect after disconnected
     *
     * @param bEnable       true = Auto reconnect after disconnected
     */
    public void setAutoReconnect(boolean bEnable) {
        LOG.d("BLEReader", "SetAutoReconnect()");
        LOG.d("BLEReader", "   ver=" + bEnable);
        config_auto_connect = bEnable;
    }

    /**
     * 取得 SDK 版本
     *
     * @return SDK版本
     */
    public String getSDKVersion() {

        // Purely local; it does not query the reader.
        LOG.d("BLEReader", "getSDKVersion()");

        LOG.d("BLEReader", "   ver=" + BLE_SDK_VERSION);

        return BLE_SDK_VERSION;
    }

    /**
     * 取得讀卡機debug訊息
     *
     * @return debug訊息, 不支援或失敗時為""
     */
    public String getDebugInfo() {
        LOG.d("BLEReader", "getDebugInfo()");
        // Same model gate as setBLEParameter. An unsupported model yields "" rather than an error
        // code, so callers cannot tell it apart from an empty log.
        if (device_model != MODEL_W1982L && device_model != MODEL_MT1001 && device_model != MODEL_TLS1000) {
            LOG.e(SYD_OTA, "   unsupported");
            return "";
        }

        byte[] response = new byte[256];
        // Only the first ret bytes are converted, so the 0xFF filler beyond the reply never
        // reaches the result.
        Arrays.fill(response, (byte) 0xFF);
        int ret = Raw_transmitApdu(CMD_GET_DEBUGLOG, response, PROTOCOL_MODE_NAD_RAW);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return "";
        } else {
            try {
                // The reply is converted to a hex-digit string twice, once for the log and once
                // for the result. Any exception from the conversion is swallowed and turns into
                // "".
                LOG.d("BLEReader", ">>> SP_DEBUG_INFO := " + PosUtils.bcdToString(response, 0, ret));
                return PosUtils.bcdToString(response, 0, ret);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.d("BLEReader", ">>> SP_DEBUG_INFO := exception");
                return "";
            }
        }
    }

    /**
     * 取得電池電量資訊
     *
     * @return >=0: 電量, <0=錯誤
     */
    public int getBatteryLevel() {
        // The three named models have their own paths. Every other model reads battery from the
        // first byte of the system-info reply.
        onFirstConnected();
        LOG.d("BLEReader", "getBatteryLevel()");

        if (device_model == MODEL_CQCT) {
            return CQCT_getBatteryLevel();
        } else if (device_model == MODEL_W1981) {
            return W1981_getBatteryLevel();
        } else if (device_model == MODEL_W1983) {
            return W1983_getBatteryLevel();
        }
        else {
            byte[] response = new byte[16];
            int ret = Raw_transmitApdu(CMD_GET_SYSTEM_INFO, response, PROTOCOL_MODE_NAD_RAW);
            if (ret <= 0) {
                LOG.e("BLEReader", "   err, ret=" + ret);
                // Transport errors are passed back unchanged rather than mapped to a fixed code.
                return ret;
            } else {
                LOG.d("BLEReader", "   battery level=" + response[0]);
                // Masked to 0..255 so a byte such as 0xC8 returns 200 instead of -56; the log line
                // above prints the signed value.
                return (response[0] & 0xFF);
            }
        }
    }
    /**
     * Sends the W1981 battery command with protocol 5, NAD 0xFF and CRC mode 1. It then lets
     * Analysis_RawResponse_1981 fill g_data and returns its first byte as 0..255, -3 when no data
     * came back, or the parser's nonzero code.
     */
    private int W1981_getBatteryLevel(){

        onFirstConnected();
        byte[] response = new byte[32];
        Arrays.fill(response, (byte) 0x00);
        int ret = Raw_transmitApdu(CMD_GET_BATTERY_LEVEL_1981, response, PROTOCOL_MODE_RAW_DATA, NAD_NULL, CRC_MODE_XOR);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return ret;
        } else {
            ret = Analysis_RawResponse_1981(response, ret);
            if (ret != 0) {
                return ret;
            }

            if (g_data != null) {
                LOG.d("BLEReader", "   battery level=" + g_data[0]);
                return (g_data[0] & 0xFF);
            } else {
                LOG.e("BLEReader", "   battery level=null (data is null)");
                return -3;
            }
        }
    }
    /**
     * CQCT has no battery command here, so this always reports ERR_UNSUPPORTED.
     */
    private int CQCT_getBatteryLevel() {
        LOG.e(SYD_OTA, "   unsupported");
        return ERR_UNSUPPORTED;
    }

    /**
     * 修改BLE名稱
     *
     * @param ble_name  新的BLE_name
     * @param max_power 隨名稱一併送出的數值 (W1981 不使用)
     * @return 0: 修改成功,  <0: 修改失敗
     */
    public int changeBLEName(String ble_name, int max_power) {
        onFirstConnected();

        LOG.d("BLEReader", "changeBLEName(), name=" + ble_name + ", SN=" + max_power);

        // W1981 ignores max_power. W1982L and MT1001 send it as four trailing bytes. TLS1000 and
        // every other model are rejected with ERR_UNSUPPORTED.
        if (device_model == MODEL_W1981) {
            return W1981_changeBLEName(ble_name);
        }
        if (device_model == MODEL_W1982L || device_model == MODEL_MT1001) {
            return W1982L_changeBLEName_New(ble_name, max_power);
        } else {
            LOG.e("BLEReader", "  unsupported");
            return ERR_UNSUPPORTED;
        }
    }

    // -----------------------------------------------
    //	改BLE名稱
    // -----------------------------------------------
    private int W1982L_changeBLEName_Old(String ble_name, int max_power) {
        // Layout: 4 marker bytes, the name bytes, then 2 bytes reserved for max_power as four hex
        // digits. For name "AB" and max_power 0x0010 that is 8 bytes ending 00 10.
        byte[] name = ble_name.getBytes();
        byte[] cmd = new byte[4 + name.length + 2];
        cmd[0] = 0x54;  //'T'  0x54
        cmd[1] = 0x45;  //'E'  0x45
        cmd[2] = 0x53;  //'S'  0x53
        cmd[3] = 0x54;  //'T'  0x54
        // Sizes use the byte count of the encoded name, which getBytes() also copies.
        System.arraycopy(name, 0, cmd, 4, name.length);
        int index = 4 + name.length;
        byte[] power = PosUtils.hexStringToBytes(String.format("%04X", max_power));
        System.arraycopy(power, 0, cmd, index, power.length);

        byte[] response = new byte[16];
        int ret = Raw_transmitApdu(cmd, response, PROTOCOL_MODE_NAD_LINKED);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return -3;
        }

        byte[] sw = getICC_SW(response, ret);
        getICC_Data(response, ret);
        if (sw == null) {
            LOG.e("BLEReader", "   err, sw=null, ret=-4");
            return -4;
        } else {
            if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
                LOG.d("BLEReader", "  W1982L_changeBLEName() successful");
                return 0;
            } else {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
                return -5;
            }
        }
    }

    private int W1982L_changeBLEName_New(String ble_name, int max_power) {
        // Layout: 6 marker bytes, the name bytes, then 4 bytes for max_power rendered as eight hex
        // digits. For example, max_power 8 becomes "00000008", giving trailing bytes 00 00 00 08,
        // and a name of 5 bytes makes the array 15 bytes long.
        byte[] name = ble_name.getBytes();
        byte[] cmd = new byte[6 + name.length + 4];
        cmd[0] = 0x53;  //'S'  0x53
        cmd[1] = 0x45;  //'E'  0x45
        cmd[2] = 0x54;  //'T'  0x54
        cmd[3] = 0x41;  //'A'  0x41
        cmd[4] = 0x44;  //'D'  0x44
        cmd[5] = 0x56;  //'V'  0x56
        System.arraycopy(name, 0, cmd, 6, name.length);
        int index = 6 + name.length;
        byte[] power = PosUtils.hexStringToBytes(String.format("%08X", max_power));
        System.arraycopy(power, 0, cmd, index, power.length);

        byte[] response = new byte[16];
        // Protocol 3 and the default 4000 ms timeout. Result mapping matches setBLEParameter: -3
        // on transport failure, -4 with no status, -5 on any status other than 90 00.
        int ret = Raw_transmitApdu(cmd, response, PROTOCOL_MODE_NAD_LINKED);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return -3;
        }

        byte[] sw = getICC_SW(response, ret);
        getICC_Data(response, ret);
        if (sw == null) {
            LOG.e("BLEReader", "   err, sw=null, ret=-4");
            return -4;
        } else {
            if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
                LOG.d("BLEReader", "  W1982L_changeBLEName() successful");
                return 0;
            } else {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
                return -5;
            }
        }
    }

    /**
     * Builds a W1981 frame of a 6-byte header followed by the name, sends it with protocol 5, NAD
     * 0xFF and CRC mode 1, and returns 0, -3 on transport failure, or Analysis_RawResponse_1981's
     * nonzero code.
     */
    private int W1981_changeBLEName(String ble_name) {
        byte[] response = new byte[64];
        Arrays.fill(response, (byte) 0x00);
        byte[] name = ble_name.getBytes();
        byte[] cmd = new byte[6 + name.length];
        Arrays.fill(cmd, (byte) 0x00);
        cmd[0] = 0x20;
        cmd[1] = 0x00;
        cmd[2] = 0x00;
        cmd[3] = (byte) 0xEA;
        cmd[4] = 0x02;
        // Name length in one byte, so names longer than 255 bytes wrap.
        cmd[5] = (byte) name.length;
        System.arraycopy(name, 0, cmd, 6, name.length);
        // 長度欄位: 不含前3個header byte
        cmd[2] = (byte) (6 + name.length - 3);

        int ret = Raw_transmitApdu(cmd, response, PROTOCOL_MODE_RAW_DATA, NAD_NULL, CRC_MODE_XOR);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return -3;
        } else {
            ret = Analysis_RawResponse_1981(response, ret);
            if (ret != 0) {
                return ret;
            }
            return 0;
        }
    }

    /**
     * 偵測卡片
     *
     * @return W1983: 偵測結果, 其他機型固定回傳 1
     */
    public int ICC_DetectCard() {
        LOG.d("BLEReader", "ICC_DetectCard()");

        // The literal 7 is MODEL_W1983's value. Every other model reports a card as present
        // without asking the reader.
        if (device_model == DEVICE_MODEL_W1983) {
            return W1983_ICC_Module_DetectCard();
        } else {
            return 1;
        }
    }

    /**
     * 取得卡片類型 (優先使用快取)
     *
     * @return >0: 卡片類型, <0: 錯誤
     */
    public int ICC_GetCardType() {
        return ICC_GetCardType(true);
    }

    /**
     * 取得卡片類型
     *
     * @param bFromCache true: 有快取時直接回傳快取
     * @return >0: 卡片類型, <0: 錯誤
     */
    public int ICC_GetCardType(boolean bFromCache) {
        LOG.d("BLEReader", "ICC_GetCardType()");
        LOG.d("BLEReader", "   bFromCache=" + bFromCache);

        // Error codes are cached too, so after a failed reset the cached call keeps returning that
        // error until a caller passes false or a later reset succeeds.
        if (g_CardType == CARD_TYPE_NOT_DETECTED || bFromCache == false) {
            int ret = ICC_Reset(null, null);
            LOG.d("BLEReader", "   card_type(reset)=" + ret);
            return ret;
        } else {
            LOG.d("BLEReader", "   card_type(cache)=" + g_CardType);
            return g_CardType;
        }
    }

    /**
     * 取得卡片的ATR
     *
     * @return null:無ATR, 否則為ATR
     */
    public byte[] ICC_GetCardATR() {
        LOG.d("BLEReader", "ICC_GetCardATR()");

        // Only the -999 "never reset" state triggers a reset here. A cached error leaves g_atrlen
        // at 0 and returns null.
        if (g_CardType == CARD_TYPE_NOT_DETECTED) {
            ICC_GetCardType(true);
        }

        if (g_atrlen <= 0) {
            return null;
        } else {
            // Returns a copy sized to g_atrlen, so callers cannot alter the cached ATR.
            byte[] result = new byte[g_atrlen];
            System.arraycopy(g_atr, 0, result, 0, g_atrlen);
            return result;
        }
    }

    /**
     * 重置卡片並取得ATR
     *
     * @param rcv    ATR 輸出
     * @param rcvLen ATR 長度
     * @return >0:卡片類型, <0:失敗
     */
    public int ICC_Reset(byte[] rcv, int[] rcvLen) {
        onFirstConnected();

        int ret = 0;
        LOG.d("BLEReader", "ICC_Reset()");

        // Clearing first means a reset that fails on any path, including the CQCT early return,
        // leaves no ATR from an earlier card behind.
        Arrays.fill(g_atr, (byte) 0x00);
        g_atrlen = 0;

        if (device_model == MODEL_CQCT) {
            return CQCT_ICC_Reset(rcv, rcvLen);
        }

        byte[] response = new byte[128];
        if (device_model == MODEL_W1981) {
            // W1981 sends its own reset frame with protocol 3, NAD 0x12 and CRC mode 1. W1983 sends
            // the same frame through W1983_ICC_Transmit. All other models send CMD_RESET with
            // protocol 2.
            ret = Raw_transmitApdu(CMD_RESET_1981, response, PROTOCOL_MODE_NAD_LINKED, NAD, CRC_MODE_XOR);
        } else if (device_model == MODEL_W1983) {
            ret = W1983_ICC_Transmit(CMD_RESET_1981, response, false);
        } else {
            ret = Raw_transmitApdu(CMD_RESET, response, PROTOCOL_MODE_NAD_RAW);
        }

        if (ret <= 0) {
            LOG.e("BLEReader", "   err, transmit failed, ret=" + ret);
            return ret;
        } else {
            byte[] sw = null;
            byte[] data = null;
            if (device_model == MODEL_W1981) {
                // On success the parser has stored status and data in g_sw and g_data, which are
                // used below exactly like the parsed values of the other models.
                ret = Analysis_RawResponse_1981(response, ret);
                if (ret != 0) {
                    return ret;
                }
                sw = g_sw;
                data = g_data;
            } else {
                // A reply starting with 0x21 is parsed with the NAD helpers. That first byte also
                // picks the ATR table further down.
                if (response[0] == 0x21) {
                    sw = getNAD_SW(response, ret);
                    data = getNAD_Data(response, ret);
                } else {
                    sw = getICC_SW(response, ret);
                    data = getICC_Data(response, ret);
                }
            }

            if (data != null) {
                // Copies at most rcv.length bytes and reports the copied count. For example, a
                // 20-byte ATR into a 16-byte rcv sets rcvLen[0]=16. With rcvLen of length 0,
                // nothing is copied.
                if (rcv != null && rcvLen != null) {
                    if (rcvLen.length >= 1) {
                        if (data.length <= rcv.length) {
                            rcvLen[0] = data.length;
                        } else {
                            rcvLen[0] = rcv.length;
                        }
                        System.arraycopy(data, 0, rcv, 0, rcvLen[0]);
                    }
                }
                // The cached copy is capped the same way, at g_atr.length bytes.
                if (data.length <= g_atr.length) {
                    g_atrlen = data.length;
                } else {
                    g_atrlen = g_atr.length;
                }
                System.arraycopy(data, 0, g_atr, 0, g_atrlen);
            }
            // Every exit from here on stores its result in g_CardType, so the next cached
            // ICC_GetCardType returns exactly what this call returned.
            if (sw == null) {
                ret = -100;
                LOG.e("BLEReader", "   err, sw=null, ret=" + ret);
                g_CardType = ret;
                return ret;
            } else {
                if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
                    if (data != null) {
                        // 依ATR判斷卡片類型
                        int cardType;
                        // The ATR is compared as a hex-digit string. Types 1, 2, 3, 4, 6 and 7
                        // come from fixed ATR values, and type 5 from any ATR whose first byte is
                        // 3B or 3F. Anything else gives -100.
                        String strATR = PosUtils.bcdToString(data);
                        if (device_model == MODEL_W1981) {
                            if (strATR.equalsIgnoreCase(CHARACTER_SLE4442)) {
                                cardType = 1;
                            } else if (strATR.equalsIgnoreCase(CHARACTER_AT24C02)) {
                                cardType = 2;
                            } else if (strATR.equalsIgnoreCase(CHARACTER_AT24C16)) {
                                cardType = 6;
                            } else if (strATR.equalsIgnoreCase(CHARACTER_AT88SC1608)) {
                                cardType = 3;
                            } else if (strATR.toUpperCase().startsWith(CHARACTER_AT88SC102)) {
                                cardType = 4;
                            } else if (strATR.equalsIgnoreCase(CHARACTER_AT88SC153)) {
                                cardType = 7;
                            } else if (data.length > 0) {
                                if (data[0] == (byte) 0x3B || data[0] == (byte) 0x3F) {
                                    cardType = 5;
                                } else {
                                    LOG.w("BLEReader", "   invalid ATR, TS must be 3B or 3F");
                                    cardType = -100;
                                }
                            } else {
                                cardType = -100;
                            }
                        } else if (response[0] != 0x21) {
                            if (data.length > 0) {
                                if (data[0] == (byte) 0x3B || data[0] == (byte) 0x3F) {
                                    cardType = 5;
                                } else {
                                    LOG.w("BLEReader", "   invalid ATR, TS must be 3B or 3F");
                                    cardType = -100;
                                }
                            } else {
                                cardType = -100;
                            }
                        } else {
                            // NAD replies first try an exact match. If that fails, the same values
                            // are retried as prefixes, so an ATR carrying extra bytes after a
                            // known value still maps to its type.
                            if (strATR.equalsIgnoreCase(CHARACTER_SLE4442)) {
                                cardType = 1;
                            } else if (strATR.equalsIgnoreCase(CHARACTER_AT24C02)) {
                                cardType = 2;
                            } else if (strATR.equalsIgnoreCase(CHARACTER_AT24C16)) {
                                cardType = 6;
                            } else if (strATR.equalsIgnoreCase(CHARACTER_AT88SC1608)) {
                                cardType = 3;
                            } else if (strATR.equalsIgnoreCase(CHARACTER_AT88SC102)) {
                                cardType = 4;
                            } else if (strATR.equalsIgnoreCase(CHARACTER_AT88SC153)) {
                                cardType = 7;
                            } else {
                                LOG.w("BLEReader", "   fix one bug of BLE Reader, sometime it send duplicated data for Reset");
                                strATR = strATR.toUpperCase();
                                if (strATR.startsWith(CHARACTER_SLE4442)) {
                                    cardType = 1;
                                } else if (strATR.startsWith(CHARACTER_AT24C02)) {
                                    cardType = 2;
                                } else if (strATR.startsWith(CHARACTER_AT24C16)) {
                                    cardType = 6;
                                } else if (strATR.startsWith(CHARACTER_AT88SC1608)) {
                                    cardType = 3;
                                } else if (strATR.startsWith(CHARACTER_AT88SC102)) {
                                    cardType = 4;
                                } else if (strATR.startsWith(CHARACTER_AT88SC153)) {
                                    cardType = 7;
                                } else {
                                    cardType = -100;
                                }
                            }
                        }
                        LOG.d("BLEReader", "   card_type=" + cardType + " ,atr=" + strATR);

                        g_CardType = cardType;
                        return cardType;
                    } else {
                        LOG.e("BLEReader", "   err, sw=9000, but atr=null, ret=-100");
                        g_CardType = -100;
                        return -100;
                    }
                } else {
                    // The 6D00, 82F0, 6200 and 6201 mappings apply only to W1981. On other models
                    // these statuses fall through to the generic -100.
                    if (sw[0] == 0x6D && sw[1] == 0x00) {
                        if (device_model == MODEL_W1981) {
                            ret = -102;
                            LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=" + ret);
                            g_CardType = ret;
                            return ret;
                        }
                    }
                    if (sw[0] == (byte) 0x82 && sw[1] == (byte) 0xF0) {
                        if (device_model == MODEL_W1981) {
                            ret = -103;
                            LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=" + ret);
                            g_CardType = ret;
                            return ret;
                        }
                    }
                    if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x00) {
                        if (device_model == MODEL_W1981) {
                            ret = -101;
                            LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=" + ret);
                            g_CardType = ret;
                            return ret;
                        }
                    }
                    if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x01) {
                        if (device_model == MODEL_W1981) {
                            ret = -101;
                            LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=" + ret);
                            g_CardType = ret;
                            return ret;
                        }
                    }
                    // 9FFF means card not found on every model. On MT1001 it also clears
                    // g_HaveSetProvotolVersion.
                    if (sw[0] == (byte) 0x9F && sw[1] == (byte) 0xFF) {
                        ret = -101;
                        LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=" + ret);
                        if (device_model == MODEL_MT1001 || device_model == MODEL_TLS1000) {
                            LOG.e("BLEReader", "!!! please check the BLECard changed to CardMode or not !!!");
                        }
                        if (device_model == MODEL_MT1001) {   // MT1001: 下次需重新切換回 BLE 模式
                            LOG.e("BLEReader", "   for BLE CPU Card, need send command to switch to BLE mode next time.");
                            g_HaveSetProvotolVersion = false;
                        }
                        g_CardType = ret;
                        return ret;
                    }
                    // FF01 maps to -102 and FF02 to -103 on every model. Only FF01 clears the
                    // MT1001 flag.
                    if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x01) {
                        ret = -102;
                        LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card Ejected),ret=" + ret);
                        if (device_model == MODEL_MT1001) {   // MT1001: 下次需重新切換回 BLE 模式
                            LOG.e("BLEReader", "   for BLE CPU Card, need send command to switch to BLE mode next time.");
                            g_HaveSetProvotolVersion = false;
                        }
                        g_CardType = ret;
                        return ret;
                    }
                    if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x02) {
                        ret = -103;
                        LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Memory Card Instruct Exception),ret=" + ret);
                        g_CardType = ret;
                        return ret;
                    }
                    // Any status not handled above ends here as -100.
                    ret = -100;
                    LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=" + ret);
                    g_CardType = ret;
                    return ret;
                }
            }
        }

    }
    /**
     * CQCT reset is not implemented, so callers always get ERR_UNSUPPORTED even after g_atr was
     * cleared.
     */
    private int CQCT_ICC_Reset(byte[] rcv, int[]rcvLen) {
        LOG.e(SYD_OTA, "   unsupported");
        return ERR_UNSUPPORTED;
    }

    /**
     * 接觸式/非接觸式的卡片APDU
     *
     * @param apdu_cmd 要送的APDU
     * @param rcv      卡片回應
     * @return int > 0 回應長度, < 0 錯誤碼
     */
    public synchronized int ICC_transmitApdu(byte[] apdu_cmd, byte[] rcv) {
        onFirstConnected();

        if (device_model == MODEL_W1981) {
            // W1981 uses an 8000 ms timeout, protocol 3, NAD 0x12 and CRC mode 1, twice the default
            // timeout.
            int ret = Raw_transmitApdu(apdu_cmd, rcv, DEFAULT_RECV_TIMEOUT_MS_1981, PROTOCOL_MODE_NAD_LINKED, NAD, CRC_MODE_XOR);
            if (ret >= 0) {
                // A 2-byte reply 61 xx is the ISO 7816-4 "more data" status. The code sends GET
                // RESPONSE (00 C0 00 00) with Le = xx and returns the second reply, which
                // overwrites rcv.
                if (ret == 2) {
                    if (rcv[0] == (byte) 0x61) {  // GET RESPONSE
                        byte[] getResponse = new byte[]{(byte) 0x00, (byte) 0xC0, (byte) 0x00, (byte) 0x00, rcv[1]};
                        ret = Raw_transmitApdu(getResponse, rcv, DEFAULT_RECV_TIMEOUT_MS_1981, PROTOCOL_MODE_NAD_LINKED, NAD, CRC_MODE_XOR);
                    }
                }
            }
            return ret;
        } else if (device_model == MODEL_W1983) {
            // W1983 uses its own transport with a 4000 ms timeout.
            return W1983_ICC_Transmit(apdu_cmd, rcv, DEFAULT_RECV_TIMEOUT_MS, false, false);
        } else if (device_model == MODEL_CQCT) {
            return CQCT_ICC_transmitApdu(apdu_cmd, rcv);
        }

        // All other models use protocol 1 with the default 4000 ms timeout, NAD 0x12 and CRC
        // mode 0.
        int ret = Raw_transmitApdu(apdu_cmd, rcv, PROTOCOL_MODE_LINKED);
        if (device_model == MODEL_MT1001) {  // MT1001: 收到 FF 01 時, 下次需重新切換回 BLE 模式
            // Only an exact 2-byte FF 01 reply triggers the reset. Longer replies that end in FF
            // 01 do not.
            if (ret == 2 && rcv[0] == (byte) 0xFF && rcv[1] == (byte) 0x01) {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", rcv[0], rcv[1]));
                LOG.e("BLEReader", "   for BLE CPU Card, need send command to switch to BLE mode next time.");
                g_HaveSetProvotolVersion = false;
            }
        }

        return ret;
    }
    /**
     * CQCT APDU exchange is not implemented, so this always returns ERR_UNSUPPORTED.
     */
    private int CQCT_ICC_transmitApdu(byte[] command, byte[] response) {
        LOG.e(SYD_OTA, "   unsupported");
        return ERR_UNSUPPORTED;
    }



    /**
     * Mifare的卡片APDU
     *
     * @param apdu_cmd 要送的APDU
     * @param rcv      卡片回應
     * @return int > 0 回應長度, < 0 錯誤碼
     */
    private synchronized int MC_transmitApdu(byte[] apdu_cmd, byte[] rcv){

        onFirstConnected();
        // Protocol 3 with the default 4000 ms timeout, NAD 0x12 and CRC mode 0.
        return Raw_transmitApdu(apdu_cmd, rcv, PROTOCOL_MODE_NAD_LINKED);
    }

    /**
     * Mifare的卡片APDU
     *
     * @param apdu_cmd 要送的APDU
     * @param rcv      卡片回應
     * @param timeout  逾時(ms)
     * @return int > 0 回應長度, < 0 錯誤碼
     */
    private synchronized int MC_transmitApdu(byte[] apdu_cmd, byte[] rcv, int timeout){

        onFirstConnected();
        // Same as the overload above but with a caller-chosen timeout.
        return Raw_transmitApdu(apdu_cmd, rcv, timeout, PROTOCOL_MODE_NAD_LINKED);
    }

    /**
     * Mifare的卡片APDU
     *
     * @param apdu_cmd 要送的APDU
     * @param rcv      卡片回應
     * @param timeout  逾時(ms)
     * @param nad      NAD 字節
     * @param crc_mode 校驗字節模式 (CRC_MODE_*)
     * @return int > 0 回應長度, < 0 錯誤碼
     */
    private synchronized int MC_transmitApdu(byte[] apdu_cmd, byte[] rcv, int timeout, byte nad, int crc_mode){

        onFirstConnected();
        // Passes every transport setting straight through, with protocol fixed at 3.
        return Raw_transmitApdu(apdu_cmd, rcv, timeout, PROTOCOL_MODE_NAD_LINKED, nad, crc_mode);
    }

    // 以預設 timeout (4000ms) 送出指令
    private synchronized int Raw_transmitApdu(byte[] data, byte[] rcv, int protocolmodel) {
        // All shorter overloads funnel into the six-argument form, so a new default needs changing
        // in only one of these three.
        return Raw_transmitApdu(data, rcv, DEFAULT_RECV_TIMEOUT_MS, protocolmodel);
    }
    // 以預設 timeout (4000ms) 送出指令
    private synchronized int Raw_transmitApdu(byte[] data, byte[] rcv, int protocolmodel, byte nad, int crc_mode){
        return Raw_transmitApdu(data, rcv, DEFAULT_RECV_TIMEOUT_MS, protocolmodel, nad, crc_mode);
    }
    // 以預設 NAD (0x12) 及不加校驗字節送出指令
    private synchronized int Raw_transmitApdu(byte[] data, byte[] rcv, int timeout, int protocolmodel) {
        // The NAD 0x12 and CRC mode 0 here are the defaults for every call that does not pass
        // its own.
        return Raw_transmitApdu(data, rcv, timeout, protocolmodel, NAD, CRC_MODE_NONE);
    }

    /*
     * Builds command APDUs for several memory card families and sends them to a reader over either a
     * HID link or a UART-style link, then hands back the reply. The per-card builders turn a zone or
     * command id, a start address and a length into a byte array. Their layout depends on device_model
     * and, for writes, on g_CardType. Verify_Space_Read_AT88SC102 checks the arguments for AT88SC102
     * zones whose reads have a fixed size. Raw_transmitApdu is the one path to the reader: it may
     * append a check byte, cuts the command into framed slices, sends each through sendData and waits
     * on the writable event group, then waits on the readable group and copies the shared receive
     * buffer out. All fields are shared configuration, so they must be set before any transmit.
     */

    // sends CApdu in slices (20 bytes over uart, g_usbPacketSize over hid),
    // then waits for the response and copies it into RApdu
    private synchronized int Raw_transmitApdu(byte[] CApdu, byte[] RApdu, int timeout_ms, int protocol_mode, byte nad, int crc_mode) {
        if (CApdu == null) {
            LOG.e("BLEReader", "Raw_transmitApdu(): null");
            return -1;
        }
        if (protocol_mode != PROTOCOL_MODE_LINKED && protocol_mode != PROTOCOL_MODE_NAD_RAW &&
                protocol_mode != PROTOCOL_MODE_NAD_LINKED &&
                protocol_mode != PROTOCOL_MODE_RAW_DATA) {
            LOG.e("BLEReader", "Raw_transmitApdu(): invalid protocol_mode=" + protocol_mode);
            return -1;
        }

        g_protocol_mode = protocol_mode;

        LOG.i("BLEReader", "Raw_transmitApdu(): to=" + timeout_ms + "\n   T--> " + PosUtils.bcdToString(CApdu));

        // TApdu is the caller's array unless a check byte is appended below, in which case it is a
        // new copy; the in-place XOR edit further down only ever runs on such a copy.
        byte[] TApdu = CApdu;

        if (g_reader_comm_mode != READER_COMM_MODE_HID) { // uart
            // CRC_MODE_XOR appends one byte from ByteUtil.doXOR over CApdu, so a 5-byte command
            // becomes 6 bytes.
            if (crc_mode == CRC_MODE_XOR) {
                TApdu = new byte[CApdu.length + 1];
                System.arraycopy(CApdu, 0, TApdu, 0, CApdu.length);
                TApdu[CApdu.length] = ByteUtil.doXOR(CApdu);
            }
            else {
                // CRC_MODE_LRC appends two bytes: ByteUtil.doLRC over CApdu starting at index 1 for
                // length-1 bytes, then 0xFF. A 5-byte command becomes 7 bytes; any other crc_mode
                // value appends nothing.
                if (crc_mode == CRC_MODE_LRC) {
                    TApdu = new byte[CApdu.length + 2];
                    System.arraycopy(CApdu, 0, TApdu, 0, CApdu.length);
                    TApdu[CApdu.length] = ByteUtil.doLRC(CApdu, 1, CApdu.length - 1);
                    TApdu[CApdu.length + 1] = (byte) 0xFF;
                }
            }
        }

        int[] return_event = new int[1];

        // Both the receive buffer and the readable events are reset before anything is sent, so a
        // leftover reply from an earlier command cannot satisfy the wait at the end.
        UartRecvBuffer_Reset();
        eventgroup_readable.Clear_Events();

        // in wireless_mode, prepare 1st trunck(20bytes)
        byte[] atomPacket;
        // One array is reused for every slice, and only its first write_len bytes are passed to
        // sendData, so stale bytes beyond that point do no harm.
        if (g_reader_comm_mode != READER_COMM_MODE_HID) {
            atomPacket = new byte[20];
        }
        else {
            // in wired_mode, prepare 1st trunck(g_usbPacketSize)
            if (g_usbPacketSize<=3) {
                LOG.e("BLEReader", "  invalid usb packet size=" + g_usbPacketSize);
                return -322;
            }
            atomPacket = new byte[g_usbPacketSize];
        }

        // totalprocessed counts the TApdu bytes already copied into slices; idxTrunk counts slices
        // and supplies the 4-bit sequence number in HID headers.
        int totalprocessed=0, idxTrunk=0;
        while (totalprocessed < TApdu.length) {
            int hdr_len = 0;

            // On UART only the first slice carries a header; on HID, protocol modes 2 and 3 put a
            // 3-byte header on every slice, and mode 5 never writes one.
            if (totalprocessed == 0) {
                if (protocol_mode == PROTOCOL_MODE_RAW_DATA) {
                    // no header for protocol_mode 5
                }
                else if (protocol_mode == PROTOCOL_MODE_LINKED) {

                    // Protocol mode 1 exists only on UART. There the first slice opens with a
                    // two-byte total length, leaving 18 data bytes, so a 45-byte TApdu goes out as
                    // slices of 2+18, 20 and 7 bytes.
                    if (g_reader_comm_mode == READER_COMM_MODE_HID) {
                        LOG.e("BLEReader", "  unsupported protocol mode=" + g_protocol_mode);
                        return -323;
                    }

                    // 使用20字节发送时, 注意加上[apduLen_HI][apduLen_LO]
                    ByteUtil.makeShort(TApdu.length, atomPacket, 0, atomPacket.length);
                    hdr_len = 2;
                }
                else if (protocol_mode == PROTOCOL_MODE_NAD_RAW || protocol_mode == PROTOCOL_MODE_NAD_LINKED) {

                    // Protocol modes 2 and 3 over UART put nad in byte 0 and the length in bytes 1
                    // and 2, leaving 17 data bytes in the first slice; a 25-byte TApdu goes out as
                    // 3+17 and then 8 bytes.
                    if (g_reader_comm_mode != READER_COMM_MODE_HID) {
                        // comm_mode==uart smart card style
                        if (device_model == DEVICE_MODEL_W1981) {
                            // With device_model 3 and CRC_MODE_XOR, the length field leaves out the
                            // appended XOR byte, so a 5-byte CApdu is announced as 5 while 6 bytes
                            // follow. The three header bytes are then XORed into that trailing
                            // byte so that the check also covers nad and the length, which means
                            // the header must be written before that step.
                            atomPacket[0] = nad; // nad should be given by upper user

                            if (crc_mode == CRC_MODE_XOR) { // xor
                                ByteUtil.makeShort(TApdu.length - 1, atomPacket, 1, atomPacket.length);

                                // update the last byte of TApdu[]
                                TApdu[TApdu.length - 1] ^= atomPacket[0]; // nad
                                TApdu[TApdu.length - 1] ^= atomPacket[1]; // len_H
                                TApdu[TApdu.length - 1] ^= atomPacket[2]; // len_L
                            }
                            else { // lrc or none
                                // With LRC or no check byte, the length counts every byte of
                                // TApdu, including both LRC trailer bytes.
                                ByteUtil.makeShort(TApdu.length, atomPacket, 1, atomPacket.length);
                            }
                        }
                        else {
                            // Other device models always announce the full TApdu length, whatever
                            // crc_mode is.
                            atomPacket[0] = nad; // nad should be given by upper user
                            ByteUtil.makeShort(TApdu.length, atomPacket, 1, atomPacket.length);
                        }
                    }
                    else {
                        // comm_mode==usb USB style
                        atomPacket[0] = nad; // nad should be given by upper user

                        // HID framing: byte 1 has bit 5 set when more data remains beyond this
                        // slice and holds the slice index in its low 4 bits, and byte 2 is this
                        // slice's data length. With g_usbPacketSize 64 and a 100-byte TApdu, the
                        // first header is nad,0x20,61 and the second is nad,0x01,39.
                        byte atomPacket_nad_ial;

                        int tmp_write_len;
                        if (TApdu.length - totalprocessed <= g_usbPacketSize - 3) {
                            tmp_write_len = TApdu.length - totalprocessed;
                            atomPacket_nad_ial = (byte) ((0<<5) + (idxTrunk & 0x0F));
                        }
                        else {
                            tmp_write_len = g_usbPacketSize - 3;
                            atomPacket_nad_ial = (byte) ((1<<5) + (idxTrunk & 0x0F));
                        }

                        atomPacket[1] = atomPacket_nad_ial;
                        atomPacket[2] = (byte) tmp_write_len;
                    }
                    hdr_len = 3;
                }
            }
            else {
                // Later HID slices in modes 2 and 3 repeat the same header with the next index,
                // which wraps back to 0 after 15 because only 4 bits are kept. Later UART slices
                // keep hdr_len 0 and carry up to 20 data bytes.
                if (g_reader_comm_mode == READER_COMM_MODE_HID && protocol_mode != PROTOCOL_MODE_RAW_DATA) {
                    if (protocol_mode == PROTOCOL_MODE_LINKED) {
                        LOG.e("BLEReader", "  unsupported protocol mode=" + g_protocol_mode);
                        return -323;
                    }
                    else if (protocol_mode == PROTOCOL_MODE_NAD_RAW || protocol_mode == PROTOCOL_MODE_NAD_LINKED) {
                        atomPacket[0] = nad; // nad should be given by upper user

                        byte atomPacket_nad_ial;

                        int tmp_write_len;
                        if (TApdu.length - totalprocessed <= g_usbPacketSize - 3) {
                            tmp_write_len = TApdu.length - totalprocessed;
                            atomPacket_nad_ial = (byte) ((0 << 5) + (idxTrunk & 0x0F));
                        }
                        else {
                            tmp_write_len = g_usbPacketSize - 3;
                            atomPacket_nad_ial = (byte) ((1 << 5) + (idxTrunk & 0x0F));
                        }

                        atomPacket[1] = atomPacket_nad_ial;
                        atomPacket[2] = (byte) tmp_write_len;
                        hdr_len = 3;
                    }
                }
            }

            int tmp_write_len;

            // don't include header byte ([len])
            // copy from:  TApdu[totalprocessed] to atomPacket[hdr_len]
            if (g_reader_comm_mode != READER_COMM_MODE_HID) { // uart
                if (TApdu.length - totalprocessed <= (20 - hdr_len)) {
                    tmp_write_len = TApdu.length - totalprocessed;
                }
                else {
                    tmp_write_len = 20 - hdr_len;
                }
            }
            else {
                if (TApdu.length - totalprocessed <= g_usbPacketSize - 3) {
                    tmp_write_len = TApdu.length - totalprocessed;
                }
                else {
                    tmp_write_len = g_usbPacketSize - 3;
                }
            }
            System.arraycopy(TApdu, totalprocessed, atomPacket, hdr_len, tmp_write_len);
            totalprocessed += tmp_write_len;

            int write_len = hdr_len + tmp_write_len;
            LOG.d("BLEReader", "      slice #" + idxTrunk + ":  L(" + write_len + ")");

            idxTrunk++;

            // HID上，分包发送时，要隔一小段时间
            if (idxTrunk>1) {
                // The pause happens before every HID slice except the first, because idxTrunk has
                // already been incremented; an interrupted sleep is logged and the send goes
                // ahead.
                if (config_Hid_send_interval_ms>0) {
                    if (g_reader_comm_mode == READER_COMM_MODE_HID) {
                        LOG.d("BLEReader", "sleep a while for next hid sendding, ms=" + config_Hid_send_interval_ms);
                        try {
                            Thread.sleep(config_Hid_send_interval_ms);
                        }
                        catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }
            }

            // Cleared just before sendData, so a bit left over from the previous slice cannot
            // satisfy the wait that follows.
            eventgroup_writable.Clear_Events();

            // send atomPacket, for UART, max=20, for HID, max=g_usbPacketSize
            int ret = this.sendData(atomPacket, write_len); // for BLE and HID
            if (ret != 0) {
                LOG.e("BLEReader", "   Raw_transmitApdu() failed, ret=" + ret);
                return ret;
            }

            // wait writable event
            // Each slice gets a fixed 100 ms for its write event; timeout_ms only limits the wait
            // for the reply.
            ret = eventgroup_writable.Retrieve_Events(-1, return_event, DEFAULT_WRITE_TIMEOUT_MS__EACH_SLICE);
            if (ret != 0) {
                LOG.e("BLEReader", "   Raw_transmitApdu() write timeout, ret=-43");
                return -43;
            }

            if ((return_event[0] & EVENT_WRITE_FINISHED) != EVENT_WRITE_FINISHED) {
                LOG.e("BLEReader", "   Raw_transmitApdu() recv unknown event, return_event=" + return_event[0]);
                return -44;
            }
        }

        // wait readable event
        LOG.d("BLEReader", "      wait readable");

        // The reply wait starts only after the last slice's write event has arrived, and it is
        // limited by timeout_ms.
        int ret = eventgroup_readable.Retrieve_Events(-1, return_event, timeout_ms);
        if (ret != 0) {
            LOG.e("BLEReader", "   Raw_transmitApdu() recv timeout, ret=-40");

            // 出现接收错误，表明连接出现问题，重新进入连接、探测模式
            if (config_auto_connect) {
                LOG.d("BLEReader", "   will reConnect");
                reConnect();
            }
            return -40;
        }

        if ((return_event[0] & EVENT_READABLE) != EVENT_READABLE) {
            LOG.e("BLEReader", "   Raw_transmitApdu() recv unknown event, return_event=" + return_event[0]);
            return -41;
        }

        // readable后去取数据送回给上层
        if (RApdu == null) {
            // Without an RApdu the reply is still awaited but left in the receive buffer, and 0 is
            // returned.
            return 0;
        }

        int rapdu_len = 0;
        // Both check modes drop the last received byte from the count that is copied out, so 10
        // readable bytes give rapdu_len 9; with no check mode, everything readable is copied.
        if (crc_mode == CRC_MODE_XOR) {
            // xor
            rapdu_len = UartRecvBuffer_getReadableLen() - 1;
        }
        else {
            if (crc_mode == CRC_MODE_LRC) {
                // lrc
                rapdu_len = UartRecvBuffer_getReadableLen() - 1;
            }
            else {
                // none: just read all
                rapdu_len = UartRecvBuffer_getReadableLen();
            }
        }

        // RApdu is filled only when it can hold the whole reply; otherwise nothing is copied and
        // the first rapdu_len buffered bytes are logged.
        if (rapdu_len > RApdu.length) {
            LOG.e("BLEReader", "   Raw_transmitApdu() recv buffer too small, buffer_len=" + RApdu.length + ", expect " + rapdu_len);
            LOG.e("BLEReader", "   UartRecvBuffer=" + PosUtils.bcdToString(UartRecvBuffer_getBuffer(), 0, rapdu_len));
            return -42;
        }

        System.arraycopy(UartRecvBuffer_getBuffer(), 0, RApdu, 0, rapdu_len);

        LOG.i("BLEReader", "   C<-- " + PosUtils.bcdToString(RApdu, 0, rapdu_len));

        return rapdu_len;
    }

    // cmd__MC_read
    private byte[] makeCAPDU_MC_Read(boolean bNeedEncryptIfforHID_UART, int starAddr, int ReadLen) {
        byte[] CApdu = null;

        try {
            if (device_model == DEVICE_MODEL_W1981) {
                if (ReadLen > 256) {
                    return null;
                }

                CApdu = new byte[5];

                CApdu[0] = 0x00;
                CApdu[1] = (byte) 0xB0;
                ByteUtil.makeShort(starAddr, CApdu, 2, CApdu.length);
                if (ReadLen == 256) {
                    CApdu[4] = (byte) 0x00;
                }
                else {
                    CApdu[4] = (byte) ReadLen;
                }
                return CApdu;
            }

            // Other models use a 6-byte form with a two-byte address and a two-byte length, and
            // INS B3 in place of B0 when the encrypt flag is set.
            CApdu = new byte[6];

            CApdu[0] = 0x00; // CLA

            if (bNeedEncryptIfforHID_UART) {
                CApdu[1] = (byte) 0xB3; // INS:   B0/B3
            }
            else {
                CApdu[1] = (byte)  0xB0; // INS:   B0/B3
            }

            ByteUtil.makeShort(starAddr, CApdu, 2, CApdu.length);

            ByteUtil.makeShort(ReadLen, CApdu, 4, CApdu.length);
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }

        return CApdu;
    }

    /**
     * Builds an AT88SC102 read where zone_ID picks a fixed command. Only zones 1, 4, 5 and 7 use
     * starAddr and ReadLen, and each is cut to one byte, so ReadLen 300 becomes 44. The other
     * zones ignore both arguments, which is why Verify_Space_Read_AT88SC102 is what checks a
     * caller's address and length for them. Zone ids outside 0 to 11 give null.
     */
    private byte[] makeCAPDU_MC_Read_AT88SC102(int zone_ID, int starAddr, int ReadLen) {
        byte[] CApdu = null;

        try {
            switch (zone_ID)
            {
                // 00B) ZONE=0 FZ
                case 0:
                    // - 固定读2bytes
                    CApdu = new byte[5]; // must be 5bytes
                    CApdu[0] = 0x00; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x00;
                    CApdu[4] = (byte) 0x02;
                    break;

                // 01) ZONE=1 PD
                case 1:
                    // no limit on cardtype
                    CApdu = new byte[6];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x02;
                    CApdu[4] = (byte) starAddr;
                    CApdu[5] = (byte) ReadLen;
                    break;

                // 02) ZONE=2 SC
                case 2:
                    // 固定读2bytes
                    CApdu = new byte[5]; // must be 5bytes
                    CApdu[0] = 0x00; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x00;
                    CApdu[4] = (byte) 0x03;
                    break;

                // 03) ZONE=3 SCAC
                case 3:
                    // no limit on cardtype
                    CApdu = new byte[5]; // must be 5bytes
                    CApdu[0] = 0x00; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x00;
                    CApdu[4] = (byte) 0x04;
                    break;

                // 06) ZONE=4 UM
                case 4:
                    // no limit on cardtype
                    CApdu = new byte[6];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x0E;
                    CApdu[4] = (byte) starAddr;
                    CApdu[5] = (byte) ReadLen;
                    break;

                // 04) ZONE=5 AZ1
                case 5:
                    // no limit on cardtype
                    CApdu = new byte[5];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x01;
                    CApdu[3] = (byte) starAddr;
                    CApdu[4] = (byte) ReadLen;
                    break;

                // 07) ZONE=6 EZ1
                case 6:
                    // 固定读6bytes
                    CApdu = new byte[4];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x03;
                    CApdu[3] = 0x01;
                    break;

                // 05) ZONE=7 AZ2
                case 7:
                    // no limit on cardtype
                    CApdu = new byte[5];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x02;
                    CApdu[3] = (byte) starAddr;
                    CApdu[4] = (byte) ReadLen;
                    break;

                // 08) ZONE=8 EZ2
                case 8:
                    // 固定读4bytes
                    CApdu = new byte[4];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x03;
                    CApdu[3] = 0x02;
                    break;

                // 09) ZONE=9 EC
                case 9:
                    // 固定读16bytes
                    CApdu = new byte[3];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x04;
                    break;

                // 10) ZONE=10 MTZ
                case 10:
                    // 固定读2bytes
                    CApdu = new byte[3];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x05;
                    break;

                // 11) ZONE=11 FUSE
                case 11:
                    // 固定读2bytes
                    CApdu = new byte[6];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x06;
                    CApdu[4] = 0x10;
                    CApdu[5] = 0x02;
                    break;
                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }

        return CApdu;
    }

    /**
     * Builds an SLE4442 read. cmdID 1 reads from address 0 with ReadLen cut to one byte and
     * ignores starAddr; cmdID 2 always asks for 4 bytes with P1 set to 1; any other id gives null.
     */
    private byte[] makeCAPDU_MC_Read_SLE4442(int cmdID, int starAddr, int ReadLen) {
        byte[] CApdu = null;

        try {
            switch (cmdID) {
                case 1:
                    CApdu = new byte[5];
                    CApdu[0] = (byte) 0x80; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00; // P1
                    CApdu[3] = 0x00; // P2
                    CApdu[4] = (byte) ReadLen;
                    break;

                case 2:
                    CApdu = new byte[5];
                    CApdu[0] = (byte) 0x00; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = (byte) 0x01; // P1
                    CApdu[3] = 0x00; // P2
                    CApdu[4] = (byte) 0x04; // Le must be 4
                    break;

                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }

        return CApdu;
    }

    /**
     * Builds an AT88SC1608 read. Zones 0 to 7 put the zone in P1 and the low byte of starAddr in
     * P2. For device_model 3 they use a one-byte Le, where 256 becomes 0x00 and anything larger
     * gives null; other models use a two-byte length. Zone 10 always reads 1 byte at address 0x80,
     * and zone 9 or any unlisted zone gives null.
     */
    private byte[] makeCAPDU_MC_Read_AT88SC1608(int zone, int starAddr, int ReadLen) {
        byte[] CApdu = null;

        try {
            switch (zone)
            {
                // zone=0~7
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    if (device_model == DEVICE_MODEL_W1981) {
                        if (ReadLen > 256) {
                            return null;
                        }

                        // no encrypt/decrpypt
                        CApdu = new byte[5];
                    }
                    else {
                        CApdu = new byte[6];
                    }

                    CApdu[0] = 0x0; // CLA
                    CApdu[1] = (byte) 0xB0; // INS: B0(读数据)

                    // The nested checks copy zone into P1 unchanged; for 0 to 7 the result equals
                    // (byte) zone.
                    if (zone == 0) {
                        CApdu[2] = 0x00;
                    }
                    else {
                        if (zone == 1) {
                            CApdu[2] = 0x01;
                        }
                        else {
                            if (zone == 2) {
                                CApdu[2] = 0x02;
                            }
                            else {
                                    if (zone == 3) {
                                        CApdu[2] = 0x03;
                                    }
                                    else {
                                        if (zone == 4) {
                                            CApdu[2] = 0x04;
                                        }
                                        else {
                                            if (zone == 5) {
                                                CApdu[2] = 0x05;
                                            }
                                            else {
                                                if (zone == 6) {
                                                    CApdu[2] = 0x06;
                                                }
                                                else {
                                                    if (zone == 7) {
                                                        CApdu[2] = 0x07;
                                                    }
                                                }
                                            }
                                        }
                                    }
                            }
                        }
                    }

                    CApdu[3] = (byte) starAddr;

                    if (device_model == DEVICE_MODEL_W1981) {
                        if (ReadLen == 256) {
                            CApdu[4] = (byte) 0x0;
                        }
                        else {
                            CApdu[4] = (byte) ReadLen;
                        }
                    }
                    else {
                        ByteUtil.makeShort(ReadLen, CApdu, 4, CApdu.length);
                    }
                    break;

                // zone=8
                case 8:
                    // no encrypt/decrpypt
                    if (device_model == DEVICE_MODEL_W1981) {
                        CApdu = new byte[5];
                    }
                    else {
                        CApdu = new byte[6];
                    }

                    // Zone 8 uses CLA 0x80 with P1 0. For device_model 3, ReadLen is a plain byte
                    // cast here without the 256 check, so 256 also ends up as 0x00.
                    CApdu[0] = (byte) 0x80; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00; // P1
                    CApdu[3] = (byte) starAddr;

                    if (device_model == DEVICE_MODEL_W1981) {
                        CApdu[4] = (byte) ReadLen;
                    }
                    else {
                        ByteUtil.makeShort(ReadLen, CApdu, 4, CApdu.length);
                    }
                    break;

                // no encrypt/decrpypt
                // ZONE=A, ADDRESS=0x80(fixed)
                case 10:
                    CApdu = new byte[6];
                    CApdu[0] = (byte) 0x80;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = (byte) 0x00;
                    CApdu[3] = (byte) 0x80;

                    // LEN={0x1}
                    ByteUtil.makeShort(1, CApdu, 4, CApdu.length);
                    break;

                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }


        return CApdu;
    }

    /**
     * When device_model is 3, WriteLen must be below 256. The APDU is WriteLen+5 bytes with a
     * one-byte Lc and an INS chosen by g_CardType, and bNeedEncryptIfforHID_UART is ignored; 4
     * data bytes give a 9-byte APDU. Any exception, such as a data_start or WriteLen that overruns
     * WriteData in arraycopy, is caught and turned into null.
     */
    private byte[] makeCAPDU_MC_Write(
            boolean bNeedEncryptIfforHID_UART,
            int starAddr,
            byte [] WriteData, int data_start, int WriteLen) {
        byte[] CApdu = null;

        try {
            if (device_model == DEVICE_MODEL_W1981) {
                if (WriteLen >= 256) {
                    LOG.e("BLEReader", "makeCAPDU_MC_Write, invalid write_len=" + WriteLen);
                    return null;
                }

                // no encrypt/decrpypt
                CApdu = new byte[WriteLen + 5];
                CApdu[0] = 0x00; // CLA
                switch (g_CardType) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        CApdu[1] = (byte) 0xD6;
                        break;

                    case 4:
                        CApdu[1] = (byte) 0xD0;
                        break;

                    default:
                        LOG.e("BLEReader", "makeCAPDU_MC_Write, unknown cardtype=" + g_CardType);
                        return null;
                }

                ByteUtil.makeShort(starAddr, CApdu, 2, CApdu.length);
                CApdu[4] = (byte) WriteLen;
                System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                return CApdu;
            }

            // Other models build WriteLen+6 bytes with a two-byte address and a two-byte length,
            // and INS D3 in place of D6 when the encrypt flag is set.
            CApdu = new byte[WriteLen + 6];

            CApdu[0] = 0x00; // CLA

            if (bNeedEncryptIfforHID_UART) {
                CApdu[1] = (byte) 0xD3; // INS:   D6/D3
            }
            else {
                CApdu[1] = (byte) 0xD6; // INS:   D6/D3
            }

            ByteUtil.makeShort(starAddr, CApdu, 2, CApdu.length);
            ByteUtil.makeShort(WriteLen, CApdu, 4, CApdu.length);
            System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }

        return CApdu;
    }

    /**
     * Builds an AT88SC102 write. Only zones 1, 4, 5, 7 and 10 produce a command; zones 0, 2, 3, 6,
     * 9 and 11 leave CApdu null, and ids outside 0 to 11 return null. Zones 1 and 4 fix P1 at 0
     * and use P2 0x02 or 0x0E, then append the address and length as single bytes. Zones 5 and 7
     * put the area in P1 and the address in P2.
     */
    private byte[] makeCAPDU_MC_Write_AT88SC102(
            int zone_ID,
            int starAddr,
            byte [] WriteData, int data_start, int WriteLen) {
        byte[] CApdu = null;
        try {
            switch (zone_ID) {
                // ZONE=0 FZ, not writable here
                case 0:
                    break;

                // 01B) ZONE=1 PD
                case 1:
                    CApdu = new byte[WriteLen+6];
                    CApdu[0] = 0x0;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x02;
                    CApdu[4] = (byte) starAddr;
                    CApdu[5] = (byte) WriteLen;
                    System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    break;

                // ZONE=2 SC, not writable here
                case 2:
                    break;

                // ZONE=3 SCAC, not writable here
                case 3:
                    break;

                // 06B) ZONE=4 UM
                case 4:
                    CApdu = new byte[WriteLen+6];
                    CApdu[0] = 0x0;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x0E ;
                    CApdu[4] = (byte) starAddr;
                    CApdu[5] = (byte) WriteLen;
                    System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    break;

                // 04B) ZONE=5 AZ1
                case 5:
                    // no encrypt/decrpypt
                    CApdu = new byte[WriteLen+5];
                    CApdu[0] = 0x0;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = 0x01;
                    CApdu[3] = (byte) starAddr;
                    CApdu[4] = (byte) WriteLen;
                    System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                    break;

                // ZONE=6 EZ1, not writable here
                case 6:
                    break;

                // 05B) ZONE=7 AZ2
                case 7:
                    // no encrypt/decrpypt
                    CApdu = new byte[WriteLen+5];
                    CApdu[0] = 0x0;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = 0x02;
                    CApdu[3] = (byte) starAddr;
                    CApdu[4] = (byte) WriteLen;
                    System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                    break;

                // ZONE=9 EC, not writable here
                case 9:
                    break;

                // ZONE=10 MTZ, writes the first 2 bytes of WriteData
                case 10:
                    // starAddr, data_start and WriteLen are not used; WriteData needs at least 2
                    // bytes, or the index error is caught and null is returned.
                    CApdu = new byte[5];
                    CApdu[0] = 0x00; // CLA
                    CApdu[1] = (byte) 0xD0; // INS
                    CApdu[2] = 0x03; // P1
                    CApdu[3] = WriteData[0];
                    CApdu[4] = WriteData[1];
                    break;

                // ZONE=11 FUSE, not writable here
                case 11:
                    break;

                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }
        return CApdu;
    }

    /**
     * Unlike the other builders there is no try/catch here, so a negative WriteLen or a data_start
     * that overruns WriteData throws to the caller. cmdID 1 puts the low byte of starAddr in P2
     * and uses CLA 0x80. cmdID 2 exists only for device_model 3, so other models get null, as does
     * any unknown id.
     */
    private byte[] makeCAPDU_MC_Write_SLE4442(
            int cmdID,
            int starAddr,
            byte [] WriteData, int data_start, int WriteLen) {
        byte[] CApdu = null;
        switch (cmdID) {
            case 1:
                CApdu = new byte[WriteLen+5];
                CApdu[0] = (byte) 0x80; // CLA
                CApdu[1] = (byte) 0xD6; // INS-write
                CApdu[2] = 0x00; // P1
                CApdu[3] = (byte) starAddr;
                CApdu[4] = (byte) WriteLen; // Lc is written len
                System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                break;

            case 2:
                if (device_model == DEVICE_MODEL_W1981) {
                    CApdu = new byte[WriteLen+5];

                    CApdu[0] = (byte) 0x00; // CLA
                    CApdu[1] = (byte) 0xD6; // INS-write
                    CApdu[2] = 0x01; // P1
                    CApdu[3] = (byte) 0x00; // P2
                    CApdu[4] = (byte) WriteLen; // Lc is written len
                    System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                }
                break;
        }

        return CApdu;
    }

    /**
     * Builds an AT88SC1608 write. Zones 0 to 7 follow the read layout with INS D0: device_model 3
     * gets a one-byte Lc and rejects WriteLen of 256 or more, and other models get a two-byte
     * length. Zones 8 and 10 always use the 6-byte header with CLA 0x80, whatever device_model is.
     */
    private byte[] makeCAPDU_MC_Write_AT88SC1608(
            int zone_ID,
            int starAddr,
            byte [] WriteData, int data_start, int WriteLen) {
        byte[] CApdu = null;
        try {
            switch (zone_ID) {
                // zone=0~7
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    if (device_model == DEVICE_MODEL_W1981) {
                        if (WriteLen >= 256) {
                            return null;
                        }

                        // no encrypt/decrpypt
                        CApdu = new byte[WriteLen + 5]; // no encrypt/decrpypt
                    }
                    else {
                        CApdu = new byte[WriteLen + 6]; // no encrypt/decrpypt
                    }

                    CApdu[0] = 0x0; // CLA
                    CApdu[1] = (byte) 0xD0; // INS-write

                    // As in the read builder, this just copies zone_ID into P1 for zones 0 to 7.
                    if (zone_ID == 0) {
                        CApdu[2] = 0x00;
                    }
                    else {
                        if (zone_ID == 1) {
                            CApdu[2] = 0x01;
                        }
                        else {
                            if (zone_ID == 2) {
                                CApdu[2] = 0x02;
                            }
                            else {
                                if (zone_ID == 3) {
                                    CApdu[2] = 0x03;
                                }
                                else {
                                    if (zone_ID == 4) {
                                        CApdu[2] = 0x04;
                                    }
                                    else {
                                        if (zone_ID == 5) {
                                            CApdu[2] = 0x05;
                                        }
                                        else {
                                            if (zone_ID == 6) {
                                                CApdu[2] = 0x06;
                                            }
                                            else {
                                                if (zone_ID == 7) {
                                                    CApdu[2] = 0x07;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    CApdu[3] = (byte) starAddr;

                    if (device_model == DEVICE_MODEL_W1981) {
                        CApdu[4] = (byte) WriteLen; // Lc is written len
                        System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                    }
                    else {
                        ByteUtil.makeShort(WriteLen, CApdu, 4, CApdu.length);
                        System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    }
                    break;

                // zone=8
                case 8:
                    // no encrypt/decrpypt
                    CApdu = new byte[WriteLen+6];
                    CApdu[0] = (byte) 0x80; // CLA
                    CApdu[1] = (byte) 0xD0; // INS-write
                    CApdu[2] = 0x00;
                    CApdu[3] = (byte) starAddr;
                    ByteUtil.makeShort(WriteLen, CApdu, 4, CApdu.length);
                    System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    break;

                // ZONE=A, ADDRESS=0x80(fixed)
                case 10:
                    // no encrypt/decrpypt
                    CApdu = new byte[WriteLen+6];
                    // Zone 10 fixes the address at 0x80 and the length field at 1, then copies
                    // WriteLen bytes from WriteData after the header.
                    CApdu[0] = (byte) 0x80;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = (byte) 0x00;
                    CApdu[3] = (byte) 0x80;
                    // LEN={0x1},
                    ByteUtil.makeShort(0x01, CApdu, 4, CApdu.length);
                    System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    break;

                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }
        return CApdu;
    }

    /**
     * Returns true with no further checks for zones 1, 4, 5 and 7. The fixed-size zones need
     * starAddr 0 and an exact ReadLen: 2 for zones 0, 2, 3, 10 and 11, 6 for zone 6, 4 for zone 8
     * and 16 for zone 9. Zone 6 with ReadLen 4 logs an error and returns false. Every case
     * returns, so no case falls through to the next.
     */
    private boolean Verify_Space_Read_AT88SC102(int zone_ID, int starAddr, int ReadLen) {
        switch (zone_ID)
        {
            // 00B) ZONE=0 FZ
            case 0:
                // 固定读2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for FZ, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }
            // 01) ZONE=1 PD
            case 1:
                // no limit on cardtype
                return true;
            // 02) ZONE=2 SC
            case 2:
                // 固定2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for SC, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }

            // 03) ZONE=3 SCAC
            case 3:
                // 固定read 2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for SCAC, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }
            // 06) ZONE=4 UM
            case 4:
                // no limit on cardtype
                return true;
            // 04) ZONE=5 AZ1
            case 5:
                // no limit on cardtype
                return true;
            // 07) ZONE=6 EZ1
            case 6:
                // 固定read 6bytes
                if (starAddr!=0 || ReadLen!=6) {
                    LOG.e("BLEReader", "   err:for EZ1, must be (start_address=0 and readlen=6)");
                    return false;
                }
                else {
                    return true;
                }
            // 05) ZONE=7 AZ2
            case 7:
                // no limit on cardtype
                return true;
            // 08) ZONE=8 EZ2
            case 8:
                // 固定read 4bytes
                if (starAddr!=0 || ReadLen!=4) {
                    LOG.e("BLEReader", "   err:for EZ2, must be (start_address=0 and readlen=4)");
                    return false;
                }
                else {
                    return true;
                }
            // 09) ZONE=9 EC
            case 9:
                // 固定read 16bytes
                if (starAddr!=0 || ReadLen!=16) {
                    LOG.e("BLEReader", "   err:for EC, must be (start_address=0 and readlen=16)");
                    return false;
                }
                else {
                    return true;
                }
            // 10) ZONE=A MTZ
            case 10:
                // 固定read 2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for MTZ, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }
            // 11) ZONE=B FUSE
            case 11:
                // 固定read 2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for FUSE, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }
        }

        // Reached only for a zone_ID outside 0 to 11, since every listed case returns.
        LOG.e("BLEReader", "   err:invalid zone");
        return false;
    }


    /*
     * Validates and dispatches memory-card reads and writes for several card types, with the path
     * chosen by device_model. The public MC_Read_* and MC_Write_* methods check zone and address rules
     * and build a command APDU with a makeCAPDU_* builder. They hand it to MC_Read_Raw or a write
     * counterpart, together with NAD 18 (0x12) and a crc_mode of 0, 1 or 2 picked from the
     * model. MC_Read_Raw sends the APDU, then turns the response's status word into a copied byte
     * count or a negative error code. Every result is an int: a non-negative byte count on success and
     * a negative code on any failure.
     */

    // Checks the requested read range against the AT88SC102 zone layout used by device model 3.
    private boolean Verify_Space_AT88SC102_W1981(int zone, int start_address, int read_len)
    {
        // Lengths of zero or below are rejected before any zone is looked at. Each zone then has a
        // fixed size n and accepts a start in [0, n-1] with start+len at most n. For example, zone
        // 5 (n=64) accepts start 60 with len 4 (end 64) but rejects len 5 (end 65).
        if(read_len <= 0) {
            LOG.e("BLEReader", "   err:read_len must > 0");
            return false;
        }
        switch(zone) {
            case 0:
                if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    LOG.e("BLEReader", "   err:for FZ, valid range [0,1]");
                    return false;
                }
                return true;
            case 1:
                if(start_address < 0 || start_address > 7 || start_address + read_len > 8) {
                    LOG.e("BLEReader", "   err:for IZ, valid range [0,7]");
                    return false;
                }
                return true;
            case 2:
                if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    LOG.e("BLEReader", "   err:for SC, valid range [0,1]");
                    return false;
                }
                return true;
            case 3:
                if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    LOG.e("BLEReader", "   err:for SCAC, valid range [0,1]");
                    return false;
                }
                return true;
            case 4:
                if(start_address < 0 || start_address > 7 || start_address + read_len > 8) {
                    LOG.e("BLEReader", "   err:for CPZ, valid range [0,7]");
                    return false;
                }
                return true;
            case 5:
                if(start_address < 0 || start_address > 63 || start_address + read_len > 64) {
                    LOG.e("BLEReader", "   err:for AZ1, valid range [0,63]");
                    return false;
                }
                return true;
            case 6:
                if(start_address < 0 || start_address > 5 || start_address + read_len > 6) {
                    LOG.e("BLEReader", "   err:for EZ1, valid range [0,5]");
                    return false;
                }
                return true;
            case 7:
                if(start_address < 0 || start_address > 63 || start_address + read_len > 64) {
                    LOG.e("BLEReader", "   err:for AZ2, valid range [0,63]");
                    return false;
                }
                return true;
            case 8:
                if(start_address < 0 || start_address > 3 || start_address + read_len > 4) {
                    LOG.e("BLEReader", "   err:for EZ1, valid range [0,3]");
                    return false;
                }
                return true;
            case 9:
                if(start_address < 0 || start_address > 15 || start_address + read_len > 16) {
                    LOG.e("BLEReader", "   err:for EZ1, valid range [0,15]");
                    return false;
                }
                return true;
            case 10:
                if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    LOG.e("BLEReader", "   err:for MTZ, valid range [0,1]");
                    return false;
                }
                return true;
            case 11:
                if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    LOG.e("BLEReader", "   err:for FUSE, valid range [0,1]");
                    return false;
                }
                return true;
            // Any zone outside 0..11 is rejected.
            default:
                LOG.e("BLEReader", "   err:invalid zone");
                return false;
        }
    }

    /**
     * Only zone 10 is constrained, and only to the exact request of start 0 with length 1. Every
     * other zone passes without a range check, so its limits are left to the card's status word.
     */
    private boolean Verify_Space_Read_AT88SC1608(int zone, int start_address, int read_len)
    {
        if(zone != 10) {
            return true;
        }
        if(start_address == 0 && read_len == 1) {
            return true;
        }
        LOG.e("BLEReader", "   err:for FZ, must be (start_address=0x00 and readlen=1)");
        return false;
    }

    /**
     * Decides writability by zone alone; start_address and write_len are looked at only for zone
     * 10 outside model 3. Model 3 permits zones 1 and 4 through 10 with no length rule. Other
     * models permit zones 1, 4, 5 and 7, and zone 10 only as start 0 with length 2.
     */
    private boolean Verify_Space_Write_AT88SC102(int zone, int start_address, int write_len)
    {
        if(device_model == DEVICE_MODEL_W1981) {
            switch(zone) {
                case 0:
                case 2:
                case 3:
                case 11:
                    return false;
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    return true;
                default:
                    LOG.e("BLEReader", "   err:invalid zone");
                    return false;
            }
        }
        switch(zone) {
            case 0:
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
            case 11:
                return false;
            case 1:
            case 4:
            case 5:
            case 7:
                return true;
            case 10:
                if(start_address == 0 && write_len == 2) {
                    return true;
                }
                LOG.e("BLEReader", "   err:for MTZ, must be (start_address=0 and readlen=2)");
                return false;
            default:
                LOG.e("BLEReader", "   err:invalid zone");
                return false;
        }
    }

    /**
     * Zone 8 must fit in a 128-byte window: start 0..127, length above 0 and start+len at most
     * 128. So start 120 with 8 bytes passes, while 9 bytes fails. Zone 10 must be exactly start 0
     * with length 1, and all other zones pass.
     */
    private boolean Verify_Space_Write_AT88SC1608(int zone, int start_address, int write_len)
    {
        if(zone == 8) {
            if(start_address < 0 || start_address > 127) {
                LOG.e("BLEReader", "   err:for CZ, start_address must in [0~127]");
                return false;
            }
            if(write_len <= 0) {
                LOG.e("BLEReader", "   err:for CZ, write_len must > 0");
                return false;
            }
            if(start_address + write_len > 128) {
                LOG.e("BLEReader", "   err:for CZ, space must be [0~127]");
                return false;
            }
            return true;
        }
        if(zone != 10) {
            return true;
        }
        if(start_address == 0 && write_len == 1) {
            return true;
        }
        LOG.e("BLEReader", "   err:for FZ, must be (start_address=0x00 and write_len=1)");
        return false;
    }

    /**
     * Every branch except model 2 reads through MC_Read_Common with tzZone=false and NAD 18. Only
     * crc_mode differs: 1 for model 3, 2 for model 7 and 0 for the rest.
     */
    public int MC_Read_AT24C02(int start_address, int read_len, byte[] out_data)
    {
        LOG.d("BLEReader", "MC_Read_AT24C02()");

        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_Read_AT24C02( start_address,  read_len,  out_data);
        }else if(device_model == DEVICE_MODEL_W1981) {
            return  MC_Read_Common(false, start_address, read_len, out_data,NAD , CRC_MODE_XOR);
        }else if(device_model == DEVICE_MODEL_W1983){
            return  MC_Read_Common(false, start_address, read_len, out_data,NAD , CRC_MODE_LRC);
        }else {
            return  MC_Read_Common(false, start_address, read_len, out_data);
        }
    }


    /*
     AT24c02 operations
     */
    private int CQCT_MC_Read_AT24C02(int start_address, int read_len, byte[] out_data)	{

        LOG.e("SYD_OTA", "   unsupported");
        return  -101;
    }

    /**
     * Returns the byte count copied into out_data (or the count available, when out_data is null)
     * or a negative code; -1 marks a parameter rejected here.
     */
    public int MC_Read_SLE4442(int zone, int start_address, int read_len, byte[] out_data)
    {
        LOG.d("BLEReader", "MC_Read_SLE4442()");
        LOG.d("BLEReader", "   zone="+zone+" ("+getZoneName(CARD_TYPE_SLE4442, zone)+")" );

        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_Read_SLE4442( zone,  start_address,  read_len,  out_data);
        }
        else if(zone == 0) {
            if(device_model == DEVICE_MODEL_W1981) {
                return MC_Read_Common(false,start_address, read_len, out_data,NAD, CRC_MODE_XOR);
            }else if(device_model == DEVICE_MODEL_W1983){
                return MC_Read_Common(false,start_address, read_len, out_data,NAD, CRC_MODE_LRC);
            }else {
                return MC_Read_Common(false,start_address, read_len, out_data);
            }
        }
        else if(zone == 1) {
            // Zone 1 only requires start 0; read_len is checked later by MC_Read_Raw (1..256).
            // Here only model 3 gets crc_mode 1, while model 7 takes the default overload with
            // crc_mode 0.
            if(start_address != 0) {
                LOG.e("BLEReader", "   err:for PZ, start_address must = 0");
                return -1;	
            }
            // A null builder result is not checked here; MC_Read_Raw returns -2 for it.
            byte[] capdu = makeCAPDU_MC_Read_SLE4442(zone, start_address, read_len);

            if(this.device_model == DEVICE_MODEL_W1981) {
                return MC_Read_Raw( capdu,start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS,NAD, CRC_MODE_XOR);
            }
            else {
                return MC_Read_Raw( capdu,start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS);
            }

        }
        else if(zone == 2) {
            if(start_address != 0) {
                LOG.e("BLEReader", "   err:for SZ, start_address must = 0");
                return -1;	
            }

            // Zone 2 must be read as exactly 4 bytes from address 0.
            if(read_len != 4) {
                LOG.e("BLEReader", "   err:for SZ, read_len must = 4");
                return -1;
            }
            byte[] capdu = makeCAPDU_MC_Read_SLE4442(zone, start_address, read_len);
            if(this.device_model == DEVICE_MODEL_W1981) {
                return MC_Read_Raw( capdu,start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS,NAD, CRC_MODE_XOR);
            }
            else if(this.device_model == DEVICE_MODEL_W1983) {
                return MC_Read_Raw( capdu,start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS,NAD, CRC_MODE_LRC);
            }
            else {
                return MC_Read_Raw( capdu,start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS);
            }
        }
        // TZ is not supported on device models 3 and 7
        else if(zone == 3) {
            if(this.device_model == DEVICE_MODEL_W1981) {
                LOG.e("BLEReader", "   err:TZ unsupported");
                return -1;
            }else if(this.device_model == DEVICE_MODEL_W1983){
                LOG.e("BLEReader", "   err:TZ unsupported");
                return -1;
            } else {
                // The only read call that passes tzZone=true to the read builder.
                return MC_Read_Common(true, start_address, read_len, out_data);
            }
        }

        // Any zone other than 0..3 ends here.
        LOG.e("BLEReader", "   err:invalid parameter, zone must be MZ,PZ,SZ");
        return -1;	
    }


    private int CQCT_MC_Read_SLE4442(int zone, int start_address, int read_len, byte[] out_data) {
        LOG.e("SYD_OTA", "   unsupported");
        return  -101;
    }


    /**
     * Defaults to NAD 18 and crc_mode 0 for models without a dedicated check mode.
     */
    private int MC_Read_Common(boolean tzZone, int start_address, int read_len, byte[] out_data) {
        return MC_Read_Common( tzZone,  start_address,  read_len, out_data,NAD, CRC_MODE_NONE);
    }
    /**
     * A null APDU from makeCAPDU_MC_Read returns -53, the same value MC_Read_Raw uses for status
     * 6700. The timeout is fixed at 4000.
     */
    private int MC_Read_Common(boolean tzZone, int start_address, int read_len, byte[] out_data,byte nad,int crc_mode) {
        byte[] capdu = makeCAPDU_MC_Read(tzZone, start_address,read_len);
        if(capdu == null)
            return -53;
        return  MC_Read_Raw(capdu, start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS,nad,crc_mode);	
    }

    //AT88SC102
    public int MC_Read_AT88SC102(int zone, int start_address, int read_len, byte[] out_data)
    {
        LOG.d("BLEReader", "MC_Read_AT88SC102()");
        LOG.d("BLEReader", "   zone="+zone+" ("+getZoneName(CARD_TYPE_AT88SC102, zone)+")" );

        if(this.device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_Read_AT88SC102( zone,  start_address,  read_len,  out_data);
        }
        // Model 3 validates against the W1981 zone table and maps (zone, start_address) to one
        // address with Convert_Address_AT88SC1608. It then reads through the common path with
        // crc_mode 1.
        if(this.device_model == DEVICE_MODEL_W1981) {
            if(Verify_Space_AT88SC102_W1981(zone, start_address, read_len) == false) {
                LOG.e("BLEReader", "   err:invalid parameter, verify read space failed.");
                return -1;
            }
            int out_len = MC_Read_Common(false, Convert_Address_AT88SC1608(zone, start_address) , read_len,out_data,NAD, CRC_MODE_XOR );
            // On success, out_data is passed in place to ConvertHelper.lsbmsb; a negative result
            // leaves it as MC_Read_Raw left it.
            if(out_len >= 0) {
                ConvertHelper.lsbmsb(out_data);
            }
            return out_len;
        }
        if(Verify_Space_Read_AT88SC102(zone, start_address, read_len) == false) {
            LOG.e("BLEReader", "   err:invalid parameter, verify read space failed.");
            return -1;
        }
        // Other models build a zone-specific APDU and use a timeout of 2000 rather than the 4000
        // used by the other read paths.
        byte[] capdu = makeCAPDU_MC_Read_AT88SC102(zone, start_address ,read_len);
        if(this.device_model == DEVICE_MODEL_W1983) {
            return MC_Read_Raw(capdu, start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS__MC_READ_AT88SC102,NAD, CRC_MODE_LRC );
        } else {
            return MC_Read_Raw(capdu, start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS__MC_READ_AT88SC102);
        }
    }

    private int CQCT_MC_Read_AT88SC102(int zone, int start_address, int read_len, byte[] out_data) {
        LOG.e("SYD_OTA", "   unsupported");
        return  -101;
    }

    //AT88SC1608
    public int MC_Read_AT88SC1608(int zone, int start_address, int read_len, byte[] out_data)
    {
        LOG.d("BLEReader", "MC_Read_AT88SC1608()");
        LOG.d("BLEReader", "   zone="+zone+" ("+getZoneName(CARD_TYPE_AT88SC1608, zone)+")" );

        if(this.device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_Read_AT88SC1608( zone,  start_address,  read_len,  out_data);
        }

        // Zone 10 is accepted only on models 1, 6 and 7. Model 2 has already been diverted above,
        // so every other model gets -1.
        if((zone == 10) && (this.device_model != DEVICE_MODEL_W1982L) 
                && (device_model != DEVICE_MODEL_W1012) && (device_model != DEVICE_MODEL_W1983)) {
            LOG.e("BLEReader", "   err: invalid parameter, FZ only supported by W1982L,W1012,W1983");
            return -1;
        }

        // Range rules apply to zone 10 only; other zones go straight to the builder.
        if(Verify_Space_Read_AT88SC1608(zone, start_address, read_len) == false) {
            LOG.e("BLEReader", "   err:invalid parameter, verify read space failed.");
            return -1;
        }
        byte[] capdu = makeCAPDU_MC_Read_AT88SC1608(zone, start_address, read_len);
        // Returns -53 on a null APDU, matching MC_Read_Common.
        if(capdu == null)
            return -53;

        if(this.device_model == DEVICE_MODEL_W1981) {
            return MC_Read_Raw( capdu,start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS,NAD, CRC_MODE_XOR);
        }
        else if(this.device_model == DEVICE_MODEL_W1983) {
            return MC_Read_Raw( capdu,start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS,NAD, CRC_MODE_LRC);
        }
        else {
            return MC_Read_Raw( capdu,start_address, read_len, out_data,DEFAULT_RECV_TIMEOUT_MS);
        }
    }

    private int CQCT_MC_Read_AT88SC1608(int zone, int start_address, int read_len, byte[] out_data)
    {
        LOG.e("SYD_OTA", "   unsupported");
        return  -101;	
    }


    private int MC_Read_Raw(byte[] capdu, int start_address, int read_len, byte[] out_data,int outtime)
    {
        return MC_Read_Raw(capdu, start_address, read_len,  out_data, outtime,NAD,CRC_MODE_NONE);
    }
    /**
     * The central read path for all card types. It validates the arguments, transmits, splits the
     * response into status word and data, and maps the status word to a result. Only 9000 counts
     * as success; every other status word becomes a negative code, and any exception becomes -50.
     */
    private int MC_Read_Raw(byte[] capdu, int start_address, int read_len, byte[] out_data,int outtime,byte nad,int crc_mode)
    {
        int ret = 0;
        byte[] sw = null;
        byte[] respData = null;

        LOG.d("BLEReader", "   start_address="+start_address);
        LOG.d("BLEReader", "   read_len="+read_len);

        // The checks run in this order, so a bad address or length returns -1 before the 256 cap
        // (-51) or a null APDU (-2) is considered.
        if(start_address < 0 || read_len <= 0) {
            LOG.e("BLEReader", "   err:invalid parameter, start_address or read_len");
            return -1;
        }

        if(read_len > 256) {
            LOG.e("BLEReader", "   err:invalid read_len="+read_len+" ,max value should be 256");
            return -51;
        }

        if(capdu == null) {
            LOG.e("BLEReader", "   err:invalid parameter, capdu=null");
            return -2;
        }

        try
        {
            // Makes room for read_len bytes plus two more; for the largest read of 256, that is
            // 258.
            byte[] response = new byte[read_len+2];
            // Model 7 uses W1983_ICC_Transmit and never passes nad or crc_mode; all other models
            // pass both to MC_transmitApdu.
            if(device_model == DEVICE_MODEL_W1983) {
                    ret =  W1983_ICC_Transmit(capdu, response,outtime, true);
            } else {
                ret = MC_transmitApdu(capdu, response, outtime, nad, crc_mode);
            }
            // The transmit result is used as the received length. A negative value is returned
            // unchanged, so transmit error codes reach the caller directly; zero bytes give -52.
            if(ret < 0) {
                LOG.e("BLEReader", "   err, transmit failed, ret="+ret);
                return ret;
            }

            // Both helpers are given ret, the received length, rather than the buffer size.
            sw = getICC_SW(response, ret);
            respData = getICC_Data(response, ret);

            if(sw == null) {
                LOG.e("BLEReader", "   err, sw=null");
                return -52;	
            }

            // 9000 is the only success status. The copy is capped at the smaller of the two
            // lengths: 16 data bytes into an 8-byte out_data copies and returns 8, while a null
            // out_data returns 16 without copying.
            if(sw[0] == (byte)0x90 && sw[1] == 0x00) {
                if(respData == null) {
                    LOG.e("BLEReader", "   err, sw=9000, but data=null");
                    return -58;
                }
                if(out_data == null) {
                    LOG.d("BLEReader", "   out_len="+respData.length);
                    return respData.length;	
                }
                else {
                    int out_len = 0;
                    if(respData.length <= out_data.length) {
                        out_len = respData.length;	
                    }
                    else {
                        out_len = out_data.length;	
                    }

                    System.arraycopy(respData, 0, out_data, 0, out_len);
                    return out_len;
                }
            }
            // The remaining status words map to fixed codes. Note that -101, -102 and -103 each
            // stand for more than one status word, so the code alone does not identify the status.
            if(sw[0] == (byte)0x67 && sw[1] == 0x00) {
                LOG.e("BLEReader", "   exceed the card predefined space, ret=-53");
                return -53;
            }
            if(sw[0] == (byte)0x69 && sw[1] == (byte)0x80) {
                LOG.e("BLEReader", "   invalid address, ret=-54");
                return -54;
            }

            if(sw[0] == (byte)0x69 && sw[1] == (byte)0x82) {
                LOG.e("BLEReader", "   Unsatisfactory security, ret=-55");
                return -55;
            }

            if(sw[0] == (byte)0x6A && sw[1] == (byte)0x86) {
                LOG.e("BLEReader", "   invalid P1P2, ret=-56");
                return -56;
            }
            // These four mappings apply only on model 3; on other models, 6D00, 82F0, 6200 and
            // 6201 fall through to -57.
            if(sw[0] == (byte)0x6D && sw[1] == (byte)0x00  && device_model == DEVICE_MODEL_W1981) {
                LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" ret=-102");
                return -102;
            }
            if(sw[0] == (byte)0x82 && sw[1] == (byte)0xF0  && device_model == DEVICE_MODEL_W1981) {
                LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" ,ret=-103");
                return -103;
            }
            if(sw[0] == (byte)0x62 && sw[1] == (byte)0x00 && device_model == DEVICE_MODEL_W1981) {
                /** 卡寻址失败(Card Not Found) */
                LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Card not Found),ret=-101");
                return -101;
            }
            if(sw[0] == (byte)0x62 && sw[1] == (byte)0x01 && device_model == DEVICE_MODEL_W1981) {
                /** 卡寻址失败(Card Not Found) */
                LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Card not Found),ret=-101");
                return -101;
            }
            // 9FFF maps to -101 on every model, and models 5 and 6 also log a hint about the card
            // mode.
            if(sw[0] == (byte)0x9F && sw[1] == (byte)0xFF) {
                /** 指令无法执行(Card Not Found) */
                LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Card not Found),ret=-101");
                if(device_model == DEVICE_MODEL_W1011 || device_model == DEVICE_MODEL_W1012)
                {
                    LOG.e("BLEReader", "!!! please check the BLECard changed to CardMode or not !!!");
                }
                return -101;
            }
            if(sw[0] == (byte)0xFF && sw[1] == (byte)0x01) {
                /** 指令无法执行(磁卡弹出) */
                LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Card Ejected),ret=-102");
                return -102;
            }
            if(sw[0] == (byte)0xFF && sw[1] == (byte)0x02) {
                /** 指令无法执行(异常)  ---》Card error code */
                LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Memory Card Instruct Exception),ret=-103");
                return -103;
            }
            // Covers any status word not matched above.
            LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" ,ret=-57");
            return -57;
        }
        catch(Exception ex)
        {
            // Any exception during transmit or parsing is reported as -50 after its stack trace is
            // printed.
            ex.printStackTrace();
            LOG.e("BLEReader", "   ret=-50");
            return -50;
        }
    }

    /**
     * Uses the same model dispatch as MC_Read_AT24C02, forwarding write_data, write_offset and
     * write_len unchanged.
     */
    public int MC_Write_AT24C02(int start_address, byte[] write_data, int write_offset, int write_len)
    {
        LOG.d("BLEReader", "MC_Write_AT24C02()");

        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_Write_AT24C02( start_address,  write_data,  write_offset,  write_len);
        }else if(device_model == DEVICE_MODEL_W1981) {
            return MC_Write_Common(false, start_address, write_data, write_offset, write_len,NAD, CRC_MODE_XOR);
        }else if(device_model == DEVICE_MODEL_W1983){
            return MC_Write_Common(false, start_address, write_data, write_offset, write_len,NAD, CRC_MODE_LRC);
        }else {
            return  MC_Write_Common(false, start_address, write_data, write_offset, write_len);
        }
    }

    private int CQCT_MC_Write_AT24C02(int start_address, byte[] write_data, int write_offset, int write_len)
    {
        LOG.e("SYD_OTA", "   unsupported");
        return  -101;	
    }

    /**
     * Writes zones 0, 1 and 3 only. Zone 2, readable above as a 4-byte area, is not handled here
     * and ends in -1.
     */
    public int MC_Write_SLE4442(int zone, int start_address, byte[] write_data, int write_offset, int write_len)
    {
        LOG.d("BLEReader", "MC_Write_SLE4442()");
        LOG.d("BLEReader", "   zone="+zone+" ("+getZoneName(CARD_TYPE_SLE4442, zone)+")" );

        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_Write_SLE4442( zone,  start_address,  write_data,  write_offset,  write_len);
        }
        else if(zone == 0) {
            if(this.device_model == DEVICE_MODEL_W1981) {
                return MC_Write_Common(false, start_address ,write_data,write_offset, write_len,NAD, CRC_MODE_XOR);
            }else if(this.device_model == DEVICE_MODEL_W1983) {
                return MC_Write_Common(false, start_address ,write_data,write_offset, write_len,NAD, CRC_MODE_LRC);
            }else {
                return  MC_Write_Common(false, start_address ,write_data,write_offset, write_len);
            }
        }else if(zone == 1) {
            // Zone 1 spans 32 bytes: start 28 with 4 bytes ends at 32 and passes, while 5 bytes
            // would end at 33 and is rejected. write_len itself is not checked for zero or below
            // here.
            if(start_address < 0 || start_address > 31) {
                LOG.e("BLEReader", "   err:invalid parameter, start_address");
                return -1;
            }
            if((start_address + write_len) > 32)  /* total card space: 256bits */
            {
                LOG.e("BLEReader", "   err:invalid parameter, (start_addres + write_len) can't larger than 32");
                return -1;
            }

            // Unlike the zone 1 read, this write gives model 7 crc_mode 2.
            byte[] capdu = makeCAPDU_MC_Write_SLE4442(zone, start_address, write_data, write_offset, write_len);
            if(this.device_model == DEVICE_MODEL_W1981) {
                return MC_Write_Raw( capdu,start_address,write_data,write_offset,write_len, DEFAULT_RECV_TIMEOUT_MS,NAD,CRC_MODE_XOR);
            }
            else if(this.device_model == DEVICE_MODEL_W1983) {
                return MC_Write_Raw( capdu,start_address,write_data,write_offset,write_len, DEFAULT_RECV_TIMEOUT_MS,NAD,CRC_MODE_LRC);
            }				
            else {
                return  MC_Write_Raw( capdu,start_address,write_data,write_offset,write_len, DEFAULT_RECV_TIMEOUT_MS);
            }
        }
        // TZ is not supported on device models 3 and 7
        else if(zone == 3) {
            if(this.device_model == DEVICE_MODEL_W1981) {
                LOG.e("BLEReader", "   err:TZ unsupported");
                return -1;
            }else if(this.device_model == DEVICE_MODEL_W1983){
                LOG.e("BLEReader", "   err:TZ unsupported");
                return -1;
            } else {
                 return MC_Write_Common(true, start_address ,write_data,write_offset, write_len);
            }
        }

        // Zone 2 and any zone outside 0..3 end here.
        LOG.e("BLEReader", "   err:invalid parameter, zone must be MZ,PZ");
        return -1;
    }

    private int CQCT_MC_Write_SLE4442(int zone, int start_address, byte[] write_data, int write_offset, int write_len) {
        LOG.e("SYD_OTA", "   unsupported");
        return  -101;
    }

    /**
     * Defaults to NAD 18 and crc_mode 0, delegating to the seven-argument MC_Write_Common.
     */
    private int MC_Write_Common(boolean tzZone, int start_address, byte[] write_data, int write_offset, int write_len) {
        return MC_Write_Common( tzZone,  start_address, write_data,  write_offset, write_len,NAD, CRC_MODE_NONE);
    }


    /*
     * Sends write, PIN-verify and PIN-update commands for AT88SC102, AT88SC1608 and SLE4442 memory
     * cards, choosing a path from the reader model held in device_model. The public write methods
     * check the target space, build a command APDU with a card-specific builder and pass it to
     * MC_Write_Raw. MC_Write_Raw checks the buffer, transmits over one of two transports and turns the
     * two status bytes into a negative error code. The PIN methods all delegate to
     * MC_OperatePIN_Common with numeric card and operation selectors. Every method returns 0 on
     * success and a negative code otherwise.
     */

    /**
     * 内部接口:构造写指令并写入存储卡
     *
     * @param flag
     *            传给makeCAPDU_MC_Write的标志
     * @param address
     *            写入地址
     * @param data
     *            写入数据缓存
     * @param offset
     *            写入数据偏移
     * @param length
     *            写入数据长度
     * @param nad
     *            传输的NAD字节
     * @param crc_mode
     *            校验字节模式
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    private int MC_Write_Common(boolean flag, int address, byte[] data, int offset, int length, byte nad, int crc_mode) {
        // A null CAPDU from the builder yields -66 before anything is sent, the same code
        // MC_Write_Raw returns for status 6700.
        byte[] capdu = makeCAPDU_MC_Write(flag, address, data, offset, length);
        if (capdu == null) {
            return -66;
        }
        // The timeout is fixed at 5000 ms, while the caller picks nad and crc_mode; for example,
        // model-3 AT88SC102 writes pass 0x12 and crc_mode 1.
        return MC_Write_Raw(capdu, address, data, offset, length, DEFAULT_RECV_TIMEOUT_MS__MC_WRITE, nad, crc_mode);
    }

    /**
     * 公有接口:AT88SC102卡写数据(注意:调用前请先确认卡已正确上电且响应了复位)
     *
     * @param zone
     *            区号
     * @param offset
     *            偏移地址
     * @param write_data
     *            写入数据缓存
     * @param data_offset
     *            写入数据偏移
     * @param write_len
     *            写入数据长度(1~256)
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_Write_AT88SC102(int zone, int offset, byte[] write_data, int data_offset, int write_len) {
        LOG.d("BLEReader", "MC_Write_AT88SC102()");

        // Model 2 returns the stub's -101 at once, without checking any argument.
        if (device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_Write_AT88SC102(zone, offset, write_data, data_offset, write_len);
        }

        byte[] capdu = null;
        // For model 3 the range is checked twice, first by the model-specific check and then by
        // the generic one, and either failure returns -1 before any copying.
        if (device_model == DEVICE_MODEL_W1981) {
            if(Verify_Space_AT88SC102_W1981(zone, offset, write_len) == false)
            {
                LOG.e("BLEReader", "   err:invalid parameter, verify write space failed.");
                return -1;
            }

            if (Verify_Space_Write_AT88SC102(zone, offset, write_len) == false) {
                LOG.e("BLEReader", "   err:invalid parameter, verify write space failed");
                return -1;
            }

            // Zone and offset are folded into one address, and the copied buffer starts at index
            // 0, which is why offset 0 is passed on below.
            int addr = Convert_Address_AT88SC1608(zone, offset);
            byte temp[];
            // Copying into a fresh array keeps lsbmsb from touching the caller's buffer. A bad
            // range fails here with -7 before MC_Write_Raw can report -62; for example, a 4-byte
            // write_data with data_offset 2 and write_len 4 makes arraycopy throw.
            try {
                temp = new byte[write_len];
                System.arraycopy(write_data, data_offset, temp, 0, write_len);
                ConvertHelper.lsbmsb(temp);
            }catch (Exception e)
            {
                e.printStackTrace();
                return -7;
            }
            // The flag false goes to makeCAPDU_MC_Write, and the command goes out with NAD 0x12
            // and crc_mode 1.
            return MC_Write_Common(false, addr, temp, 0, write_len, NAD, CRC_MODE_XOR);
        }

        // All models other than 2 and 3 get only the generic space check.
        if (Verify_Space_Write_AT88SC102(zone, offset, write_len) == false) {
            LOG.e("BLEReader", "   err:invalid parameter, verify write space failed");
            return -1;
        }

        // 构造CAPDU指令(AT88SC102)
        capdu = makeCAPDU_MC_Write_AT88SC102(zone, offset, write_data, data_offset, write_len);

        // capdu is not checked for null here; a null reaches MC_Write_Raw, which returns -2. Model
        // 7 sends with crc_mode 2, and the short overload with crc_mode 0, both with NAD 0x12.
        if(device_model == DEVICE_MODEL_W1983) {
            return MC_Write_Raw(capdu, offset, write_data, data_offset, write_len, DEFAULT_RECV_TIMEOUT_MS__MC_WRITE_AT88SC102, NAD ,CRC_MODE_LRC);
        } else {
            return MC_Write_Raw(capdu, offset, write_data, data_offset, write_len, DEFAULT_RECV_TIMEOUT_MS__MC_WRITE_AT88SC102);
        }
    }

    /**
     * Logs and returns -101 without using its arguments. MC_Write_Raw also returns -101 for
     * card-not-found status words.
     */
    private int CQCT_MC_Write_AT88SC102(int zone, int address, byte[] write_data, int data_offset, int write_len) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:AT88SC1608卡写数据(注意:调用前请先确认卡已正确上电且响应了复位)
     *
     * @param zone
     *            区号(8:CZ;10:FZ)
     * @param address
     *            偏移地址
     * @param write_data
     *            写入数据缓存
     * @param data_offset
     *            写入数据偏移
     * @param write_len
     *            写入数据长度(1~256)
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_Write_AT88SC1608(int zone, int address, byte[] write_data, int data_offset, int write_len) {
        LOG.d("BLEReader", "MC_Write_AT88SC1608()");

        if (device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_Write_AT88SC1608(zone, address, write_data, data_offset, write_len);
        }

        // 仅 W1982L、W1012、W1983 支持CZ/FZ写入
        if (zone == 8 || zone == 10) {
            switch (device_model) {
                case DEVICE_MODEL_W1982L:
                case DEVICE_MODEL_W1012:
                case DEVICE_MODEL_W1983:
                    break;
                default:
                    LOG.e("BLEReader", "   err: invalid parameter, CZ/FZ only supported by W1982L, W1012, W1983");
                    return -1;
            }
        }

        if (Verify_Space_Write_AT88SC1608(zone, address, write_len) == false) {
            LOG.e("BLEReader", "   err:invalid parameter, verify write space failed");
            return -1;
        }

        // 构造CAPDU指令(AT88SC1608)
        byte[] capdu = makeCAPDU_MC_Write_AT88SC1608(zone, address, write_data, data_offset, write_len);
        // As in MC_Write_Common, a CAPDU that could not be built returns -66 before any
        // transmission.
        if(capdu == null) {
            return -66;
        }

        // The crc_mode is 1 for model 3, 2 for model 7 and 0 for every other model, always with
        // NAD 0x12. Unlike the AT88SC102 path, model 3 data is sent without lsbmsb reordering.
        if(device_model == DEVICE_MODEL_W1981) {
            return MC_Write_Raw(capdu, address, write_data, data_offset, write_len, DEFAULT_RECV_TIMEOUT_MS__MC_WRITE, NAD ,CRC_MODE_XOR);
        } else if(device_model == DEVICE_MODEL_W1983) {
            return MC_Write_Raw(capdu, address, write_data, data_offset, write_len, DEFAULT_RECV_TIMEOUT_MS__MC_WRITE, NAD ,CRC_MODE_LRC);
        } else {
            return MC_Write_Raw(capdu, address, write_data, data_offset, write_len, DEFAULT_RECV_TIMEOUT_MS__MC_WRITE);
        }
    }

    /**
     * Model-2 stub that returns -101 without using its arguments.
     */
    private int CQCT_MC_Write_AT88SC1608(int zone, int address, byte[] write_data, int data_offset, int write_len) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 内部接口:存储卡写数据
     *
     * @param capdu
     *            CAPDU指令报文
     * @param write_address
     *            写入地址
     * @param write_data
     *            写入数据缓存
     * @param data_offset
     *            写入数据偏移
     * @param write_len
     *            写入数据长度(1~256)
     * @param timeout
     *            超时时间(单位:毫秒)
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    private int MC_Write_Raw(byte[] capdu, int write_address, byte[] write_data,
                             int data_offset, int write_len, int timeout) {
        // Defaults to NAD 0x12 and crc_mode 0, the path for models without a dedicated check mode.
        return MC_Write_Raw(capdu, write_address, write_data,
                data_offset, write_len, timeout, NAD ,CRC_MODE_NONE);
    }
    /**
     * The checks run in order and the first failure wins, so a null write_data with write_len 300
     * returns -1, not -61. Example of the buffer check: data_offset 10 and write_len 8 on a
     * 16-byte buffer gives 18 > 16, so -62.
     */
    private int MC_Write_Raw(byte[] capdu, int write_address, byte[] write_data,
                             int data_offset, int write_len, int timeout, byte nad, int crc_mode) {
        LOG.d("BLEReader", "   write_data="
                + PosUtils.bcdToString(write_data, data_offset, write_len));
        LOG.d("BLEReader", "   write_len=" + write_len);

        if (write_address < 0 || write_data == null || data_offset < 0
                || write_len <= 0) {
            LOG.e("BLEReader", "   err:invalid parameter, start_address or write_data or data_offset or write_len");
            return -1;
        } else if (write_len > 256) {
            LOG.e("BLEReader", "   err:invalid write_len=" + write_len
                    + " ,max value should be 256");
            return -61;
        } else if ((data_offset + write_len) > write_data.length) {
            // 写入数据超过写入缓存有效范围
            LOG.e("BLEReader", "   err:invalid write_data, exceed the valid range");
            return -62;
        } else if (capdu == null) {
            LOG.e("BLEReader", "   err:invalid parameter, capdu=null");
            return -2;
        }

        // sw is a two-byte buffer handed to the transport, and ret is the transport's result,
        // which getICC_SW and getICC_Data read later.
        int ret = 0;
        byte[] sw = new byte[2];
        try {

            // Model 7 goes through W1983_ICC_Transmit with true as the last argument, and every
            // other model goes through MC_transmitApdu with the given nad and crc_mode. An
            // exception from either one ends in the catch block with -60.
            if(device_model == DEVICE_MODEL_W1983){
                ret = W1983_ICC_Transmit(capdu, sw, timeout, true);
            } else {
                ret = MC_transmitApdu(capdu, sw, timeout, nad, crc_mode);
            }

            // A negative result is returned as it is, so the transport's own codes reach the
            // caller unchanged; zero bytes carry no status word and end in -63 below.
            if (ret < 0) {
                LOG.e("BLEReader", "   err, transmit failed, ret=" + ret);
                return ret;
            }

            // The status and any response data are both taken from sw and ret. Response data only
            // triggers a warning log and never changes the result.
            byte sw_array[] = getICC_SW(sw, ret);
            byte[] data = getICC_Data(sw, ret);

            if(data != null){
                LOG.w("BLEReader", "   why it returned data?? should be sw only");
            }

            // Without status words the result is -63. After that, each known status maps to one
            // code; for example, 9000 gives 0 and 6982 gives -67.
            if (sw_array == null) {
                LOG.e("BLEReader", "   err, sw=null");
                return -63;
            } else if (sw_array[0] == (byte) 0x90 && sw_array[1] == (byte) 0x00) {
                LOG.d("BLEReader", "   ret=0, write successful");
                return 0;
            } else if (sw_array[0] == (byte) 0x67 && sw_array[1] == (byte) 0x00) {
                // 读写数据超过卡内所预定义的空间
                LOG.e("BLEReader", "   exceed the card predefined space, ret=-66");
                return -66;
            } else if (sw_array[0] == (byte) 0x69 && sw_array[1] == (byte) 0x82) {
                // 安全状态不满足
                LOG.e("BLEReader", "   Unsatisfactory security, ret=-67");
                return -67;
            } else if (sw_array[0] == (byte) 0x69 && sw_array[1] == (byte) 0x85) {
                // 位写保护限制
                LOG.e("BLEReader", "   Bit Write Protection, ret=-68");
                return -68;
            } else if ((sw_array[0] == (byte) 0x6A && sw_array[1] == (byte) 0x80)) {
                // data和protected_data数据不匹配错误
                LOG.e("BLEReader", "   unmatch of the data and protected_data , ret=-69");
                return -69;
            } else if ((sw_array[0] == (byte) 0x6A && sw_array[1] == (byte) 0x86)) {
                // 参数P1P2错误
                LOG.e("BLEReader", "   invalid P1P2, ret=-70");
                return -70;
            } else if (sw_array[0] == (byte) 0x6F && sw_array[1] == (byte) 0xF0)// ret=0x6FF0 comm timeout
            {
                LOG.e("BLEReader", "   comm timeout, ret=-65");
                return -65;
            }else if (sw_array[0] == (byte) 0x6D && sw_array[1] == (byte) 0x00 && device_model == DEVICE_MODEL_W1981)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" ret=-102");
                return -102;
            }else if (sw_array[0] == (byte) 0x82 && sw_array[1] == (byte) 0xF0 && device_model == DEVICE_MODEL_W1981)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" ,ret=-103");
                return -103;
            }else if (sw_array[0] == (byte) 0x62 && sw_array[1] == (byte) 0x00 && device_model == DEVICE_MODEL_W1981)// ret=0x6200 not found
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Card not Found),ret=-101");
                return -101;
            }else if (sw_array[0] == (byte) 0x62 && sw_array[1] == (byte) 0x01 && device_model == DEVICE_MODEL_W1981)// ret=0x6201 not found
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Card not Found),ret=-101");
                return -101;
            }else if (sw_array[0] == (byte) 0x9F && sw_array[1] == (byte) 0xFF)// ret=0x9FFF not found
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Card not Found),ret=-101");
                if(device_model == DEVICE_MODEL_W1011 || device_model == DEVICE_MODEL_W1012){
                    LOG.e("BLEReader","!!! please check the BLECard changed to CardMode or not !!!");
                }
                return -101;
            }else if (sw_array[0] == (byte) 0xFF && sw_array[1] == (byte) 0x01)// ret=0xFF01 card ejected
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Card Ejected),ret=-102");
                return -102;
            }else if (sw_array[0] == (byte) 0xFF && sw_array[1] == (byte) 0x02)// ret=0xFF02 memory card instruct exception
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Memory Card Instruct Exception),ret=-103");
                return -103;
            } else {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" ,ret=-64");
                return -64;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e("BLEReader", "   ret=-60");
            return -60;
        }
    }

    /**
     * 公有接口:AT88SC102卡验证PIN
     *
     * @param pin_zone
     *            验证的区域
     * @param pin_data
     *            PIN码存储缓存
     * @param pinTryCounter
     *            输出结果
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_VerifyPIN_AT88SC102(int pin_zone, byte[] pin_data, int[] pinTryCounter) {
        LOG.d("BLEReader", "MC_VerifyPIN_AT88SC102()");

        // Model 3 copies the PIN and reorders its bits, and the length is read from pin_data
        // inside the try, so a null PIN returns -7.
        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_VerifyPIN_AT88SC102(pin_zone, pin_data, pinTryCounter);
        } else if(device_model == DEVICE_MODEL_W1981) {

            byte temp[];
            try{
                temp = new byte[pin_data.length];
                System.arraycopy(pin_data, 0, temp, 0, pin_data.length);
                ConvertHelper.lsbmsb(temp);
            }catch (Exception e)
            {
                e.printStackTrace();
                return -7;
            }
            // The first argument picks the card (4 here, 3 for AT88SC1608, 1 for SLE4442), and the
            // second picks the operation (1 for verify, 2 for update).
            return MC_OperatePIN_Common(CARD_TYPE_AT88SC102, OPERATE_PIN_MODE_VERIFY, 2, pin_zone, temp, pinTryCounter);
        } else {
            // All other models pass the caller's array unchanged.
            return MC_OperatePIN_Common(CARD_TYPE_AT88SC102, OPERATE_PIN_MODE_VERIFY, 2, pin_zone, pin_data, pinTryCounter);
        }
    }

    /**
     * Model-2 stub that returns -101 without using its arguments.
     */
    private int CQCT_MC_VerifyPIN_AT88SC102(int pin_zone, byte[] pin_data, int[] pinTryCounter) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:AT88SC1608卡验证PIN
     *
     * @param pin_id
     *            PIN ID
     * @param key_zone
     *            密钥存储区域
     * @param pin_data
     *            PIN码存储缓存
     * @param pinTryCounter
     *            输出结果
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_VerifyPIN_AT88SC1608(int pin_id, int key_zone, byte[] pin_data, int[] pinTryCounter) {
        LOG.d("BLEReader", "MC_VerifyPIN_AT88SC1608()");

        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_VerifyPIN_AT88SC1608(pin_id, key_zone, pin_data, pinTryCounter);
        } else {
            // key_zone and pin_id go into the third and fourth positions. No model reorders the
            // bits, unlike the AT88SC102 path.
            return MC_OperatePIN_Common(CARD_TYPE_AT88SC1608, OPERATE_PIN_MODE_VERIFY, key_zone, pin_id, pin_data, pinTryCounter);
        }
    }

    private int CQCT_MC_VerifyPIN_AT88SC1608(int pin_id, int key_zone, byte[] pin_data, int[] pinTryCounter) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:SLE4442卡验证PIN
     *
     * @param pin_code
     *            PIN码存储缓存
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_VerifyPIN_SLE4442(byte[] pin_code, int[] pinTryCounter) {
        LOG.d("BLEReader", "MC_VerifyPIN_SLE4442()");

        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_VerifyPIN_SLE4442(pin_code, pinTryCounter);
        } else {
            // The zone arguments are fixed at 2 and 2, and the caller's pinTryCounter array is
            // passed through to collect the result.
            return MC_OperatePIN_Common(CARD_TYPE_SLE4442, OPERATE_PIN_MODE_VERIFY, 2, 2, pin_code, pinTryCounter);
        }
    }

    private int CQCT_MC_VerifyPIN_SLE4442(byte[] pin_code, int[] pinTryCounter) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:AT88SC102卡更新PIN
     *
     * @param pin_zone
     *            更新的区域
     * @param pin_data
     *            PIN码存储缓存
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_UpdatePIN_AT88SC102(int pin_zone, byte[] pin_data) {
        LOG.d("BLEReader", "MC_UpdatePIN_AT88SC102()");

        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_UpdatePIN_AT88SC102(pin_zone, pin_data);
        } else if(device_model == DEVICE_MODEL_W1981) {

            byte temp[];
            try{
                temp = new byte[pin_data.length];
                System.arraycopy(pin_data, 0, temp, 0, pin_data.length);
                ConvertHelper.lsbmsb(temp);
            }catch (Exception e)
            {
                e.printStackTrace();
                return -7;
            }
            // Update passes null in place of the pinTryCounter output array, and model 3 uses the
            // same copy-and-reorder step as verify.
            return MC_OperatePIN_Common(CARD_TYPE_AT88SC102, OPERATE_PIN_MODE_UPDATE, 2, pin_zone, temp, null);
        }else {
            return MC_OperatePIN_Common(CARD_TYPE_AT88SC102, OPERATE_PIN_MODE_UPDATE, 2, pin_zone, pin_data, null);
        }
    }

    private int CQCT_MC_UpdatePIN_AT88SC102(int pin_zone, byte[] pin_data) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:AT88SC1608卡更新PIN
     *
     * @param pin_id
     *            PIN ID
     * @param key_zone
     *            密钥存储区域
     * @param pin_data
     *            PIN码存储缓存
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_UpdatePIN_AT88SC1608(int pin_id, int key_zone, byte[] pin_data) {
        LOG.d("BLEReader", "MC_UpdatePIN_AT88SC1608()");

        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_UpdatePIN_AT88SC1608(pin_id, key_zone, pin_data);
        } else {
            // Same argument layout as verify with operation 2 and no output array.
            return MC_OperatePIN_Common(CARD_TYPE_AT88SC1608, OPERATE_PIN_MODE_UPDATE, key_zone, pin_id, pin_data, null);
        }
    }

    private int CQCT_MC_UpdatePIN_AT88SC1608(int pin_id, int key_zone, byte[] pin_data) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:SLE4442卡更新PIN
     *
     * @param pin_code
     *            PIN码存储缓存
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_UpdatePIN_SLE4442(byte[] pin_code) {
        LOG.d("BLEReader", "MC_UpdatePIN_SLE4442()");

        if(device_model == DEVICE_MODEL_CQCT) {
            return CQCT_MC_UpdatePIN_SLE4442(pin_code);
        } else {
            // Uses the same fixed 2 and 2 as the SLE4442 verify, but with operation 2 and a null
            // output array.
            return MC_OperatePIN_Common(CARD_TYPE_SLE4442, OPERATE_PIN_MODE_UPDATE, 2, 2, pin_code, null);
        }
    }

    private int CQCT_MC_UpdatePIN_SLE4442(byte[] pin_code) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }


    /*
     * Drives a Bluetooth LE card reader in two areas that share the device_model and callback fields.
     * The first checks and changes PINs on memory cards and reads their remaining attempt counts. It
     * builds a short command, sends it over the transport that matches device_model, and turns the
     * two-byte status word into 0 or a negative error code. The second is a firmware-update state
     * machine. OTA_Process_init resets its counters, the start methods compute a 16-bit byte sum of
     * all_flash_data, and OTA_Process_doing moves one step per reply according to actionType. Final
     * states reach the listener through callback_ota, which also removes the GATT broadcast receiver.
     */

    /**
     * Verifies (pin_mode 1) or modifies (pin_mode 2) a PIN on a memory card and returns 0 when the
     * card answers 9000. Each card_type and zone pair takes a fixed PIN length, and any invalid
     * input returns -1 before anything is sent. A negative transport result is passed back
     * unchanged, a reply without a status word gives -71, and each known status word maps to its
     * own negative code. For 63Cx, the retry count x is copied into pinTryCounter[0]. Any
     * exception returns -50.
     */
    private int MC_OperatePIN_Common(int card_type, int pin_mode, int step, int pin_sector, byte[] pin, int[] pinTryCounter)
    {
        int ret;

        LOG.d("BLEReader", "   zone=" + pin_sector + " (" + getZoneName(card_type, pin_sector) + ")");
        // The log label differs only for card_type 4; both branches log the PIN's length, never
        // the PIN itself.
        if (card_type == CARD_TYPE_AT88SC102)
        {
            LOG.d("BLEReader", "   pin(MSB) length=" + (pin == null ? null : pin.length));
        }
        else
        {
            LOG.d("BLEReader", "   pin length=" + (pin == null ? null : pin.length));
        }

        // pin_mode: 1 = verify, 2 = modify
        if ((pin_mode != OPERATE_PIN_MODE_VERIFY) && (pin_mode != OPERATE_PIN_MODE_UPDATE))
        {
            LOG.e("BLEReader", "   err:invalid operate mode");
            return -1;
        }

        if (pin == null)
        {
            LOG.e("BLEReader", "   err:invalid parameter, pin is null");
            return -1;
        }

        byte[] cmd;
        // Instruction byte 0x20 verifies and 0x24 modifies for every card type, matching the ISO
        // 7816 VERIFY and CHANGE REFERENCE DATA codes.
        if (card_type == CARD_TYPE_AT88SC102)
        {
            // The W1981 takes a five-byte header of class, ins, p1, p2 and length, and accepts
            // only zone 2 with a 2-byte PIN. Example: verifying 12 34 sends 00 20 00 00 02 12 34.
            if (device_model == DEVICE_MODEL_W1981)//W1981
            {
                //zone
                if (pin_sector != 2)
                {
                    LOG.e("BLEReader", "   err:invalid parameter, zone must be SC for W1981");
                    return -1;
                }

                if (pin.length != 2)
                {
                    LOG.e("BLEReader", "   err:invalid parameter, for SC, pin length must be 2");
                    return -1;
                }

                cmd = new byte[pin.length + 5];
                cmd[0] = (byte)0x00;      //class
                if (pin_mode == OPERATE_PIN_MODE_VERIFY)
                {
                    cmd[1] = (byte)0x20;  //ins
                }
                else if (pin_mode == OPERATE_PIN_MODE_UPDATE)
                {
                    cmd[1] = (byte)0x24;  //ins
                }
                cmd[2] = (byte)0x00;      //param1
                cmd[3] = (byte)0x00;      //param2
                cmd[4] = (byte)pin.length;//lengh
                System.arraycopy(pin, 0, cmd, 5, pin.length);   //data
            }
            else
            {
                // Other readers take a four-byte header in which the third byte selects the PIN
                // slot: zone 2 gives slot 0 (2 bytes), zone 6 gives slot 1 (6 bytes), zone 8 gives
                // slot 2 (4 bytes). Example: verifying a 6-byte PIN in zone 6 sends 00 20 01 06
                // followed by the six PIN bytes.
                int slot;
                //zone
                if (pin_sector == 2)
                {
                    slot = 0;
                    if (pin.length != 2)
                    {
                        LOG.e("BLEReader", "   err:invalid parameter, for SC, pin length must be 2");
                        return -1;
                    }
                }
                else if (pin_sector == 6)
                {
                    slot = 1;
                    if (pin.length != 6)
                    {
                        LOG.e("BLEReader", "   err:invalid parameter, for EZ1, pin length must be 6");
                        return -1;
                    }
                }
                else if (pin_sector == 8)
                {
                    slot = 2;
                    if (pin.length != 4)
                    {
                        LOG.e("BLEReader", "   err:invalid parameter, for EZ2, pin length must be 4");
                        return -1;
                    }
                }
                else
                {
                    LOG.e("BLEReader", "   err:invalid parameter, zone must be SC,EZ1,EZ2");
                    return -1;
                }

                cmd = new byte[pin.length + 4];
                cmd[0] = (byte)0x00;    //class
                if (pin_mode == OPERATE_PIN_MODE_VERIFY)
                {
                    cmd[1] = (byte)0x20;  //ins
                }
                else if (pin_mode == OPERATE_PIN_MODE_UPDATE)
                {
                    cmd[1] = (byte)0x24;  //ins
                }
                cmd[2] = (byte)slot;
                cmd[3] = (byte)pin.length;  //lengh
                System.arraycopy(pin, 0, cmd, 4, pin.length);   //data
            }
        }
        else if (card_type == CARD_TYPE_SLE4442)
        {
            //zone
            if (pin_sector != 2)
            {
                LOG.e("BLEReader", "   err:invalid parameter, zone must be SZ");
                return -1;
            }

            if (pin.length != 3)
            {
                LOG.e("BLEReader", "   err:invalid parameter, for SZ, pin length must be 3");
                return -1;
            }

            // Same five-byte layout as the W1981 branch, with a 3-byte PIN and p1 and p2 both
            // zero.
            cmd = new byte[pin.length + 5];
            cmd[0] = (byte)0x00;      //class
            if (pin_mode == OPERATE_PIN_MODE_VERIFY)
            {
                cmd[1] = (byte)0x20;  //ins
            }
            else if (pin_mode == OPERATE_PIN_MODE_UPDATE)
            {
                cmd[1] = (byte)0x24;  //ins
            }
            cmd[2] = (byte)0x00;
            cmd[3] = (byte)0x00;
            cmd[4] = (byte)pin.length;  //lengh
            System.arraycopy(pin, 0, cmd, 5, pin.length);   //data
        }
        else if (card_type == CARD_TYPE_AT88SC1608)
        {
            if (pin.length != 3)
            {
                LOG.e("BLEReader", "   err:invalid parameter, pin length must be 3");
                return -1;
            }

            //zone
            int slot;
            // Zones 0 to 7 map straight to slots 0 to 7; every other zone is rejected before a
            // command is built.
            switch (pin_sector)
            {
                case 0:
                    slot = 0;
                    break;

                case 1:
                    slot = 1;
                    break;

                case 2:
                    slot = 2;
                    break;

                case 3:
                    slot = 3;
                    break;

                case 4:
                    slot = 4;
                    break;

                case 5:
                    slot = 5;
                    break;

                case 6:
                    slot = 6;
                    break;

                case 7:
                    slot = 7;
                    break;

                default:
                    LOG.e("BLEReader", "   err:invalid parameter, zone can't be CZ or FZ");
                    return -1;
            }

            cmd = new byte[pin.length + 5];
            cmd[0] = (byte)0x00;    //class
            if (pin_mode == OPERATE_PIN_MODE_VERIFY)
            {
                cmd[1] = (byte)0x20;  //ins
            }
            else if (pin_mode == OPERATE_PIN_MODE_UPDATE)
            {
                cmd[1] = (byte)0x24;  //ins
            }
            // Any nonzero step is sent as p1 = 01, so callers only get two distinct steps.
            if (step == 0)
            {
                cmd[2] = (byte)0x00;      //p1, first step :00
            }
            else
            {
                cmd[2] = (byte)0x01;      //p1, second step :01
            }

            // Verify addresses slot+1 and modify addresses the slot itself. Example: verifying
            // zone 3 in the second step sends 00 20 01 04 03 followed by the PIN.
            if (pin_mode == OPERATE_PIN_MODE_VERIFY)
            {
                cmd[3] = (byte)(slot + 1);//p2,zone+1
            }
            else if (pin_mode == OPERATE_PIN_MODE_UPDATE)
            {
                cmd[3] = (byte)slot;      //p2,zone
            }

            // Hard-coded to 3, which is safe because the PIN length was already checked to be 3.
            cmd[4] = (byte)0x03;  //lengh
            System.arraycopy(pin, 0, cmd, 5, pin.length);   //data
        }
        else
        {
            LOG.e("BLEReader", "   err:invalid parameter, card type must be SLE4442 or AT88SC102 or AT88SC1608");
            return -1;
        }

        //transmit
        try
        {
            byte[] out = new byte[2];
            // Model 3 uses the extended transmit overload, model 7 uses the W1983 path, and every
            // other model uses the default call. All of them use the same 4000 timeout value.
            if (device_model == DEVICE_MODEL_W1981)
            {
                ret = MC_transmitApdu(cmd, out, DEFAULT_RECV_TIMEOUT_MS, NAD, CRC_MODE_XOR);
            }
            else if (device_model == DEVICE_MODEL_W1983)
            {
                ret = W1983_ICC_Transmit(cmd, out, DEFAULT_RECV_TIMEOUT_MS, true);
            }
            else
            {
                ret = MC_transmitApdu(cmd, out, DEFAULT_RECV_TIMEOUT_MS);
            }

            // A positive ret is the number of response bytes in out, and getICC_SW and getICC_Data
            // split those bytes into the status word and any payload; zero bytes give -71 below.
            if (ret < 0)
            {
                LOG.e("BLEReader", "   err, transmit failed, ret=" + ret);
                return ret;
            }

            byte[] sw = getICC_SW(out, ret);
            byte[] data = getICC_Data(out, ret);

            if (sw == null)
            {
                LOG.e("BLEReader", "   err, sw=null");
                return -71;
            }

            // Success even if data came back; the extra data is only logged as a warning.
            if ((sw[0] == (byte)0x90) && (sw[1] == (byte)0x00))
            {
                if (data != null)
                {
                    LOG.w("BLEReader", "   why it has data for operate pin???");
                }
                return 0;
            }
            else if ((sw[0] == (byte)0x63) && ((byte)(sw[1] & (byte)0xF0) == (byte)0xC0))
            {
                int tryCounter = (sw[1] & (byte)0x0F);
                if ((pinTryCounter != null) && (pinTryCounter.length > 0))
                {
                    pinTryCounter[0] = tryCounter;
                }
                LOG.e("BLEReader", "   Verify Failed, pin retry times=" + tryCounter + ", ret=-77");
                return -77;
            }
            else if ((sw[0] == (byte)0x65) && (sw[1] == (byte)0x81))
            {
                // 65 81 - EEPROM write failed
                LOG.e("BLEReader", "   write EEPROM failed, ret=-79");
                return -79;
            }
            else if ((sw[0] == (byte)0x67) && (sw[1] == (byte)0x00))
            {
                LOG.e("BLEReader", "   invalid pin length, ret=-72");
                return -72;
            }
            else if ((sw[0] == (byte)0x69) && (sw[1] == (byte)0x80))
            {
                // 69 80 - Invalid address
                LOG.e("BLEReader", "   invalid address, ret=-76");
                return -76;
            }
            else if ((sw[0] == (byte)0x69) && (sw[1] == (byte)0x82))
            {
                // 69 82 - Unsatisfactory security
                LOG.e("BLEReader", "   Unsatisfactory security, ret=-73");
                return -73;
            }
            else if ((sw[0] == (byte)0x6A) && (sw[1] == (byte)0x86))
            {
                // 6A 86 - wrong User PIN
                LOG.e("BLEReader", "   wrong User PIN, ret=-75");
                return -75;
            }
            else if ((sw[0] == (byte)0x6F) && (sw[1] == (byte)0xF0))
            {
                // 6F F0 - Communication timeout
                LOG.e("BLEReader", "   comm timeout, ret=-78");
                return -78;
            }
            // 6D00 (for W1981)
            else if ((sw[0] == (byte)0x6D) && (sw[1] == (byte)0x00) && device_model == DEVICE_MODEL_W1981)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ret=-102");
                return -102;
            }
            //82 F0 (for W1981)
            else if ((sw[0] == (byte)0x82) && (sw[1] == (byte)0xF0) && device_model == DEVICE_MODEL_W1981)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-103");
                return -103;
            }
            //6200 Card Not Found (for W1981)
            else if ((sw[0] == (byte)0x62) && (sw[1] == (byte)0x00) && device_model == DEVICE_MODEL_W1981)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=-101");
                return -101;
            }
            //6201 Card Not Found (for W1981)
            else if ((sw[0] == (byte)0x62) && (sw[1] == (byte)0x01) && device_model == DEVICE_MODEL_W1981)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=-101");
                return -101;
            }
            //9FFF  Card Not Found
            else if ((sw[0] == (byte)0x9F) && (sw[1] == (byte)0xFF))
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=-101");
                if (device_model == DEVICE_MODEL_W1011 || device_model == DEVICE_MODEL_W1012)
                {
                    LOG.e("BLEReader", "!!! please check the BLECard changed to CardMode or not !!!");
                }
                return -101;
            }
            //FF01  Card Ejected
            else if ((sw[0] == (byte)0xFF) && (sw[1] == (byte)0x01))
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card Ejected),ret=-102");
                return -102;
            }
            //0xFF02 Memory Card Instruct Exception
            else if ((sw[0] == (byte)0xFF) && (sw[1] == (byte)0x02))
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Memory Card Instruct Exception),ret=-103");
                return -103;
            }
            else
            {
                // Any status word not matched above ends here with -74.
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-74");
                return -74;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            LOG.e("BLEReader", "   ret=-50");
            return -50;
        }
    }

    /**
     * Returns the number of attempts left on the AT88SC102 security code (0 to 4), or a negative
     * code. It reads two bytes of the SCAC zone and looks only at the high nibble of the first
     * byte. Model 2 is sent to a path that always returns -101.
     */
    public int MC_PAC_AT88SC102(int zone)
    {
        LOG.d("BLEReader", "MC_PAC_AT88SC102()");

        if(device_model == DEVICE_MODEL_CQCT)
        {
            return CQCT_MC_PAC_AT88SC102(zone);
        }

        //zone
        if (zone != 3)
        {
            LOG.e("BLEReader", "   err:invalid parameter, zone must be SCAC");
            return -1;
        }

        byte[] SCAC = new byte[2];
        int ret = MC_Read_AT88SC102(3, 0, 2, SCAC);
        // A read of zero bytes becomes -80, while negative read errors pass through unchanged.
        if (ret <= 0)
        {
            LOG.e("BLEReader", "   read SCAC failed, ret=" + ret);
            if (ret < 0)
                return ret;
            else
                return -80;
        }

        LOG.d("BLEReader", "   SCAC=" + PosUtils.bcdToString(SCAC));

        // Setting the low nibble means only the high nibble decides the result. Attempts are
        // counted as the set bits that remain after clearing from the top bit down. Example: a raw
        // 0x3A becomes 0x3F, which gives 2. A pattern such as 0xBF gives -81.
        SCAC[0] |= 0x0f;
        if (SCAC[0] == (byte)0xFF)
        {
            ret = 4;
        }
        else if (SCAC[0] == 0x7F)
        {
            ret = 3;
        }
        else if (SCAC[0] == 0x3F)
        {
            ret = 2;
        }
        else if (SCAC[0] == 0x1F)
        {
            ret = 1;
        }
        else if (SCAC[0] == 0x0F)
        {
            ret = 0;
        }
        else
        {
            ret = -81;
        }

        LOG.d("BLEReader", "   pac=" + ret);
        return ret;
    }

    /**
     * Model 2 path: always logs that it is unsupported and returns -101.
     */
    private int CQCT_MC_PAC_AT88SC102(int zone)
    {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * Returns the SLE4442 error counter (0 to 3), read from the low three bits of the first of
     * four bytes in zone 2. Model 2 is sent to a path that always returns -101.
     */
    public int MC_PAC_SLE4442()
    {
        LOG.d("BLEReader", "MC_PAC_SLE4442()");

        if(device_model == DEVICE_MODEL_CQCT)
        {
            return CQCT_MC_PAC_SLE4442();
        }

        byte[] SZ = new byte[4];
        int ret = MC_Read_SLE4442(2, 0, 4, SZ);
        if (ret <= 0)
        {
            LOG.e("BLEReader", "   read SZ failed, ret=" + ret);
            if (ret < 0)
                return ret;
            else
                return -80;
        }

        LOG.d("BLEReader", "   SZ=" + PosUtils.bcdToString(SZ));

        // Only the bit patterns 111, 110, 100 and 000 are valid, meaning bits cleared from the
        // lowest one up. Example: a raw 0xF6 masks to 0x06, which gives 2. A value such as 0x05
        // gives -81.
        SZ[0] &= 0x07;
        if (SZ[0] == 0x07)
        {
            ret = 3;
        }
        else if (SZ[0] == 0x06)
        {
            ret = 2;
        }
        else if (SZ[0] == 0x04)
        {
            ret = 1;
        }
        else if (SZ[0] == 0)
        {
            ret = 0;
        }
        else
        {
            ret = -81;
        }

        LOG.d("BLEReader", "   pac=" + ret);
        return ret;
    }

    private int CQCT_MC_PAC_SLE4442()
    {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * Returns the remaining write (pin_read_write 0) or read (1) PIN attempts for user zone 0 to 7
     * of an AT88SC1608, from 0 to 8. It reads a 64-byte block into CZ that is treated as eight
     * 8-byte password records.
     */
    public int MC_PAC_AT88SC1608(int zone, int pin_read_write)
    {
        LOG.d("BLEReader", "MC_PAC_AT88SC1608()");
        LOG.d("BLEReader", "   zone=" + zone);
        LOG.d("BLEReader", "   pin_read_write=" + pin_read_write);

        if(device_model == DEVICE_MODEL_CQCT)
        {
            return CQCT_MC_PAC_AT88SC1608(zone, pin_read_write);
        }

        int index;

        switch (zone)
        {
            case 0:
                index = 0;
                break;

            case 1:
                index = 1;
                break;

            case 2:
                index = 2;
                break;

            case 3:
                index = 3;
                break;

            case 4:
                index = 4;
                break;

            case 5:
                index = 5;
                break;

            case 6:
                index = 6;
                break;

            case 7:
                index = 7;
                break;

            default:
                LOG.e("BLEReader", "   err:invalid parameter, zone must be UZ0~UZ7");
                return -1;
        }

        // pin_read_write: 0 = write, 1 = read
        if((pin_read_write != PIN_WRITE) && (pin_read_write != PIN_READ))
        {
            LOG.e("BLEReader", "   err:invalid parameter, pin type must be PIN_WRITE or PIN_READ");
            return -1;
        }

        byte[] CZ = new byte[64];
        // A read of zero bytes becomes -80, while negative read errors pass through unchanged.
        int ret = MC_Read_AT88SC1608(8, 64, 64, CZ);
        if(ret <= 0)
        {
            LOG.e("BLEReader", "   read CZ failed, ret=" + ret);
            if(ret < 0)
                return ret;
            else
                return -80;
        }

        // Each record is 8 bytes long; its write counter sits at offset 0 and its read counter at
        // offset 4. Example: zone 2 read uses CZ[20].
        int sub_index = index * 8;
        LOG.d("BLEReader", "   CZ=" + PosUtils.bcdToString(CZ));
        LOG.d("BLEReader", "   [Passwords := PAC(0) Write(3) PAC(0) Read (3)");
        int nI;
        int PAC;
        // The loop logs all eight records. Because index is always between 0 and 7, exactly one
        // pass sets ret.
        for(nI=0; nI<8; nI++)
        {
            LOG.d("BLEReader", "   [Passwords " + nI + "] " + PosUtils.bytesToHexString(CZ, 0 + 8*nI, 8));

            if(index==nI)
            {
                if(pin_read_write == PIN_WRITE)
                {
                    PAC = CZ[sub_index + 0];
                }
                else
                {
                    PAC = CZ[sub_index + 4];
                }
                // PAC holds a sign-extended byte, so it is compared with (byte) casts; a plain
                // 0xFF would never match. Attempts are the count of set bits from the top down.
                // Example: 0xF8 gives 5.
                if (PAC == (byte)0xFF)
                {
                    ret = 8;
                }
                else if (PAC == (byte)0xFE)
                {
                    ret = 7;
                }
                else if (PAC == (byte)0xFC)
                {
                    ret = 6;
                }
                else if (PAC == (byte)0xF8)
                {
                    ret = 5;
                }
                else if (PAC == (byte)0xF0)
                {
                    ret = 4;
                }
                else if (PAC == (byte)0xE0)
                {
                    ret = 3;
                }
                else if (PAC == (byte)0xC0)
                {
                    ret = 2;
                }
                else if (PAC == (byte)0x80)
                {
                    ret = 1;
                }
                else if (PAC == 0x00)
                {
                    ret = 0;
                }
                else
                {
                    ret = -81;
                }
            }
        }

        LOG.d("BLEReader", "   pac=" + ret);
        return ret;
    }

    private int CQCT_MC_PAC_AT88SC1608(int zone, int pin_read_write)
    {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * Sends an OTA status to the listener. For the final statuses 10 to 13, 20 and 21, it first
     * unregisters the GATT receiver, zeroes the elapsed time and stops the timer, so the listener
     * always sees a stopped session. A final status must arrive only once per registration,
     * because Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered.
     */
    private void callback_ota(int status, Object obj) {

        // final states: stop listening and reset the OTA timer
        if (status == OTA_STATUS_FAILED
                || status == OTA_STATUS_FAILED_24K
                || status == OTA_STATUS_FAILED_DISCONNECTED
                || status == OTA_STATUS_FAILED_ROUTINE_TIMEOUT
                || status == OTA_STATUS_FINISHED_SUCCESSFUL
                || status == OTA_STATUS_FINISHED_24K_SUCCESSFUL) {
            LOG.d("SYD_OTA", "ota finished, status=" + status);
            mContext.unregisterReceiver(mGattUpdateReceiver);
            ota_established_seconds.set(0);
            OTA_StopTimer();
        }

        if(callback != null) {
            callback.onOTA(status, obj);
        }
    }

    /**
     * Collects the GATT connection, discovery, data and RSSI actions that the OTA receiver listens
     * for.
     */
    private IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GATT_CONNECTED);
        intentFilter.addAction(GATT_DISCONNECTED);
        intentFilter.addAction(GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_CHANGED);
        intentFilter.addAction(ACTION_DATA_READ);
        intentFilter.addAction(ACTION_DATA_WRITE);
        intentFilter.addAction(ACTION_RSSI_READ);
        return intentFilter;
    }

    /**
     * Sends a broadcast with no extras through mContext.
     */
    private void broadcastUpdate(final String action)
    {
        LOG.d("SYD_OTA", "broadcastUpdate1, action=" + action);

        final Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    /**
     * Puts the int under the "value" extra.
     */
    private void broadcastUpdate(final String action, int step)
    {
        LOG.d("SYD_OTA", "broadcastUpdate2, action=" + action);

        final Intent intent = new Intent(action);
        intent.putExtra("value", step);
        mContext.sendBroadcast(intent);

    }

    /**
     * Puts the int under "value" and the byte array under "data".
     */
    private void broadcastUpdate(final String action, int step, byte[] extra_data)
    {
        LOG.d("SYD_OTA", "broadcastUpdate3, action=" + action);

        final Intent intent = new Intent(action);
        intent.putExtra("value", step);
        intent.putExtra("data", extra_data);
        mContext.sendBroadcast(intent);
    }

    /**
     * Puts the characteristic's current byte value under "value".
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic)
    {
        LOG.d("SYD_OTA", "broadcastUpdate4, action=" + action);

        final Intent intent = new Intent(action);
        intent.putExtra("value", characteristic.getValue());
        mContext.sendBroadcast(intent);
    }

    /**
     * Resets the step counters, the CRC and actionType. It leaves all_flash_data, g_OTA_Version
     * and oat_start_result unchanged. It must run before OTA_Process_Start, which adds to the
     * current CRC.
     */
    private void OTA_Process_init()
    {
        SendPacketID = 0;
        SendPacketAllNum=0;
        CRC = 0;
        actionType = 0;

        SendSectionID = 0;
        SECTION_CRC = 0;
        MAX_TRANS_SECTIONALL_SIZE = 0;

        g_OTA_Doing = 0;
        ota_send_counter = 0;
    }
    /**
     * Advances the OTA state machine by one step, chosen by actionType, and passes on
     * need_sync_counter or param_data as each step needs. Every call, even for an unknown
     * actionType, ends by updating the established time.
     */
    private void OTA_Process_doing(int need_sync_counter, final byte[] param_data)
    {
        if(actionType==ACTIONTYPE_CMD_FW_ERASE)
        {
            // Writing starts 3000 ms later through a Handler on the calling thread's Looper. The
            // listener gets status 1 before the delayed write in both branches.
            if(g_OTA_Version==0 || g_OTA_Version==1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OTA_Write_Flash_Start();
                    }
                }, 3000);
                callback_ota(OTA_STATUS_ERASH_SPACE, "");
            }
            else if(g_OTA_Version==2) {
                callback_ota(OTA_STATUS_ERASH_SPACE, "");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OTA_Write_Flash_Start_V30(param_data);
                    }
                }, 3000);
            }
        }
        else if(actionType==ACTIONTYPE_CMD_FW_WRITE)
        {
            OTA_Write_All_Flash(need_sync_counter);
        }
        else if(actionType==ACTIONTYPE_CMD_FW_WRITE_START)
        {
            OTA_Write_Section_All_Flash(need_sync_counter);
        }
        else if(actionType==ACTIONTYPE_CMD_FW_WRITE_END)
        {
            OTA_Write_Flash_Continue_V30(param_data);
        }
        else if(actionType==ACTIONTYPE_CMD_FW_UPGRADE)
        {
            // The upgrade command takes the image length and the 16-bit byte sum, and
            // g_OTA_Version selects the V1, V20 or V30 form.
            if(g_OTA_Version==0)
            {
                OTA_Upgrade_Flash(all_flash_data.length, CRC);
            }
            else if(g_OTA_Version==1)
            {
                OTA_Upgrade_Flash_V20(all_flash_data.length, CRC);
            }
            else if(g_OTA_Version ==2)
            {
                OTA_Upgrade_Flash_V30(all_flash_data.length, CRC);
            }
        }
        else if(actionType==ACTIONTYPE_CMD24K_FW_ERASE)
        {
            Write24KFlash_Start();
        }
        else if(actionType==ACTIONTYPE_CMD24K_FW_WRITE)
        {
            Write24KFlash_All(need_sync_counter);
        }
        else if(actionType==ACTIONTYPE_CMD24K_FW_UPGRADE)
        {
            OTA24K_Upgrade_Flash(all_flash_data.length, CRC);
        }
        else if(actionType==ACTIONTYPE_CMD_FW_FINISH)
        {
            // param_data must hold at least four bytes. EVT_COMMAND_COMPLETE with
            // ERR_COMMAND_FAILED reports status 10 (failed), any other reply 20 (successful); both
            // are final.
            boolean isCommandComplete = (param_data[0] & 0xFF) == EVT_COMMAND_COMPLETE;
            boolean isCommandFailed = (param_data[3] & 0xFF) == ERR_COMMAND_FAILED;
            if(isCommandComplete & isCommandFailed){
                callback_ota(OTA_STATUS_FAILED, "ACTIONTYPE_CMD_FW_FINISH");
                oat_start_result=true;
            }else {
                callback_ota(OTA_STATUS_FINISHED_SUCCESSFUL,"ACTIONTYPE_CMD_FW_FINISH");
            }

            // Clears the counters so that a later upload starts from zero.
            OTA_Process_init();
        }
        else if(actionType == ACTIONTYPE_CMD_FW24k_FINISH)
        {
            // Status 21 is final for the 24K path, so callback_ota also removes the receiver.
            callback_ota(OTA_STATUS_FINISHED_24K_SUCCESSFUL, "ACTIONTYPE_CMD_FW24k_FINISH");
            OTA_Process_init();
        }

        OTA_Update_EstablishedTime();
    }

    /**
     * Adds every image byte into CRC, keeping only the low 16 bits after each addition, and then
     * starts the erase step. Example: bytes FF 01 give 0x0100, and a running 0xFFFF plus 0x02
     * wraps to 0x0001.
     */
    private int OTA_Process_Start()
    {
        LOG.d("SYD_OTA", "OTA_Process_Start");

        int i;
        for(i=0; i<all_flash_data.length; i++)
        {
            CRC += (all_flash_data[i] & 0x00FF);
            // Masking on every pass keeps CRC within 0 to 0xFFFF whatever the image size.
            CRC = CRC & 0x0000FFFF;
        }
        LOG.i("SYD_OTA", "   CRC ==>" + CRC);

        return OTA_Erase_Flash();
    }

    /**
     * Computes the same 16-bit byte sum in a local variable, keeps it in CRC for the upgrade step,
     * then returns the result of the 24K erase step.
     */
    private int ProcessOTA24K_Start()
    {
        LOG.d("SYD_OTA", "ProcessOTA24K_Start");
        int crc = 0;

        int i;
        for(i=0; i<all_flash_data.length; i++)
        {
            crc += (all_flash_data[i] & 0x00FF);
            crc = crc & 0x0000FFFF;
        }

        LOG.d("SYD_OTA", "   24K CRC ==>" + crc);
        CRC = crc;

        return OTA24K_Erase_Flash();
    }

    /*
     * Firmware over-the-air update flow (flash writes, sections, timers and progress reporting),
     * the HID connection routine and a helper that matches reader product and vendor IDs.
     */

    private void Write24KFlash_Start()
    {
        LOG.i("", "24K_OTA_Write_Flash_Start");
        byte[] temp = new byte[15];
        actionType = ACTIONTYPE_CMD24K_FW_WRITE;
        SendPacketAllNum = all_flash_data.length / 15;

        if ((all_flash_data.length % 15) != 0)
        {
            SendPacketAllNum++;
        }

        System.arraycopy(all_flash_data, 0, temp, 0, 15);
        OTA24K_Write_Flash(temp, SendPacketID);
        SendPacketID++;
        OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
    }

    private void Write24KFlash_All(int result)
    {
        int leftPacketSize = SendPacketID * 15;
        byte[] temp = new byte[15];

        if (result == 0)
        {
            if (SendPacketID - SendPacketAllNum == 0)
            {
                //finish
                actionType = 0;
            }
            else
            {
                // the last packet if packet length mod package is not zero
                if (SendPacketID - SendPacketAllNum == -1)
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, all_flash_data.length - leftPacketSize);
                    actionType = ACTIONTYPE_CMD24K_FW_UPGRADE;
                }
                else
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, 15);
                }

                OTA24K_Write_Flash(temp, SendPacketID);
                SendPacketID++;
            }

            OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
        }
        else
        {
            callback_ota(OTA_STATUS_FAILED_24K, "Write24KFlash_All");
        }
    }

    private int OTA24K_Erase_Flash()
    {
        LOG.d("", "OTA24K_Erase_Flash");
        byte[] cmd = new byte[0];
        actionType = ACTIONTYPE_CMD24K_FW_ERASE;
        int ret = OTA_sendData(cmd);
        OTA_Doing_Read_Characteristic_After_Write();
        return ret;
    }

    private void OTA_Speed_BLE()
    {
        LOG.d("", "");
        byte[] cmd = new byte[0];
        OTA_sendUartData(cmd);
    }

    private void OTA24K_Write_Flash(byte[] data, int packetID)
    {
        byte[] packetData = new byte[20];
        int i;
        int startAddr;
        startAddr = packetID * 15;

        packetData[0] = 0x21;
        packetData[1] = 0x13;
        packetData[2] = (byte) (startAddr & 0xff);
        packetData[3] = (byte) ((startAddr & 0xff00) >> 8);
        packetData[4] = (byte) (data.length);

        for (i = 0; i < data.length; i++)
        {
            packetData[i + 5] = data[i];
        }

        OTA_sendData(packetData);

        OTA_Doing_Read_Characteristic_After_Write();
    }

    private void OTA24K_Upgrade_Flash(int image_size, int crc)
    {
        LOG.i("", "OTA24K_Upgrade_Flash CRC_24K:" + crc + "Size" + image_size);
        byte[] cmd = new byte[0];
        actionType = ACTIONTYPE_CMD_FW24k_FINISH;
        OTA_sendData(cmd);
        OTA_Doing_Read_Characteristic_After_Write();
    }

    //////////////////////_OTA_V2_/////////////////////////////////////////////////////////////////////////////////////////////
    /**************************************************************************************/
    //Erase FLASH
    /**************************************************************************************/
    private int OTA_Erase_Flash()
    {
        LOG.i("", "OTA_Erase_Flash Start");
        byte[] cmd = new byte[0];
        actionType = ACTIONTYPE_CMD_FW_ERASE;

        int ret = OTA_sendData(cmd);
        OTA_Doing_Read_Characteristic_After_Write();

        return ret;
    }

    /**************************************************************************************/
    //Write FLASH
    /**************************************************************************************/
    private void OTA_Write_Flash_Start()
    {
        LOG.i("", "OTA_Write_Flash_Start");
        ota_established_seconds.set(0);

        byte[] temp = new byte[15];
        actionType = ACTIONTYPE_CMD_FW_WRITE;
        SendPacketAllNum = all_flash_data.length / 15;

        if ((all_flash_data.length % 15) != 0)
        {
            SendPacketAllNum++;
        }
        System.arraycopy(all_flash_data, 0, temp, 0, 15);

        LOG.i("", "SendPacketID:" + SendPacketID);
        LOG.i("", "SendPacketID:" + SendPacketAllNum);
        OTA_Write_Flash(temp, SendPacketID);
        SendPacketID++;
        OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
    }

    /**************************************************************************************/
    //Write FLASH  V3
    /**************************************************************************************/
    private void OTA_Write_Flash_Start_V30(byte[] data)
    {
        LOG.i("", "OTA_Write_Flash_Start_V30");
        ota_established_seconds.set(0);
        SendPacketAllNum = all_flash_data.length / 20;

        if ((all_flash_data.length % 20) != 0)
        {
            SendPacketAllNum++;
        }
        OTA_Write_Flash_Continue_V30(data);
        OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
    }

    private void OTA_Write_Flash_Continue_V30(byte[] data)
    {
        LOG.d("", "OTA_Write_Flash_Continue");
        int i;
        int dev_crc;
        int high;
        actionType = ACTIONTYPE_CMD_FW_WRITE_START;


        if ((SendSectionID != 0) && (data != null))
        {
            high = ((data[7] & 0xff) << 8);
            dev_crc = ((data[6] & 0xff) | high) & 0xffff;

            // the device reports a different checksum for the last section: send it again
            if (dev_crc != (SECTION_CRC & 0xffff))
            {
                LOG.d("", "SECTION resend:" + SendSectionID + " check device:" + dev_crc + " check app:" + SECTION_CRC);
                SendSectionID--;
                SendPacketID = SendSectionID * 256;
            }
        }

        if (SendPacketAllNum - SendPacketID >= 256)
        {
            MAX_TRANS_SECTIONALL_SIZE = 5120;
        }
        else
        {
            MAX_TRANS_SECTIONALL_SIZE = all_flash_data.length % 5120;
        }

        SECTION_CRC = 0;

        for (i = 0; i < MAX_TRANS_SECTIONALL_SIZE; i++)

        {
            int value = (all_flash_data[SendSectionID * 5120 + i] & 0xff);
            SECTION_CRC += value;
        }

        LOG.i("", "SECTION_CRC ==>" + SECTION_CRC);
        OTA_Write_Flash_section_start(SECTION_CRC, MAX_TRANS_SECTIONALL_SIZE, SendSectionID);
        SendSectionID++;
        g_OTA_Doing = 0;
    }

    private void OTA_Write_All_Flash(int result)
    {
        int leftPacketSize = SendPacketID * 15;
        byte[] temp = new byte[15];

        if (result == 0)
        {
            if (SendPacketID - SendPacketAllNum == 0)
            {
                //finish
                actionType = 0;
            }
            else //continue
            {
                // the last packet if packet length mod package should never be 0
                if (SendPacketID - SendPacketAllNum == -1)
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, all_flash_data.length - leftPacketSize);
                    actionType = ACTIONTYPE_CMD_FW_UPGRADE;
                }
                else
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, 15);
                }

                OTA_Write_Flash(temp, SendPacketID);
                SendPacketID++;
            }

            OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
        }
        else
        {
            callback_ota(OTA_STATUS_FAILED, "OTA_Write_All_Flash");
        }
    }

    private void OTA_Write_Section_All_Flash(int result)
    {
        int leftPacketSize = SendPacketID * 20;
        byte[] temp = new byte[20];

        if (result == 0)
        {
            if (SendPacketID - SendPacketAllNum == 0)
            {
                //finish
                actionType = 0;
            }
            else //continue
            {
                // the last packet if packet length mod package should never be 0
                if (SendPacketID - SendPacketAllNum == -1)
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, all_flash_data.length - leftPacketSize);
                    actionType = ACTIONTYPE_CMD_FW_UPGRADE;
                }
                else
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, 20);
                }

                OTA_Write_Secton_Flash(temp, SendPacketID);
                SendPacketID++;
            }

            // a full section of 256 packets has been sent
            if (SendPacketID % 256 == 0)
            {
                actionType = ACTIONTYPE_CMD_FW_WRITE_END;
                g_OTA_Doing = 1;
                LOG.i("", "Section:" + Integer.toString(SendPacketID / 256));
            }

            OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
        }
        else
        {
            callback_ota(OTA_STATUS_FAILED, "OTA_Write_Section_All_Flash");
        }
    }

    private void OTA_Write_Flash(byte[] data, int packetID)
    {
        LOG.d("", "OTA_Write_Flash");
        byte[] packetData = new byte[20];
        int i;
        int startAddr;
        startAddr = packetID * 15;

        packetData[0] = 0x17;
        packetData[1] = 0x13;
        packetData[2] = (byte) (startAddr & 0xff);
        packetData[3] = (byte) ((startAddr & 0xff00) >> 8);
        packetData[4] = (byte) (data.length);

        for (i = 0; i < data.length; i++)
        {
            packetData[i + 5] = data[i];
        }

        OTA_sendData(packetData);
        OTA_Doing_Read_Characteristic_After_Write();
    }

    private void OTA_Write_Secton_Flash(byte[] data, int packetID)
    {
        OTA_sendData(data, 1);
        OTA_Doing_Read_Characteristic_After_Write();

    }

    private void OTA_Write_Flash_section_start(int sectionCRC, int lenth, int packetID)
    {
        byte[] packetData = new byte[10];
        int startAddr;
        startAddr = packetID * 5120;
        packetData[0] = 20;
        packetData[1] = 19;
        packetData[2] = (byte) (startAddr & 0xff);
        packetData[3] = (byte) ((startAddr & 0xff00) >> 8);
        packetData[4] = (byte) ((startAddr & 0xff0000) >> 16);
        packetData[5] = (byte) ((startAddr & 0xff000000) >> 24);
        packetData[6] = (byte) (lenth & 0xff);
        packetData[7] = (byte) ((lenth & 0xff00) >> 8);
        packetData[8] = (byte) (sectionCRC & 0xff);
        packetData[9] = (byte) ((sectionCRC & 0xff00) >> 8);
        OTA_sendData(packetData);
        OTA_Doing_Read_Characteristic_After_Write();
    }

    /**************************************************************************************/
    //Upgrade FLASH
    /**************************************************************************************/
    private void OTA_Upgrade_Flash(int image_size, int crc)
    {
        LOG.i("", "OTA_Upgrade_Flash CRC:" + crc + "Size" + image_size);
        byte[] cmd = new byte[0];
        actionType = ACTIONTYPE_CMD_FW_FINISH;
        OTA_sendData(cmd);
        g_OTA_Doing = 1;
        OTA_Doing_Read_Characteristic_After_Write();
    }

    /**************************************************************************************/
    //Upgrade FLASH BY USE CRC V20(SDK)
    /**************************************************************************************/
    private void OTA_Upgrade_Flash_V20(int image_size, int crc)
    {
        LOG.d("", "OTA_Upgrade_Flash CRC_V20:" + crc + "Size" + image_size);
        byte[] cmd = new byte[0];
        actionType = ACTIONTYPE_CMD_FW_FINISH;
        OTA_sendData(cmd);
        g_OTA_Doing = 1;
        OTA_Doing_Read_Characteristic_After_Write();

    }

    /**************************************************************************************/
    //Upgrade FLASH BY USE CRC V30(APP)
    /**************************************************************************************/
    private void OTA_Upgrade_Flash_V30(int image_size, int crc)
    {
        LOG.i("", "OTA_Upgrade_Flash CRC_V30:" + crc + "Size" + image_size);
        byte[] cmd = new byte[0];
        actionType = ACTIONTYPE_CMD_FW_FINISH;
        OTA_sendData(cmd);
        g_OTA_Doing = 1;
        OTA_Doing_Read_Characteristic_After_Write();

    }

    /**************************************************************************************/
    private void OTA_Update_EstablishedTime()
    {
        long current_time = System.currentTimeMillis();
        callback_ota(OTA_STATUS_UPDATE_ESTABLISHED_TIME, current_time - ota_start_time);
    }

    private void OTA_Update_ProcessingRate(int packetId, int packetCount)
    {
        callback_ota(OTA_STATUS_UPDATE_PROCESSING_RATE, new int[]{packetId, packetCount});
    }

    private int getFirmwareType(byte[] data)
    {
        LOG.d("BLEReader", "getFirmwareType()");
        // images of the new format start with the header bytes 58 53 4D,
        // followed by chip model, project and firmware version
        if (data[0] != 88 || data[1] != 83 || data[2] != 77)
        {
            LOG.i("BLEReader", "   firmware type: W1982L old chip (not start with 58534D)");
            return FIRMWARE_W1982L_OLD_CHIP;
        }

        byte chip_model = data[3];
        byte project = data[4];
        byte firmware_version = data[5];
        LOG.i("BLEReader", "   chipmodel=" + chip_model);
        LOG.i("BLEReader", "   project=" + project);
        LOG.i("BLEReader", "   firmware_version=" + firmware_version);

        if (chip_model == 1)
        {
            LOG.i("BLEReader", "   firmware type: W1982L old chip");
            return FIRMWARE_W1982L_OLD_CHIP;
        }
        if (chip_model == 2)
        {
            LOG.i("BLEReader", "   firmware type: W1982L new chip");
            return FIRMWARE_W1982L_NEW_CHIP;
        }
        LOG.w("BLEReader", "   firmware type: unknown");
        return FIRMWARE_UNKNOWN;
    }

    public int OTA_Start(byte[] image)
    {
        LOG.d("", "OTA_Start()");
        int power_level = getBatteryLevel();
        if ((power_level >= 0) &&
                (power_level <= 100))
        {
        }
        else
        {
            LOG.e("", "err:invalid battery level, can't do OTA");
            return -110;
        }

        if (device_model == DEVICE_MODEL_CQCT)
        {
            LOG.e("", "OTA unsupported");
            return -101;
        }
        else if (device_model == DEVICE_MODEL_W1981)
        {
            LOG.e("", "OTA unsupported, please use USB_HID to updating the firmware");
            return -101;
        }
        else if (device_model == DEVICE_MODEL_W1982L || device_model == DEVICE_MODEL_W1981L)
        {
            if (g_ChipModel == CHIP_MODEL_01)
            {
                g_OTA_Version = 1;
                LOG.d("", "   g_OTA_Version=OTA_VERSION_V2");
            }
            else if (g_ChipModel == CHIP_MODEL_02)
            {
                g_OTA_Version = 2;
                LOG.d("", "   g_OTA_Version=OTA_VERSION_V3");
            }
            else
            {
                g_OTA_Version = 1;
                LOG.d("", "   g_OTA_Version=OTA_VERSION_V2 (by default)");
            }

            // check chip & firmware type to be matched
            int firmware_type = getFirmwareType(image);

            boolean is_firmware_right = (
                            (g_ChipModel == CHIP_MODEL_01 && firmware_type == FIRMWARE_W1982L_OLD_CHIP)
                    ||
                            (g_ChipModel == CHIP_MODEL_02 && firmware_type == FIRMWARE_W1982L_NEW_CHIP)
            );

            if ( !is_firmware_right )
            {
                LOG.e("", "   err: unmatch of chip model and firmware type");
                return -120;
            }
            else LOG.d("", "   match of chip model and firmware type");
        }
        else if (device_model == DEVICE_MODEL_W1011)
        {
            g_OTA_Version = 2;
            LOG.d("", "   g_OTA_Version=OTA_VERSION_V3");
        }
        else if (device_model == DEVICE_MODEL_W1012)
        {
            g_OTA_Version = 1;
            LOG.d("", "   g_OTA_Version=OTA_VERSION_V2");
        }

        this.all_flash_data = image;

        mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        ota_start_time = System.currentTimeMillis();
        OTA_Process_init();
        ota_established_seconds.set(0);
        OTA_StartTimer();
        g_OTA_Doing = 0;

        int rc = OTA_Process_Start();

        if (rc != 0)
        {
            callback_ota(OTA_STATUS_FAILED, "OTA_Process_Start");
        }

        return rc;
    }

    private int OTA_StartTimer()
    {
        LOG.d("", "OTA_StartTimer()");
        if (ota_handleTimer != null)
        {
            LOG.w("", "timer has been scheduled already, won't start it again(1).");
            return -1;
        }

        try
        {
            ota_handleTimer = new Timer();
            ota_taskTimer = new OTATimerTask();
            ota_handleTimer.schedule(ota_taskTimer,
                    4000,
                    1000);
            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    private int OTA_RestartTimer()
    {
        LOG.d("", "OTA_RestartTimer()");

        if (ota_handleTimer != null)
        {
            OTA_StopTimer();
        }

        ota_established_seconds.set(0);
        return OTA_StartTimer();
    }

    private int OTA_StopTimer()
    {
        LOG.d("", "OTA_StopTimer()");

        if (ota_handleTimer != null)
        {
            ota_handleTimer.cancel();
            ota_handleTimer = null;
            ota_taskTimer = null;
        }

        return 0;
    }

    private int Service_StartTimer()
    {
        LOG.d("BLEReader", "Service_StartTimer()");
        if (service_handleTimer != null)
        {
            LOG.w("BLEReader", "timer has been scheduled already, won't start it again(1).");
            return -1;
        }
        try
        {
            service_established_seconds.set(0);
            service_handleTimer = new Timer();
            service_taskTimer = new ServiceTimerTask();
            service_handleTimer.schedule(service_taskTimer, 1 * 1000, 1000);
            return 0;
        }
        catch (Exception e)
        {
            LOG.e("BLEReader", "   exception: Service_StartTimer()");
            e.printStackTrace();
        }
        return -1;
    }

    private int Service_RestartTimer()
    {
        LOG.d("BLEReader", "Service_RestartTimer()");
        if (service_handleTimer != null)
        {
            Service_StopTimer();
        }
        return Service_StartTimer();
    }

    private boolean Service_TimerRunning()
    {
        return (service_handleTimer != null);
    }

    private int Service_StopTimer()
    {
        try
        {
            LOG.d("BLEReader", "Service_StopTimer()");
            if (service_handleTimer != null)
            {
                LOG.d("BLEReader", "   service_handleTimer.cancel()");
                service_handleTimer.cancel();
                service_handleTimer = null;
                service_taskTimer = null;

                return 0;
            }
            else
            {
                LOG.w("BLEReader", "   Timer() has been stopped before");
                return -1;
            }
        }
        catch (Exception e)
        {
            LOG.e("BLEReader", "   exception: Service_StopTimer()");
            e.printStackTrace();
        }
        return -2;
    }

    /*
     * get HID device
     */
    public UsbDevice getHIDevice()
    {
        return this.g_usbDevice;
    }


    /*
     * Connect and get permisson for HID - the most heavy prerequisite for HID
     */
    public int connectHID( int timeout_time_limit )
    {
        int ret;

        LOG.d("BLEReader", "connectHID()");
        LOG.d("BLEReader", "1. Find Device and get The Permisson");
        _connectHID_status = -1;
        LOG.d("BLEReader", "   clear event");
        eventgroup_hid_connect.Clear_Events();
        tryGetUsbPermission(new IUSBHelper_Callback()
        {
            @Override
            public void afterGetUsbPermission( int status, UsbDevice device)
            {
                _connectHID_status = status;
                g_usbDevice = device;
                eventgroup_hid_connect.Set_Events(EVENT_AFTER_HID_PERMISSION);

            }
        });
        LOG.d("BLEReader", "   wait get hid_permission result");

        {
            int[] event_group_dummy = new int[1];
            int status = eventgroup_hid_connect.Retrieve_Events(-1, event_group_dummy, timeout_time_limit);
            if (status != 0) {
                LOG.e("", "   wait hid_permission timeout, ret=-303");
                return -303;
            }
        }

        if (_connectHID_status == 0)
        {
            LOG.d("BLEReader", "get hid_permission OK");
        }
        else
        {
            LOG.e("BLEReader", "err: get hid_permission, status=" + _connectHID_status);
            return _connectHID_status;
        }

        LOG.d("BLEReader", "2. Connect Device");
        ret = -310;

        int tries = 4;

        for (int i = 0; i < tries; i++)
        {
            LOG.d("BLEReader", "#" + i + ": enumerateDevice");
            ret = enumerateDevice();

            if (ret == 0)
            {
                LOG.d("BLEReader", "   enumerateDevice successful");
                ClearCacheValue();
                setDeviceModel(HID_READER_PREFIX[g_HID_READER_PREFIX_matching_index].model);
                break;
            }
            else
            {
                try {
                    Thread.sleep(200);
                }
                catch (Exception e)
                    {
                        e.printStackTrace();
                }
            }


        }

        if (ret != 0)
        {
            LOG.e("BLEReader", "   err:enumerateDevice failed, ret=" + ret);
        }

        return ret;
    }

    private boolean matchingPidVid(int pid, int vid)
    {
        if ( HID_READER_PREFIX==null )
            return false;
        for ( int i=0;i<HID_READER_PREFIX.length;i++ )
        {
            if (HID_READER_PREFIX[i] == null)
                continue;
            if (HID_READER_PREFIX[i].product_id == pid && HID_READER_PREFIX[i].vendor_id == vid) {
                g_HID_READER_PREFIX_matching_index = i;
                return true;
            }
        }
        return false;
    }

    /*
     * Manages a USB HID link to a reader and a Bluetooth GATT link with timed retries.
     * tryGetUsbPermission creates mUsbManager, registers the permission receiver and asks for
     * permission on every device with an HID interface, reporting through usb_callback.
     * enumerateDevice then picks the first matching permitted HID device, binds its interrupt
     * endpoints in assignEndpoint, claims it in openUSBDevice and starts a thread that passes incoming
     * bytes to onLowRecvData_Hid. sendHidDataHex writes on that shared connection, and disconnectHID
     * stops the thread, releases the interface and nulls every g_usb field. Two TimerTask classes
     * count runs in shared AtomicIntegers to time out OTA and service discovery; the service task
     * reconnects GATT until its retry limit.
     */

    /**
     * Background reader that polls the shared g_usbHidConnection until stopThis sets isStopped; it
     * reads the outer class fields directly, so assignEndpoint and openUSBDevice must have set
     * them before start.
     */
    private class USBThreadDataReceiver extends Thread {
        /**
         * Volatile so the write made by stopThis on another thread is seen by the polling loop
         * without locking.
         */
        private volatile boolean isStopped;

        public USBThreadDataReceiver() {
        }

        @Override
        public void run() {
            try {
                LOG.i("BLEReader", "start USBThreadDataReceiver");
                // Exits at once if the endpoints were never bound, so a thread started before
                // openUSBDevice reads nothing.
                if(g_usbHidConnection==null || g_usbHidRead==null) {
                    LOG.w("BLEReader", "exit USBThreadDataReceiver, usbHidConnection or usbHidRead null");
                    return;
                }

                // One buffer, sized once from the read endpoint's max packet size, is reused for
                // every transfer; g_usbPacketSize must already be set by assignEndpoint.
                byte[] buffer=new byte[g_usbPacketSize];
                while (isStopped == false) {
                    // disconnectHID may null these fields while the loop runs; this re-check skips
                    // the transfer until the loop also sees isStopped.
                    if(g_usbHidConnection==null || g_usbHidRead==null) {
                        continue;
                    }

                    // Each transfer waits at most 100 ms, so isStopped is rechecked at least that
                    // often; a zero or negative return, meaning timeout or failure, is ignored and
                    // polling continues.
                    int recv_len = g_usbHidConnection.bulkTransfer( g_usbHidRead,  buffer,  g_usbPacketSize,  100);
                    if(recv_len>0){
                        LOG.d("BLEReader", "recvData_async_HID(): \n      __uc__ "+PosUtils.bcdToString(buffer, 0, recv_len));
                        // Only the first recv_len bytes are valid, and the same buffer is
                        // overwritten by the next packet, so the receiver must use or copy them
                        // before returning.
                        onLowRecvData_Hid(buffer, 0, recv_len);
                    }
                }
                LOG.w("BLEReader", "exit USBThreadDataReceiver, isStopped=true");
            }
            catch (Exception e) {
                e.printStackTrace();
                LOG.e("BLEReader", "exception: USBThreadDataReceiver "+e);
            }
        }



        /**
         * Only sets the flag; the thread ends after its current transfer returns, up to about 100
         * ms later, and the caller does not wait for that.
         */
        private void stopThis() {
            LOG.d("BLEReader", "stop USBThreadDataReceiver()");
            isStopped = true;
        }
    };


    /**
     * 连接hid-ble设备，会存储 g_usbDevice 和 g_usbHidInterface
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int enumerateDevice() {
        // Returns 0 on success or a negative code for the failed step: -311 no manager, -312 no
        // devices, -313 nothing matched, -314 matching device without permission, -315 endpoints
        // missing, -316 open or claim failed. tryGetUsbPermission must run first so mUsbManager is
        // set.
        if (mUsbManager == null) {
            LOG.e("BLEReader", "err: usbManager is null");
            return -311;
        } else {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            if (deviceList.isEmpty()) {
                LOG.w("BLEReader", "warn: deviceList is empty");
                return -312;
            }
            // 遍历所有设备
            for (UsbDevice device : deviceList.values()) {
                LOG.i("BLEReader", "DeviceInfo: " + device.getVendorId() + " , " + device.getProductId()+ " ,"
                        + device.getManufacturerName());
                // 核对设备的 PID 和 VID
                if (matchingPidVid(device.getProductId(), device.getVendorId())) {
                    LOG.d("BLEReader", "   pid and vid match, checking the permission");
                    // 有权限
                    if (mUsbManager.hasPermission(device)) {
                        LOG.d("BLEReader", "   has permission, checking the class");
                        // 存储 usb Device
                        g_usbDevice = device;
                        // 核对 device 的类型，需要为 HID类型
                        g_usbHidInterface = findHIDInterface(g_usbDevice);
                        if (g_usbHidInterface == null) {
                            LOG.w("BLEReader", "   not HID device, check next");
                        } else {
                            LOG.d("BLEReader", "  is HID device, checking the endpoint");
                            // 核对端口，需要同时拥有 接收和发送两种
                            if (!assignEndpoint()) {
                                return -315;
                            } else {


                                if (!openUSBDevice()) {
                                    return -316;
                                } else {
                                    LOG.d("BLEReader", "   start USBThreadDataReceiver");
                                    // The thread starts only after the interface is claimed,
                                    // because its run method exits at once while the connection or
                                    // read endpoint is null.
                                    usbThreadDataReceiver = new USBThreadDataReceiver();
                                    usbThreadDataReceiver.start();
                                    // 开始读数据。
                                    return 0;
                                }
                            }
                        }
                    } else {
                        LOG.w("BLEReader", "   hasn't permission");
                        return -314;
                    }
                } else {
                    // pid和vid不匹配
                    LOG.w("BLEReader", "   pid and vid unmatch, check next");
                }
            }
        }

        LOG.e("BLEReader", "err:can't find the matching device");
        return -313;
    }

    /**
     * 建立连接，需要把对应的收发 端点 绑定到 usb 设备对象上呢。
     */
    private boolean assignEndpoint() {
        LOG.d("BLEReader", "assignEndpoint()");

        // Keeps only interrupt endpoints; if several share a direction the last one wins, and each
        // IN endpoint also overwrites g_usbPacketSize.
        if (g_usbHidInterface == null) {
            LOG.e("BLEReader", "   g_usbHidInterface is null");
            return false;
        }

        // 查找收发端点
        g_usbHidWrite = null;
        g_usbHidRead = null;
        int n_endpoints = g_usbHidInterface.getEndpointCount();

        // usb端点生成句柄
        for (int i = 0; i < n_endpoints; i++) {
            UsbEndpoint ep = g_usbHidInterface.getEndpoint(i);
            // 如果不是中断类型，就跳过这个啊。
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                continue;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                LOG.d("BLEReader", "   set g_usbHidWrite");
                g_usbHidWrite = ep;
            } else {
                LOG.d("BLEReader", "   set g_usbHidRead");
                g_usbHidRead = ep;
                g_usbPacketSize = g_usbHidRead.getMaxPacketSize();
                LOG.d("BLEReader", "   set g_usbPacketSize=" + g_usbPacketSize);
            }
        }

        // Both directions are required; with either missing enumerateDevice returns -315.
        if (g_usbHidWrite == null || g_usbHidRead == null) {
            LOG.e("BLEReader", "   g_usbHidWrite or g_usbHidRead is null");
            return false;
        }
        return true;
    }

    /**
     * 关联 设备句柄 和 设备属性信息，写需要 二者都具备。
     * @return
     */
    private boolean openUSBDevice() {
        LOG.d("BLEReader", "openUSBDevice()");
        // Needs g_usbDevice and g_usbHidInterface from enumerateDevice; the connection is stored
        // in g_usbHidConnection only after the claim succeeds, so the reader thread never sees an
        // unclaimed connection.
        if(g_usbHidInterface == null) {
            return false;
        }
        else {
            UsbDeviceConnection usbHidConnection = null;

            // 权限部分
            if (mUsbManager.hasPermission(g_usbDevice)) {
                 // 上面查看了 VID 和 PID
                usbHidConnection = mUsbManager.openDevice(g_usbDevice);
            }


            if (usbHidConnection == null) {
                LOG.e("BLEReader", "   open failed (openDevice)");
                return false;
            }

            // 独占 HID 接口，关闭的时候需要释放接口
            if (usbHidConnection.claimInterface( g_usbHidInterface, true)) {
                g_usbHidConnection = usbHidConnection;
            } else {
                LOG.e("BLEReader", "   open failed (claimInterface)");
                // Closed here so the opened connection is not left behind when the claim fails.
                usbHidConnection.close();
                return false;
            }

            LOG.d("BLEReader", "   open successful");
        }

        return true;
    }



    /**
     * usb-HID提供断开连接用的
     */
    public boolean disconnectHID() {
        LOG.d("BLEReader", "disconnectHID()");
        // 前置条件

        if (mUsbManager == null ) {
            LOG.w("BLEReader", "   mUsbManager is null");
            return false;
        }

        // An unplugged reader leaves the list empty; its thread, connection and receiver are
        // still released below.
        if (mUsbManager.getDeviceList().isEmpty() ) {
            LOG.w("BLEReader", "   getDeviceList is null");
        }

        if(g_usbDevice==null) {
            LOG.w("BLEReader", "   g_usbDevice is null");
            return false;
        }

        // 停止接收线程
        if(usbThreadDataReceiver != null) {
            usbThreadDataReceiver.stopThis();
            usbThreadDataReceiver = null;
        }

        // 开始断开了链接
        LOG.d("BLEReader", "   release usb resources");
        // 放弃接口，并且关闭链接。
        if (g_usbHidConnection != null) {
            // Release comes before close, undoing the claim made in openUSBDevice.
            g_usbHidConnection.releaseInterface(g_usbHidInterface);
            g_usbHidConnection.close();
        }

        // 句柄置空
        g_usbHidConnection = null;
        g_usbHidInterface = null;
        g_usbHidRead = null;
        g_usbHidWrite = null;
        g_usbDevice = null;

        // 反注册
        LOG.d("BLEReader", "   unregister USB broadReceiver");
        // Undoes the receiver registration made in tryGetUsbPermission.
        mContext.unregisterReceiver(mUsbPermissionActionReceiver);
        LOG.d("BLEReader", "USB connection closed");

        // Cached values are cleared only when isServiceConnected() reports false, so an active
        // Bluetooth session keeps them.
        if(!isServiceConnected())
            ClearCacheValue();
        return true;
    }

    /**
     * 判断链接的正确性
     * @return
     */
    public boolean isHidConnected() {
        LOG.d("BLEReader","isHidConnected()");

        boolean ret;

        // Does not query the device; it reports true while all four references set by
        // enumerateDevice remain, until disconnectHID clears them.
        ret = (g_usbDevice != null &&
                g_usbHidConnection != null &&
                g_usbHidWrite != null &&
                g_usbHidRead != null);

        LOG.d("BLEReader","ret="+ret);

        return ret;
    }

    /**
     * 设置hid发送间隔时间
     * @param internal_ms 时间长度
     */
    public void setHidSendInterval(int internal_ms){
        LOG.d("BLEReader","setHidSendInterval()");
        LOG.d("BLEReader","   internal_ms="+internal_ms);

        // Zero is accepted; a negative value such as -5 is logged and the previous setting is
        // kept.
        if(internal_ms>=0)
            config_Hid_send_interval_ms = internal_ms;
        else
            LOG.e("BLEReader","   err:invalid parameter");
    }

    /**
     * 获取hid发送间隔时间
     * @return 时间长度
     */
    public int getHidSendInterval(){
        LOG.d("BLEReader","getHidSendInterval()");
        LOG.d("BLEReader","   ret="+config_Hid_send_interval_ms);
        return config_Hid_send_interval_ms;
    }


    //region=== XX-HID方法

    /**
     * 检查usb，并且开启获取权限的操作
     * @param usb_callback 对应的权限任务，成功，和失败
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tryGetUsbPermission(IUSBHelper_Callback usb_callback){
        LOG.i("BLEReader","tryGetUsbPermission()");
        this.usb_callback = usb_callback;

        PendingIntent permissionIntent;

        // Creates mUsbManager, which enumerateDevice and disconnectHID depend on, so this must run
        // before either of them.
        Context ctx = this.app.getApplicationContext();
        mUsbManager = (UsbManager) this.app.getSystemService(Context.USB_SERVICE);

        // 注册接收权限回调的 广播
        IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        // The filter and the PendingIntent use the same action string, so the system's answer to
        // requestPermission is delivered to mUsbPermissionActionReceiver.
        mContext.registerReceiver(mUsbPermissionActionReceiver, permissionFilter);
        permissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(
                ACTION_USB_PERMISSION), 0);



        // 对所有 HID 设备申请权限
        boolean b_found_hid = false;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        int i = 0;
        while(deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            LOG.d("BLEReader","   #"+i);
            LOG.d("BLEReader","   ManufacturerName: " +usbDevice.getManufacturerName());
            LOG.d("BLEReader","   ProductName: " +usbDevice.getProductName());
            LOG.d("BLEReader","   DeviceName: " +usbDevice.getDeviceName());
            LOG.d("BLEReader","   PID: " +usbDevice.getProductId());
            LOG.d("BLEReader","   VID: " +usbDevice.getVendorId());
            LOG.d("BLEReader","   SerialNumber: "+usbDevice.getSerialNumber());

            // Overwritten for every device inspected, so after the loop it holds the result for
            // the last device; enumerateDevice sets it again for the device it opens.
            g_usbHidInterface = findHIDInterface(usbDevice);
            if(g_usbHidInterface==null)
            {
                LOG.w("BLEReader","   ** not HID device, ignore it");
            }
            else
            {

                b_found_hid = true;

                // A device already permitted gets the callback synchronously with status 0, once
                // per such device; any other gets an asynchronous system request answered through
                // the broadcast receiver.
                if(mUsbManager.hasPermission(usbDevice)) {
                    LOG.d("BLEReader","    ** has already got permission");
                    if(usb_callback!=null){
                        LOG.d("BLEReader","       do callback, status=0");
                        usb_callback.afterGetUsbPermission(STATUS_GET_USB_PERMISSION_OK, usbDevice);
                    }
                }else{
                    LOG.w("BLEReader","    ** need request Permission");
                    mUsbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
            i++;
        }

        // With no HID interface on any device the callback gets -301 and a null device; no PID or
        // VID filter is applied here, so any HID device counts.
        if(b_found_hid==false){
            LOG.w("BLEReader","   ** not HID device found finally");

            if(usb_callback!=null){
                LOG.d("BLEReader","       do callback, status=-301");
                usb_callback.afterGetUsbPermission(ERR_GET_USB_PERMISSION_FAILED_NO_DEVICE, null);
            }
        }
    }

    /**
     * Returns the first interface whose class is HID, or null for a null device or one with no HID
     * interface; a device whose only HID interface is its second yields that interface.
     */
    private UsbInterface findHIDInterface(UsbDevice device) {
        LOG.d("BLEReader", "findInterface()");
        if (device == null) {
            return null;
        }
        LOG.d("BLEReader", "   interfaceCounts : " + device.getInterfaceCount());
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            LOG.d("BLEReader", "   * "+ i + " : class=" + intf.getInterfaceClass());
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                LOG.d("BLEReader", "   found HID interface");
                return intf;
            }
        }

        LOG.w("BLEReader", "   can't found HID interface");
        return null;
    }

    /**
     * Returns -320 for null data, -321 when no link is open, otherwise the bulkTransfer result
     * after at most 250 ms, negative on failure; offset and size index into data, so offset 2 with
     * size 8 sends data[2] through data[9].
     */
    private int sendHidDataHex(byte[] data, int offset, int size) {
        LOG.d("BLEReader","sendHidDataHex()");

        // 数据错误了，或者，没有和usb建立链接
        if (data == null) {
            return -320;
        } else if (g_usbDevice == null || g_usbHidConnection == null || g_usbHidWrite == null) {
            return -321;
        } else {
            int result = g_usbHidConnection.bulkTransfer(g_usbHidWrite, data, offset, size, 250);
            LOG.d("BLEReader","   sent_len="+result);
            return result;
        }
    }


    /**
     * Builds a readable dump of every device, interface and endpoint; returns null when
     * mUsbManager is absent and a fixed message when no device is attached.
     */
    private String listUsbDevices() {
        LOG.d("BLEReader","listUsbDevices()");
        if (mUsbManager == null ) {
            LOG.e("BLEReader", "   mUsbManager is null");
            return null;
        } else {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

            int count = deviceList.size();
            if (count == 0) {
                return "no usb devices found";
            }

            // 这里 传递了 usbDevice，interface的信息
            String result = "";
            for (UsbDevice device : deviceList.values()) {
                result += "Name: " + device.getDeviceName() + "\nID: " + device.getDeviceId() + "\nProtocol: "
                        + device.getDeviceProtocol() + "\nClass: " + device.getDeviceClass() + "\nSubclass: "
                        + device.getDeviceSubclass() + "\nProduct ID: " + device.getProductId()
                        + "\nVendor ID: " + device.getVendorId() + "\nInterface count: "
                        + device.getInterfaceCount();
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    result += "\n  Interface " + i + "\n\tInterface ID: " + device.getInterface(i).getId()
                            + "\n\tClass: " + device.getInterface(i).getInterfaceClass() + "\n\tProtocol: "
                            + device.getInterface(i).getInterfaceProtocol() + "\n\tSubclass: "
                            + device.getInterface(i).getInterfaceSubclass() + "\n\tEndpoint count: "
                            + device.getInterface(i).getEndpointCount();
                    for (int j = 0; j < device.getInterface(i).getEndpointCount(); j++) {
                        result += "\n\t  Endpoint " + j + "\n\t\tAddress: "
                                + device.getInterface(i).getEndpoint(j).getAddress() + "\n\t\tAttributes: "
                                + device.getInterface(i).getEndpoint(j).getAttributes() + "\n\t\tDirection: "
                                + device.getInterface(i).getEndpoint(j).getDirection() + "\n\t\tNumber: "
                                + device.getInterface(i).getEndpoint(j).getEndpointNumber() + "\n\t\tInterval: "
                                + device.getInterface(i).getEndpoint(j).getInterval() + "\n\t\tType: "
                                + device.getInterface(i).getEndpoint(j).getType() + "\n\t\tMax packet size: "
                                + device.getInterface(i).getEndpoint(j).getMaxPacketSize();
                    }
                }
            }
            return result;
        }
    }
    //endregion



    private  int Convert_Address_AT88SC1608(int zone_type, int address_in_zone)
    {

        // Adds a fixed base offset for zone_type 0 to 11 to the in-zone address, and any other
        // type returns the address unchanged; for example zone_type 4 with address 3 gives 3 +
        // 0x0e = 17.
        int address_in_at88sc1608 = address_in_zone;
        switch(zone_type)
        {
            case 0:
                address_in_at88sc1608 += (0x00);
                break;
            case 1:
                address_in_at88sc1608 += (0x00+0x02);
                break;
            case 2:
                address_in_at88sc1608 += (0x00+0x0a);
                break;
            case 3:
                address_in_at88sc1608 += (0x00+0x0c);
                break;
            case 4:
                address_in_at88sc1608 += (0x00+0x0e);
                break;
            case 5:
                address_in_at88sc1608 += (0x00+0x16);
                break;
            case 6:
                address_in_at88sc1608 += (0x00+0x56);
                break;
            case 7:
                address_in_at88sc1608 += (0x00+0x5c);
                break;
            case 8:
                address_in_at88sc1608 += (0x00+0x9c);
                break;
            case 9:
                address_in_at88sc1608 += (0x00+0xa0);
                break;
            case 10:
                address_in_at88sc1608 += (0x00+0xb0);
                break;
            case 11:
                address_in_at88sc1608 += (0x00+0xc2);
                break;
            default:
                break;
        }
        return address_in_at88sc1608;
    }
    private void OTA_Doing_Read_Characteristic_After_Write()    {   }
    private void OTA_Process_repeat()   {   }



    /**
     * Maps a zone type and index to a short label; only types 1, 3 and 4 have labels and any other
     * pair gives an empty string, so (3, 9) gives "" while (3, 10) gives "FZ".
     */
    private String getZoneName(int zone_type, int zone_index)
    {
        String sZoneName="";
        if(zone_type == CARD_TYPE_AT88SC102){
            switch(zone_index){
                case 0:
                    sZoneName="FZ";
                    break;
                case 1:
                    sZoneName="IZ";
                    break;
                case 2:
                    sZoneName="SC";
                    break;
                case 3:
                    sZoneName="SCAC";
                    break;
                case 4:
                    sZoneName="CPZ";
                    break;
                case 5:
                    sZoneName="AZ1";
                    break;
                case 6:
                    sZoneName="EZ1";
                    break;
                case 7:
                    sZoneName="AZ2";
                    break;
                case 8:
                    sZoneName="EZ2";
                    break;
                case 9:
                    sZoneName="EC";
                    break;
                case 10:
                    sZoneName="MTZ";
                    break;
                case 11:
                    sZoneName="FUSE";
                    break;
                default:
                    break;
            }
        }
        else if(zone_type == CARD_TYPE_SLE4442){
            switch(zone_index){
                case 0:
                    sZoneName="MZ";
                    break;
                case 1:
                    sZoneName="PZ";
                    break;
                case 2:
                    sZoneName="CZ";
                    break;
                default:
                    break;
            }
        }
        else if(zone_type == CARD_TYPE_AT88SC1608){
            switch(zone_index){
                case 0:
                    sZoneName="UZ0";
                    break;
                case 1:
                    sZoneName="UZ1";
                    break;
                case 2:
                    sZoneName="UZ2";
                    break;
                case 3:
                    sZoneName="UZ3";
                    break;
                case 4:
                    sZoneName="UZ4";
                    break;
                case 5:
                    sZoneName="UZ5";
                    break;
                case 6:
                    sZoneName="UZ6";
                    break;
                case 7:
                    sZoneName="UZ7";
                    break;
                case 8:
                    sZoneName="CZ";
                    break;
                case 10:
                    sZoneName="FZ";
                    break;
                default:
                    break;
            }
        }

        return sZoneName;
    }
    /**
     * Counts runs in service_established_seconds; at the limit it counts a retry, and while
     * retries remain it resets the count and reconnects. With SERVICE_MAX_RETRY_TIMES of 3, the
     * first and second timeouts reconnect and the third stops the timer and reports failure.
     */
    private class ServiceTimerTask extends TimerTask
    {
        @Override
        public void run() {
            synchronized (this){
                service_established_seconds.incrementAndGet();
                LOG.d("BLEReader","Service Timer Triggered, service_established_seconds=" + service_established_seconds + "/"+SERVICE_ROUTINE_TIMEOUT_SECONDS);

                if(service_established_seconds.get()<SERVICE_ROUTINE_TIMEOUT_SECONDS)
                    return;

                LOG.e("BLEReader","Service Routine timeout !!!");
                service_retry_times.incrementAndGet();
                LOG.d("BLEReader","service_retry_times=" + service_retry_times + "/"+SERVICE_MAX_RETRY_TIMES);

                if(service_retry_times.get()<SERVICE_MAX_RETRY_TIMES){
                    LOG.d("BLEReader","will retry connect");
                    service_established_seconds.set(0);
                    // The old link is dropped before connectGatt opens a new one with the same
                    // callback.
                    raw_disconnectGatt();

                    if (mDevice != null) {
                        LOG.i("BLEReader", "      ServiceTimerTask::auto connect(000)");
                        // autoConnect false asks for a direct connection attempt; the returned
                        // handle replaces mBluetoothGatt.
                        mBluetoothGatt = mDevice.device.connectGatt(mContext, false, mGattCallback);
                    }
                    else{
                        LOG.e("BLEReader", "      can't auto connect(000), mDevice is null");
                    }
                }else{
                    LOG.e("BLEReader","won't retry connect (reached max retry times)");
                    Service_StopTimer();
                    if(callback!=null) {
                        g_connected_timestamp_ms = System.currentTimeMillis();
                        b_need_check_timestamp = true;
                        LOG.d("BLEReader","aaa set conenct timestamp="+g_connected_timestamp_ms);
                        LOG.d("BLEReader","!!!! RetryTimeout, callback.onServicesDiscovered("+isServiceConnected+")");
                        // Status 30 is reported when retries run out; the second argument carries
                        // the current isServiceConnected flag.
                        callback.onServicesDiscovered(BT_GATT_onServicesDiscovered, isServiceConnected); // failed
                    }
                }
            }
        }
    }

}
