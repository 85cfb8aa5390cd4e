package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;

import com.ixreno.pos.sdk.PosLog;
import com.ixreno.pos.sdk.utils.PosByteArray;

/**
 * Secure ID card reader class is designed for secure ID card reader device, it can be used to access secure ID card.
 */
public class PosSidCardReader {
    /**
     * Log tag handed to PosLog for this reader's messages.
     */
    private static final String TAG = "PosSidCardReader";

    /**
     * Created eagerly, so the null checks below only trigger if this field is cleared.
     */
    private IPosSidCardReaderImpl mCardReader = new IPosSidCardReaderImpl();
    /**
     * Checked by every method except open(). This class never sets it to true, so the guarded
     * methods always fail.
     */
    private boolean mDeviceOpened = false;
    private IBinder mCb = new Binder();

    /**
     * The token argument is neither stored nor used.
     */
    protected PosSidCardReader(IBinder token) {

    }

    /**
     * open sid device
     *
     * @return If success return 0, otherwise, return failed.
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
     * detect if sid card exists
     *
     * @return If success return 0. Otherwise, return error code.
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
     * Get information of the sid card reader device
     *
     * @return information of the sid card reader device, or null.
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
     * use this command to send query or uplink command to the reader device
     *
     * @param cmdData  command data to transmit to reader device.
     * @param respData data received from the reader device
     * @return 0: Success; Other: Fail. please refer to RspCodeDef.
     */
    public int transmitCmd(byte[] cmdData, PosByteArray respData) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitCmd:: device is not opened!");


            return -1;
        }

        return -1;
    }

    /**
     * use this command to send raw query or uplink command to the reader device
     *
     * @param cmdData  command data to transmit to reader device.
     * @param respData data received from the reader device
     * @return 0: Success; Other: Fail. please refer to RspCodeDef.
     */
    public int transmitRawCmd(byte[] cmdData, PosByteArray respData) {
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
     * Determine if the card leaves the reader or the timeout occurs.
     *
     * @return If success return 0. Otherwise, return error code.
     */

    public int removeCard() {
        // Passes -1 for both anyType and timeout. This class has no single-argument overload.
        return removeCard(-1, -1);
    }

    /**
     * Determine if the card leaves the reader or the timeout occurs.
     *
     * @param anyType any type
     * @param second  timeout; unit is second
     * @return If success return 0. Otherwise, return error code.
     */

    public int removeCard(int anyType, int second) {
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
     * Close sid device.
     *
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
