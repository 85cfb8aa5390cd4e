package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;

import com.ixreno.pos.sdk.PosLog;
import com.ixreno.pos.sdk.utils.PosByteArray;

/**
 *  PICC card reader can be used to access EMV card.
 *
 */
public class PosPiccCardReader {
    /**
     * Log tag handed to PosLog for this reader's messages.
     */
    private static final String TAG = "PosPiccCardReader";

    /** card reader detect mode **/
    public static final int CARDREADER_DETECT_MODE_ISO14443       = 0x00;
    public static final int CARDREADER_DETECT_MODE_EMV       = 0x01;
    /**
     * A and B are the ASCII codes of the letters. They sit apart from the 0x00/0x01 ISO14443 and
     * EMV modes.
     */
    public static final int CARDREADER_DETECT_MODE_A = 0x41;   /** Mifare card / Ultralight card / Plus card **/
    public static final int CARDREADER_DETECT_MODE_B = 0x42;


    /**
     * Created eagerly, so the null checks below only trigger if this field is cleared.
     */
    private IPosPiccCardReaderImpl mCardReader = new IPosPiccCardReaderImpl();
    /**
     * Checked by every method except open(). This class never sets it to true, so the guarded
     * methods always return their failure value.
     */
    private boolean mDeviceOpened = false;
    private IBinder mCb = new Binder();

    /**
     * The token argument is neither stored nor used.
     */
    protected PosPiccCardReader(IBinder token){

    }


    /**
     * open PICC card reader device
     * @return  If successful return 0. Otherwise, return error code.
     */
    public int open() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // A repeated open() is refused with the same -1 as any other failure.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");

            return -1;
        }

        return -1;
    }

    /**
     * detect piccCard
     * @return card type, otherwise, return error code.
     */
    public int detect() {
        // Passes a null detect mode.
        return detect(null);
    }

    /**
     * detect piccCard
     * @param detectMode card reader detect, please refer to CARDREADER_DETECT_MODE_ISO14443,
     *      CARDREADER_DETECT_MODE_EMV, CARDREADER_DETECT_MODE_A, CARDREADER_DETECT_MODE_B
     * @return card type, otherwise, return error code.
     */
    public int detect(String detectMode) {
        // detectMode is a String, while the CARDREADER_DETECT_MODE_* constants are ints, so those
        // constants cannot be passed here directly.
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
     * Get information of the PICC card reader device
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
     * Transmit the APDU to PICC card.
     * @param apdu  apdu to system
     * @param rsp   rsp data received from the card reader
     * @param cardStatus contactless card status
     * @return 0: Success; Other: Fail. please refer to RspCodeDef.
     */
    public int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray cardStatus) {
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
     * transmit the raw command and receive data from the contactless round card reader
     * @param cmd raw command to transmit.
     * @param rsp data received from the card reader
     * @return  if fail, it will return error code.
     */
    public int transmitRawCmd(byte[] cmd, PosByteArray rsp) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");


            return -1;
        }

        return -1;
    }

    /**
     *  get current operation
     * @return current operation, otherwise, return error code.
     */
    public int getCurrentOperation() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCurrentOperation:: device is not opened!");


            return -1;
        }

        return -1;
    }

    /**
     *  Determine if the card leaves the reader or the timeout occurs.
     *
     * @return If success return 0. Otherwise, return error code.
     */
    public int removeCard() {
        // Passes -1 for both mode and timeout.
        return removeCard(-1, -1);
    }
    /**
     *  Determine if the card leaves the reader or the timeout occurs.
     * @param mode { 0x65(card Respond and set to inactivate const value), 0x64(card respond)}
     * @return If success return 0. Otherwise, return error code.
     */
    public int removeCard(int mode) {
        // Passes -1 as the timeout.
        return removeCard(mode, -1);
    }

    /**
     *  Determine if the card leaves the reader or the timeout occurs.
     * @param mode {0x65(card Respond and set to inactivate const value), 0x64(card respond) }
     * @param second timeout; unit is second
     * @return If success return 0. Otherwise, return error code.
     */
    public int removeCard(int mode, int second) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "removeCard:: device is not opened!");


            return -1;
        }

        return -1;
    }


    /**
     * Close the PICC card reader device.
     * @return If success return 0. Otherwise, return error code.
     */
    public int close() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Closing an unopened reader is logged and returns -1.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");

            return -1;
        }

        return -1;
    }

}
