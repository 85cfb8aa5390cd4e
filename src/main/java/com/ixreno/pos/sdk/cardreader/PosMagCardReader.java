package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;

import com.ixreno.pos.sdk.PosLog;

/**
 * mDeviceOpened is never set to true in this class, so every method after open reports not opened.
 */
public class PosMagCardReader {
	private static final String TAG = "PosMagCardReader";

	public static final int CARDREADER_DATA_TYPE_PLAIN = 1;
	public static final int CARDREADER_DATA_TYPE_ENCRYPT = 2;

	/** track index 0. */
	public static final int CARDREADER_TRACE_INDEX_0 = 0;
	/** track index 1. */
	public static final int CARDREADER_TRACE_INDEX_1 = 1;
	/** track index 2. */
	public static final int CARDREADER_TRACE_INDEX_2 = 2;
	/** track index 3. */
	public static final int CARDREADER_TRACE_INDEX_3 = 3;

	/** device's interface name. */
	private IPosMagCardReaderImpl mCardReader;
	/** remote binder host. */
	private IBinder mCb;
	/** device status open or closed. */
	private boolean mDeviceOpened;

	/**
	 * Constructor of the class <code>PosMagCardReader</code>.
	 * @param binder
	 * @hide
	 */
	protected PosMagCardReader(IBinder binder) {
		mCardReader = new IPosMagCardReaderImpl();
		mDeviceOpened = false;
		mCb = new Binder();
	}

	/**
	 * Open the magnetic card reader.
	 *
	 * @return 0 if successful, otherwise error code.
	 */
	public int open() {
		// Plain data is selected by default, and -1 is passed for the other two arguments.
		return open(-1, CARDREADER_DATA_TYPE_PLAIN, -1);
	}

	/**
	 * Open the magnetic card reader.
	 * @param dataType the data type. one of:{@link #CARDREADER_DATA_TYPE_PLAIN},
	 *        {@link #CARDREADER_DATA_TYPE_ENCRYPT}.
	 * @param autoDetectTraceIndex the index of the trace which magnetic head reads.
	 * @return 0 if successful, otherwise error code.
	 */
	public int open(int dataType, int autoDetectTraceIndex) {
		// Mode is fixed at 2, and the trace index is passed in the timeout position.
		return open(2, dataType, autoDetectTraceIndex);
	}

	/**
	 * Open the magnetic card reader.
	 * @param mode application mode.
	 * @param dataType the data type. one of:{@link #CARDREADER_DATA_TYPE_PLAIN},
	 *        {@link #CARDREADER_DATA_TYPE_ENCRYPT}.
	 * @param deviceWorkingTimeout the activated timeout till entering standby state.
	 * @return 0 if successful, otherwise error code.
	 */
	public int open(int mode, int dataType, int deviceWorkingTimeout) {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(mDeviceOpened)
		{
			PosLog.e(TAG, "open:: device is already opened!");
			return -1;
		}
		
		// Returns -1 even when the reader was closed, and the device is not marked open.
		return -1;
	}

	/**
	 * Detect the magnetic card reader inserted.
	 *
	 * @return 0 if successful, otherwise error code.
	 */
	public int detect() {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "detect:: device is not opened!");
			return -1;
		}
		
		return -1;
	}

	/**
	 * Get the details of the magnetic card reader inserted.
	 *
	 * @return the card info.
	 */
	public PosCardReaderInfo getCardReaderInfo() {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
			return null;
		}
		
		return null;
	}

	/**
	 * Get the track data of the card inserted.
	 *
	 * @param trackIndex the index of the trace.
	 * @return track data, if null, return invalid.
	 */
	public byte[] getTraceData(int trackIndex) {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "getTraceData:: device is not opened!");
			return null;
		}
		
		return null;
	}

	/**
	 * Close the magnetic card reader.
	 *
	 * @return 0 if successful, otherwise error code.
	 */
	public int close() {
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "close:: device is not opened!");
			return -1;
		}
		
		return -1;
	}
}
