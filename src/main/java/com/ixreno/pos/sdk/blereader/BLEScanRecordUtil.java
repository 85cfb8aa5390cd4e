package com.ixreno.pos.sdk.blereader;

import android.os.ParcelUuid;
import android.util.ArrayMap;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one parsed BLE advertisement or scan response; instances from parseFromBytes are separate
 * from the shared singleton, which only serves as a parser.
 */
public class BLEScanRecordUtil {
	
	private final String TAG = BLEScanRecordUtil.class.getSimpleName();
	private static BLEScanRecordUtil INSTANCE = null;
	public BLEScanRecordUtil() {
		LOG.d(TAG, "Constructor()");
	}
	
	/**
	 * Used only by parseFromBytes; the lists and maps are stored as given, so callers see the
	 * parser's collections, not copies.
	 */
	private BLEScanRecordUtil(List<ParcelUuid> serviceUuids,
			SparseArray<byte[]> manufacturerData,
			Map<ParcelUuid, byte[]> serviceData, int advertiseFlags,
			int txPowerLevel, String localName, byte[] bytes) {
		mServiceUuids = serviceUuids;
		mManufacturerSpecificData = manufacturerData;
		mServiceData = serviceData;
		mDeviceName = localName;
		mAdvertiseFlags = advertiseFlags;
		mTxPowerLevel = txPowerLevel;
		mBytes = bytes;
	}
	
	/**
	 * Double-checked lazy creation; INSTANCE is not volatile, so this relies on the constructor
	 * having no fields that must be seen fully built.
	 */
	public static BLEScanRecordUtil getInstance()
	{
		if(null == INSTANCE)
		{
			synchronized (BLEScanRecordUtil.class) 
			{
				if(null == INSTANCE)
					INSTANCE = new BLEScanRecordUtil();
			}
		}
		return INSTANCE;
	}
	
	// The following data type values are assigned by Bluetooth SIG.
	private final int DATA_TYPE_FLAGS = 0x01;
	private final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
	private final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
	private final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
	private final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
	private final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
	private final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
	private final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
	private final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
	private final int DATA_TYPE_TX_POWER_LEVEL = 0x0A;
	private final int DATA_TYPE_SERVICE_DATA = 0x16;
	private final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xff;

	// Flags of the advertising data.
	private int mAdvertiseFlags;

	private List<ParcelUuid> mServiceUuids;

	private SparseArray<byte[]> mManufacturerSpecificData;

	private Map<ParcelUuid, byte[]> mServiceData;

	// Transmission power level(in dB).
	private int mTxPowerLevel = 0;

	// Local name of the Bluetooth LE device.
	private String mDeviceName;

	// Raw bytes of scan record.
	private byte[] mBytes;

	/**
	 * Converts sparse array to string.
	 *
	 * @param array
	 *            Sparse array instance.
	 * @return String of sparse array.
	 */
	String toString(SparseArray<byte[]> array) {
		if (array == null)
			return "null";
		if (array.size() == 0)
			return "{}";
		StringBuilder buffer = new StringBuilder();
		buffer.append('{');
		// Entries are appended with no separator between them, unlike the Map overload, e.g.
		// {76=[1, 2]89=[3]}.
		for (int i = 0; i < array.size(); ++i) {
			buffer.append(array.keyAt(i)).append("=")
					.append(Arrays.toString(array.valueAt(i)));
		}
		buffer.append('}');
		return buffer.toString();
	}

	/**
	 * Converts map to string.
	 *
	 * @param map
	 *            Map instance.
	 * @return String of Map.
	 */
	<T> String toString(Map<T, byte[]> map) {
		if (map == null) {
			return "null";
		}
		if (map.isEmpty()) {
			return "{}";
		}
		StringBuilder buffer = new StringBuilder();
		buffer.append('{');
		Iterator<Map.Entry<T, byte[]>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<T, byte[]> entry = it.next();
			T key = entry.getKey();
			buffer.append(key).append("=").append(Arrays.toString(map.get(key)));
			if (it.hasNext()) {
				buffer.append(", ");
			}
		}
		buffer.append('}');
		return buffer.toString();
	}
	//begin public interface
	public int getAdvertiseFlags(){ return mAdvertiseFlags; }
	public List<ParcelUuid> getServiceUuids(){ return mServiceUuids; }
	public SparseArray<byte[]> getManufacturerSpecificData(){ return mManufacturerSpecificData; }
	/**
	 * Throws NullPointerException on the singleton or on a record that failed to parse, where the
	 * array is null.
	 */
	public byte[] getManufacturerSpecificData(int manufacturerId){ return mManufacturerSpecificData.get(manufacturerId); }
	public Map<ParcelUuid, byte[]> getServiceData(){ return mServiceData; }
	public byte[] getServiceData(ParcelUuid serviceDataUuid) {
		if (serviceDataUuid == null) {
			return null;
		}
		// Same null hazard as getManufacturerSpecificData: mServiceData is null after a parse
		// failure.
		return mServiceData.get(serviceDataUuid);
	}
	public int getTxPowerLevel(){ return mTxPowerLevel; }
	public String getDeviceName(){ return mDeviceName; }
	public byte[] getBytes(){ return mBytes; }
	//end of public interface

	/**
	 * Parse scan record bytes to {@link BLEScanRecordUtil}.
	 * <p>
	 * All numerical multi-byte entities and values shall use little-endian
	 * <strong>byte</strong> order.
	 *
	 * @param scanRecord
	 *            The scan record of Bluetooth LE advertisement and/or scan
	 *            response.
	 * @return Parsed {@link BLEScanRecordUtil}
	 */
	public BLEScanRecordUtil parseFromBytes(byte[] scanRecord) {
		if (scanRecord == null) {
			return null;
		}
		LOG.e(TAG+"MYX23P", "in parseFromBytes");
		// Each AD structure is [length][type][length-1 data bytes]; currentPos walks structure by
		// structure.
		int currentPos = 0;
		// -1 and Integer.MIN_VALUE mark "not present" for flags and TX power.
		int advertiseFlag = -1;

		List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
		String localName = null;
		int txPowerLevel = Integer.MIN_VALUE;

		SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
		Map<ParcelUuid, byte[]> serviceData = new ArrayMap<ParcelUuid, byte[]>();

		try {
			while (currentPos < scanRecord.length) {
				// length is unsigned int.
				int length = scanRecord[currentPos++] & 0xFF;
				// A zero length marks the start of padding, so the rest of the record is ignored.
				if (length == 0) {
					break;
				}
				// Note the length includes the length of the field type itself.
				int dataLength = length - 1;
				// fieldType is unsigned int.
				int fieldType = scanRecord[currentPos++] & 0xFF;
				switch (fieldType) {
				case DATA_TYPE_FLAGS:
					// Only the first flags byte is kept even if the structure is longer.
					advertiseFlag = scanRecord[currentPos] & 0xFF;
					break;
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
					parseServiceUuid(scanRecord, currentPos, dataLength,
							2, serviceUuids);
					break;
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
					parseServiceUuid(scanRecord, currentPos, dataLength,
							4, serviceUuids);
					break;
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
					parseServiceUuid(scanRecord, currentPos, dataLength,
							16, serviceUuids);
					break;
				case DATA_TYPE_LOCAL_NAME_SHORT:
				case DATA_TYPE_LOCAL_NAME_COMPLETE:
					// Decoded with the platform default charset.
					localName = new String(
							extractBytes(scanRecord, currentPos, dataLength));
					break;
				case DATA_TYPE_TX_POWER_LEVEL:
					// Signed on purpose: TX power is a signed byte in dBm, so 0xF6 gives -10.
					txPowerLevel = scanRecord[currentPos];
					break;
				case DATA_TYPE_SERVICE_DATA:
					// The first two bytes of the service data are service data
					// UUID in little
					// endian. The rest bytes are service data.
					int serviceUuidLength = 2;
					byte[] serviceDataUuidBytes = extractBytes(scanRecord,
							currentPos, serviceUuidLength);
					ParcelUuid serviceDataUuid = parseUuidFrom(serviceDataUuidBytes);
					byte[] serviceDataArray = extractBytes(scanRecord,
							currentPos + serviceUuidLength, dataLength
									- serviceUuidLength);
					serviceData.put(serviceDataUuid, serviceDataArray);
					break;
				case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
					// The first two bytes of the manufacturer specific data are
					// manufacturer ids in little endian.
					int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8)
							+ (scanRecord[currentPos] & 0xFF);
					byte[] manufacturerDataBytes = extractBytes(scanRecord,
							currentPos + 2, dataLength - 2);
					manufacturerData.put(manufacturerId, manufacturerDataBytes);
					break;
				default:
					// Just ignore, we don't handle such data type.
					break;
				}
				// Advance past the data whatever the type, so unknown types are skipped correctly.
				currentPos += dataLength;
			}

			// Callers get null rather than an empty list when no service UUIDs were advertised.
			if (serviceUuids.isEmpty()) {
				serviceUuids = null;
			}
			return new BLEScanRecordUtil(serviceUuids, manufacturerData,
					serviceData, advertiseFlag, txPowerLevel, localName,
					scanRecord);
		} catch (Exception e) {
			// Any overrun (arraycopy or index) from a truncated structure lands here; all partial
			// results are discarded but the raw bytes are kept.
			LOG.e(TAG, "unable to parse scan record: "
					+ Arrays.toString(scanRecord));
			// As the record is invalid, ignore all the parsed results for this
			// packet
			// and return an empty record with raw scanRecord bytes in results
			return new BLEScanRecordUtil(null, null, null, -1,
					Integer.MIN_VALUE, null, scanRecord);
		}
	}

	@Override
	public String toString() {
		return "ScanRecord [mAdvertiseFlags=" + mAdvertiseFlags
				+ ", mServiceUuids=" + mServiceUuids
				+ ", mManufacturerSpecificData="
				+ toString(mManufacturerSpecificData) + ", mServiceData="
				+ toString(mServiceData) + ", mTxPowerLevel=" + mTxPowerLevel
				+ ", mDeviceName=" + mDeviceName + "]";
	}

	final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Returns the hex string from byte array.
	 *
	 * @param bytes
	 *            The byte array.
	 * @return The hex string.
	 */
	public String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			// High nibble first, so 0x3A becomes "3A".
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	// Parse service UUIDs.
	private int parseServiceUuid(byte[] scanRecord, int currentPos,
			int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
		// A trailing fragment shorter than uuidLength makes extractBytes read past the structure
		// or throw.
		while (dataLength > 0) {
			byte[] uuidBytes = extractBytes(scanRecord, currentPos, uuidLength);
			serviceUuids.add(parseUuidFrom(uuidBytes));
			dataLength -= uuidLength;
			currentPos += uuidLength;
		}
		return currentPos;
	}

	// Helper method to extract bytes from byte array.
	private byte[] extractBytes(byte[] scanRecord, int start, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(scanRecord, start, bytes, 0, length);
		return bytes;
	}

	public final ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

	/**
	 * Parse UUID from bytes. The {@code uuidBytes} can represent a 16-bit, 32-bit or 128-bit UUID,
	 * but the returned UUID is always in 128-bit format.
	 * Note UUID is little endian in Bluetooth.
	 *
	 * @param uuidBytes Byte representation of uuid.
	 * @return {@link ParcelUuid} parsed from bytes.
	 * @throws IllegalArgumentException If the {@code uuidBytes} cannot be parsed.
	 */
	public ParcelUuid parseUuidFrom(byte[] uuidBytes) {
		if (uuidBytes == null) {
			throw new IllegalArgumentException("uuidBytes cannot be null");
		}
		int length = uuidBytes.length;
		if (length != 2 && length != 4 && length != 16) {
			throw new IllegalArgumentException("uuidBytes length invalid - " + length);
		}
		// Construct a 128 bit UUID.
		if (length == 16) {
			ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
			long msb = buf.getLong(8);
			long lsb = buf.getLong(0);
			return new ParcelUuid(new UUID(msb, lsb));
		}
		// For 16 bit and 32 bit UUID we need to convert them to 128 bit value.
		// 128_bit_value = uuid * 2^96 + BASE_UUID
		long shortUuid;
		if (length == 2) {
			shortUuid = uuidBytes[0] & 0xFF;
			shortUuid += (uuidBytes[1] & 0xFF) << 8;
		} else {
			shortUuid = uuidBytes[0] & 0xFF ;
			shortUuid += (uuidBytes[1] & 0xFF) << 8;
			shortUuid += (uuidBytes[2] & 0xFF) << 16;
			shortUuid += (uuidBytes[3] & 0xFF) << 24;
		}
		// A 16-bit value 0x180D yields 0000180D-0000-1000-8000-00805F9B34FB; shifting by 32 places
		// it in the top 32 bits of msb.
		long msb = BASE_UUID.getUuid().getMostSignificantBits() + (shortUuid << 32);
		long lsb = BASE_UUID.getUuid().getLeastSignificantBits();
		return new ParcelUuid(new UUID(msb, lsb));
	}
}
