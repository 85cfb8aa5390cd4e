/*
 * Frames reader commands into a request/response packet, sends them through Raw_transmitApdu and
 * parses the reply into the shared fields g_data and g_sw, which every parse overwrites. Typed
 * helpers then read firmware, application and USN strings, battery level and ICC module state, or
 * relay card APDUs. Before each framed command, onFirstConnected runs unless a caller opts out: it
 * may delay an AR62 for a timing window, runs the per-model protocol setup once, and calls the
 * callback's onChangeBLEParameter until it succeeds. The ICC turn-on and detect helpers skip that
 * step, because setup for DEVICE_IC_SAMLL_CPU itself calls turn-on.
 */
package com.ixreno.pos.sdk.blereader;
import com.ixreno.pos.sdk.utils.PosUtils;
import java.util.Arrays;

/**
 * <h1>BLE Reader Library</h1>
 */
public class BLEReader
{
    private final static String TAG = "BLEReader";

    /**
     * Model codes compared against device_model to pick the setup path in setProtocolVersion, the
     * timing delay in onFirstConnected and which models setBLEParameter accepts.
     */
    private final static int DEVICE_MR04 = 1;
    private final static int DEVICE_AR62 = 5;
    private final static int DEVICE_cpu02 = 6;
    private final static int DEVICE_IC_SAMLL_CPU = 7;

    /**
     * Sent unframed by the _raw methods through Raw_transmitApdu; each reply counts as successful
     * only when getICC_SW yields status bytes 90 00.
     */
    private final byte[] CMD_SET_PROTOCOL_VERSION;
    private final byte[] CMD_GET_CHIP_MODEL;
    private final byte[] CMD_SET_BLECARD_MODE_BLE;
    private final byte[] CMD_SET_BLECARD_MODE_CARD;

    /**
     * Holds one of the DEVICE_* codes; any other value falls through to the default protocol
     * branch in setProtocolVersion and gets no setup call from onFirstConnected.
     */
    private int device_model;
    /**
     * Four hex characters read from g_FirmwareVersionString, or 1 when they cannot be parsed.
     */
    private int g_FirmwareVersion;
    private String g_FirmwareVersionString;
    private String g_ApplicationVersionString;
    private String g_USN;

    /**
     * Once true, setProtocolVersion() returns 0 without sending anything;
     * setProtocolVersion(false) ignores it.
     */
    private boolean g_HaveSetProvotolVersion;
    /**
     * Stays false until the callback returns 0, so onChangeBLEParameter is called again before
     * every notifying transmit until it succeeds once.
     */
    private boolean g_HaveCallback_SetBLEParameter;

    /**
     * Set only by getChipModel_raw, to 1, 2 or 3.
     */
    private int g_ChipModel;

    private IBLEReader_Callback callback;
    /**
     * Reference time for the AR62 window in onFirstConnected; the 5000 to 7000 ms range is
     * measured from this value.
     */
    private long g_connected_timestamp_ms;

    /**
     * Cleared once more than 7000 ms have passed since the connect time, which switches the AR62
     * delay check off for good.
     */
    boolean b_need_check_timestamp;


    /**
     * Results of Analysis_RawResponse_1983: -202 to -206 stand for response codes "01" and "03" to
     * "06", -207 for any other non-"00" code including "02", and -208 when parsing throws.
     */
    private final static int ERR_RESP_LENGTH = -201;
    private final static int ERR_RESP_CODE_01 = -202;
    private final static int ERR_RESP_CODE_03 = -203;
    private final static int ERR_RESP_CODE_04 = -204;
    private final static int ERR_RESP_CODE_05 = -205;
    private final static int ERR_RESP_CODE_06 = -206;
    private final static int ERR_RESP_CODE_UNKNOWN = -207;
    private final static int ERR_RESP_PARSE_FAILED = -208;

    /**
     * Outputs of the last parse, reset to null at its start. g_data stays null when the code is
     * not "00" or there is no variable data. g_sw is filled for any reply that reaches the
     * response-code step.
     */
    private byte[] g_data;
    private byte[] g_sw;

    /**
     * Expects STX(1) LEN(2) identification(1) CMD(2) response code(2) data ETX(1), so an empty
     * reply is 1+2+1+2+2+1 = 9 bytes. Only a null buffer, a short length, a non-"00" code or an
     * exception give an error; bad STX, LEN, identification, CMD or ETX only log a warning and
     * still return 0.
     */
    private int Analysis_RawResponse_1983(byte[] rapdu, int rapdu_length, byte[] cmd)
    {
        g_data = null;
        g_sw = null;

        try
        {
            int index = 0;

            if (rapdu == null)
            {
                LOG.e(TAG, "Analysis_RawResponse_1983 failed, rapdu null");
                // -3 here rather than one of the ERR_RESP_ codes.
                return -3;
            }

            if (rapdu_length < 9)
            {
                LOG.e(TAG, "Analysis_RawResponse_1983 failed, too less data, at least 9bytes");
                return ERR_RESP_LENGTH;
            }

            //1.check STX
            if (rapdu[index] != 0x02)
            {
                LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid STX");
            }
            index += 1;

            //2.check LEN
            short totalLength = ByteUtil.getShort(rapdu, index);
            // LEN counts everything except STX, its own two bytes and ETX, so a 9-byte empty reply
            // should carry LEN 5.
            if (totalLength != rapdu_length - 4)
            {
                LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid LEN");
            }
            index += 2;

            //3.check Identification
            if (rapdu[index] != 'T' && rapdu[index] != 'R')
            {
                LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid Identify Byte");
            }
            index += 1;

            //4.check CMD
            LOG.d(TAG, "Analysis_RawResponse_1983::resp_cmd=" + PosUtils.bcdToString(rapdu, index, 2));
            // The reply should echo the two request command bytes; cmd therefore needs at least
            // two elements.
            if ((rapdu[index] != cmd[0]) || (rapdu[index + 1] != cmd[1]))
            {
                LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid command");
            }
            index += 2;

            //5.check response code
            g_sw = new byte[2];
            // Copied before the code is judged, so g_sw keeps the raw code bytes even when an
            // error code is returned.
            System.arraycopy(rapdu, index, g_sw, 0, 2);

            // The code is two characters, so bytes '0','0' give "00"; the bytes are decoded with
            // the platform default charset.
            String resp_code = new String(rapdu, index, 2);
            index += 2;

            if (resp_code.equalsIgnoreCase("00"))
            {
                LOG.d(TAG, "Analysis_RawResponse_1983::response code=" + resp_code);
            }
            else
            {
                LOG.w(TAG, "Analysis_RawResponse_1983::response code=" + resp_code);
            }

            if (resp_code.equalsIgnoreCase("00"))
            {
                //6.check variable data
                int variable_data_length;
                // Data length comes from the header LEN, not from rapdu_length. Example: LEN 8
                // gives 8-1-2-2 = 3 data bytes starting at index 8, with ETX expected at index 11.
                variable_data_length = totalLength - 1 /*Identify Byte*/ - 2 /*CMD*/ - 2 /*Response Code*/;
                // A negative length leaves g_data null and the method still returns 0.
                if (variable_data_length < 0)
                {
                    LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid variable data length=" + variable_data_length);
                }
                else if (variable_data_length == 0)
                {
                    LOG.d(TAG, "Analysis_RawResponse_1983:no data");
                }
                else
                {
                    g_data = new byte[variable_data_length];
                    // If LEN points past the end of rapdu, arraycopy throws and the catch returns
                    // ERR_RESP_PARSE_FAILED.
                    System.arraycopy(rapdu, index, g_data, 0, variable_data_length);
                    index += variable_data_length;
                    LOG.d(TAG, "Analysis_RawResponse_1983:data=" + PosUtils.bcdToString(g_data));
                }

                //7.check ETX
                if (rapdu[index] != (byte) 0x03)
                {
                    // index now sits just after the data. A read past the array end throws and
                    // gives -208.
                    LOG.w(TAG, "warn: Analysis_RawResponse_1983::invalid ETX");
                }
            }
            else
            {
                // Each non-"00" code returns before ETX is checked and leaves g_data null.
                if (resp_code.equalsIgnoreCase("01"))
                {
                    return ERR_RESP_CODE_01;
                }
                else if (resp_code.equalsIgnoreCase("03"))
                {
                    return ERR_RESP_CODE_03;
                }
                else if (resp_code.equalsIgnoreCase("04"))
                {
                    return ERR_RESP_CODE_04;
                }
                else if (resp_code.equalsIgnoreCase("05"))
                {
                    return ERR_RESP_CODE_05;
                }
                else if (resp_code.equalsIgnoreCase("06"))
                {
                    return ERR_RESP_CODE_06;
                }
                else
                {
                    return ERR_RESP_CODE_UNKNOWN;
                }
            }

            return 0;
        }
        catch (Exception e)
        {
            // Both outputs are cleared so a failed parse never leaves a partial result for
            // W1983_Transmit to copy.
            e.printStackTrace();
            g_data = null;
            g_sw = null;
            return ERR_RESP_PARSE_FAILED;
        }
    }

    private int W1983_Transmit(byte[] cmd, byte[] data, byte rapdu_out[], int[] rapdu_out_len, boolean apduTransmit)
    {
        // Uses the default 4000 ms timeout.
        return W1983_Transmit(cmd, data, rapdu_out, rapdu_out_len, apduTransmit, 4000);
    }

    private int W1983_Transmit(byte[] cmd, byte[] data, byte rapdu_out[], int[] rapdu_out_len, boolean apduTransmit,
        int timeoutMS)
    {
        // Passes needWriteToNotifyCmd as true, so onFirstConnected runs before the command.
        return W1983_Transmit(cmd, data, rapdu_out, rapdu_out_len, apduTransmit, true, timeoutMS);
    }

    /**
     * Returns 0 on success, -2 if framing returns null, -3 on a transport failure, or the negative
     * parse code. Replies are received into a 512-byte buffer. rapdu_out receives g_data cut to
     * its own size, while rapdu_out_len[0] always gets the full g_data length. A caller can spot
     * truncation when that length exceeds its buffer.
     */
    private int W1983_Transmit(byte[] cmd, byte[] data, byte rapdu_out[], int[] rapdu_out_len, boolean apduTransmit,
        boolean needWriteToNotifyCmd, int timeoutMS)
    {
        int ret;
        byte[] t_apdu;
        byte[] rapdu = new byte[512];
        int rapdu_length;

        if (needWriteToNotifyCmd == true)
        {
            // Runs before framing, so setup commands and the AR62 delay come before this command.
            // Setup can itself send commands, which is why the ICC turn-on path passes false here.
            this.onFirstConnected();
        }
        //1.Make TData
        t_apdu = W1983_Make_Request(cmd, data, apduTransmit);
        if (t_apdu == null)
        {
            LOG.e(TAG, "W1983_Transmit failed, null");
            return -2;
        }

        //2.Communication
        Arrays.fill(rapdu, (byte) 0);
        ret = Raw_transmitApdu(t_apdu, rapdu, timeoutMS, 1, (byte) -1, 2);
        // A positive result is the reply length; zero or negative becomes -3 and the raw code is
        // only logged.
        if (ret > 0)
        {
            rapdu_length = ret;
        }
        else
        {
            LOG.e(TAG, "   err, W1983_Transmit failed of comm, ret=" + ret);
            return -3;
        }

        //3.Analysis_RawResponse_1983
        ret = Analysis_RawResponse_1983(rapdu, rapdu_length, cmd);
        if (ret != 0)
        {
            LOG.e(TAG, "W1983_Transmit failed of resp, ret=" + ret);
            return ret;
        }
        // g_data is null on success when the reply carried no variable data, so the caller sees a
        // length of 0.
        if (g_data == null)
        {
            if (rapdu_out_len != null)
            {
                rapdu_out_len[0] = 0;
            }
        }
        else
        {
            if (rapdu_out_len != null)
            {
                rapdu_out_len[0] = g_data.length;
            }
            if (rapdu_out != null)
            {
                if (rapdu_out.length >= g_data.length)
                {
                    System.arraycopy(g_data, 0, rapdu_out, 0, g_data.length);
                }
                else
                {
                    LOG.w(TAG, "warn:W1983_Transmit, rapdu_out too small, expected " + g_data.length);
                    System
                        .arraycopy(g_data, 0, rapdu_out, 0,
                            rapdu_out.length);
                }
            }
        }
        return 0;
    }

    private final static byte[] W1983_ICC_CMD_GET_FIRMWARE_VERSION_STRING = {(byte) 0xA1, 0x02};

    /**
     * Stores the reply as g_FirmwareVersionString and returns 0. It returns -3 on transmit failure
     * or empty data, with the field set to null. A reply longer than 64 bytes leaves data_length
     * above the buffer size, so the String constructor throws and the method returns -7.
     */
    private int W1983_getFirmwareVersionString()
    {
        int ret;
        byte data[] = new byte[64];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_GET_FIRMWARE_VERSION_STRING, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_getFirmwareVersionString failed, ret=" + ret);
            g_FirmwareVersionString = null;;
            return -3;
        }
        if (data_length[0] > 0)
        {
            try
            {
                // Decoded with the platform default charset.
                g_FirmwareVersionString = new String(data, 0, data_length[0]);
                LOG.d(TAG, "   g_FirmwareVersionString=" + g_FirmwareVersionString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LOG.e(TAG, "   g_FirmwareVersionString=null (exception)");
                g_FirmwareVersionString = null;
                return -7;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_getFirmwareVersionString failed (data is null)");
            g_FirmwareVersionString = null;
            return -3;
        }

        return 0;
    }

    /**
     * Ignores the fetch result and always returns 0. It reads characters 8 to 11 as hex, so "0102"
     * there gives 258. A null string or one under 12 characters throws, and g_FirmwareVersion
     * becomes 1.
     */
    private int W1983_getFirmwareVersion()
    {
        W1983_getFirmwareVersionString();
        try
        {
            g_FirmwareVersion = Integer.parseInt(g_FirmwareVersionString.substring(8, 12), 16);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            g_FirmwareVersion = 1;
        }

        return 0;
    }

    private final static byte[] W1983_ICC_CMD_GET_APPLICATION_VERSION_STRING = {(byte) 0xA1, 0x01};
    /**
     * Same pattern as the firmware string fetch: -3 for transmit failure or empty data, -7 when
     * decoding throws, and g_ApplicationVersionString is set to null on any failure.
     */
    private int W1983_getApplicationVersionString()
    {
        int ret;
        byte data[] = new byte[64];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_GET_APPLICATION_VERSION_STRING, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_getApplicationVersionString failed, ret=" + ret);
            g_ApplicationVersionString = null;;
            return -3;
        }
        if (data_length[0] > 0)
        {
            try
            {
                g_ApplicationVersionString = new String(data, 0, data_length[0]);
                LOG.d(TAG, "   g_ApplicationVersionString=" + g_ApplicationVersionString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LOG.e(TAG, "   g_ApplicationVersionString=null (exception)");
                g_ApplicationVersionString = null;
                return -7;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_getApplicationVersionString failed (data is null)");
            g_ApplicationVersionString = null;
            return -3;
        }

        return 0;
    }

    private final static byte[] W1983_ICC_CMD_GET_USN_STRING = {(byte) 0xA1, 0x04};
    /**
     * Same pattern again, storing the reply as g_USN or null on failure.
     */
    private int W1983_getUSN()
    {
        int ret;
        byte[] data = new byte[64];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_GET_USN_STRING, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_getUSN failed, ret=" + ret);
            g_USN = null;;
            return -3;
        }
        if (data_length[0] > 0)
        {
            try
            {
                g_USN = new String(data, 0, data_length[0]);
                LOG.d(TAG, "   g_USN=" + g_USN);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LOG.e(TAG, "   W1983_getUSN=null (exception)");
                g_USN = null;
                return -7;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_getUSN failed (data is null)");
            g_USN = null;
            return -3;
        }

        return 0;
    }

    private final static byte[] W1983_ICC_CMD_GET_BATTERY_LEVEL = {(byte) 0xA1, 0x05};
    /**
     * Returns the first reply byte as a signed Java byte, so the result ranges from -128 to 127.
     * Any further bytes are ignored, and transmit failure or empty data gives -3.
     */
    private int W1983_getBatteryLevel()
    {
        int ret;
        byte data[] = new byte[64];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_GET_BATTERY_LEVEL, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_getBatteryLevel failed, ret=" + ret);
            return -3;
        }
        if (data_length[0] > 0)
        {
            try
            {
                LOG.d(TAG, "   BatteryLevel=" + data[0]);
                return data[0];
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LOG.e(TAG, "   W1983_getBatteryLevel=null (exception)");
                return -7;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_getBatteryLevel failed (data is null)");
            return -3;
        }
    }

    private final static byte[] W1983_ICC_CMD_ICC_MODULE_TURN_ON = {(byte) 0xB1, 0x02};
    /**
     * Passes needWriteToNotifyCmd false so it never re-enters onFirstConnected; setProtocolVersion
     * calls it from there for DEVICE_IC_SAMLL_CPU. Parse errors pass through unchanged. Success
     * only needs non-empty data, whose content is not inspected.
     */
    private int W1983_ICC_Module_TurnOn()
    {
        int ret;
        byte data[] = new byte[128];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_ICC_MODULE_TURN_ON, null, data, data_length, false, false,
            4000);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_ICC_Module_TurnOn failed, ret=" + ret);
            return ret;
        }
        if (data_length[0] > 0)
        {
            LOG.d(TAG, "W1983_ICC_Module_TurnOn ok");
            return 0;
        }
        else
        {
            LOG.e(TAG, "   W1983_ICC_Module_TurnOn failed (data is null)");
            return -3;
        }
    }

    private final static byte[] W1983_ICC_CMD_ICC_MODULE_TURN_OFF_STRING = {(byte) 0xB1, 0x03};
    /**
     * Uses the default transmit path, so onFirstConnected and protocol setup run first.
     */
    private int W1983_ICC_Module_TurnOff()
    {
        int ret;
        byte data[] = new byte[128];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_ICC_MODULE_TURN_OFF_STRING, null, data, data_length, false);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_ICC_Module_TurnOff failed, ret=" + ret);
            return ret;
        }
        if (data_length[0] > 0)
        {
            LOG.d(TAG, "W1983_ICC_Module_TurnOff ok");
            return 0;
        }
        else
        {
            LOG.e(TAG, "   W1983_ICC_Module_TurnOff failed (data is null)");
            return -3;
        }
    }

    private final static byte[] W1983_ICC_CMD_ICC_MODULE_DETECT_CARD = {(byte) 0xB1, 0x01};
    /**
     * Returns 1 when the first data byte is nonzero, 0 when it is zero, and a negative code on
     * failure. It also skips onFirstConnected.
     */
    private int W1983_ICC_Module_DetectCard()
    {
        int ret;
        byte data[] = new byte[128];
        int[] data_length;
        data_length = new int[1];

        ret = W1983_Transmit(W1983_ICC_CMD_ICC_MODULE_DETECT_CARD, null, data, data_length, false, false,
            4000);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_ICC_Module_DetectCard failed, ret=" + ret);
            return ret;
        }
        if (data_length[0] > 0)
        {
            if (data[0] == 0)
            {
                LOG.d(TAG, "W1983_ICC_Module_DetectCard ok, card absent");
                return 0;
            }
            else
            {
                LOG.d(TAG, "W1983_ICC_Module_DetectCard ok, card present");
                return 1;
            }
        }
        else
        {
            LOG.e(TAG, "   W1983_ICC_Module_DetectCard failed (data is null)");
            return -3;
        }
    }

    private final static byte[] W1983_ICC_CMD_ICC_TRANSMIT_APDU = {(byte) 0xB1, 0x04};

    private int W1983_ICC_Transmit(byte[] capdu, byte rapdu[])
    {
        // Defaults to 4000 ms.
        return W1983_ICC_Transmit(capdu, rapdu, 4000, true);
    }

    private int W1983_ICC_Transmit(byte[] capdu, byte rapdu[], boolean apduTransmit)
    {
        return W1983_ICC_Transmit(capdu, rapdu, 4000, apduTransmit);
    }

    private int W1983_ICC_Transmit(byte[] capdu, byte rapdu[], int timeoutMS, boolean apduTransmit)
    {
        // Forwards to the five-argument form, whose fourth parameter is apduTransmit and fifth is
        // remove_NAD, passing true and then this method's apduTransmit.
        return W1983_ICC_Transmit(capdu, rapdu, timeoutMS, true, apduTransmit);
    }

    /**
     * Returns the number of bytes copied into rapdu after optional NAD stripping. It returns -3 on
     * transmit failure or empty data, and -7 when rapdu is too small. Replies over 300 bytes
     * arrive cut to 300 while data_length keeps the full size, so the copy throws and gives -7.
     */
    private int W1983_ICC_Transmit(byte[] capdu, byte rapdu[], int timeoutMS, boolean apduTransmit, boolean remove_NAD)
    {
        int ret;
        byte[] data = new byte[300];
        int[] data_length;
        data_length = new int[1];
        
        ret = W1983_Transmit(W1983_ICC_CMD_ICC_TRANSMIT_APDU, capdu, data, data_length, apduTransmit, timeoutMS);
        if (ret != 0)
        {
            LOG.e(TAG, "   W1983_ICC_Transmit failed, ret=" + ret);
            return -3;
        }
        if (data_length[0] > 0)
        {
            if (remove_NAD == false)
            {
                //不需要去除
            }
            else if (data[0] == 0x21)
            {
                // strip the leading NAD bytes, keep data and SW
                data = getNAD_DataSW(data, data_length[0]);
                data_length[0] = data.length;
            }
            if (rapdu != null)
            {
                try
                {
                    System.arraycopy(data, 0, rapdu, 0, data_length[0]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    LOG.e(TAG, "   W1983_ICC_Transmit=null (exception)");
                    return -7;
                }
            }

            return data_length[0];
        }
        else
        {
            LOG.e(TAG, "   W1983_ICC_Transmit failed (data is null)");
            return -3;
        }
    }

    /**
     * For an AR62 still under the timing check, a call 5000 to 7000 ms after connect sleeps until
     * 7000 ms have passed. For example, 5500 ms sleeps for 1500 ms. Under 5000 ms there is no
     * sleep and the check stays on. Protocol setup follows, then the callback.
     */
    private void onFirstConnected()
    {
        if (device_model == DEVICE_AR62 && b_need_check_timestamp == true)
        {
            long now = System.currentTimeMillis();
            long diff = now - this.g_connected_timestamp_ms;

            //1.within [5,7]s
            if (diff >= 5000 && diff <= 7000)
            {
                diff = 7000 - diff;
                LOG.d(TAG, "aaa in [5~7]s, sleep(7-n)s=" + diff);
                try
                {
                    // An interrupt ends the wait early and is only printed; the command still
                    // proceeds.
                    Thread.sleep(diff);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            //2.exceed 7s
            else if (diff > 7000)
            {
                LOG.d(TAG, "aaa in [7~]s, won't check timestamp again");
                b_need_check_timestamp = false;
            }
        }
        
        if (device_model == DEVICE_MR04 || device_model == DEVICE_AR62 || device_model == DEVICE_cpu02
            || device_model == DEVICE_IC_SAMLL_CPU)
        {
            // Its result is ignored, so a failed setup is simply tried again before the next
            // notifying transmit. DEVICE_cpu02 and DEVICE_MR04 take the default branch.
            setProtocolVersion();
        }
        //A.call onChangeBLEParameter() until it has succeeded once
        if (g_HaveCallback_SetBLEParameter == false && callback != null)
        {
            LOG.d(TAG, "callback.onChangeBLEParameter()");

            // Any nonzero return keeps the flag false, so the callback is called again on the next
            // notifying transmit.
            int ret = callback.onChangeBLEParameter();
            if (ret == 0)
            {
                LOG.d(TAG, "callback.onChangeBLEParameter() returned successful");
                g_HaveCallback_SetBLEParameter = true;
            }
            else
            {
                LOG.e(TAG, "callback.onChangeBLEParameter() returned failed, ret=" + ret);
            }
        }
    }

    private int setProtocolVersion()
    {
        // Passes true, so setup is skipped once it has succeeded.
        return setProtocolVersion(true);
    }

    /**
     * Sends the stored command directly, without W1983 framing, into a 16-byte buffer. It returns
     * 0 for status 90 00, -3 on transport failure, -4 when getICC_SW returns null, and -5 for any
     * other status. The getICC_Data result is discarded.
     */
    private int setProtocolVersion_raw()
    {
        int ret;
        byte data[] = new byte[16];

        Arrays.fill(data, (byte) 0);
        ret = Raw_transmitApdu(CMD_SET_PROTOCOL_VERSION, data, 2);
        if (ret <= 0)
        {
            LOG.e(TAG, "   err, ret=" + ret);
            return -3;
        }
        byte[] sw = getICC_SW(data, ret);
        getICC_Data(data, ret);

        if (sw == null)
        {
            LOG.e(TAG, "   err, sw=null, ret=-4");
            return -4;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0)
        {
            LOG.d(TAG, "  setProtocolVersion() successful");
            return 0;
        }
        else
        {
            LOG.e(TAG, "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
            return -5;
        }
    }

    /**
     * On status 90 00 it always returns 0, but it changes g_ChipModel only when exactly 8 data
     * bytes arrive. Byte 6 values 1, 2 and 3 are kept, and any other value becomes 1. Byte 7 is
     * only logged.
     */
    private int getChipModel_raw()
    {
        LOG.d(TAG, "getChipModel_raw()");
        int ret;
        byte data[] = new byte[16];

        Arrays.fill(data, (byte) 0);
        ret = Raw_transmitApdu(CMD_GET_CHIP_MODEL, data, 2);
        if (ret <= 0)
        {
            LOG.e(TAG, "   err, ret=" + ret);
            return -3;
        }
        byte[] sw = getICC_SW(data, ret);
        byte[] cardResp = getICC_Data(data, ret);

        if (sw == null)
        {
            LOG.e(TAG, "   err, sw=null, ret=-4");
            return -4;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0)
        {
            LOG.d(TAG, "  getChipModel_raw() successful");
            if (cardResp == null || cardResp.length != 8)
            {
            }
            else
            {
                LOG.d(TAG, "  data=" + PosUtils.bcdToString(cardResp));

                // byte 6 holds the chip model, byte 7 the project
                if (cardResp[6] == 1)
                {
                    g_ChipModel = 1;
                }
                else if (cardResp[6] == 2)
                {
                    g_ChipModel = 2;
                }
                else if (cardResp[6] == 3)
                {
                    g_ChipModel = 3;
                }
                else
                {
                    g_ChipModel = 1;
                }
                LOG.i(TAG, "  g_ChipModel=" + g_ChipModel);
                if (cardResp[7] == 1)
                {
                    LOG.i(TAG, "  g_Project=Reader");
                }
                else if (cardResp[7] == 1)
                {
                    LOG.i(TAG, "  g_Project=CPU Card");
                }
                else
                {
                    LOG.i(TAG, "  g_Project=" + cardResp[7] + " (known)");
                }
            }
            return 0;
        }
        else
        {
            LOG.e(TAG, "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
            return -5;
        }
    }

    private int setBLECardMode_to_BLE_raw()
    {
        return setBLECardMode_raw(0);
    }

    private int setBLECardMode_to_Card_raw()
    {
        return setBLECardMode_raw(1);
    }

    /**
     * Mode 0 selects CMD_SET_BLECARD_MODE_BLE and any other value selects the card command. Return
     * codes match setProtocolVersion_raw: 0, -3, -4 or -5.
     */
    private int setBLECardMode_raw(int mode)
    {
        int ret;
        byte data[] = new byte[16];

        Arrays.fill(data, (byte) 0);

        if (mode == 0)
        {
            LOG.d(TAG, "will send command to switch to BLE MODE");
            ret = Raw_transmitApdu(CMD_SET_BLECARD_MODE_BLE, data, 2);
        }
        else
        {
            LOG.d(TAG, "will send command to switch to CARD MODE");
            ret = Raw_transmitApdu(CMD_SET_BLECARD_MODE_CARD, data, 2);
        }
        if (ret <= 0)
        {
            LOG.e(TAG, "   err, ret=" + ret);
            return -3;
        }
        byte[] sw = getICC_SW(data, ret);
        getICC_Data(data, ret);

        if (sw == null)
        {
            LOG.e(TAG, "   err, sw=null, ret=-4");
            return -4;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == 0)
        {
            LOG.d(TAG, "  setBLECardMode_raw() successful");
            return 0;
        }
        else
        {
            LOG.e(TAG, "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-5");
            return -5;
        }
    }

    /**
     * With needRetry true it returns 0 at once after an earlier success. AR62 sends the protocol,
     * card-mode and BLE-mode commands in that order, sets the flag only when protocol and BLE mode
     * both succeed, and reports a protocol error ahead of a BLE one. DEVICE_IC_SAMLL_CPU turns the
     * ICC module on. All other models send the protocol command only.
     */
    private int setProtocolVersion(boolean needRetry)
    {
        int ret;

        if (g_HaveSetProvotolVersion == true && needRetry == true)
        {
            return 0;
        }

        if (device_model == DEVICE_AR62)
        {
            LOG.d(TAG, "setProtocolVersion()");
            //switch protocol
            int protocolRet = setProtocolVersion_raw();

            LOG.d(TAG, "setBLECardMode_to_Card()");
            // This result is not checked; only the BLE switch that follows counts toward success.
            setBLECardMode_to_Card_raw();

            //switch to BLE MODE
            LOG.d(TAG, "setBLECardMode_to_BLE()");
            int bleModeRet = setBLECardMode_to_BLE_raw();

            if (protocolRet == 0 && bleModeRet == 0)
            {
                g_HaveSetProvotolVersion = true;
                ret = 0;
            }
            else if (protocolRet != 0)
            {
                ret = protocolRet;
            }
            else if (bleModeRet != 0)
            {
                ret = bleModeRet;
            }
            else
            {
                ret = -100;
            }
            return ret;
        }
        else if (device_model == DEVICE_IC_SAMLL_CPU)
        {
            LOG.d(TAG, "W1983_ICC_Module_TurnOn()");
            ret = W1983_ICC_Module_TurnOn();
            if (ret == 0)
            {
                g_HaveSetProvotolVersion = true;
            }

            return ret;
        }
        else
        {
            LOG.d(TAG, "setProtocolVersion()");
            ret = setProtocolVersion_raw();
            if (ret == 0)
            {
                g_HaveSetProvotolVersion = true;
            }

            if (device_model == DEVICE_MR04)
            {
                // Runs whatever the protocol result was, and its own result does not change the
                // return value.
                getChipModel_raw();
            }

            return ret;
        }
    }

    /**
     * Returns -101 for any model other than MR04, AR62 or cpu02, so DEVICE_IC_SAMLL_CPU is
     * refused. Preset 1 maps to ppe 10 with min_adv_interval 2000, and preset 2 to ppe 100 with
     * 100; any other preset returns -1. Both presets pass fixed 10 and 20 as the last two
     * arguments.
     */
    public int setBLEParameter(int ble_parameter_set)
    {
        LOG.d(TAG, "setBLEParameter()");
        LOG.d(TAG, "   ble_parameter_set=" + ble_parameter_set);

        //1.check
        if (device_model != DEVICE_MR04 && device_model != DEVICE_AR62 && device_model != DEVICE_cpu02)
        {
            LOG.e(TAG, "   unsupported");
            return -101;
        }

        //2.calculate parameters
        int ret;
        int ppe;
        int min_adv_interval;

        switch (ble_parameter_set)
        {
            case 1:
                ppe = 10;
                min_adv_interval = 2000;
                break;
            case 2:
                ppe = 100;
                min_adv_interval = 100;
                break;
            default:
                LOG.e(TAG, "   invalid parameter");
                ret = -1;
                return ret;
        }

        ret = setBLEParameter(ppe, min_adv_interval, 10, 20);

        LOG.d(TAG, "   ret=" + ret);
        return ret;
    }

    /**
     * Does no model check and passes the same fixed 10 and 20 as the preset form.
     */
    public int setBLEParameter(int ppe, int min_adv_interval)
    {
        return setBLEParameter(ppe, min_adv_interval, 10, 20);
    }

}
