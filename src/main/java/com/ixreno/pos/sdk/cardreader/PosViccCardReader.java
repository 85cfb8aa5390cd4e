/*
 * Exposes a card-reader command API (inventory, quiet, select, reset, block read/write/lock, AFI
 * and DSFID write/lock, system info, block security status, raw transmit, open and close). Short
 * overloads fill in defaults and delegate to one full-argument method per command. Each
 * full-argument method throws NullPointerException if mCardReader is null, then checks
 * mDeviceOpened and logs through PosLog when the open state does not fit the call. mMode is the
 * state shared between calls: the full inventory overload stores it, and the short overloads of
 * the other commands pass it as their flag. Every method here returns -1, and mDeviceOpened starts
 * false with no method here assigning it.
 */
package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;

import com.ixreno.pos.sdk.PosLog;
import com.ixreno.pos.sdk.utils.PosByteArray;

/**
 * Vicc card reader class
 *
 */
public class PosViccCardReader {
    /**
     * Log tag passed to PosLog.e for every error message this class writes.
     */
    private static final String TAG = "PosViccCardReader";
    /**
     * Flag value used by the one- and two-argument inventory overloads; with slot 0 it makes mMode
     * (0 << 4) | 0x05 = 0x05.
     */
    static final public int DEFAULT_PROTOCAL_TYPE = 0x05;
    /**
     * Created when the instance is constructed; each command method throws NullPointerException if
     * this reference is null.
     */
    private IPosViccCardReaderImpl mCardReader = new IPosViccCardReaderImpl();
    /**
     * Open-state flag read by every command: open logs when it is true, the others log when it is
     * false, and only the full inventory returns early on false.
     */
    private boolean mDeviceOpened = false;
    /**
     * Combined slot and flag stored by the full inventory overload and reused as the default flag
     * by the short overloads of the other commands; it is 0 until inventory gets past its open
     * check.
     */
    private int mMode;

    /**
     * Protected, so instances come from subclasses or from code in this package.
     */
    protected PosViccCardReader(IBinder binder) {
    }

    private IBinder mCb = new Binder();

    /**
     * Logs when already open but carries on, returning -1 in both cases without changing
     * mDeviceOpened.
     */
    public int open() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
        }

        return -1;
    }

    /**
     * Shortest form: slot 0, DEFAULT_PROTOCAL_TYPE as the flag and -1 as arg.
     */
    public int inventory(PosByteArray uid) {
        return inventory(0, DEFAULT_PROTOCAL_TYPE, -1, uid);
    }

    /**
     * Passes aflag on as the arg value, with slot 0 and the default flag.
     */
    public int inventory(int aflag, PosByteArray uid) {
        return inventory(0, DEFAULT_PROTOCAL_TYPE, aflag, uid);
    }

    /**
     * This overload's flag and arg map straight to the full method's flag and arg, with slot fixed
     * at 0.
     */
    public int inventory(int flag, int arg, PosByteArray uid) {
        return inventory(0, flag, arg, uid);
    }

    /**
     * The only method that writes mMode, and it does so only after the open check passes; when not
     * open it logs and returns -1 before touching mMode.
     */
    public int inventory(int slot, int flag, int arg, PosByteArray uid) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "inventory:: device is not opened!");
            return -1;
        }

        // Slot goes in the bits above the low four and flag in the low four: slot 1 with flag 0x05
        // gives 0x15. A flag above 0x0F overlaps the slot bits, so slot 1 with flag 0x15 also
        // gives 0x15.
        mMode = (slot << 4) | flag;

        return -1;
    }

    /**
     * Reuses mMode from the last inventory call that got past its open check, or 0 if none has.
     */
    public int quiet(byte[] uid) {
        return quiet(mMode, uid);
    }

    /**
     * Logs when not open but still falls through to -1; every full command overload below follows
     * this same guard pattern.
     */
    public int quiet(int flag, byte[] uid) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "quiet:: device is not opened!");
        }

        return -1;
    }

    /**
     * Short readBlock forms pass mMode, a null uid when none is given, and false for bWriteVerify
     * unless the caller supplies it.
     */
    public int readBlock(int address, PosByteArray data) {
        return readBlock(mMode, null, address, false, data);
    }

    public int readBlock(byte[] uid, int address, PosByteArray data) {
        return readBlock(mMode, uid, address, false, data);
    }

    public int readBlock(int address, boolean bWriteVerify, PosByteArray data) {
        return readBlock(mMode, null, address, bWriteVerify, data);
    }

    public int readBlock(byte[] uid, int address, boolean bWriteVerify, PosByteArray data) {
        return readBlock(mMode, uid, address, bWriteVerify, data);
    }

    /**
     * All four shorter readBlock overloads end here with mMode as the flag.
     */
    public int readBlock(int flag, byte[] uid, int address, boolean bWriteVerify, PosByteArray data) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "readBlock:: device is not opened!");
        }

        return -1;
    }

    /**
     * With no uid argument, the uid passed on is null.
     */
    public int writeBlock(int address, byte[] data) {
        return writeBlock(mMode, null, address, data);
    }

    public int writeBlock(byte[] uid, int address, byte[] data) {
        return writeBlock(mMode, uid, address, data);
    }

    public int writeBlock(int flag, byte[] uid, int address, byte[] data) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeBlock:: device is not opened!");
        }

        return -1;
    }

    /**
     * Same defaults as writeBlock: mMode as the flag and a null uid unless one is given.
     */
    public int lockBlock(int address) {
        return lockBlock(mMode, null, address);
    }

    public int lockBlock(byte[] uid, int address) {
        return lockBlock(mMode, uid, address);
    }

    public int lockBlock(int flag, byte[] uid, int address) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "lockBlock:: device is not opened!");
        }

        return -1;
    }

    /**
     * address and blockNum are passed through unchanged and are not range-checked on the way.
     */
    public int readMultiBlock(int address, int blockNum, PosByteArray data) {
        return readMultiBlock(mMode, null, address, blockNum, false, data);
    }

    public int
    readMultiBlock(int address, int blockNum, boolean bWriteVerify, PosByteArray data) {
        return readMultiBlock(mMode, null, address, blockNum, bWriteVerify, data);
    }

    public int readMultiBlock(byte[] uid, int address, int blockNum, boolean bWriteVerify, PosByteArray data) {
        return readMultiBlock(mMode, uid, address, blockNum, bWriteVerify, data);
    }

    public int
    readMultiBlock(int flag, byte[] uid, int address, int blockNum, boolean bWriteVerify, PosByteArray data) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "readMultiBlock:: device is not opened!");
        }

        return -1;
    }

    /**
     * data is passed as given; its length is not compared with blockNum here.
     */
    public int writeMultiBlock(int address, int blockNum, byte[] data) {
        return writeMultiBlock(mMode, null, address, blockNum, data);
    }

    public int writeMultiBlock(byte[] uid, int address, int blockNum, byte[] data) {
        return writeMultiBlock(mMode, uid, address, blockNum, data);
    }

    public int writeMultiBlock(int flag, byte[] uid, int address, int blockNum, byte[] data) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeMultiBlock:: device is not opened!");
        }

        return -1;
    }

    /**
     * select has no form without a uid, unlike reset and the block commands.
     */
    public int select(byte[] uid) {
        return select(mMode, uid);
    }

    public int select(int flag, byte[] uid) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "select:: device is not opened!");
        }

        return -1;
    }

    /**
     * No-argument form passes mMode and a null uid.
     */
    public int reset() {
        return reset(mMode, null);
    }

    public int reset(byte[] uid) {
        return reset(mMode, uid);
    }

    public int reset(int flag, byte[] uid) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "reset:: device is not opened!");
        }

        return -1;
    }

    /**
     * afi is passed unchanged to the full overload along with mMode and a null uid.
     */
    public int writeAFI(int afi) {
        return writeAFI(mMode, null, afi);
    }

    public int writeAFI(byte[] uid, int afi) {
        return writeAFI(mMode, uid, afi);
    }

    public int writeAFI(int flag, byte[] uid, int afi) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeAFI:: device is not opened!");
        }

        return -1;
    }

    /**
     * Both short lockAFI forms default the flag to mMode.
     */
    public int lockAFI() {
        return lockAFI(mMode, null);
    }

    public int lockAFI(byte[] uid) {
        return lockAFI(mMode, uid);
    }

    public int lockAFI(int flag, byte[] uid) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "lockAFI:: device is not opened!");
        }

        return -1;
    }

    /**
     * dsfid is passed unchanged with mMode and a null uid.
     */
    public int writeDSFID(int dsfid) {
        return writeDSFID(mMode, null, dsfid);
    }

    public int writeDSFID(byte[] uid, int dsfid) {
        return writeDSFID(mMode, uid, dsfid);
    }

    public int writeDSFID(int flag, byte[] uid, int dsfid) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeDSFID:: device is not opened!");
        }

        return -1;
    }

    /**
     * Both short lockDSFID forms default the flag to mMode.
     */
    public int lockDSFID() {
        return lockDSFID(mMode, null);
    }

    public int lockDSFID(byte[] uid) {
        return lockDSFID(mMode, uid);
    }

    public int lockDSFID(int flag, byte[] uid) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "lockDSFID:: device is not opened!");
        }

        return -1;
    }

    /**
     * The caller's PosByteArray is passed through; the full method does not write to it.
     */
    public int getSystemInfo(PosByteArray data) {
        return getSystemInfo(mMode, null, data);
    }

    public int getSystemInfo(byte[] uid, PosByteArray data) {
        return getSystemInfo(mMode, uid, data);
    }

    public int getSystemInfo(int flag, byte[] uid, PosByteArray data) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getSystemInfo:: device is not opened!");
        }

        return -1;
    }

    /**
     * address, blockNum and the caller's result holder pass through with mMode as the flag.
     */
    public int getMultiBlockSecurityStatus(int address, int blockNum, PosByteArray data) {
        return getMultiBlockSecurityStatus(mMode, null, address, blockNum, data);
    }

    public int getMultiBlockSecurityStatus(byte[] uid, int address, int blockNum, PosByteArray data) {
        return getMultiBlockSecurityStatus(mMode, uid, address, blockNum, data);
    }

    public int getMultiBlockSecurityStatus(int flag, byte[] uid, int address, int blockNum, PosByteArray data) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getMultiBlockSecurityStatus:: device is not opened!");
        }

        return -1;
    }

    /**
     * The one short form defaults the flag to mMode.
     */
    public int transmitRawCmd(byte[] inputData, PosByteArray output) {
        return transmitRawCmd(mMode, inputData, output);
    }

    public int transmitRawCmd(int flag, byte[] inputData, PosByteArray output) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
        }

        return -1;
    }

    /**
     * Logs when not open; mDeviceOpened is left unchanged and -1 is returned in every case.
     */
    public int close() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
        }

        return -1;
    }

}
