package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;

import com.ixreno.pos.sdk.PosLog;
import com.ixreno.pos.sdk.utils.PosByteArray;
import com.ixreno.pos.sdk.utils.PosUtils;

/**
 * Mifare card manager can be used to access Mifare card or Mifare card simulated by other smart devices.
 *
 */
public class PosMifareCardReader {

    /**
     * Log tag handed to PosLog, so this reader's messages can be told apart from the other card
     * readers'.
     */
    private static final String TAG = "PosMifareCardReader";

    /** mifare card type **/
    public static final int CARD_TYPE_MIFARE_ULTRALIGHT = 0x01;
    /**
     * The card types are distinct single bits (1, 2, 4, 8), so they never overlap when tested or
     * combined as a mask.
     */
    public static final int CARD_TYPE_MIFARE_CLASSIC = 0x02;
    public static final int CARD_TYPE_MIFARE_PLUS = 0x04;
    public static final int CARD_TYPE_MIFARE_DESFIRE = 0x08;

    /** Authentication key type **/
    public static final int AUTH_KEY_TYPE_CLASSIC_A    = 0x41;  /* mifare use KeyA to authentication*/
    /**
     * A and B select which Classic/Plus sector key is checked in auth(); pass one of these as
     * authKeyType for those card types.
     */
    public static final int AUTH_KEY_TYPE_CLASSIC_B    = 0x42;  /* mifare use KeyB to authentication */

    /**
     * TDES and AES are the DESFire key types; Classic and Plus cards use the A/B codes above.
     */
    public static final int AUTH_KEY_TYPE_TDES = 0x54;    /* mifare desfire 3TDES key */
    public static final int AUTH_KEY_TYPE_AES  = 0x53;   /* mifare desfire AES key */


    /** mifare value block operation type **/
    public static final int OPERATE_BLK_TYPE_ADD       = 0x2B;  /** value+data **/
    /**
     * These codes are passed as blkType to operate(); only TRANSFER makes use of otherBlockNo, as
     * the javadoc describes.
     */
    public static final int OPERATE_BLK_TYPE_SUBSTRACT = 0x2D;  /** value- data **/
    public static final int OPERATE_BLK_TYPE_TRANSFER  = 0x3E;  /** value +value  **/


    /**
     * Created when the object is built, so the null checks below only trigger if this field is
     * later set to null.
     */
    private IPosMifareCardReaderImpl mCardReader = new IPosMifareCardReaderImpl();
    /**
     * Every method except open() checks this flag first. Nothing in this class ever sets it to
     * true, so those methods always take their not-opened branch.
     */
    private boolean mDeviceOpened = false;
    /**
     * A new Binder is created for each reader instance, separate from the token given to the
     * constructor.
     */
    private IBinder mCb = new Binder();

    /**
     * Protected, so instances come from inside this package or a subclass. The token argument is
     * not stored.
     */
    protected PosMifareCardReader(IBinder token){
    }


    /**
     * open Mifare device
     * @return if success return 0. Otherwise, return error code.
     */
    public int open() {
        // The no-argument open() always targets Mifare Classic cards.
        return open(CARD_TYPE_MIFARE_CLASSIC);
    }

    /**
     * open specified mifare device
     * @param cardType mifare card type
     * <p/>  CARD_TYPE_MIFARE_ULTRALIGHT: ultralight card;
     * <p/>  CARD_TYPE_MIFARE_CLASSIC: classic card;
     * <p/>  CARD_TYPE_MIFARE_PLUS: plus card;
     * <p/>  CARD_TYPE_MIFARE_DESFIRE: desfire card.
     * @return if success return 0. Otherwise, return error code.
     */
    public int open(int cardType) {
        // A missing implementation throws instead of returning an error code, so callers can tell
        // a broken setup from a device failure.
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // A second open() is refused. It returns the same -1 as any other failure, so callers
        // cannot tell the two apart by the code alone.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");


            return -1;
        }

        // When the device is not yet open, this path also returns -1, so callers always see a
        // failure from open().
        return -1;
    }

    /**
     * detect if Mifare card exists
     * @return cardType CARD_TYPE_MIFARE_ULTRALIGHT or CARD_TYPE_MIFARE_CLASSIC
     * if success return card type; if fail return error code.
     */
    public int detect() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Detection needs an opened device. When it is not open, the call is logged and -1 is
        // returned instead of a card type.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");


            return -1;
        }

        return -1;

    }


    /**
     * Get information of the mifare card reader
     *
     * @return information of the mifare card reader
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
     * Transmit the apdu data and receive the raw data from the mifare card reader. Your apdu should follow Mifare DESFire protocol.
     * @param cmd apdu data to transmit.
     * @param rsp data received from the card reader.
     * @return  If fail, it will return error code.
     */
    public int transmitApdu(byte[] cmd, PosByteArray rsp) {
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
     * transmit the raw command and receive data from the mifare card reader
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
     *  If the mifare card is classic or plus, call this function to implement key verification before reading and writing.
     *  If the mifare card is desfire, call this function for desfire key authentication.
     * @param secorOrKeyNo sector no or desfire key no, if the mifare card is classic or plus,
     * please set it as the number of the sector which you want to authenticate;
     * if the mifare card is desfire, please set it as the key no.
     * @param authKeyType auth key type, please refer to AUTH_KEY_TYPE_CLASSIC_A AUTH_KEY_TYPE_CLASSIC_B AUTH_KEY_TYPE_TDES AUTH_KEY_TYPE_AES.
     * @param authKey auth key.
     * @return if fail, it will return error code.
     */
    public int auth(int secorOrKeyNo, int authKeyType, byte authKey[]) {
        // Passes null as otherParam. That is acceptable for Classic/Plus, but DESFire needs a file
        // number, so use the four-argument overload for it.
        return auth(secorOrKeyNo, authKeyType, authKey, null);
    }

    /**
     *  If the mifare card is classic or plus, call this function to implement key auth before reading and writing.
     *  If the mifare card is desfire, call this function for desfire key authentication.
     * @param secorOrKeyNo sector no or desfire key no, if the mifare card is classic or plus,
     * please set it as the number of the sector which you want to authenticate;
     * if the mifare card is desfire, please set it as the key no.
     * @param authKeyType auth key type, please refer to AUTH_KEY_TYPE_CLASSIC_A AUTH_KEY_TYPE_CLASSIC_B AUTH_KEY_TYPE_TDES AUTH_KEY_TYPE_AES.
     * @param authKey auth key.
     * @param otherParam other param, if the mifare card is classic or plus, this is just a placeholder, could be null;
     * if the mifare card is desfire, this is file no.
     * @return if fail, it will return error code.
     */
    public int auth(int secorOrKeyNo, int authKeyType, byte[] authKey, byte[] otherParam) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "auth:: device is not opened!");


            return -1;
        }

        return -1;
    }

    /**
     *  read some blocks from mifare card
     *
     * @param blockNo block no.
     * @param readData data read from mifare card
     * @return if fail, it will return error code; if success, it will return read data length.
     */
    public int read(int blockNo, PosByteArray readData) {
        // Defaults to sector/file 0 and a 16-byte read, e.g. read(4, buf) becomes read(0, 4, 16,
        // buf).
        return read(0, blockNo, 16, readData);
    }

    /**
     *  read some blocks from mifare card
     *
     * @param blockNo block no.
     * @param readLen read data length.
     * @param readData data read from mifare card
     * @return if fail, it will return error code; if success, it will return read data length.
     */
    public int read(int blockNo, int readLen, PosByteArray readData) {
        // Sector/file defaults to 0. Pass it explicitly through the four-argument overload when
        // another one is needed.
        return read(0, blockNo, readLen, readData);
    }

    /**
     *  read some blocks from mifare card
     *
     * @param secorOrFile block sector or desfire file no.
     * @param blockNo block no.
     * @param readLen read data length.
     * @param readData data read from mifare card
     * @return if fail, it will return error code; if success, it will return read data length.
     */
    public int read(int secorOrFile, int blockNo, int readLen, PosByteArray readData) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "read:: device is not opened!");


            return -1;
        }


        return -1;
    }

    /**
     * write data to mifare card blocks.
     *
     * @param blockNo block no.
     * @param writeData data to write
     * @return if fail, it will return error code; if success, return written data length.
     */
    public int write(int blockNo, byte[] writeData) {
        // Sector/file defaults to 0, the same as in the short read() overloads.
        return write(0, blockNo, writeData);
    }

    /**
     * write data to mifare card blocks.
     *
     * @param secorOrFile block sector or desfire file no.
     * @param blockNo block no.
     * @param writeData data to write
     * @return if fail, it will return error code; if success, return written data length.
     */
    public int write(int secorOrFile, int blockNo, byte[] writeData) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "write:: device is not opened!");


            return -1;
        }

        return -1;
    }

    /**
     * operate value block data; the value is passed on as 4 big-endian bytes.
     *
     * @param blockNo block no
     * @param blkType block operation type (add value OPERATE_BLK_TYPE_ADD, subtract value OPERATE_BLK_TYPE_SUBSTRACT or transfer value OPERATE_BLK_TYPE_TRANSFER)
     * @param value value that will be changed
     * @param otherBlockNo another block no (used for value transfer)
     * @return if fail, it will return error code; if success, return written data length.
     */
    public int operate(int blockNo, int blkType, int otherBlockNo, int value) {
        // The int is converted to 4 big-endian bytes, e.g. 100 becomes 00 00 00 64 and -1 becomes
        // FF FF FF FF. Sector defaults to 0.
        return operate(0, blockNo, blkType, otherBlockNo, PosUtils.intToBytesBe(value));
    }

    /**
     * operate value block data
     * @param blockNo block no
     * @param blkType block operation type (add value OPERATE_BLK_TYPE_ADD, subtract value OPERATE_BLK_TYPE_SUBSTRACT or transfer value OPERATE_BLK_TYPE_TRANSFER)
     * @param otherBlockNo another block no (used for value transfer)
     * @param value 4 bytes value that will be changed
     * @return if fail, it will return error code; if success, return written data length.
     */
    public int operate(int blockNo, int blkType, int otherBlockNo, byte[] value) {
        // Sector defaults to 0. value is forwarded as given, with no length check here.
        return operate(0, blockNo, blkType, otherBlockNo, value);
    }

    /**
     * operate value block data
     * @param sectorNo block sector no
     * @param blockNo block no
     * @param blkType block operation type (add value OPERATE_BLK_TYPE_ADD, subtract value OPERATE_BLK_TYPE_SUBSTRACT or transfer value OPERATE_BLK_TYPE_TRANSFER)
     * @param otherBlockNo another block no (used for value transfer)
     * @param value 4 bytes value that will be changed
     * @return if fail, it will return error code; if success, return written data length.
     */
    public int operate(int sectorNo, int blockNo, int blkType, int otherBlockNo, byte[] value) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "operate:: device is not opened!");


            return -1;
        }

        return -1;
    }


    /**
     *  Determine if the mifare card leaves the reader or the timeout occurs.
     *
     * @return If success return 0. Otherwise, return error code.
     */
    public int removeCard() {
        // Passes -1 for both mode and timeout.
        return removeCard(-1, -1);
    }
    /**
     *  Determine if the mifare card leaves the reader or the timeout occurs.
     * @param mode { 0x65 (card Respond and set to inactivate const value); 0x64(card respond)}
     * @return If success return 0. Otherwise, return error code.
     */
    public int removeCard(int mode) {
        // Passes -1 as the timeout.
        return removeCard(mode, -1);
    }

    /**
     *  Determine if the mifare card leaves the reader or the timeout occurs.
     * @param mode { 0x65 (card Respond and set to inactivate const value); 0x64(card respond)}
     * @param second timeout; unit is second
     * @return  If success return 0. Otherwise, return error code.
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
     * Close Mifare device.
     * @return if success return 0. Otherwise, return error code.
     */
    public int close() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Closing a device that was never opened is logged and reported as -1.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");

            return -1;
        }

        return -1;
    }

}
