package com.ixreno.pos.sdk.blereader;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import com.ixreno.pos.sdk.utils.PosUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class BLEReader {

	private static String ACTION_RSSI_READ = "com.bluetooth.ble.ACTION_RSSI_READ";

	// BLE接口
	private final String TAG = "BLEReader";
	private final String OTA_TAG = "SYD_OTA";
	private WDBluetoothDevice mDevice;
	private BluetoothGatt mBluetoothGatt;
	private int mDeviceRssi = 0;

	private BluetoothAdapter bluetoothAdapter = null;

	private int device_model = 1;
	private int device_model_guessed = 0;

	private boolean config_auto_connect = true;
	private boolean config_filter_unknown_BLE_Reader = true;
	private String[] BLE_READER_PREFIX = new String[] {"W1982"}; //default filter W1982

	private int g_HID_READER_PREFIX_matching_index = 0;

	// usb key: vendorId:2601 productId:5692
	private HidReader[] HID_READER_PREFIX = new HidReader[] {
			new HidReader(2601, 5692, 3)};

	private int config_Hid_send_interval_ms = 0;

	private boolean config_disconnectGatt_first_before_connectGatt = true;
	private boolean config_disconnectGatt_first_before_Scan = true;

	private final int MAX_BLE_SLICE_LEN = 20;

	private final int DEFAULT_RECV_TIMEOUT_MS = 4000;
	private final int DEFAULT_RECV_TIMEOUT_MS_1981 = 8000;

	private final int DEFAULT_RECV_TIMEOUT_MS__MC_READ_AT88SC102 = 2000; //for MC:read w1982L basic
	private final int DEFAULT_RECV_TIMEOUT_MS__MC_WRITE = 5000; //for MC_write cpu apdu
	private final int DEFAULT_RECV_TIMEOUT_MS__MC_WRITE_AT88SC102 = 5000; //for MC_write AT88SC102

	private final int DEFAULT_WRITE_TIMEOUT_MS__EACH_SLICE = 100;

	private final UUID UUID_SERVICE_W1981 = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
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

	private final byte NAD_NULL = (byte) 0xFF;
	private final byte NAD = (byte) 0x12;
	private final byte NAD_BACK = (byte) 0x21;
	private final byte NAD_20 = (byte) 0x20;
	private final byte NAD_BACK_20 = (byte) 0x02;
	private final byte STX = (byte) 0x02;
	private final byte ETX = (byte) 0x03;
	private final int W1983_REQ_FIX_LEN = 7;

	//application protocol version
	private final byte PROTOCOL_VERSION = 0x02;

	//application protocol commands
	private final byte[] CMD_GET_SYSTEM_INFO = new byte[]{(byte) 0x42, (byte) 0x41, (byte) 0x54, (byte) 0x54, (byte) 0x45, (byte) 0x52, (byte) 0x59};
	private final byte[] CMD_SET_PROTOCOL_VERSION = new byte[]{(byte) 0x56, (byte) 0x45, (byte) 0x52, (byte) 0x53, (byte) 0x49, (byte) 0x4F, (byte) 0x4E, PROTOCOL_VERSION};
	private final byte[] CMD_SET_BLE_PARAMETER = new byte[]{(byte) 0x50, (byte) 0x41, (byte) 0x52, (byte) 0x41, (byte) 0x4D, (byte) 0x45, (byte) 0x54, (byte) 0x45, (byte) 0x52};
	private final byte[] CMD_RESET = new byte[]{(byte) 0x00, (byte) NAD, (byte)0x00, (byte)0x00, (byte) 0x00, (byte) 0x00};
	private final byte[] CMD_GET_DEBUGLOG = new byte[]{(byte) 0x44, (byte) 0x45, (byte) 0x42, (byte) 0x55, (byte) 0x47};

	private final byte[] CMD_GET_CHIP_MODEL = new byte[]{(byte) 0x43, (byte) 0x48, (byte) 0x49, (byte) 0x50, (byte) 0x49, (byte) 0x44};

	private final byte[] CMD_SET_BLECARD_MODE_BLE = new byte[]{(byte) 0x4d, (byte) 0x4f, (byte) 0x44, (byte) 0x45, (byte) 0x00};
	private final byte[] CMD_SET_BLECARD_MODE_CARD = new byte[]{(byte) 0x4d, (byte) 0x4f, (byte) 0x44, (byte) 0x45, (byte) 0x01};

	private final byte[] CMD_GET_BATTERY_LEVEL_1981 = new byte[]{(byte) 0x20, (byte) 0x00, (byte) 0x04, (byte) 0xEA, (byte) 0x0A, (byte) 0x01, (byte) 0x00};
	private final byte[] CMD_GET_FIRMWARE_VERSION_1981 = new byte[]{(byte) NAD, (byte) 0x00, (byte) 0x05, (byte) 0x00, (byte) 0x19, (byte) 0x00, (byte) 0x00, (byte) 0x00};
	private final byte[] CMD_GET_USN_1981 = new byte[]{(byte) NAD, (byte) 0x00, (byte) 0x05, (byte) 0x80, (byte) 0x17, (byte) 0x40, (byte) 0x00, (byte) 0x20};

	private final byte[] CMD_RESET_1981 = new byte[]{(byte) 0x00, (byte) NAD, (byte)0x00, (byte)0x00, (byte) 0x00};

	private final int CRC_MODE_NONE = 0;
	private final int CRC_MODE_XOR = 1;
	private final int CRC_MODE_LRC = 2;
	private final byte[] dummy_crc = new byte[1];

	private final boolean config_enable_MC_WRITE_SLE4442__ZONE_TYPE_SZ = false;

	private int g_reader_comm_mode = 2;
	private final boolean config_filter_HID = true;
	final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbDevice g_usbDevice = null;
	private IUSBHelper_Callback usb_callback = null;
	private UsbDeviceConnection g_usbHidConnection;
	private UsbInterface g_usbHidInterface = null;
	private UsbEndpoint g_usbHidRead = null;
	private UsbEndpoint g_usbHidWrite = null;
	private USBThreadDataReceiver usbThreadDataReceiver;

	private List<WDBluetoothDevice> device_lists = null;  // waiting for callback
	private List<WDBluetoothDevice> device_lists_filtered = null;   // BLE readers whose name does not match the prefix

	private String mDeviceBleName = null;
	private boolean mScanning = false;
	private boolean isServiceConnected = false;

	private int g_CardType = -999;
	private int g_FirmwareVersion = -1;
	private String g_FirmwareVersionString = null;
	private String g_ApplicationVersionString = null;
	private String g_USN = null;
	private String g_macaddress = null;
	private boolean g_HaveSetProvotolVersion = false;
	private boolean g_HaveCallback_SetBLEParameter = false;

	private final int CHIP_MODEL_01 = 1;
	private final int CHIP_MODEL_02 = 2;
	private final int CHIP_MODEL_03 = 3;
	private int g_ChipModel = CHIP_MODEL_01;

	private byte[] g_atr = new byte[128];
	private int g_atrlen = 0;

	private Context mContext = null;
	private Application app;

	private final int EVENT_READABLE = 1;
	private Event eventgroup_readable = new Event("BLEReader_Readable");
	private final int EVENT_WRITE_FINISHED = 1;
	private Event eventgroup_writable = new Event("BLEReader_Writable");

	private int g_protocol_mode = 3; // NAD linked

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

						broadcastUpdate("com.bluetooth.ble.GATT_CONNECTED");
						if (callback != null) {
							callback.onConnectGatt(0, mDeviceBleName);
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

						broadcastUpdate("com.bluetooth.ble.GATT_DISCONNECTED");
						if (callback != null) {
							callback.onConnectGatt(1, "");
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

					broadcastUpdate("com.bluetooth.ble.GATT_DISCONNECTED");
					if (callback != null) {
						callback.onConnectGatt(2 , errorCode);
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
											mBluetoothGatt.writeDescriptor(descriptor);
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
									mBluetoothGatt.writeDescriptor(descriptor);
								}

								mBluetoothGatt.setCharacteristicNotification(characteristic_uart_notify, true);

								LOG.d(TAG, "      set ota_characteristic successful");
							} else {
								LOG.e(TAG ,"      no ota_characteristic with the given UUID was found. OTA_UART_CHARACTERISTIC_NOTIFY_UUID=" + String.valueOf(OTA_UART_CHARACTERISTIC_NOTIFY_UUID));
							}
						}

						GATT_Service_ota_update = mBluetoothGatt.getService(OTA_UPDATE_SERVICE_UUID);
						if (GATT_Service_ota_update != null) {
							characteristic_ota_update = GATT_Service_ota_update.getCharacteristic(OTA_UPDATE_CHARACTERISTIC_UUID);
							serviceFound_ota = true;
						}

						// 根据远端提供的服务猜测设备型号
						device_model_guessed = 0;
						if (mBluetoothGatt.getService(UUID_SERVICE_CQCT) != null) {
							if (service.getCharacteristic(UUID_NOTIFICATION_CQCT) != null) {
								device_model_guessed = 2;
							}

						} else if (mBluetoothGatt.getService(UUID_SERVICE_W1983) != null) {
							if (service.getCharacteristic(UUID_NOTIFICATION_W1983) != null) {
								device_model_guessed = 7;
							}

						} else if (mBluetoothGatt.getService(UUID_SERVICE_W1982L) != null) {
							BluetoothGattCharacteristic characteristic_W1981 = service.getCharacteristic(UUID_NOTIFICATION_W1981);
							BluetoothGattCharacteristic characteristic_W1982L = service.getCharacteristic(UUID_NOTIFICATION_W1982L);

							if (characteristic_W1981!=null && characteristic_W1982L!=null) {
								device_model_guessed = 4;
							} else if (characteristic_W1981!=null) {
								device_model_guessed = 3;
							} else if (characteristic_W1982L!=null) {
								device_model_guessed = 1;
							}
						}

						// 这些型号还需要 OTA 服务
						if(device_model==1 || device_model==5 || device_model==6)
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

									callback.onServicesDiscovered(30,isServiceConnected);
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

									callback.onServicesDiscovered(30,isServiceConnected);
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
					broadcastUpdate("com.bluetooth.ble.ACTION_DATA_READ", status,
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
						broadcastUpdate("com.bluetooth.ble.ACTION_DATA_WRITE", status);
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
							callback.onCharacteristicChanged(20, data);
						}
						return;
					}

					// 首包带长度字段，后续分片直接追加
					if(UartRecvBuffer_getReadableLen() == 0) {
						g_slice_counter = 0;
						if (data[0] == NAD_BACK) {
							if(device_model == 3) {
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
						} else if (data[0] == STX && device_model == 3){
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
						callback.onCharacteristicChanged(20, data);
					}

				} else if (characteristic.getUuid().compareTo(OTA_UPDATE_CHARACTERISTIC_UUID) == 0){
					LOG.v(OTA_TAG, "      __c__ " + PosUtils.bcdToString(characteristic.getValue()));
					broadcastUpdate("com.bluetooth.ble.ACTION_DATA_CHANGED", 0,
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

				if ("com.bluetooth.ble.GATT_CONNECTED".equals(action)) {
					oat_start_result = false;

					OTA_Process_repeat();

				} else if ("com.bluetooth.ble.GATT_DISCONNECTED".equals(action)) {
					if (oat_start_result) {
						callback_ota(12, "");
						oat_start_result = false;
					}

					OTA_Process_init();
					OTA_Process_repeat();

				} else if (ACTION_RSSI_READ.equals(action)) {
					intent.getStringExtra("value");
				}
				else if ("com.bluetooth.ble.ACTION_DATA_WRITE".equals(action)) {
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

				} else if ("com.bluetooth.ble.ACTION_DATA_READ".equals(action)) {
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
						UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							if (usbDevice != null) {
								LOG.d(TAG, "   user choose YES for your previously popup window asking for grant perssion for this usb device");
								if (usb_callback != null) {
									LOG.d(TAG, "   do callback, status=0");
									usb_callback.afterGetUsbPermission(0, usbDevice);
								}
							} else {
								LOG.w(TAG, "   user choose NO for your previously popup window asking for grant perssion for this usb device");
								if (usb_callback != null) {
									LOG.d(TAG, "   do callback, status=-302");
									usb_callback.afterGetUsbPermission(-302, usbDevice);
								}
							}
						} else {
							LOG.w(TAG, "   err:get UsbManager.EXTRA_PERMISSION_GRANTED = false");
							LOG.w(TAG, "   user choose NO for your previously popup window asking for grant perssion for this usb device");
							if (usb_callback != null) {
								LOG.d(TAG, "   do callback, status=-302");
								usb_callback.afterGetUsbPermission(-302, usbDevice);
							}
						}
					}
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					LOG.i(TAG, "BroadcastReceiver::ACTION_USB_DEVICE_DETACHED");
					UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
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
						setReaderCommunicationMode(2);
						LOG.d(TAG, "USB connection closed");
					}
				}
			}
		};

		LOG.d(TAG, "Constructor()");

		device_lists = new ArrayList<WDBluetoothDevice>();
		device_lists_filtered = new ArrayList<WDBluetoothDevice>();
	}
}
