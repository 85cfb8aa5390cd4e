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
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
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
                BLEReader.this.callback_ota(13, "");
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
    private final String TAG;
    private final String OTA_TAG;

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

    private int _connectHID_status;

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
    private static BLEReader INSTANCE;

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
    private final int DEFAULT_RECV_TIMEOUT_MS;
    // Separate receive timeouts per model and per memory-card operation; they are final, so they
    // cannot be tuned after construction.
    private final int DEFAULT_RECV_TIMEOUT_MS_1981;
    private final int DEFAULT_RECV_TIMEOUT_MS__MC_READ_AT88SC102;
    private final int DEFAULT_RECV_TIMEOUT_MS__MC_WRITE;
    private final int DEFAULT_RECV_TIMEOUT_MS__MC_WRITE_AT88SC102;
    private final int DEFAULT_WRITE_TIMEOUT_MS__EACH_SLICE;

    // Upper limits on the size of a BLE slice and of a memory-card read or write; they are fixed
    // for the life of the instance.
    private final int MAX_BLE_SLICE_LEN;
    private final int MC_MAX_READ_BYTES;
    private final int MC_MAX_WRITE_BYTES;

    /// GATT UUIDs per device model
    private final UUID UUID_SERVICE_W1981;
    // Each supported model has its own service, write and notification UUID triple. These are
    // final, while the non-final UUID_SERVICE, UUID_WRITE and UUID_NOTIFICATION can change and so
    // hold whichever set is currently in use.
    private final UUID UUID_WRITE_W1981;
    private final UUID UUID_NOTIFICATION_W1981;
    private final UUID UUID_SERVICE_CQCT;
    private final UUID UUID_WRITE_CQCT;
    private final UUID UUID_NOTIFICATION_CQCT;
    private final UUID UUID_SERVICE_W1982L;
    private final UUID UUID_WRITE_W1982L;
    private final UUID UUID_NOTIFICATION_W1982L;
    private final UUID UUID_SERVICE_W1983;
    private final UUID UUID_WRITE_W1983;
    private final UUID UUID_NOTIFICATION_W1983;
    private UUID UUID_SERVICE;
    private UUID UUID_WRITE;
    private UUID UUID_NOTIFICATION;

    // Single-byte framing markers; being final bytes, they stay the same for the whole session.
    private final byte NAD_NULL;
    private final byte NAD;
    private final byte NAD_BACK;
    private final byte NAD_20;
    private final byte NAD_BACK_20;
    private final byte STX;
    private final byte ETX;

    private final int W1983_REQ_FIX_LEN;

    // Command byte arrays are final references, but the arrays themselves can still be changed by
    // any code that writes into them.
    private final byte[] CMD_GET_SYSTEM_INFO;
    private final byte PROTOCOL_VERSION;
    private final byte[] CMD_SET_PROTOCOL_VERSION;

    private final byte[] CMD_SET_BLE_PARAMETER;  ///< SET BLE PARAMETER

    private final byte[] CMD_RESET;
    private final byte[] CMD_GET_DEBUGLOG;

    /// Chip model
    private final byte[] CMD_GET_CHIP_MODEL;

    private final byte[] CMD_SET_BLECARD_MODE_BLE;
    private final byte[] CMD_SET_BLECARD_MODE_CARD;


    /// Firmware
    private final int CRC_MODE_NONE;    ///< No Check and Crc
    // CRC_MODE_NONE, CRC_MODE_XOR and CRC_MODE_LRC pick the check applied to a frame.
    private final int CRC_MODE_XOR;     ///< XOR Check
    private final int CRC_MODE_LRC;     ///< LRC Check
    private final byte[] dummy_crc;

    private final boolean config_enable_MC_WRITE_SLE4442__ZONE_TYPE_SZ;

    // Not final; holds the USB packet size used for the HID connection, which
    // ERR_HID_SEND_FAILED_INVALID_PACKET_SIZE relates to.
    private int g_usbPacketSize;

    private String g_USN;
    private String g_macaddress;
    private int device_model;
    private int device_model_guessed;


    private int g_FirmwareVersion;
    private int g_CardType;
    private String g_FirmwareVersionString;
    private String g_ApplicationVersionString;

    ///< for DEVICE_MODEL_W1981
    private boolean g_HaveSetProvotolVersion;
    // State flags recording whether one-time steps have already happened, so those steps are not
    // repeated on a connection.
    private boolean g_HaveCallback_SetBLEParameter;
    private final byte[] CMD_GET_BATTERY_LEVEL_1981;
    private final byte[] CMD_GET_FIRMWARE_VERSION_1981;
    private final byte[] CMD_GET_USN_1981;
    private final byte[] CMD_RESET_1981;
    // These config flags are mutable, unlike config_filter_HID, so scan and connect behaviour can
    // be changed at run time.
    private boolean config_auto_connect;
    private boolean config_filter_unknown_BLE_Reader;
    private boolean config_disconnectGatt_first_before_Scan;
    private boolean config_disconnectGatt_first_before_connectGatt;

    private String BLE_READER_PREFIX[];

    private int g_HID_READER_PREFIX_matching_index;
    // Holds the known HID reader entries; g_HID_READER_PREFIX_matching_index is the int field that
    // holds a position in this array.
    private HidReader[] HID_READER_PREFIX;
    private int config_Hid_send_interval_ms;

    ///< For HID
    private UsbManager mUsbManager;

    private final boolean config_filter_HID;
    // Package-private and final; the action string for the USB permission broadcast handled by
    // mUsbPermissionActionReceiver.
    final String ACTION_USB_PERMISSION;

    private UsbDevice g_usbDevice;
    private UsbEndpoint g_usbHidRead;
    private UsbEndpoint g_usbHidWrite;
    private UsbInterface g_usbHidInterface;
    // The USB device, its read and write endpoints, interface and open connection form one set,
    // and all of them are needed before HID traffic can flow.
    private UsbDeviceConnection g_usbHidConnection;

    private final int CHIP_MODEL_01;
    private final int CHIP_MODEL_02;
    private final int CHIP_MODEL_03;
    private int g_ChipModel;

    private byte[] g_atr;
    private int g_atrlen;

    private final int EVENT_READABLE;     ///< EventGroup for g_uart_recv_buffer
    // Event objects paired with the EVENT_ bit constants, used to wait for data to become
    // readable, a write to finish and HID permission to be settled.
    private Event eventgroup_readable;
    private final int EVENT_WRITE_FINISHED;  ///< EventGroup for g_uart_write
    private Event eventgroup_writable;
    private final int EVENT_AFTER_HID_PERMISSION;    ///< EventGroup for HID Permission reques
    private Event eventgroup_hid_connect;


    private USBThreadDataReceiver usbThreadDataReceiver;

    private final int PROTOCOL_MODE_LINKED;
    private final int PROTOCOL_MODE_NAD_RAW;
    private final int PROTOCOL_MODE_NAD_LINKED;
    private final int PROTOCOL_MODE_RAW_DATA;
    private int g_protocol_mode;
    // Not final; READER_COMM_MODE_HID is 1 and READER_COMM_MODE_BLE is 2.
    private int g_reader_comm_mode;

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

}
