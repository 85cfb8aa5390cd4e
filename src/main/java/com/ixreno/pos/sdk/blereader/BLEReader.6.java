/*
 * Drives a card reader over BLE. Each public operation branches on device_model, builds a command
 * byte array, and sends it through the Raw_transmitApdu overload chain, which fills in a 4000 ms
 * timeout, flag 0x12 and enable 0 when those are not given. Replies are split into status word and
 * data by getICC_SW/getICC_Data, by the NAD variants, or for W1981 by Analysis_RawResponse_1981,
 * which leaves its results in g_sw and g_data. ICC_Reset owns the card state: it clears and
 * refills the cached ATR and g_CardType, and ICC_GetCardType and ICC_GetCardATR read that state
 * back. Results are ints where negative values mean failure.
 */
package com.ixreno.pos.sdk.blereader;
import com.ixreno.pos.sdk.utils.PosUtils;
import java.util.Arrays;

public class BLEReader {

    //region Field
    private int device_model;

    /**
     * Log tag used for every "unsupported" message, including ones unrelated to OTA.
     */
    private static final String SYD_OTA = "SYD_OTA";  // SYD_OTA Log TAG

    /**
     * Only written by setAutoReconnect in the code here.
     */
    private boolean config_auto_connect;  //true = Auto reconnect after disconnected

    /**
     * Returned when the current device_model has no implementation for a call. ICC_Reset also
     * returns -101 (card not found), the same number, from a different path.
     */
    protected static final int ERR_UNSUPPORTED = -101;
    private static final int MODEL_W1982L = 1;
    private static final int MODEL_CQCT = 2;
    private static final int MODEL_W1981 = 3;
    private static final int MODEL_MT1001 = 5;
    private static final int MODEL_TLS1000 = 6;
    private static final int MODEL_W1983 = 7;

    /**
     * Fixed command prefixes sent as-is or copied to the front of larger commands; setBLEParameter
     * appends five parameter bytes after CMD_SET_BLE_PARAMETER.
     */
    private final byte[] CMD_GET_SYSTEM_INFO;
    private final byte[] CMD_SET_BLE_PARAMETER;
    private final byte[] CMD_RESET;
    private final byte[] CMD_GET_DEBUGLOG;
    /**
     * Used only on the W1981 path together with Analysis_RawResponse_1981.
     */
    private final byte[] CMD_GET_BATTERY_LEVEL_1981; // 取得電量
    private final byte[] CMD_RESET_1981;  // Reset

    /**
     * Last result of ICC_Reset, either a card type or a negative error code. The value -999 is
     * read as "no cached result", which makes ICC_GetCardType and ICC_GetCardATR run a reset.
     */
    private int g_CardType;  // 卡片類型
    /**
     * Set to false by ICC_Reset and ICC_transmitApdu when an MT1001 reports 9FFF or FF01.
     */
    private boolean g_HaveSetProvotolVersion;  // for BLE CPU Card
    /**
     * Cached ATR, capped at g_atr.length bytes. Only the first g_atrlen bytes are meaningful, and
     * ICC_Reset zeroes the array before each reset.
     */
    private byte[] g_atr;  // ATR
    private int g_atrlen;  // ATR
    /**
     * For W1981 replies, g_data and g_sw hold what Analysis_RawResponse_1981 extracted. Callers
     * read them only after that call returns 0.
     */
    private byte[] g_data;  // data
    private byte[] g_sw;  // sw
    //endregion


    /**
     * 設定 BLE 連線參數
     * @param connect_param         10~100
     * @param connect_timeout       100~2000
     * @param connect_interval_min
     * @param connect_interval_max
     * @return 0: 設定成功,  <0: 設定失敗
     */
    public int setBLEParameter(int connect_param, int connect_timeout, int connect_interval_min, int connect_interval_max) {
        LOG.d("BLEReader", "setBLEParameter()");
        LOG.d("BLEReader", "   connect_param=" + connect_param);
        LOG.d("BLEReader", "   connect_timeout=" + connect_timeout);
        LOG.d("BLEReader", "   connect_interval_min=" + connect_interval_min);
        LOG.d("BLEReader", "   connect_interval_max=" + connect_interval_max);

        // Only W1982L, MT1001 and TLS1000 accept this command. The interval arguments are not
        // range-checked and are truncated to one byte each.
        if (device_model != MODEL_W1982L && device_model != MODEL_MT1001 && device_model != MODEL_TLS1000) {
            LOG.e(SYD_OTA, "   unsupported");
            return ERR_UNSUPPORTED;
        }
        if (connect_param < 10 || connect_param > 100) {
            LOG.e("BLEReader", "   invalid parameter: connect_param must be [10-100]");
            return -1;
        }
        if (connect_timeout < 100 || connect_timeout > 2000) {
            LOG.e("BLEReader", "   invalid parameter: connect_timeout must be [100-2000]");
            return -1;
        }

        // Layout after the prefix of length L: connect_param at L, connect_timeout as two bytes at
        // L+1 and L+2, interval min at L+3, interval max at L+4. For example, with L=4 the array
        // is 9 bytes long.
        byte[] cmd = new byte[CMD_SET_BLE_PARAMETER.length + 5];
        System.arraycopy(CMD_SET_BLE_PARAMETER, 0, cmd, 0, CMD_SET_BLE_PARAMETER.length);
        int index = CMD_SET_BLE_PARAMETER.length + 0;
        cmd[index] = (byte) connect_param;
        ByteUtil.makeShort(connect_timeout, cmd, index + 1, 2);
        index += 3;
        cmd[index] = (byte) connect_interval_min;
        cmd[index + 1] = (byte) connect_interval_max;

        // The reply is only inspected for status word and data. Success requires exactly 90 00;
        // any other status gives -5, and a missing status gives -4.
        byte[] response = new byte[16];
        Arrays.fill(response, (byte) 0x00);
        int ret = Raw_transmitApdu(cmd, response, 2);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return -3;
        }

        byte[] sw = getICC_SW(response, ret);
        // Return value unused; the call is kept alongside getICC_SW on every 90 00 path in this
        // class.
        getICC_Data(response, ret);
        if (sw == null) {
            LOG.e("BLEReader", "   err, sw=null, ret=-4");
            return -4;
        } else {
            if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
                LOG.d("BLEReader", "  setBLEParameter() successful");
                return 0;
            } else {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
                return -5;
            }
        }
    }


    /**
     * 設定 Auto reconnect after disconnected
     *
     * @param bEnable       true = Auto reconnect after disconnected
     */
    public void setAutoReconnect(boolean bEnable) {
        LOG.d("BLEReader", "SetAutoReconnect()");
        LOG.d("BLEReader", "   ver=" + bEnable);
        config_auto_connect = bEnable;
    }

    /**
     * 取得 SDK 版本
     *
     * @return SDK版本
     */
    public String getSDKVersion() {

        // Purely local; it does not query the reader.
        LOG.d("BLEReader", "getSDKVersion()");

        final String SDK_VERSION = "1.0.10.20210207.1";

        LOG.d("BLEReader", "   ver=" + SDK_VERSION);

        return SDK_VERSION;
    }

    /**
     * 取得讀卡機debug訊息
     *
     * @return debug訊息, 不支援或失敗時為""
     */
    public String getDebugInfo() {
        LOG.d("BLEReader", "getDebugInfo()");
        // Same model gate as setBLEParameter. An unsupported model yields "" rather than an error
        // code, so callers cannot tell it apart from an empty log.
        if (device_model != MODEL_W1982L && device_model != MODEL_MT1001 && device_model != MODEL_TLS1000) {
            LOG.e(SYD_OTA, "   unsupported");
            return "";
        }

        byte[] response = new byte[256];
        // Only the first ret bytes are converted, so the 0xFF filler beyond the reply never
        // reaches the result.
        Arrays.fill(response, (byte) 0xFF);
        int ret = Raw_transmitApdu(CMD_GET_DEBUGLOG, response, 2);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return "";
        } else {
            try {
                // The reply is converted to a hex-digit string twice, once for the log and once
                // for the result. Any exception from the conversion is swallowed and turns into
                // "".
                LOG.d("BLEReader", ">>> SP_DEBUG_INFO := " + PosUtils.bcdToString(response, 0, ret));
                String strResult = PosUtils.bcdToString(response, 0, ret);
                return strResult;
            } catch (Exception e) {
                e.printStackTrace();
                LOG.d("BLEReader", ">>> SP_DEBUG_INFO := exception");
                return "";
            }
        }
    }

    /**
     * 取得電池電量資訊
     *
     * @return >=0: 電量, <0=錯誤
     */
    public int getBatteryLevel() {
        // The three named models have their own paths. Every other model reads battery from the
        // first byte of the system-info reply.
        onFirstConnected();
        LOG.d("BLEReader", "getBatteryLevel()");

        if (device_model == MODEL_CQCT) {
            return CQCT_getBatteryLevel();
        } else if (device_model == MODEL_W1981) {
            return W1981_getBatteryLevel();
        } else if (device_model == MODEL_W1983) {
            return W1983_getBatteryLevel();
        }
        else {
            byte[] response = new byte[16];
            int ret = Raw_transmitApdu(CMD_GET_SYSTEM_INFO, response, 2);
            if (ret <= 0) {
                LOG.e("BLEReader", "   err, ret=" + ret);
                // Transport errors are passed back unchanged rather than mapped to a fixed code.
                return ret;
            } else {
                LOG.d("BLEReader", "   battery level=" + response[0]);
                // Masked to 0..255 so a byte such as 0xC8 returns 200 instead of -56; the log line
                // above prints the signed value.
                return (response[0] & 0xFF);
            }
        }
    }
    /**
     * Sends the W1981 battery command with protocol 5, flag 0xFF and enable 1. It then lets
     * Analysis_RawResponse_1981 fill g_data and returns its first byte as 0..255, -3 when no data
     * came back, or the parser's nonzero code.
     */
    private int W1981_getBatteryLevel(){

        onFirstConnected();
        byte[] response = new byte[32];
        Arrays.fill(response, (byte) 0x00);
        int ret = Raw_transmitApdu(CMD_GET_BATTERY_LEVEL_1981, response, 5, (byte) 0xFF, 1);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return ret;
        } else {
            ret = Analysis_RawResponse_1981(response, ret);
            if (ret != 0) {
                return ret;
            }

            if (g_data != null) {
                LOG.d("BLEReader", "   battery level=" + g_data[0]);
                return (g_data[0] & 0xFF);
            } else {
                LOG.e("BLEReader", "   battery level=null (data is null)");
                return -3;
            }
        }
    }
    /**
     * CQCT has no battery command here, so this always reports ERR_UNSUPPORTED.
     */
    private int CQCT_getBatteryLevel() {
        LOG.e(SYD_OTA, "   unsupported");
        return ERR_UNSUPPORTED;
    }

    /**
     * 修改BLE名稱
     *
     * @param ble_name  新的BLE_name
     * @param max_power 隨名稱一併送出的數值 (W1981 不使用)
     * @return 0: 修改成功,  <0: 修改失敗
     */
    public int changeBLEName(String ble_name, int max_power) {
        onFirstConnected();

        LOG.d("BLEReader", "changeBLEName(), name=" + ble_name + ", SN=" + max_power);

        // W1981 ignores max_power. W1982L and MT1001 send it as four trailing bytes. TLS1000 and
        // every other model are rejected with ERR_UNSUPPORTED.
        if (device_model == MODEL_W1981) {
            int result = W1981_changeBLEName(ble_name);
            return result;
        }
        if (device_model == MODEL_W1982L || device_model == MODEL_MT1001) {
            int result = W1982L_changeBLEName_New(ble_name, max_power);
            return result;
        } else {
            LOG.e("BLEReader", "  unsupported");
            return ERR_UNSUPPORTED;
        }
    }

    // -----------------------------------------------
    //	改BLE名稱
    // -----------------------------------------------
    private int W1982L_changeBLEName_Old(String ble_name, int max_power) {
        // Layout: 4 marker bytes, the name bytes, then 2 bytes reserved for max_power as four hex
        // digits. For name "AB" and max_power 0x0010 that is 8 bytes ending 00 10.
        byte[] cmd = new byte[4 + ble_name.length() + 2];
        cmd[0] = 0x54;  //'T'  0x54
        cmd[1] = 0x45;  //'E'  0x45
        cmd[2] = 0x53;  //'S'  0x53
        cmd[3] = 0x54;  //'T'  0x54
        // Sizes use ble_name.length(), the character count, while the copied bytes come from
        // getBytes().
        System.arraycopy(ble_name.getBytes(), 0, cmd, 4, ble_name.length());
        int index = 4 + ble_name.length();
        byte[] power = PosUtils.hexStringToBytes(String.format("%04X", max_power));
        System.arraycopy(power, 0, cmd, index, power.length);

        byte[] response = new byte[16];
        int ret = Raw_transmitApdu(cmd, response, 3);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return -3;
        }

        byte[] sw = getICC_SW(response, ret);
        getICC_Data(response, ret);
        if (sw == null) {
            LOG.e("BLEReader", "   err, sw=null, ret=-4");
            return -4;
        } else {
            if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
                LOG.d("BLEReader", "  W1982L_changeBLEName() successful");
                return 0;
            } else {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
                return -5;
            }
        }
    }

    private int W1982L_changeBLEName_New(String ble_name, int max_power) {
        // Layout: 6 marker bytes, the name bytes, then 4 bytes for max_power rendered as eight hex
        // digits. For example, max_power 8 becomes "00000008", giving trailing bytes 00 00 00 08,
        // and a name of 5 characters makes the array 15 bytes long.
        byte[] cmd = new byte[6 + ble_name.length() + 4];
        cmd[0] = 0x53;  //'S'  0x53
        cmd[1] = 0x45;  //'E'  0x45
        cmd[2] = 0x54;  //'T'  0x54
        cmd[3] = 0x41;  //'A'  0x41
        cmd[4] = 0x44;  //'D'  0x44
        cmd[5] = 0x56;  //'V'  0x56
        System.arraycopy(ble_name.getBytes(), 0, cmd, 6, ble_name.length());
        int index = 6 + ble_name.length();
        byte[] power = PosUtils.hexStringToBytes(String.format("%08X", max_power));
        System.arraycopy(power, 0, cmd, index, power.length);

        byte[] response = new byte[16];
        // Protocol 3 and the default 4000 ms timeout. Result mapping matches setBLEParameter: -3
        // on transport failure, -4 with no status, -5 on any status other than 90 00.
        int ret = Raw_transmitApdu(cmd, response, 3);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return -3;
        }

        byte[] sw = getICC_SW(response, ret);
        getICC_Data(response, ret);
        if (sw == null) {
            LOG.e("BLEReader", "   err, sw=null, ret=-4");
            return -4;
        } else {
            if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
                LOG.d("BLEReader", "  W1982L_changeBLEName() successful");
                return 0;
            } else {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
                return -5;
            }
        }
    }

    /**
     * Builds a W1981 frame of a 6-byte header followed by the name, sends it with protocol 5, flag
     * 0xFF and enable 1, and returns 0, -3 on transport failure, or Analysis_RawResponse_1981's
     * nonzero code.
     */
    private int W1981_changeBLEName(String ble_name) {
        byte[] response = new byte[64];
        Arrays.fill(response, (byte) 0x00);
        byte[] cmd = new byte[6 + ble_name.length()];
        Arrays.fill(cmd, (byte) 0x00);
        cmd[0] = 0x20;
        cmd[1] = 0x00;
        cmd[2] = 0x00;
        cmd[3] = (byte) 0xEA;
        cmd[4] = 0x02;
        // Name length in one byte, so names longer than 255 characters wrap.
        cmd[5] = (byte) ble_name.length();
        System.arraycopy(ble_name.getBytes(), 0, cmd, 6, ble_name.length());
        // 長度欄位: 不含前3個header byte
        cmd[2] = (byte) (6 + ble_name.length() - 3);

        int ret = Raw_transmitApdu(cmd, response, 5, (byte) 0xFF, 1);
        if (ret <= 0) {
            LOG.e("BLEReader", "   err, ret=" + ret);
            return -3;
        } else {
            ret = Analysis_RawResponse_1981(response, ret);
            if (ret != 0) {
                return ret;
            }
            return 0;
        }
    }

    /**
     * 偵測卡片
     *
     * @return W1983: 偵測結果, 其他機型固定回傳 1
     */
    public int ICC_DetectCard() {
        LOG.d("BLEReader", "ICC_DetectCard()");

        // The literal 7 is MODEL_W1983's value. Every other model reports a card as present
        // without asking the reader.
        if (device_model == 7) {
            return W1983_ICC_Module_DetectCard();
        } else {
            return 1;
        }
    }

    /**
     * 取得卡片類型 (優先使用快取)
     *
     * @return >0: 卡片類型, <0: 錯誤
     */
    public int ICC_GetCardType() {
        return ICC_GetCardType(true);
    }

    /**
     * 取得卡片類型
     *
     * @param bFromCache true: 有快取時直接回傳快取
     * @return >0: 卡片類型, <0: 錯誤
     */
    public int ICC_GetCardType(boolean bFromCache) {
        LOG.d("BLEReader", "ICC_GetCardType()");
        LOG.d("BLEReader", "   bFromCache=" + bFromCache);

        // Error codes are cached too, so after a failed reset the cached call keeps returning that
        // error until a caller passes false or a later reset succeeds.
        if (g_CardType == -999 || bFromCache == false) {
            int ret = ICC_Reset(null, null);
            LOG.d("BLEReader", "   card_type(reset)=" + ret);
            return ret;
        } else {
            LOG.d("BLEReader", "   card_type(cache)=" + g_CardType);
            return g_CardType;
        }
    }

    /**
     * 取得卡片的ATR
     *
     * @return null:無ATR, 否則為ATR
     */
    public byte[] ICC_GetCardATR() {
        LOG.d("BLEReader", "ICC_GetCardATR()");

        // Only the -999 "never reset" state triggers a reset here. A cached error leaves g_atrlen
        // at 0 and returns null.
        if (g_CardType == -999) {
            ICC_GetCardType(true);
        }

        if (g_atrlen <= 0) {
            return null;
        } else {
            // Returns a copy sized to g_atrlen, so callers cannot alter the cached ATR.
            byte[] result = new byte[g_atrlen];
            System.arraycopy(g_atr, 0, result, 0, g_atrlen);
            return result;
        }
    }

    /**
     * 重置卡片並取得ATR
     *
     * @param rcv    ATR 輸出
     * @param rcvLen ATR 長度
     * @return >0:卡片類型, <0:失敗
     */
    public int ICC_Reset(byte[] rcv, int[] rcvLen) {
        onFirstConnected();

        int ret = 0;
        LOG.d("BLEReader", "ICC_Reset()");

        // Clearing first means a reset that fails on any path, including the CQCT early return,
        // leaves no ATR from an earlier card behind.
        Arrays.fill(g_atr, (byte) 0x00);
        g_atrlen = 0;

        if (device_model == MODEL_CQCT) {
            return CQCT_ICC_Reset(rcv, rcvLen);
        }

        byte[] response = new byte[128];
        if (device_model == MODEL_W1981) {
            // W1981 sends its own reset frame with protocol 3, flag 0x12 and enable 1. W1983 sends
            // the same frame through W1983_ICC_Transmit. All other models send CMD_RESET with
            // protocol 2.
            ret = Raw_transmitApdu(CMD_RESET_1981, response, 3, (byte) 0x12, 1);
        } else if (device_model == MODEL_W1983) {
            ret = W1983_ICC_Transmit(CMD_RESET_1981, response, false);
        } else {
            ret = Raw_transmitApdu(CMD_RESET, response, 2);
        }

        if (ret <= 0) {
            LOG.e("BLEReader", "   err, transmit failed, ret=" + ret);
            return ret;
        } else {
            byte[] sw = null;
            byte[] data = null;
            if (device_model == MODEL_W1981) {
                // On success the parser has stored status and data in g_sw and g_data, which are
                // used below exactly like the parsed values of the other models.
                ret = Analysis_RawResponse_1981(response, ret);
                if (ret != 0) {
                    return ret;
                }
                sw = g_sw;
                data = g_data;
            } else {
                // A reply starting with 0x21 is parsed with the NAD helpers. That first byte also
                // picks the ATR table further down.
                if (response[0] == 0x21) {
                    sw = getNAD_SW(response, ret);
                    data = getNAD_Data(response, ret);
                } else {
                    sw = getICC_SW(response, ret);
                    data = getICC_Data(response, ret);
                }
            }

            if (data != null) {
                // Copies at most rcv.length bytes and reports the copied count. For example, a
                // 20-byte ATR into a 16-byte rcv sets rcvLen[0]=16. With rcvLen of length 0,
                // nothing is copied.
                if (rcv != null && rcvLen != null) {
                    if (rcvLen.length >= 1) {
                        if (data.length <= rcv.length) {
                            rcvLen[0] = data.length;
                        } else {
                            rcvLen[0] = rcv.length;
                        }
                        System.arraycopy(data, 0, rcv, 0, rcvLen[0]);
                    }
                }
                // The cached copy is capped the same way, at g_atr.length bytes.
                if (data.length <= g_atr.length) {
                    g_atrlen = data.length;
                } else {
                    g_atrlen = g_atr.length;
                }
                System.arraycopy(data, 0, g_atr, 0, g_atrlen);
            }
            // Every exit from here on stores its result in g_CardType, so the next cached
            // ICC_GetCardType returns exactly what this call returned.
            if (sw == null) {
                ret = -100;
                LOG.e("BLEReader", "   err, sw=null, ret=" + ret);
                g_CardType = ret;
                return ret;
            } else {
                if (sw[0] == (byte) 0x90 && sw[1] == 0x00) {
                    if (data != null) {
                        // 依ATR判斷卡片類型
                        int cardType;
                        // The ATR is compared as a hex-digit string. Types 1, 2, 3, 4, 6 and 7
                        // come from fixed ATR values, and type 5 from any ATR whose first byte is
                        // 3B or 3F. Anything else gives -100.
                        String strATR = PosUtils.bcdToString(data);
                        if (device_model == MODEL_W1981) {
                            if (strATR.equalsIgnoreCase("A2131091")) {
                                cardType = 1;
                            } else if (strATR.equalsIgnoreCase("240C010A")) {
                                cardType = 2;
                            } else if (strATR.equalsIgnoreCase("240C160A")) {
                                cardType = 6;
                            } else if (strATR.equalsIgnoreCase("2CAA55A0")) {
                                cardType = 3;
                            } else if (strATR.toUpperCase().startsWith("F0F0")) {
                                cardType = 4;
                            } else if (strATR.equalsIgnoreCase("2CAA88A1")) {
                                cardType = 7;
                            } else if (data.length > 0) {
                                if (data[0] == (byte) 0x3B || data[0] == (byte) 0x3F) {
                                    cardType = 5;
                                } else {
                                    LOG.w("BLEReader", "   invalid ATR, TS must be 3B or 3F");
                                    cardType = -100;
                                }
                            } else {
                                cardType = -100;
                            }
                        } else if (response[0] != 0x21) {
                            if (data.length > 0) {
                                if (data[0] == (byte) 0x3B || data[0] == (byte) 0x3F) {
                                    cardType = 5;
                                } else {
                                    LOG.w("BLEReader", "   invalid ATR, TS must be 3B or 3F");
                                    cardType = -100;
                                }
                            } else {
                                cardType = -100;
                            }
                        } else {
                            // NAD replies first try an exact match. If that fails, the same values
                            // are retried as prefixes, so an ATR carrying extra bytes after a
                            // known value still maps to its type.
                            if (strATR.equalsIgnoreCase("A2131091")) {
                                cardType = 1;
                            } else if (strATR.equalsIgnoreCase("240C010A")) {
                                cardType = 2;
                            } else if (strATR.equalsIgnoreCase("240C160A")) {
                                cardType = 6;
                            } else if (strATR.equalsIgnoreCase("2CAA55A0")) {
                                cardType = 3;
                            } else if (strATR.equalsIgnoreCase("F0F0")) {
                                cardType = 4;
                            } else if (strATR.equalsIgnoreCase("2CAA88A1")) {
                                cardType = 7;
                            } else {
                                LOG.w("BLEReader", "   fix one bug of BLE Reader, sometime it send duplicated data for Reset");
                                strATR = strATR.toUpperCase();
                                if (strATR.startsWith("A2131091")) {
                                    cardType = 1;
                                } else if (strATR.startsWith("240C010A")) {
                                    cardType = 2;
                                } else if (strATR.startsWith("240C160A")) {
                                    cardType = 6;
                                } else if (strATR.startsWith("2CAA55A0")) {
                                    cardType = 3;
                                } else if (strATR.startsWith("F0F0")) {
                                    cardType = 4;
                                } else if (strATR.startsWith("2CAA88A1")) {
                                    cardType = 7;
                                } else {
                                    cardType = -100;
                                }
                            }
                        }
                        LOG.d("BLEReader", "   card_type=" + cardType + " ,atr=" + strATR);

                        g_CardType = cardType;
                        return cardType;
                    } else {
                        LOG.e("BLEReader", "   err, sw=9000, but atr=null, ret=-100");
                        g_CardType = -100;
                        return -100;
                    }
                } else {
                    // The 6D00, 82F0, 6200 and 6201 mappings apply only to W1981. On other models
                    // these statuses fall through to the generic -100.
                    if (sw[0] == 0x6D && sw[1] == 0x00) {
                        if (device_model == MODEL_W1981) {
                            ret = -102;
                            LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=" + ret);
                            g_CardType = ret;
                            return ret;
                        }
                    }
                    if (sw[0] == (byte) 0x82 && sw[1] == (byte) 0xF0) {
                        if (device_model == MODEL_W1981) {
                            ret = -103;
                            LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=" + ret);
                            g_CardType = ret;
                            return ret;
                        }
                    }
                    if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x00) {
                        if (device_model == MODEL_W1981) {
                            ret = -101;
                            LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=" + ret);
                            g_CardType = ret;
                            return ret;
                        }
                    }
                    if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x01) {
                        if (device_model == MODEL_W1981) {
                            ret = -101;
                            LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=" + ret);
                            g_CardType = ret;
                            return ret;
                        }
                    }
                    // 9FFF means card not found on every model. On MT1001 it also clears
                    // g_HaveSetProvotolVersion.
                    if (sw[0] == (byte) 0x9F && sw[1] == (byte) 0xFF) {
                        ret = -101;
                        LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=" + ret);
                        if (device_model == MODEL_MT1001 || device_model == MODEL_TLS1000) {
                            LOG.e("BLEReader", "!!! please check the BLECard changed to CardMode or not !!!");
                        }
                        if (device_model == MODEL_MT1001) {   // MT1001: 下次需重新切換回 BLE 模式
                            LOG.e("BLEReader", "   for BLE CPU Card, need send command to switch to BLE mode next time.");
                            g_HaveSetProvotolVersion = false;
                        }
                        g_CardType = ret;
                        return ret;
                    }
                    // FF01 maps to -102 and FF02 to -103 on every model. Only FF01 clears the
                    // MT1001 flag.
                    if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x01) {
                        ret = -102;
                        LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card Ejected),ret=" + ret);
                        if (device_model == MODEL_MT1001) {   // MT1001: 下次需重新切換回 BLE 模式
                            LOG.e("BLEReader", "   for BLE CPU Card, need send command to switch to BLE mode next time.");
                            g_HaveSetProvotolVersion = false;
                        }
                        g_CardType = ret;
                        return ret;
                    }
                    if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x02) {
                        ret = -103;
                        LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Memory Card Instruct Exception),ret=" + ret);
                        g_CardType = ret;
                        return ret;
                    }
                    // Any status not handled above ends here as -100.
                    ret = -100;
                    LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=" + ret);
                    g_CardType = ret;
                    return ret;
                }
            }
        }

    }
    /**
     * CQCT reset is not implemented, so callers always get ERR_UNSUPPORTED even after g_atr was
     * cleared.
     */
    private int CQCT_ICC_Reset(byte[] rcv, int[]rcvLen) {
        LOG.e(SYD_OTA, "   unsupported");
        return ERR_UNSUPPORTED;
    }

    /**
     * 接觸式/非接觸式的卡片APDU
     *
     * @param apdu_cmd 要送的APDU
     * @param rcv      卡片回應
     * @return int > 0 回應長度, < 0 錯誤碼
     */
    public synchronized int ICC_transmitApdu(byte[] apdu_cmd, byte[] rcv) {
        onFirstConnected();

        if (device_model == MODEL_W1981) {
            // W1981 uses an 8000 ms timeout, protocol 3, flag 0x12 and enable 1, twice the default
            // timeout.
            int ret = Raw_transmitApdu(apdu_cmd, rcv, 8000, 3, (byte) 0x12, 1);
            if (ret >= 0) {
                // A 2-byte reply 61 xx is the ISO 7816-4 "more data" status. The code sends GET
                // RESPONSE (00 C0 00 00) with Le = xx and returns the second reply, which
                // overwrites rcv.
                if (ret == 2) {
                    if (rcv[0] == (byte) 0x61) {  // GET RESPONSE
                        byte[] getres = new byte[]{(byte) 0x00, (byte) 0xC0, (byte) 0x00, (byte) 0x00, (byte) rcv[1]};
                        ret = Raw_transmitApdu(getres, rcv, 8000, 3, (byte) 0x12, 1);
                    }
                }
            }
            return ret;
        } else if (device_model == MODEL_W1983) {
            // W1983 uses its own transport with a 4000 ms timeout.
            int ret = W1983_ICC_Transmit(apdu_cmd, rcv, 4000, false, false);
            return ret;
        } else if (device_model == MODEL_CQCT) {
            return CQCT_ICC_transmitApdu(apdu_cmd, rcv);
        }

        // All other models use protocol 1 with the default 4000 ms timeout, flag 0x12 and enable
        // 0.
        int ret = Raw_transmitApdu(apdu_cmd, rcv, 1);
        if (device_model == MODEL_MT1001) {  // MT1001: 收到 FF 01 時, 下次需重新切換回 BLE 模式
            // Only an exact 2-byte FF 01 reply triggers the reset. Longer replies that end in FF
            // 01 do not.
            if (ret == 2 && rcv[0] == (byte) 0xFF && rcv[1] == (byte) 0x01) {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", rcv[0], rcv[1]));
                LOG.e("BLEReader", "   for BLE CPU Card, need send command to switch to BLE mode next time.");
                g_HaveSetProvotolVersion = false;
            }
        }

        return ret;
    }
    /**
     * CQCT APDU exchange is not implemented, so this always returns ERR_UNSUPPORTED.
     */
    private int CQCT_ICC_transmitApdu(byte[] command, byte[] response) {
        LOG.e(SYD_OTA, "   unsupported");
        return ERR_UNSUPPORTED;
    }



    /**
     * Mifare的卡片APDU
     *
     * @param apdu_cmd 要送的APDU
     * @param rcv      卡片回應
     * @return int > 0 回應長度, < 0 錯誤碼
     */
    private synchronized int MC_transmitApdu(byte[] apdu_cmd, byte[] rcv){

        onFirstConnected();
        // Protocol 3 with the default 4000 ms timeout, flag 0x12 and enable 0.
        int ret = Raw_transmitApdu(apdu_cmd, rcv, 3);

        return ret;
    }

    /**
     * Mifare的卡片APDU
     *
     * @param apdu_cmd 要送的APDU
     * @param rcv      卡片回應
     * @param timeout  逾時(ms)
     * @return int > 0 回應長度, < 0 錯誤碼
     */
    private synchronized int MC_transmitApdu(byte[] apdu_cmd, byte[] rcv, int timeout){

        onFirstConnected();
        // Same as the overload above but with a caller-chosen timeout.
        int ret =  Raw_transmitApdu(apdu_cmd, rcv, timeout, 3);

        return ret;
    }

    /**
     * Mifare的卡片APDU
     *
     * @param apdu_cmd 要送的APDU
     * @param rcv      卡片回應
     * @param timeout  逾時(ms)
     * @param flag     poll rate
     * @param enable   PPS enable
     * @return int > 0 回應長度, < 0 錯誤碼
     */
    private synchronized int MC_transmitApdu(byte[] apdu_cmd, byte[] rcv, int timeout, byte flag, int enable){

        onFirstConnected();
        // Passes every transport setting straight through, with protocol fixed at 3.
        int ret = Raw_transmitApdu(apdu_cmd, rcv, timeout, 3, flag, enable);

        return ret;
    }

    // 以預設 timeout (4000ms) 送出指令
    private synchronized int Raw_transmitApdu(byte[] data, byte[] rcv, int protocolmodel) {
        // All shorter overloads funnel into the six-argument form, so a new default needs changing
        // in only one of these three.
        return Raw_transmitApdu(data, rcv, 4000, protocolmodel);
    }
    // 以預設 timeout (4000ms) 送出指令
    private synchronized int Raw_transmitApdu(byte[] data, byte[] rcv, int protocolmodel, byte flag, int enable){
        return Raw_transmitApdu(data, rcv, 4000, protocolmodel, flag, enable);
    }
    // 以預設 poll rate (0x12) 及 PPS 關閉送出指令
    private synchronized int Raw_transmitApdu(byte[] data, byte[] rcv, int timeout, int protocolmodel) {
        // The flag value 0x12 and enable 0 here are the defaults for every call that does not pass
        // its own.
        return Raw_transmitApdu(data, rcv, timeout, protocolmodel, (byte) 0x12, 0);
    }
}
