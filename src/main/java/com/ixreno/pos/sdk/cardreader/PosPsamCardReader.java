package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;

import com.ixreno.pos.sdk.PosLog;
import com.ixreno.pos.sdk.utils.PosByteArray;

/**
 * ICC SAM card reader.
 *
 */
public class PosPsamCardReader {

    private static final String TAG = "PosPsamCardReader";

    /**
     * Assigned in the constructor, unlike the other readers, which assign their fields at
     * declaration.
     */
    private IPosPsamCardReaderImpl mCardReader = null;

    /** card reader slot **/
    public final static int   DEFAULT_SLOT                    = 1; //default is slot 1

    private boolean mDeviceOpened;
    private IBinder mCb;

    /**
     * The token argument is not kept. The constructor sets up the implementation, a closed state
     * and a fresh Binder.
     */
    protected PosPsamCardReader(IBinder token){
        mCardReader = new IPosPsamCardReaderImpl();
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * open the default card reader slot
     * @return If fail, it will return error code.
     */
    public int open() {
        // Uses DEFAULT_SLOT with mode 17, the same mode value that open(int) passes.
        return open(DEFAULT_SLOT, 17);
    }
    /**
     * open the card reader slot
     * @param slot which card reader slot you want to open
     * <p/>    DEFAULT_SLOT: ICC card reader slot
     * <p/>    other: 0/2/3
     * @return If fail, it will return error code.
     */
    public int open(int slot) {
        // Passes mode 17, the same as the no-argument open().
        return open(slot, 17);
    }
    /**
     * open the card reader slot
     * @param slot which card reader slot you want to open
     * <p/>    DEFAULT_SLOT: ICC card reader slot
     * <p/>    other: 0/2/3
     * @param mode card reader mode: T=0 or T=1
     * @return If fail, it will return error code.
     */
    public int open(int slot, int mode) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // A second open() is refused with the same -1 as any other failure.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");

            return  -1;

        }

        // The flag is set to false, so the next line always yields -1 and the reader stays closed.
        mDeviceOpened = false;
        return mDeviceOpened?0:-1;
    }

    /**
     * detect if ICC card exists
     * @return 0: Success; Other: Fail. please refer to RspCodeDef.
     */
    public int detect() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
            return -1;
        }

        return -1;
    }

    /**
     * perform ICC card low-level operation to the associated slot
     * @return If fail, it will return error code.
     */
    public int reset() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            // The logged text says mIsOpened, not reset, so search for that string when tracing
            // this failure.
            PosLog.e(TAG, "mIsOpened:: device is not opened!");


            return -1;

        }

        return -1;
    }

    /**
     *  Get information of the card reader slot.
     * @return  information of the reader
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");

            // This method returns null rather than an error code, so callers must null-check the
            // result.
            return null;

        }

        return null;
    }

    /**
     * Set ICC transmit APDU timeout.
     * @param timeout  Transmit APDU response timeout in milliseconds.
     */
    public void setTransmitApduTimeout(long timeout) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // With no return value, a call on an unopened reader shows up only in the log.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");

            return;

        }


    }

    /**
     * Set ICC transmit APDU get response type.
     * @param getRspType get response type, 0 or 1.
     */
    public void setTransmitApduGetRspType(int getRspType) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // With no return value, a call on an unopened reader shows up only in the log.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");

            return;

        }


    }

    /**
     * transmit APDU to the ICC card.
     * @param apdu apdu command;
     * @param outRsp output response data;
     * @param outSW response SW
     * @return  If fail, it will return error code.
     */
    public int transmitApdu(byte[] apdu, PosByteArray outRsp, PosByteArray outSW) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");

            return -1;
        }

        return -1;
    }

    /**
     * Close the ICC cardreader slot.
     * @return If fail, it will return error code.
     */
    public int close() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");


            return -1;
        }

        return -1;
    }


    /**
     * switch the sam slot
     * @param slotNo slot number
     * @param mode card mode
     * @return  If fail, it will return error code.
     */
    public int switchSlot(int slotNo, int mode){
        // Switching slots needs an opened reader, unlike getNumberOfSlots().
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "switchSlot:: device is not opened!");


            return -1;
        }

        return -1;
    }

    /**
     * get sam slot number
     * @return number of slots. Otherwise, return error code.
     */
    public int getNumberOfSlots()   {

        // This method has no open check and always returns -1.
        return -1;
    }

}
