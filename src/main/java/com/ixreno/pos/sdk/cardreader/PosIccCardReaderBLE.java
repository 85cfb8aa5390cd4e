package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixreno.pos.sdk.PosLog;
import com.ixreno.pos.sdk.blereader.BLEReader;
import com.ixreno.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * ATR holds the last reset result: byte 0 is the length, followed by the ATR bytes, so at most 99
 * bytes fit.
 */
public class PosIccCardReaderBLE {

	private static final String __PREFIX__ = ">> PosIccCardReader::";
	private static final String __PREFIX_LOW__ = "   ++ drv::";
	private static final String TAG = "SDK";
	/** device's interface name. */
	private IPosIccCardReaderImpl mCardReader;
	/** remote binder host. */
	private IBinder mCb;
	/** device status object opened or not. */
	private boolean mDeviceOpened;

	/** buffer of the ATR; first byte is the ATR length. */
	private byte[] ATR = new byte[100];

	/**
	 * Constructor of the class <code>PosIccCardReader</code>.
	 * @param binder
	 * @hide
	 */
	protected PosIccCardReaderBLE(IBinder binder) {
		Log.d(TAG, __PREFIX__ + "new, sdk=1.0.10.20210207.1");
		
		mCardReader = new IPosIccCardReaderImpl();
		mDeviceOpened = false;
		mCb = new Binder();
	}

	/** Open ICC card reader. */
	public int open() {
		return open(PosCardReaderManager.CARDREADER_BAUDRATE_9600);	// 兼容默认调用，否则API请使用定制调用
	}

	/**
	 * Open ICC card reader.
	 */
	public int open(int params) {
		// The params value is not used; opening only clears the ATR and marks the reader open,
		// even if it is already open.
		Log.d(TAG, __PREFIX__ + "open");

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		PosLog.w(TAG, "won't check device is opened or not.");

		/* device init to invalid status. */
		Arrays.fill(ATR, (byte) 0);

		mDeviceOpened = true;
		return 0;
	}

	/**
	 * ICC card reader detect card. Looking for the card to detect.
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

		/* device init to invalid status. */
		Arrays.fill(ATR, (byte) 0);

		// 下面直接用ICC PowerUp，判断是否有卡
		int result;
		// A -100 or any status from 1 to 5 from the reset counts as a card being present; anything
		// else means not found.
		result = BLEReader.getInstance().ICC_Reset(null, null);
		if(result == BLEReader.CARD_TYPE_UNKNOWN || result == BLEReader.CARD_TYPE_SLE4442
				|| result == BLEReader.CARD_TYPE_AT24C02 || result == BLEReader.CARD_TYPE_AT88SC1608
				|| result == BLEReader.CARD_TYPE_AT88SC102 || result == BLEReader.CARD_TYPE_CPU)
		{
			return 0;
		}

		return PosCardReaderMacro.ERR_POSICCARDREADER_DETECT_CARD_NOT_FOUND;
	}

	/**
	 * Reset ICC card.<br>
	 * 注意：获取到的ATR只取决于IC卡片本身，可通过ATR获取到卡片名称等信息
	 * @return 0 if successful, otherwise error code.
	 */
	public int reset() {
		Log.d(TAG, __PREFIX__ + "reset");

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "reset:: device is not opened!");
			return -1;
		}

		/* clear last ATR */
		Arrays.fill(ATR, (byte) 0);
		
		int[] atrLength = new int[1];
		byte[] atr = new byte[100];
		int result = BLEReader.getInstance().ICC_Reset(atr, atrLength);
		// Only status 5 is treated as a CPU card; any other status leaves ATR cleared.
		if(result != BLEReader.CARD_TYPE_CPU) {
			return PosCardReaderMacro.ERR_POSICCARDREADER_RESET_NOT_CPU_CARD;
		}
		try {
			// An ATR longer than 99 bytes overflows the buffer; the exception is caught and
			// reported as a reset exception.
			ATR[0] = (byte) atrLength[0];
			System.arraycopy(atr, 0, ATR, 1, atrLength[0]);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return PosCardReaderMacro.ERR_POSICCARDREADER_RESET_EXCEPTION;
		}

	}

	/**
	 * Get the details of ICC card reader inserted.
	 *
	 * @return the card reader info, or null if no ATR is available.
	 */
	public PosCardReaderInfo getCardReaderInfo() {
		Log.d(TAG, __PREFIX__ + "getCardReaderInfo");

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
			return null;
		}

		/* the first byte is the ATR length. */
		int length = ATR[0] & 0xFF;
		if (length > 0) {
			byte[] tmp = null;
			try {
				/* copy the ATR bytes. */
				tmp = new byte[length];
				System.arraycopy(ATR, 1, tmp, 0, length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only the attribute field is filled; category, type, channel and serial number are
			// left at 0 or null.
			return new PosCardReaderInfo(0, 0, 0, null,
					tmp);
		}
		/* not get ATR, return invalid. */
		return null;
	}

	/**
	 * To set the timeout of the transmit apdu.
	 * @param timeout the timeout.
	 */
	public void setTransmitApduTimeout(long timeout) {
		Log.d(TAG, __PREFIX__ + "setTransmitApduTimeout");

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		// Apart from the open check this does nothing; the timeout is ignored.
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
			return;
		}
		
		return;
	}

	/**
	 * 设置获取卡返回值的类型，参考 PosCardReaderManager 中的 CARDREADER_APDU_GET_RSP_TYPE_**** <br>
	 * @param getRspType 返回类型
	 */
	public void setTransmitApduGetRspType(int getRspType){
		Log.d(TAG, __PREFIX__ + "setTransmitApduGetRspType");

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		// Apart from the open check this does nothing; the response type is ignored.
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
			return;
		}
		
		return;		

	}
	/**
	 * To transmit the apdu to ICC card reader inserted.
	 * @param inBuf the apdu
	 * @param data the response data
	 * @param statusWord the status word
	 * @return 0 if successful, otherwise error code.
	 */
	public int transmitApdu(byte[] inBuf, PosByteArray data,
							PosByteArray statusWord) {
		Log.d(TAG, __PREFIX__ + "transmitApdu");

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(!mDeviceOpened)
		{
			PosLog.e(TAG, "transmitApdu:: device is not opened!");
			return -1;
		}
		
		if (inBuf == null) {
			throw new NullPointerException("inBuf is null!!");
		}

		// The response goes into a fixed 300-byte buffer, and the returned count covers data plus
		// a 2-byte status word.
		int outBufSize = 300;
		byte[] outBuf = new byte[outBufSize];

		int ret = BLEReader.getInstance().ICC_transmitApdu(inBuf,outBuf);
		// Results below 2 cannot contain a status word: an error code is passed back unchanged, and a
		// reply of 0 or 1 bytes is reported as ERR_SW_NULL.
		if(ret < 2) {
			PosLog.d(TAG, "   ------\n   ret="+ret);
			return ret < 0 ? ret : BLEReader.ERR_SW_NULL;
		}

		if(data != null) {
			// Example: ret 10 gives 8 data bytes and the status word in outBuf[8] and outBuf[9];
			// with ret 2, len is 0 and buffer is not replaced.
			data.len = ret-2;
			if(data.len > 0) {
				data.buffer = new byte[data.len];
				System.arraycopy(outBuf, 0, data.buffer, 0, data.len);
			}
		}

		if(statusWord != null){
			statusWord.len = 2;
			statusWord.buffer = new byte[statusWord.len];

			statusWord.buffer[0] = outBuf[ret-2];
			statusWord.buffer[1] = outBuf[ret-1];
		}

		return 0;
	}

	/**
	 * Close ICC card reader.
	 *
	 * @return 0 if successful, otherwise error code.
	 */
	public int close() {
		Log.d(TAG, __PREFIX__ + "close");

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}
		
		if(!mDeviceOpened)
		{
			PosLog.e("PosIccCardReader", "close:: device is not opened!");
			return -1;
		}

		mDeviceOpened = false;
		return 0;
	}
}
