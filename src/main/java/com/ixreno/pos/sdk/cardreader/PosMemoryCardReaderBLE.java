/*
 * Drives memory smart cards (SLE4442, AT24C02, AT88SC1608, AT88SC102) through the BLEReader
 * singleton behind a session-style API. open resets the card with ICC_Reset and checks that the
 * detected type matches the requested one. On success it stores the ATR, sets mDeviceOpened and
 * records mCardType. read, write, verify, update and pac each refuse to run until open has
 * succeeded. They then dispatch on the stored mCardType to the matching per-card BLEReader call,
 * and their short overloads supply zero defaults. status probes card presence on its own, ignoring
 * the opened flag, and close only clears that flag.
 */
package com.ixreno.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixreno.pos.sdk.PosLog;
import com.ixreno.pos.sdk.blereader.BLEReader;
import com.ixreno.pos.sdk.utils.ConvertHelper;
import com.ixreno.pos.sdk.utils.PosByteArray;
import com.ixreno.pos.sdk.utils.PosUtils;

import java.util.Arrays;

/**
 * Session state lives in mCardType and mDeviceOpened, so a caller must call open before any card
 * operation and close before opening again.
 */
public class PosMemoryCardReaderBLE {
    private static final String TAG = "SDK";

    /**
     * Generic results: 0 for success and -1 for a refused or unsupported call.
     */
    private static final int POS_SUCCESS = 0;
    private static final int POS_ERROR = -1;

    /**
     * Returned by open when copying the reset bytes into ATR throws.
     */
    private static final int ERR_OPEN_CARD = -1021;
    /**
     * Substituted by read when a driver read call returns exactly 0.
     */
    private static final int ERR_CMD_NOT_SUPPORT = -1030;

    /**
     * Card type codes accepted by setCardType and open. open compares them with the BLEReader type
     * it detects, and every operation switches on them. AT24C01 passes open when an AT24C02 is
     * detected, but read, write, verify, update and pac all return -1 for it.
     */
    public static final int MEMORY_CARD_TYPE_UNKNOW = 0x00;
    public static final int MEMORY_CARD_TYPE_AT88SC102 = 0x02;
    public static final int MEMORY_CARD_TYPE_AT88SC1608 = 0x05;
    public static final int MEMORY_CARD_TYPE_SLE4442 = 0x07;
    public static final int MEMORY_CARD_TYPE_AT24C01 = 0x10;
    public static final int MEMORY_CARD_TYPE_AT24C02 = 0x11;

    //AT88SC102卡区类型
    public static final int AT88SC102_ZONE_TYPE_FZ = 0x00;//0x00 FZ制造商区
    /**
     * AT88SC102 zone ids, passed unchanged as the zone argument to the driver. verify and update
     * accept only SC, EZ1 and EZ2, pac accepts only SCAC, and read and write pass any zone
     * through.
     */
    public static final int AT88SC102_ZONE_TYPE_IZ = 0x01;//0x01 IZ发卡行区
    public static final int AT88SC102_ZONE_TYPE_SC = 0x02;//0x02 SC安全代码区
    public static final int AT88SC102_ZONE_TYPE_SCAC = 0x03;//0x03 SCAC代码重试计数区
    public static final int AT88SC102_ZONE_TYPE_CPZ = 0x04;//0x04 CPZ用户代码区
    public static final int AT88SC102_ZONE_TYPE_AZ1 = 0x05;//0x05 AZ1认证区1
    public static final int AT88SC102_ZONE_TYPE_EZ1 = 0x06;//0x06 EC1错误记数区1
    public static final int AT88SC102_ZONE_TYPE_AZ2 = 0x07;//0x07 AZ2认证区2
    public static final int AT88SC102_ZONE_TYPE_EZ2 = 0x08;//0x08 EC2错误记数区2
    public static final int AT88SC102_ZONE_TYPE_EC = 0x09;//0x09 EC错误记数区
    public static final int AT88SC102_ZONE_TYPE_MTZ = 0x0A;//0x0A MTZ保值区 (可以使用特殊方法保证安全性)
    public static final int AT88SC102_ZONE_TYPE_FUSE = 0x0B;//0x0B FUSE熔丝(不可以修改值)

    /**
     * AT88SC1608 zone ids. verify, update and pac accept only 0 to 7 (UZ0 to UZ7) and return -2
     * for CZ or FZ. read and write pass the zone through without checking it.
     */
    public static final int AT88SC1608_ZONE_TYPE_UZ0 = 0;  //UZ用户区
    public static final int AT88SC1608_ZONE_TYPE_UZ1 = 1;  //UZ用户区
    public static final int AT88SC1608_ZONE_TYPE_UZ2 = 2;  //UZ用户区
    public static final int AT88SC1608_ZONE_TYPE_UZ3 = 3;  //UZ用户区
    public static final int AT88SC1608_ZONE_TYPE_UZ4 = 4;  //UZ用户区
    public static final int AT88SC1608_ZONE_TYPE_UZ5 = 5;  //UZ用户区
    public static final int AT88SC1608_ZONE_TYPE_UZ6 = 6;  //UZ用户区
    public static final int AT88SC1608_ZONE_TYPE_UZ7 = 7;  //UZ用户区
    public static final int AT88SC1608_ZONE_TYPE_CZ = 8;   //CPZ用户区
    public static final int AT88SC1608_ZONE_TYPE_FZ = 10;  //FZ制造商区

    /**
     * Log prefixes for method names, driver-level lines and continuation lines.
     */
    private static final String __PREFIX__ = ">> PosMemoryCardReader::";
    private static final String __PREFIX_LOW__ = "   ++ drv::";
    private static final String __PREFIX_NEWLINE_ = "      ";

    //自定义：
    public static final int SLE4442_ZONE_TYPE_MZ = 0x00;// MZ主区
    /**
     * read and write on an SLE4442 always send SLE4442_ZONE_TYPE_MZ, whatever zone the caller
     * gives.
     */
    public static final int SLE4442_ZONE_TYPE_SZ = 0x02;// SZ安全存储区
    public static final int SLE4442_ZONE_TYPE_PZ = 0x01;// PZ操作区
    public static final int SLE4442_ZONE_TYPE_TZ = 0x03;// TZ操作区（保留区）

    /**
     * Each public operation throws NullPointerException when this is null. The card commands
     * themselves go to BLEReader.getInstance(), not to this object.
     */
    private IPosMemoryCardReaderImpl mCardReader;
    /**
     * Defaults to SLE4442. It is replaced by setCardType or by a successful open, and it selects
     * the branch taken in read, write, verify, update and pac.
     */
    private int mCardType;
    /**
     * Set only at the end of a successful open and cleared by close. Every operation except status
     * returns POS_ERROR while it is false.
     */
    private boolean mDeviceOpened;
    private IBinder mCb;

    /**
     * Byte 0 holds the reset length and the following bytes hold the reset data, so at most 99
     * data bytes fit. open and status zero it before each reset.
     */
    private byte[] ATR = new byte[100];
    byte slot = 0;//卡槽号

    /**
     * Starts closed, with SLE4442 as the type that the type-less overloads will use.
     */
    protected PosMemoryCardReaderBLE(IBinder cb) {
        Log.d("SDK", __PREFIX__ + "new, sdk=1.0.10.20210207.1");
        mCardReader = new IPosMemoryCardReaderImpl();
        mCardType = MEMORY_CARD_TYPE_SLE4442;
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Once mCardReader is non-null this always logs and returns POS_ERROR; it reports no type.
     */
    public int getSupportCardType() {
        Log.d("SDK", __PREFIX__ + "getSupportCardType");
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        PosLog.e(TAG, "getSupportCardType: unsupported");
        return POS_ERROR;
    }

    /**
     * Returns true for any value. The real match between requested and detected type happens in
     * open.
     */
    public boolean isSupportCardType(int type) {
        Log.d("SDK", __PREFIX__ + "isSupportCardType");
        Log.d("SDK", __PREFIX_NEWLINE_ + "cardType=" + type);

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        return true;
    }

    /**
     * Changes the type used by later overloads and by the dispatch in every operation. Because it
     * works even while a card is open, it can redirect calls away from the card that open matched.
     */
    synchronized public void setCardType(int type) {
        Log.d("SDK", __PREFIX__ + "setCardType");
        Log.d("SDK", __PREFIX_NEWLINE_ + "cardType=" + type);
        mCardType = type;
    }

    /**
     * Opens with the currently stored type and discards the reset data.
     */
    public int open() {
        return open(mCardType, null);
    }

    /**
     * Opens with the currently stored type and returns the reset data through rspAtr.
     */
    public int open(PosByteArray rspAtr) {
        return open(mCardType, rspAtr);
    }


    /**
     * Resets the card, checks the detected type against cardType, and only then records the
     * session. Every early return leaves mDeviceOpened false and mCardType unchanged.
     */
    public int open(int cardType, PosByteArray rspAtr) {
        Log.d("SDK", __PREFIX__ + "open");
        Log.d("SDK", __PREFIX_NEWLINE_ + "cardType=" + cardType);


        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        // A second open without close is refused, so a caller cannot silently reset a card that is
        // still in use.
        if (mDeviceOpened) {
            PosLog.e("PosMemoryCardReader", "open:: device is already opened!");
            return POS_ERROR;
        }
        ///////////////////////////////////////////////////////////////////////////
        Arrays.fill(ATR, (byte) 0);
        // One-element array that ICC_Reset fills with the reset length, used as an out parameter.
        int[] desLen = new int[]{0};
        byte[] ATRtemp = new byte[100];


        // The return value is the detected card type; 0 means no card and is reported as not
        // found.
        int ret_icc = BLEReader.getInstance().ICC_Reset(ATRtemp, desLen);

        // Checked before the switch, so an unknown detected type is reported as a type mismatch
        // rather than as not found.
        if (BLEReader.CARD_TYPE_UNKNOWN == ret_icc) {
            return PosCardReaderMacro.ERR_POSMEMORYCARDREADER_CARD_TYPE_UNMATCH;
        }
        // Each detected type accepts only its own requested type. For example, a detected AT24C02
        // with cardType AT24C01 passes, while a detected CPU card is always a mismatch. Any value
        // not listed is treated as no card.
        switch (ret_icc) {
            case 0:
                return PosCardReaderMacro.ERR_POSICCARDREADER_DETECT_CARD_NOT_FOUND;
            case BLEReader.CARD_TYPE_SLE4442://EMV卡
                if (cardType != MEMORY_CARD_TYPE_SLE4442) {
                    return PosCardReaderMacro.ERR_POSMEMORYCARDREADER_CARD_TYPE_UNMATCH;
                }
                break;
            case BLEReader.CARD_TYPE_AT24C02://IC卡
                if (cardType != MEMORY_CARD_TYPE_AT24C01 &&
                        cardType != MEMORY_CARD_TYPE_AT24C02) {
                    return PosCardReaderMacro.ERR_POSMEMORYCARDREADER_CARD_TYPE_UNMATCH;
                }
                break;
            case BLEReader.CARD_TYPE_AT88SC1608://AT88SC1608龙芯卡
                if (cardType != MEMORY_CARD_TYPE_AT88SC1608) {
                    return PosCardReaderMacro.ERR_POSMEMORYCARDREADER_CARD_TYPE_UNMATCH;
                }
                break;
            case BLEReader.CARD_TYPE_AT88SC102://AT88SC102国民卡
                if (cardType != MEMORY_CARD_TYPE_AT88SC102) {
                    return PosCardReaderMacro.ERR_POSMEMORYCARDREADER_CARD_TYPE_UNMATCH;
                }
                break;
            case BLEReader.CARD_TYPE_CPU://未识别卡卡
                return PosCardReaderMacro.ERR_POSMEMORYCARDREADER_CARD_TYPE_UNMATCH;
            default:
                return PosCardReaderMacro.ERR_POSICCARDREADER_DETECT_CARD_NOT_FOUND;
        }

        try {
            // A desLen above 99 or below 0 makes arraycopy throw; the method then returns
            // ERR_OPEN_CARD and the device stays closed.
            ATR[0] = (byte) desLen[0];
            System.arraycopy(ATRtemp, 0, ATR, 1, desLen[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return ERR_OPEN_CARD;
        }
        ///////////////////////////////////////////////////////////////////////////

        if (rspAtr != null) {
            // The caller receives the raw reset bytes without the length prefix that ATR carries.
            rspAtr.len = desLen[0];
            rspAtr.buffer = new byte[rspAtr.len];
            System.arraycopy(ATRtemp, 0, rspAtr.buffer, 0, rspAtr.len);
        }
        // State is committed only after every check has passed, so a failed open leaves the reader
        // closed.
        mDeviceOpened = true;
        mCardType = cardType;
        return POS_SUCCESS;
    }

    /**
     * Only clears the opened flag; nothing is sent to the card, so the next open performs a fresh
     * reset.
     */
    public int close() {
        Log.d("SDK", __PREFIX__ + "close");

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e("PosMemoryCardReader", "close:: device is not opened!");
            return POS_ERROR;
        }
        mDeviceOpened = false;

        return POS_SUCCESS;
    }

    /**
     * Uses zone 0 and zero mode flags with the stored type.
     */
    public int read(int offset, int len, PosByteArray rspBuf) {
        return read(mCardType, 0, offset, len, 0, 0, rspBuf);
    }

    public int read(int zone, int offset, int len, PosByteArray rspBuf) {
        return read(mCardType, zone, offset, len, 0, 0, rspBuf);
    }

    public int read(int zone, int offset, int len, int mode, int opMode, PosByteArray rspBuf) {
        return read(mCardType, zone, offset, len, mode, opMode, rspBuf);
    }

    /**
     * Fills rspBuf with len bytes read at offset from the open card. mode and option are only
     * logged, and the branch is chosen by mCardType, the stored type, rather than by the cardType
     * argument.
     */
    public int read(int cardType, int zone, int offset, int len, int mode, int option, PosByteArray rspBuf) {
        Log.d("SDK", __PREFIX__ + "read");
        Log.d("SDK", __PREFIX_NEWLINE_ + "cardType=" + cardType);
        Log.d("SDK", __PREFIX_NEWLINE_ + "zone=" + zone);
        Log.d("SDK", __PREFIX_NEWLINE_ + "address=" + offset);
        Log.d("SDK", __PREFIX_NEWLINE_ + "len=" + len);
        Log.d("SDK", __PREFIX_NEWLINE_ + "opFlag=" + mode);
        Log.d("SDK", __PREFIX_NEWLINE_ + "specFlag=" + option);

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e("PosMemoryCardReader", "read:: device is not opened!");
            return POS_ERROR;
        }

        // rspBuf must be supplied; a null throws instead of returning a code.
        if (rspBuf == null) {
            throw new NullPointerException("rspBuf is null!!");
        }

        // A length of zero or less returns -2 before any buffer is allocated or any card command
        // is sent.
        if (len <= 0) {
            return -2;
        }
        int ret = -1;

        // Dispatch follows the stored mCardType, which open set to the type it matched against the
        // card.
        switch (mCardType) {
            case MEMORY_CARD_TYPE_SLE4442://EMV卡
            {
                // Each branch preallocates rspBuf. A driver return above 0 counts as success and
                // becomes 0. A return of 0 or below clears rspBuf; 0 becomes ERR_CMD_NOT_SUPPORT
                // and negatives pass through. For example, a 16-byte read that returns 16 leaves
                // 16 bytes in rspBuf and the method returns 0.
                rspBuf.len = len;
                rspBuf.buffer = new byte[rspBuf.len];
                ret = BLEReader.getInstance().MC_Read_SLE4442(SLE4442_ZONE_TYPE_MZ, offset, rspBuf.len, rspBuf.buffer);
                if (ret > 0) {
                    Log.d("SDK", "      ret data=" + PosUtils.bcdToString(rspBuf.buffer));
                    ret = 0;
                } else {
                    rspBuf.buffer = null;
                    rspBuf.len = 0;
                    if (ret == 0) {
                        ret = ERR_CMD_NOT_SUPPORT;
                    }
                }
                return ret;
            }
            // AT24C01 reads are not handled and return -1 without a card command.
            case MEMORY_CARD_TYPE_AT24C01://IC卡
                return -1;
            case MEMORY_CARD_TYPE_AT24C02://IC卡
            {
                rspBuf.len = len;
                rspBuf.buffer = new byte[rspBuf.len];
                // The AT24C02 call takes no zone, so the zone argument has no effect here.
                ret = BLEReader.getInstance().MC_Read_AT24C02(offset, rspBuf.len, rspBuf.buffer);
                if (ret > 0) {
                    Log.d("SDK", "      ret data=" + PosUtils.bcdToString(rspBuf.buffer));
                    ret = 0;
                } else {
                    rspBuf.buffer = null;
                    rspBuf.len = 0;
                    if (ret == 0) {
                        ret = ERR_CMD_NOT_SUPPORT;
                    }
                }
                return ret;
            }
            case MEMORY_CARD_TYPE_AT88SC1608://AT88SC1608龙芯卡
            {
                rspBuf.len = len;
                rspBuf.buffer = new byte[rspBuf.len];
                // The zone goes to the driver unchecked for reads, unlike in verify, update and
                // pac.
                ret = BLEReader.getInstance().MC_Read_AT88SC1608(zone, offset, rspBuf.len, rspBuf.buffer);
                if (ret > 0) {
                    Log.d("SDK", "      ret data=" + PosUtils.bcdToString(rspBuf.buffer));
                    ret = 0;
                } else {
                    rspBuf.buffer = null;
                    rspBuf.len = 0;
                    if (ret == 0) {
                        ret = ERR_CMD_NOT_SUPPORT;
                    }
                }
                return ret;
            }
            case MEMORY_CARD_TYPE_AT88SC102://AT88SC102国民卡
            {
                rspBuf.len = len;
                rspBuf.buffer = new byte[rspBuf.len];
                ret = BLEReader.getInstance().MC_Read_AT88SC102(zone, offset, rspBuf.len, rspBuf.buffer);
                if (ret > 0) {
                    {
                        // ConvertHelper.lsbmsb transforms the AT88SC102 data in place after
                        // reading. write and verify apply the same call to a copy before sending,
                        // so the caller sees the same orientation in both directions.
                        ConvertHelper.lsbmsb(rspBuf.buffer);
                        Log.d("SDK", "      ret data=" + PosUtils.bcdToString(rspBuf.buffer));
                    }
                    ret = 0;
                } else {
                    rspBuf.buffer = null;
                    rspBuf.len = 0;
                    if (ret == 0) {
                        ret = ERR_CMD_NOT_SUPPORT;
                    }
                }
                return ret;
            }
            default:
                return -1;
        }
    }

    public int write(int offset, byte[] datBuf) {
        return write(mCardType, 0, offset, 0, 0, datBuf);
    }

    public int write(int zone, int offset, byte[] datBuf) {
        return write(mCardType, zone, offset, 0, 0, datBuf);
    }

    public int write(int zone, int offset, int mode, int opMode, byte[] datBuf) {
        return write(mCardType, zone, offset, mode, opMode, datBuf);
    }

    /**
     * Writes the whole datBuf at offset and returns the driver result unchanged; unlike read, a
     * return of 0 is not remapped. mode and option are only logged, and the branch follows
     * mCardType.
     */
    public int write(int cardType, int zone, int offset, int mode, int option, byte[] datBuf) {
        Log.d("SDK", __PREFIX__ + "write");
        Log.d("SDK", __PREFIX_NEWLINE_ + "cardType=" + cardType);
        Log.d("SDK", __PREFIX_NEWLINE_ + "zone=" + zone);
        Log.d("SDK", __PREFIX_NEWLINE_ + "address=" + offset);
        Log.d("SDK", __PREFIX_NEWLINE_ + "opFlag=" + mode);
        Log.d("SDK", __PREFIX_NEWLINE_ + "specFlag=" + option);
        Log.d("SDK", __PREFIX_NEWLINE_ + "reqBuf=" + (datBuf == null ? "null" : PosUtils.bcdToString(datBuf)));

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e("PosMemoryCardReader", "write:: device is not opened!");
            return POS_ERROR;
        }

        // The null check comes after the opened check, so a closed reader returns POS_ERROR even
        // for a null buffer.
        if (datBuf == null) {
            throw new NullPointerException("reqBuf is null!!");
        }
        int ret = -1;
        switch (mCardType) {
            case MEMORY_CARD_TYPE_SLE4442://EMV卡
            {
                // The source offset is always 0 and the length is the full array; no
                // partial-buffer write is exposed.
                ret = BLEReader.getInstance().MC_Write_SLE4442(SLE4442_ZONE_TYPE_MZ, offset, datBuf, 0, datBuf.length);
                return ret;
            }
            case MEMORY_CARD_TYPE_AT24C01://IC卡
            {
                // Breaking out leaves ret at -1, which the method returns after the switch.
                break;
            }
            case MEMORY_CARD_TYPE_AT24C02://IC卡
            {
                ret = BLEReader.getInstance().MC_Write_AT24C02(offset, datBuf, 0, datBuf.length);
                return ret;
            }
            case MEMORY_CARD_TYPE_AT88SC1608://AT88SC1608龙芯卡
            {
                ret = BLEReader.getInstance().MC_Write_AT88SC1608(zone, offset, datBuf, 0, datBuf.length);
                return ret;
            }
            case MEMORY_CARD_TYPE_AT88SC102://AT88SC102国民卡
            {
                {
                    // Copying first keeps the in-place lsbmsb conversion from altering the
                    // caller's datBuf.
                    byte[] datatemp = new byte[datBuf.length];
                    System.arraycopy(datBuf, 0, datatemp, 0, datatemp.length);
                    ConvertHelper.lsbmsb(datatemp);
                    ret = BLEReader.getInstance().MC_Write_AT88SC102(zone, offset, datatemp, 0, datatemp.length);
                }
                return ret;
            }
            default: {
                ret = -1;
            }
        }
        return ret;
    }

    public int verify(byte[] reqBuf) {
        return verify(mCardType, 0, 0, 0, reqBuf);
    }

    public int verify(int zone, byte[] reqBuf) {
        return verify(mCardType, zone, 0, 0, reqBuf);
    }

    public int verify(int zone, int opFlag, int specFlag, byte[] reqBuf) {
        return verify(mCardType, zone, opFlag, specFlag, reqBuf);
    }

    /**
     * Presents a PIN from reqBuf to the open card and returns the driver result as is. The branch
     * follows mCardType, and AT24C02 and AT24C01 both end with -1 without a card command.
     */
    public int verify(int cardType, int zone, int opFlag, int specFlag, byte[] reqBuf) {
        Log.d("SDK", __PREFIX__ + "verify");
        Log.d("SDK", __PREFIX_NEWLINE_ + "cardType=" + cardType);
        Log.d("SDK", __PREFIX_NEWLINE_ + "zone=" + zone);
        Log.d("SDK", __PREFIX_NEWLINE_ + "opFlag=" + opFlag);
        Log.d("SDK", __PREFIX_NEWLINE_ + "specFlag=" + specFlag);
        // the request holds a PIN, so only its length is logged
        Log.d("SDK", __PREFIX_NEWLINE_ + "reqBuf=" + (reqBuf == null ? "null" : "<" + reqBuf.length + " bytes>"));

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e("PosMemoryCardReader", "verify:: device is not opened!");
            return POS_ERROR;
        }

        if (reqBuf == null) {
            throw new NullPointerException("reqBuf is null!!");
        }
        switch (mCardType) {
            case MEMORY_CARD_TYPE_SLE4442://EMV卡
            {
                int[] resultLen = new int[]{0};
                // resultLen is an out parameter whose value is dropped; only the return code
                // reaches the caller.
                return BLEReader.getInstance().MC_VerifyPIN_SLE4442(reqBuf, resultLen);
            }
            case MEMORY_CARD_TYPE_AT24C02: //
            {
                return -1;
            }
            case MEMORY_CARD_TYPE_AT88SC1608: //
            {

                // Only zones 0 to 7 are accepted; anything else returns -2 before any card
                // command.
                if (zone < 0 || zone > 7) {
                    PosLog.e(TAG, "invalid zone=" + zone);
                    return -2;
                }
                int[] resultLen = new int[]{0};
                int ret = -1;
                // opFlag 1 or 0 is passed through as the mode argument; any other value returns -3
                // without a card command.
                if (opFlag == 1) {
                    //原码
                    ret = BLEReader.getInstance().MC_VerifyPIN_AT88SC1608(zone, 1, reqBuf, resultLen);
                } else if (opFlag == 0) {
                    //反码
                    ret = BLEReader.getInstance().MC_VerifyPIN_AT88SC1608(zone, 0, reqBuf, resultLen);
                } else {
                    PosLog.e(TAG, "invalid opFlag=" + opFlag);
                    return -3;
                }
                return ret;
            }
            case MEMORY_CARD_TYPE_AT88SC102://国民卡
            {
                // Only SC, EZ1 and EZ2 can be verified on this card; any other zone returns -100.
                if (zone == AT88SC102_ZONE_TYPE_SC || zone == AT88SC102_ZONE_TYPE_EZ1 || zone == AT88SC102_ZONE_TYPE_EZ2) {

                } else {
                    Log.e(TAG, __PREFIX_NEWLINE_ + "invalid zone=" + zone + " , only SC,EZ1,EZ2 supported");
                    return -100;
                }
                // The PIN is converted on a copy, so the caller's reqBuf stays unchanged after
                // lsbmsb.
                byte[] szPin_PasswordTemp = new byte[reqBuf.length];
                System.arraycopy(reqBuf, 0, szPin_PasswordTemp, 0, szPin_PasswordTemp.length);
                ConvertHelper.lsbmsb(szPin_PasswordTemp);
                int[] resultLen = new int[]{0};

                int ret = BLEReader.getInstance().MC_VerifyPIN_AT88SC102(zone, szPin_PasswordTemp, resultLen);
                return ret;
            }
            default: {
                return -1;
            }
        }
    }

    public int update(byte[] reqBuf) {
        return update(mCardType, 0, 0, 0, reqBuf);
    }

    public int update(int zone, byte[] reqBuf) {
        return update(mCardType, zone, 0, 0, reqBuf);
    }

    public int update(int zone, int opFlag, int specFlag, byte[] reqBuf) {
        return update(mCardType, zone, opFlag, specFlag, reqBuf);
    }

    /**
     * Sends a new PIN from reqBuf to the open card, following the same zone and opFlag rules as
     * verify, and returns the driver result unchanged. For AT88SC102 the bytes are converted on a
     * copy; SLE4442 and AT88SC1608 receive reqBuf as given.
     */
    public int update(int cardType, int zone, int opFlag, int specFlag, byte[] reqBuf) {
        Log.d("SDK", __PREFIX__ + "update");
        Log.d("SDK", __PREFIX_NEWLINE_ + "cardType=" + cardType);
        Log.d("SDK", __PREFIX_NEWLINE_ + "zone=" + zone);
        Log.d("SDK", __PREFIX_NEWLINE_ + "opFlag=" + opFlag);
        Log.d("SDK", __PREFIX_NEWLINE_ + "specFlag=" + specFlag);
        // the request holds a PIN, so only its length is logged
        Log.d("SDK", __PREFIX_NEWLINE_ + "reqBuf=" + (reqBuf == null ? "null" : "<" + reqBuf.length + " bytes>"));

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e("PosMemoryCardReader", "update:: device is not opened!");
            return POS_ERROR;
        }

        if (reqBuf == null) {
            throw new NullPointerException("reqBuf is null!!");
        }

        switch (mCardType) {
            case MEMORY_CARD_TYPE_SLE4442://EMV卡
            {
                int ret = BLEReader.getInstance().MC_UpdatePIN_SLE4442(reqBuf);
                return ret;
            }
            case MEMORY_CARD_TYPE_AT24C02: //
            {
                return -1;
            }
            case MEMORY_CARD_TYPE_AT88SC1608: //
            {
                // Zone limits match verify, so a zone rejected there is rejected here with the
                // same -2.
                if (zone < 0 || zone > 7) {
                    PosLog.e(TAG, "invalid zone=" + zone);
                    return -2;
                }

                int ret = -1;
                if (opFlag == 1) {
                    //原码
                    ret = BLEReader.getInstance().MC_UpdatePIN_AT88SC1608(zone, 1, reqBuf);
                } else if (opFlag == 0) {
                    //反码
                    ret = BLEReader.getInstance().MC_UpdatePIN_AT88SC1608(zone, 0, reqBuf);
                } else {
                    PosLog.e(TAG, "invalid opFlag=" + opFlag);
                    return -3;
                }
                return ret;
            }
            case MEMORY_CARD_TYPE_AT88SC102://国民卡
            {
                // Only SC, EZ1 and EZ2 are accepted, as in verify; any other zone returns -100.
                if (zone == AT88SC102_ZONE_TYPE_SC || zone == AT88SC102_ZONE_TYPE_EZ1 || zone == AT88SC102_ZONE_TYPE_EZ2) {

                } else {
                    Log.e(TAG, __PREFIX_NEWLINE_ + "invalid zone=" + zone + " , only SC,EZ1,EZ2 supported");
                    return -100;
                }
                // Converted on a copy so the caller's reqBuf is left as passed.
                byte[] szPin_OldPasswordTemp = new byte[reqBuf.length];
                System.arraycopy(reqBuf, 0, szPin_OldPasswordTemp, 0, szPin_OldPasswordTemp.length);
                ConvertHelper.lsbmsb(szPin_OldPasswordTemp);

                int ret = BLEReader.getInstance().MC_UpdatePIN_AT88SC102(zone, szPin_OldPasswordTemp);
                return ret;

            }
            default: {
                return -1;
            }
        }
    }

    public int pac(PosByteArray rspBuf) {
        return pac(mCardType, 0, 0, 0, rspBuf);
    }

    public int pac(int zone, PosByteArray rspBuf) {
        return pac(mCardType, zone, 0, 0, rspBuf);
    }

    public int pac(int zone, int opFlag, int specFlag, PosByteArray rspBuf) {
        return pac(mCardType, zone, opFlag, specFlag, rspBuf);
    }


    /**
     * Reads the PIN retry counter of the open card. A result inside the card's range is stored as
     * one byte in rspBuf and the method returns 0. A result outside that range is returned
     * directly and rspBuf is left untouched.
     */
    public int pac(int cardType, int zone, int opFlag, int specFlag, PosByteArray rspBuf) {
        Log.d("SDK", __PREFIX__ + "pac");
        Log.d("SDK", __PREFIX_NEWLINE_ + "cardType=" + cardType);
        Log.d("SDK", __PREFIX_NEWLINE_ + "zone=" + zone);
        Log.d("SDK", __PREFIX_NEWLINE_ + "opFlag=" + opFlag);
        Log.d("SDK", __PREFIX_NEWLINE_ + "specFlag=" + specFlag);

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e("PosMemoryCardReader", "pac:: device is not opened!");
            return POS_ERROR;
        }

        if (rspBuf == null) {
            throw new NullPointerException("rspBuf is null!!");
        }
        int ret = -1;
        switch (mCardType) {
            case MEMORY_CARD_TYPE_SLE4442://
            {
                ret = BLEReader.getInstance().MC_PAC_SLE4442();
                // Results 0 to 3 are stored. For example, a driver return of 2 leaves rspBuf
                // holding {0x02} and the method returns 0, while -1 is returned as the method
                // result.
                if (ret < 0 || ret > 3) //-1：命令无效,0~2：显示剩余重试次数,3:密码锁死
                {
                    return ret;
                } else {
                    rspBuf.buffer = new byte[1];
                    rspBuf.len = rspBuf.buffer.length;
                    rspBuf.buffer[0] = (byte) ret;
                }
                return POS_SUCCESS;
            }
            case MEMORY_CARD_TYPE_AT88SC1608: //
            {
                // Zone is checked before opFlag, so an invalid zone returns -2 even when opFlag is
                // also invalid.
                if (zone < 0 || zone > 7) {
                    PosLog.e(TAG, "invalid zone=" + zone);
                    return -2;
                }
                if (opFlag == 1) {
                    //原码
                    ret = BLEReader.getInstance().MC_PAC_AT88SC1608(zone, 1);
                } else if (opFlag == 0) {
                    //反码
                    ret = BLEReader.getInstance().MC_PAC_AT88SC1608(zone, 0);
                } else {
                    PosLog.e(TAG, "invalid opFlag=" + opFlag);
                    return -3;
                }
                // Results 0 to 8 are stored in rspBuf. A driver return of 255 lies outside that
                // range and is returned as the method result instead of being stored.
                if (ret < 0 || ret > 8) //-1-7:显示剩余重试次数,0xFF:密码为隐码,8:密码锁死
                {
                    return ret;
                } else {
                    rspBuf.buffer = new byte[1];
                    rspBuf.len = rspBuf.buffer.length;
                    rspBuf.buffer[0] = (byte) ret;
                }
                return POS_SUCCESS;
            }
            case MEMORY_CARD_TYPE_AT88SC102://国民卡
            {
                // Only SCAC is accepted for this card; any other zone returns -100 before any card
                // command.
                if (zone != AT88SC102_ZONE_TYPE_SCAC) {
                    Log.e(TAG, __PREFIX_NEWLINE_ + "invalid zone=" + zone + " , only SCAC supported");
                    return -100;
                }
                ret = BLEReader.getInstance().MC_PAC_AT88SC102(zone);
                // Results 0 to 4 are stored in rspBuf; anything else is returned as the method
                // result.
                if (ret < 0 || ret > 4) //-1：错误，0~3：显示剩余重试次数,4:密码锁死
                {
                    return ret;
                } else {
                    rspBuf.buffer = new byte[1];
                    rspBuf.len = rspBuf.buffer.length;
                    rspBuf.buffer[0] = (byte) ret;
                }
                return POS_SUCCESS;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Probes for a card without needing open and without changing mDeviceOpened or mCardType. It
     * resets with null buffers, so no reset data is kept, and it also zeroes ATR, which drops the
     * data saved by an earlier open.
     */
    public int status() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        ///////////////////////////////////////////////////////////////////////////
        Arrays.fill(ATR, (byte) 0);
        int ret_icc = BLEReader.getInstance().ICC_Reset(null, null);

        // An unknown card type counts as present, so status returns success for it even though
        // open would report a mismatch.
        if (BLEReader.CARD_TYPE_UNKNOWN == ret_icc) {
            return POS_SUCCESS;
        }
        // Every recognized type, including a CPU card, counts as present; 0 or any unlisted value
        // is reported as not found.
        switch (ret_icc) {
            case 0:
                return PosCardReaderMacro.ERR_POSICCARDREADER_DETECT_CARD_NOT_FOUND;
            case BLEReader.CARD_TYPE_SLE4442://EMV卡
                break;
            case BLEReader.CARD_TYPE_AT24C02://IC卡
                break;
            case BLEReader.CARD_TYPE_AT88SC1608://AT88SC1608龙芯卡
                break;
            case BLEReader.CARD_TYPE_AT88SC102://AT88SC102国民卡
                break;
            case BLEReader.CARD_TYPE_CPU://未识别卡卡
                break;
            default:
                return PosCardReaderMacro.ERR_POSICCARDREADER_DETECT_CARD_NOT_FOUND;
        }
        ///////////////////////////////////////////////////////////////////////////
        return POS_SUCCESS;
    }

}
