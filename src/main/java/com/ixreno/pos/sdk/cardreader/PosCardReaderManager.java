/*
 * Hands out one shared manager and, through it, one reader object per card reader type, built on
 * the first call to its getter and reused after that. The getters are synchronized on the manager,
 * so two threads asking at once still receive the same reader. Each reader is constructed with a
 * null binder.
 */
package com.ixreno.pos.sdk.cardreader;

import android.content.Context;

public class PosCardReaderManager {
	private static final String TAG = "PosCardReaderManager";

	/**
	 * Each type is a distinct single bit, so types can be OR-ed into a mask; ICC | PICC gives 0x02
	 * | 0x08 = 0x0A.
	 */
	public static final int CARDREADER_TYPE_UNKNOW = 0;
	public static final int CARDREADER_TYPE_PSAM = 0x01;
	public static final int CARDREADER_TYPE_ICC = 0x02;
	public static final int CARDREADER_TYPE_MEMORY = 0x04;
	public static final int CARDREADER_TYPE_PICC = 0x08;
	public static final int CARDREADER_TYPE_MIFARE = 0x10;
	public static final int CARDREADER_TYPE_VICC = 0x20;
	public static final int CARDREADER_TYPE_SID = 0x40;
	public static final int CARDREADER_TYPE_MAG = 0x80;

	public static final int CARDREADER_TLV_TAG_BAUDRATE = 0x41;
	/**
	 * These are codes that select a baud rate, not the rates themselves;
	 * PosIccCardReaderBLE.open() passes the 9600 code as its default.
	 */
	public static final int CARDREADER_BAUDRATE_9600 = 17;		// 波特率
	public static final int CARDREADER_BAUDRATE_19200 = 18;
	public static final int CARDREADER_BAUDRATE_38400 = 19;
	public static final int CARDREADER_BAUDRATE_76800 = 20;

	/**
	 * Selects how an APDU response is fetched; PosIccCardReaderBLE.setTransmitApduGetRspType
	 * accepts one of these values.
	 */
	public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL = 0;
	public static final int CARDREADER_APDU_GET_RSP_TYPE_AUTO = 1;
	public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL_BY_SDK = 2;

	public static final int CARDREADER_PICC_REMOVE_MODE_EMV = 0x45;			// 移除模式：EMV
	public static final int CARDREADER_PICC_REMOVE_MODE_REMOVE = 0x52;			// 移除模式：REMOVE
	public static final int CARDREADER_PICC_REMOVE_MODE_HALT = 0x48;			// 移除模式：HALT
	public static final int CARDREADER_PICC_REMOVE_MODE_STOP = 0x53;			// 移除模式：STOP

	/**
	 * Created once by getDefault and never cleared in this class.
	 */
	private static PosCardReaderManager mInstance;
	private PosPsamCardReader mPsamCardReader;
	private PosIccCardReaderBLE mIccCardReader;
	private PosMemoryCardReaderBLE mMemoryCardReader;
	private PosPiccCardReader mPiccCardReader;
	private PosMifareCardReader mMifareCardReader;
	private PosViccCardReader mViccCardReader;
	private PosSidCardReader mSidCardReader;
	private PosMagCardReader mMagCardReader;

	/**
	 * Starts with no cached readers, so each getter builds its reader on first use.
	 */
	private PosCardReaderManager(Context context) {
		resetCardReader();
	}

	/**
	 * Only the first caller's context reaches the constructor; later calls return the existing
	 * manager whatever context they pass.
	 */
	public static synchronized PosCardReaderManager getDefault(Context context){
		if(mInstance == null){
			mInstance = new PosCardReaderManager(context);
		}
		return mInstance;
	}

	/**
	 * Creates the reader lazily while holding the manager's lock; every getter below follows this
	 * same pattern.
	 */
	public synchronized PosPsamCardReader getPsamCardReader(){
		if(mPsamCardReader == null){
			mPsamCardReader = new PosPsamCardReader(null);
		}
		return mPsamCardReader;
	}

	public synchronized PosIccCardReaderBLE getIccCardReader(){
		if(mIccCardReader == null){
			mIccCardReader = new PosIccCardReaderBLE(null);
		}
		return mIccCardReader;
	}

	public synchronized PosMemoryCardReaderBLE getMemoryCardReader(){
		if(mMemoryCardReader == null){
			mMemoryCardReader = new PosMemoryCardReaderBLE(null);
		}
		return mMemoryCardReader;
	}

	public synchronized PosPiccCardReader getPiccCardReader(){
		if(mPiccCardReader == null){
			mPiccCardReader = new PosPiccCardReader(null);
		}
		return mPiccCardReader;
	}

	public synchronized PosMifareCardReader getMifareCardReader(){
		if(mMifareCardReader == null){
			mMifareCardReader = new PosMifareCardReader(null);
		}
		return mMifareCardReader;
	}

	public synchronized PosViccCardReader getViccCardReader(){
		if(mViccCardReader == null){
			mViccCardReader = new PosViccCardReader(null);
		}
		return mViccCardReader;
	}

	public synchronized PosSidCardReader getSidCardReader(){
		if(mSidCardReader == null){
			mSidCardReader = new PosSidCardReader(null);
		}
		return mSidCardReader;
	}

	public synchronized PosMagCardReader getMagCardReader(){
		if(mMagCardReader == null){
			mMagCardReader = new PosMagCardReader(null);
		}
		return mMagCardReader;
	}

	public int getSupportTypes(){
		return 0;
	}

	/**
	 * Drops every cached reader reference so each getter builds a fresh object on its next call.
	 */
	private void resetCardReader(){
		mPsamCardReader = null;
		mIccCardReader = null;
		mMemoryCardReader = null;
		mPiccCardReader = null;
		mMifareCardReader = null;
		mViccCardReader = null;
		mSidCardReader = null;
		mMagCardReader = null;
	}
}
