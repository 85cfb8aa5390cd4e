/*
 * Drives a Bluetooth LE card reader in two areas that share the device_model and callback fields.
 * The first checks and changes PINs on memory cards and reads their remaining attempt counts. It
 * builds a short command, sends it over the transport that matches device_model, and turns the
 * two-byte status word into 0 or a negative error code. The second is a firmware-update state
 * machine. OTA_Process_init resets its counters, the start methods compute a 16-bit byte sum of
 * all_flash_data, and OTA_Process_doing moves one step per reply according to actionType. Final
 * states reach the listener through callback_ota, which also removes the GATT broadcast receiver.
 */
package com.ixreno.pos.sdk.blereader;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import com.ixreno.pos.sdk.utils.PosUtils;
import java.util.concurrent.atomic.AtomicInteger;

public class BLEReader
{
    /**
     * Action string for RSSI readings; makeGattUpdateIntentFilter adds it beside the fixed GATT
     * action strings.
     */
    private static String ACTION_RSSI_READ = "com.bluetooth.ble.ACTION_RSSI_READ";

    private Context mContext;

    //to indicate current Device Model: 3: W1981;   5: BLECard without bt(CardMode);   6: BLECard use bt(CardMode);   7: W1983
    private int device_model;

    /**
     * Listener for OTA progress; callback_ota skips it when null, so updates are then silently
     * dropped.
     */
    private IBLEReader_Callback callback;

    /**
     * Cleared to 0 by OTA_Process_init; it is set elsewhere.
     */
    private int g_OTA_Doing;
    /**
     * Chooses which OTA protocol variant OTA_Process_doing uses; only the values 0, 1 and 2 are
     * handled.
     */
    private int g_OTA_Version;
    private int ota_send_counter;
    /**
     * Firmware image being uploaded; its length and byte sum feed the erase and upgrade steps, so
     * it must be set before OTA_Process_Start or ProcessOTA24K_Start.
     */
    private byte[] all_flash_data;
    /**
     * Set back to 0 by callback_ota on every final OTA status.
     */
    private AtomicInteger ota_established_seconds;

    /**
     * Verifies (pin_mode 1) or modifies (pin_mode 2) a PIN on a memory card and returns 0 when the
     * card answers 9000. Each card_type and zone pair takes a fixed PIN length, and any invalid
     * input returns -1 before anything is sent. A transport result of zero or below is passed back
     * unchanged, and each known status word maps to its own negative code. For 63Cx, the retry
     * count x is copied into pinTryCounter[0]. Any exception returns -50.
     */
    private int MC_OperatePIN_Common(int card_type, int pin_mode, int step, int pin_sector, byte[] pin, int[] pinTryCounter)
    {
        int ret;

        LOG.d("BLEReader", "   zone=" + pin_sector + " (" + getZoneName(card_type, pin_sector) + ")");
        // The log label differs only for card_type 4; both branches log the same hex text.
        if (card_type == 4)
        {
            LOG.d("BLEReader", "   pin(MSB)=" + (pin == null ? null : PosUtils.bcdToString(pin)));
        }
        else
        {
            LOG.d("BLEReader", "   pin=" + (pin == null ? null : PosUtils.bcdToString(pin)));
        }

        // pin_mode: 1 = verify, 2 = modify
        if ((pin_mode != 1) && (pin_mode != 2))
        {
            LOG.e("BLEReader", "   err:invalid operate mode");
            return -1;
        }

        if (pin == null)
        {
            LOG.e("BLEReader", "   err:invalid parameter, pin is null");
            return -1;
        }

        byte[] cmd;
        // Instruction byte 0x20 verifies and 0x24 modifies for every card type, matching the ISO
        // 7816 VERIFY and CHANGE REFERENCE DATA codes.
        if (card_type == 4)
        {
            // The W1981 takes a five-byte header of class, ins, p1, p2 and length, and accepts
            // only zone 2 with a 2-byte PIN. Example: verifying 12 34 sends 00 20 00 00 02 12 34.
            if (device_model == 3)//W1981
            {
                //zone
                if (pin_sector != 2)
                {
                    LOG.e("BLEReader", "   err:invalid parameter, zone must be SC for W1981");
                    return -1;
                }

                if (pin.length != 2)
                {
                    LOG.e("BLEReader", "   err:invalid parameter, for SC, pin length must be 2");
                    return -1;
                }

                cmd = new byte[pin.length + 5];
                cmd[0] = (byte)0x00;      //class
                if (pin_mode == 1)
                {
                    cmd[1] = (byte)0x20;  //ins
                }
                else if (pin_mode == 2)
                {
                    cmd[1] = (byte)0x24;  //ins
                }
                cmd[2] = (byte)0x00;      //param1
                cmd[3] = (byte)0x00;      //param2
                cmd[4] = (byte)pin.length;//lengh
                System.arraycopy(pin, 0, cmd, 5, pin.length);   //data
            }
            else
            {
                // Other readers take a four-byte header in which the third byte selects the PIN
                // slot: zone 2 gives slot 0 (2 bytes), zone 6 gives slot 1 (6 bytes), zone 8 gives
                // slot 2 (4 bytes). Example: verifying a 6-byte PIN in zone 6 sends 00 20 01 06
                // followed by the six PIN bytes.
                int slot;
                //zone
                if (pin_sector == 2)
                {
                    slot = 0;
                    if (pin.length != 2)
                    {
                        LOG.e("BLEReader", "   err:invalid parameter, for SC, pin length must be 2");
                        return -1;
                    }
                }
                else if (pin_sector == 6)
                {
                    slot = 1;
                    if (pin.length != 6)
                    {
                        LOG.e("BLEReader", "   err:invalid parameter, for EZ1, pin length must be 6");
                        return -1;
                    }
                }
                else if (pin_sector == 8)
                {
                    slot = 2;
                    if (pin.length != 4)
                    {
                        LOG.e("BLEReader", "   err:invalid parameter, for EZ2, pin length must be 4");
                        return -1;
                    }
                }
                else
                {
                    LOG.e("BLEReader", "   err:invalid parameter, zone must be SC,EZ1,EZ2");
                    return -1;
                }

                cmd = new byte[pin.length + 4];
                cmd[0] = (byte)0x00;    //class
                if (pin_mode == 1)
                {
                    cmd[1] = (byte)0x20;  //ins
                }
                else if (pin_mode == 2)
                {
                    cmd[1] = (byte)0x24;  //ins
                }
                cmd[2] = (byte)slot;
                cmd[3] = (byte)pin.length;  //lengh
                System.arraycopy(pin, 0, cmd, 4, pin.length);   //data
            }
        }
        else if (card_type == 1)
        {
            //zone
            if (pin_sector != 2)
            {
                LOG.e("BLEReader", "   err:invalid parameter, zone must be SZ");
                return -1;
            }

            if (pin.length != 3)
            {
                LOG.e("BLEReader", "   err:invalid parameter, for SZ, pin length must be 3");
                return -1;
            }

            // Same five-byte layout as the W1981 branch, with a 3-byte PIN and p1 and p2 both
            // zero.
            cmd = new byte[pin.length + 5];
            cmd[0] = (byte)0x00;      //class
            if (pin_mode == 1)
            {
                cmd[1] = (byte)0x20;  //ins
            }
            else if (pin_mode == 2)
            {
                cmd[1] = (byte)0x24;  //ins
            }
            cmd[2] = (byte)0x00;
            cmd[3] = (byte)0x00;
            cmd[4] = (byte)pin.length;  //lengh
            System.arraycopy(pin, 0, cmd, 5, pin.length);   //data
        }
        else if (card_type == 3)
        {
            if (pin.length != 3)
            {
                LOG.e("BLEReader", "   err:invalid parameter, pin length must be 3");
                return -1;
            }

            //zone
            int slot;
            // Zones 0 to 7 map straight to slots 0 to 7; every other zone is rejected before a
            // command is built.
            switch (pin_sector)
            {
                case 0:
                    slot = 0;
                    break;

                case 1:
                    slot = 1;
                    break;

                case 2:
                    slot = 2;
                    break;

                case 3:
                    slot = 3;
                    break;

                case 4:
                    slot = 4;
                    break;

                case 5:
                    slot = 5;
                    break;

                case 6:
                    slot = 6;
                    break;

                case 7:
                    slot = 7;
                    break;

                default:
                    LOG.e("BLEReader", "   err:invalid parameter, zone can't be CZ or FZ");
                    return -1;
            }

            cmd = new byte[pin.length + 5];
            cmd[0] = (byte)0x00;    //class
            if (pin_mode == 1)
            {
                cmd[1] = (byte)0x20;  //ins
            }
            else if (pin_mode == 2)
            {
                cmd[1] = (byte)0x24;  //ins
            }
            // Any nonzero step is sent as p1 = 01, so callers only get two distinct steps.
            if (step == 0)
            {
                cmd[2] = (byte)0x00;      //p1, first step :00
            }
            else
            {
                cmd[2] = (byte)0x01;      //p1, second step :01
            }

            // Verify addresses slot+1 and modify addresses the slot itself. Example: verifying
            // zone 3 in the second step sends 00 20 01 04 03 followed by the PIN.
            if (pin_mode == 1)
            {
                cmd[3] = (byte)(slot + 1);//p2,zone+1
            }
            else if (pin_mode == 2)
            {
                cmd[3] = (byte)slot;      //p2,zone
            }

            // Hard-coded to 3, which is safe because the PIN length was already checked to be 3.
            cmd[4] = (byte)0x03;  //lengh
            System.arraycopy(pin, 0, cmd, 5, pin.length);   //data
        }
        else
        {
            LOG.e("BLEReader", "   err:invalid parameter, card type must be SLE4442 or AT88SC102 or AT88SC1608");
            return -1;
        }

        //transmit
        try
        {
            byte[] out = new byte[2];
            // Model 3 uses the extended transmit overload, model 7 uses the W1983 path, and every
            // other model uses the default call. All of them use the same 4000 timeout value.
            if (device_model == 3)
            {
                ret = MC_transmitApdu(cmd, out, 4000, (byte) 18, 1);
            }
            else if (device_model == 7)
            {
                ret = W1983_ICC_Transmit(cmd, out, 4000, true);
            }
            else
            {
                ret = MC_transmitApdu(cmd, out, 4000);
            }

            // A positive ret is the number of response bytes in out, and getICC_SW and getICC_Data
            // split those bytes into the status word and any payload.
            if (ret <= 0)
            {
                LOG.e("BLEReader", "   err, transmit failed, ret=" + ret);
                return ret;
            }

            byte[] sw = getICC_SW(out, ret);
            byte[] data = getICC_Data(out, ret);

            if (sw == null)
            {
                LOG.e("BLEReader", "   err, sw=null");
                return -71;
            }

            // Success even if data came back; the extra data is only logged as a warning.
            if ((sw[0] == (byte)0x90) && (sw[1] == (byte)0x00))
            {
                if (data != null)
                {
                    LOG.w("BLEReader", "   why it has data for operate pin???");
                }
                return 0;
            }
            else if ((sw[0] == (byte)0x63) && ((byte)(sw[1] & (byte)0xF0) == (byte)0xC0))
            {
                int tryCounter = (sw[1] & (byte)0x0F);
                if ((pinTryCounter != null) && (pinTryCounter.length > 1))
                {
                    pinTryCounter[0] = tryCounter;
                }
                LOG.e("BLEReader", "   Verify Failed, pin retry times=" + tryCounter + ", ret=-77");
                return -77;
            }
            else if ((sw[0] == (byte)0x65) && (sw[1] == (byte)0x81))
            {
                // 65 81 - EEPROM write failed
                LOG.e("BLEReader", "   write EEPROM failed, ret=-79");
                return -79;
            }
            else if ((sw[0] == (byte)0x67) && (sw[1] == (byte)0x00))
            {
                LOG.e("BLEReader", "   invalid pin length, ret=-72");
                return -72;
            }
            else if ((sw[0] == (byte)0x69) && (sw[1] == (byte)0x80))
            {
                // 69 80 - Invalid address
                LOG.e("BLEReader", "   invalid address, ret=-76");
                return -76;
            }
            else if ((sw[0] == (byte)0x69) && (sw[1] == (byte)0x82))
            {
                // 69 82 - Unsatisfactory security
                LOG.e("BLEReader", "   Unsatisfactory security, ret=-73");
                return -73;
            }
            else if ((sw[0] == (byte)0x6A) && (sw[1] == (byte)0x86))
            {
                // 6A 86 - wrong User PIN
                LOG.e("BLEReader", "   wrong User PIN, ret=-75");
                return -75;
            }
            else if ((sw[0] == (byte)'o') && (sw[1] == (byte)0xF0))
            {
                // 6F F0 - Communication timeout
                LOG.e("BLEReader", "   comm timeout, ret=-78");
                return -78;
            }
            // 6D00 (for W1981)
            else if ((sw[0] == (byte)'m') && (sw[1] == (byte)0x00) && device_model == 3)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ret=-102");
                return -102;
            }
            //82 F0 (for W1981)
            else if ((sw[0] == (byte)0x82) && (sw[1] == (byte)0xF0) && device_model == 3)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-103");
                return -103;
            }
            //6200 Card Not Found (for W1981)
            else if ((sw[0] == (byte)0x62) && (sw[1] == (byte)0x00) && device_model == 3)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=-101");
                return -101;
            }
            //6201 Card Not Found (for W1981)
            else if ((sw[0] == (byte)0x62) && (sw[1] == (byte)0x01) && device_model == 3)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=-101");
                return -101;
            }
            //9FFF  Card Not Found
            else if ((sw[0] == (byte)0x9F) && (sw[1] == (byte)0xFF))
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card not Found),ret=-101");
                if (device_model == 5 || device_model == 6)
                {
                    LOG.e("BLEReader", "!!! please check the BLECard changed to CardMode or not !!!");
                }
                return -101;
            }
            //FF01  Card Ejected
            else if ((sw[0] == (byte)0xFF) && (sw[1] == (byte)0x01))
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Card Ejected),ret=-102");
                return -102;
            }
            //0xFF02 Memory Card Instruct Exception
            else if ((sw[0] == (byte)0xFF) && (sw[1] == (byte)0x02))
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " (Memory Card Instruct Exception),ret=-103");
                return -103;
            }
            else
            {
                // Any status word not matched above ends here with -74.
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw[0], sw[1]) + " ,ret=-74");
                return -74;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            LOG.e("BLEReader", "   ret=-50");
            return -50;
        }
    }

    /**
     * Returns the number of attempts left on the AT88SC102 security code (0 to 4), or a negative
     * code. It reads two bytes of the SCAC zone and looks only at the high nibble of the first
     * byte. Model 2 is sent to a path that always returns -101.
     */
    public int MC_PAC_AT88SC102(int zone)
    {
        LOG.d("BLEReader", "MC_PAC_AT88SC102()");

        if(device_model == 2)
        {
            return CQCT_MC_PAC_AT88SC102(zone);
        }

        //zone
        if (zone != 3)
        {
            LOG.e("BLEReader", "   err:invalid parameter, zone must be SCAC");
            return -1;
        }

        byte[] SCAC = new byte[2];
        int ret = MC_Read_AT88SC102(3, 0, 2, SCAC);
        // A read of zero bytes becomes -80, while negative read errors pass through unchanged.
        if (ret <= 0)
        {
            LOG.e("BLEReader", "   read SCAC failed, ret=" + ret);
            if (ret < 0)
                return ret;
            else
                return -80;
        }

        LOG.d("BLEReader", "   SCAC=" + PosUtils.bcdToString(SCAC));

        // Setting the low nibble means only the high nibble decides the result. Attempts are
        // counted as the set bits that remain after clearing from the top bit down. Example: a raw
        // 0x3A becomes 0x3F, which gives 2. A pattern such as 0xBF gives -81.
        SCAC[0] |= 0x0f;
        if (SCAC[0] == (byte)0xFF)
        {
            ret = 4;
        }
        else if (SCAC[0] == 0x7F)
        {
            ret = 3;
        }
        else if (SCAC[0] == 0x3F)
        {
            ret = 2;
        }
        else if (SCAC[0] == 0x1F)
        {
            ret = 1;
        }
        else if (SCAC[0] == 0x0F)
        {
            ret = 0;
        }
        else
        {
            ret = -81;
        }

        LOG.d("BLEReader", "   pac=" + ret);
        return ret;
    }

    /**
     * Model 2 path: always logs that it is unsupported and returns -101.
     */
    private int CQCT_MC_PAC_AT88SC102(int zone)
    {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * Returns the SLE4442 error counter (0 to 3), read from the low three bits of the first of
     * four bytes in zone 2. Model 2 is sent to a path that always returns -101.
     */
    public int MC_PAC_SLE4442()
    {
        LOG.d("BLEReader", "MC_PAC_SLE4442()");

        if(device_model == 2)
        {
            return CQCT_MC_PAC_SLE4442();
        }

        byte[] SZ = new byte[4];
        int ret = MC_Read_SLE4442(2, 0, 4, SZ);
        if (ret <= 0)
        {
            LOG.e("BLEReader", "   read SZ failed, ret=" + ret);
            if (ret < 0)
                return ret;
            else
                return -80;
        }

        LOG.d("BLEReader", "   SZ=" + PosUtils.bcdToString(SZ));

        // Only the bit patterns 111, 110, 100 and 000 are valid, meaning bits cleared from the
        // lowest one up. Example: a raw 0xF6 masks to 0x06, which gives 2. A value such as 0x05
        // gives -81.
        SZ[0] &= 0x07;
        if (SZ[0] == 0x07)
        {
            ret = 3;
        }
        else if (SZ[0] == 0x06)
        {
            ret = 2;
        }
        else if (SZ[0] == 0x04)
        {
            ret = 1;
        }
        else if (SZ[0] == 0)
        {
            ret = 0;
        }
        else
        {
            ret = -81;
        }

        LOG.d("BLEReader", "   pac=" + ret);
        return ret;
    }

    private int CQCT_MC_PAC_SLE4442()
    {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * Returns the remaining write (pin_read_write 0) or read (1) PIN attempts for user zone 0 to 7
     * of an AT88SC1608, from 0 to 8. It reads a 64-byte block into CZ that is treated as eight
     * 8-byte password records.
     */
    public int MC_PAC_AT88SC1608(int zone, int pin_read_write)
    {
        LOG.d("BLEReader", "MC_PAC_AT88SC1608()");
        LOG.d("BLEReader", "   zone=" + zone);
        LOG.d("BLEReader", "   pin_read_write=" + pin_read_write);

        if(device_model == 2)
        {
            return CQCT_MC_PAC_AT88SC1608(zone, pin_read_write);
        }

        int index;

        switch (zone)
        {
            case 0:
                index = 0;
                break;

            case 1:
                index = 1;
                break;

            case 2:
                index = 2;
                break;

            case 3:
                index = 3;
                break;

            case 4:
                index = 4;
                break;

            case 5:
                index = 5;
                break;

            case 6:
                index = 6;
                break;

            case 7:
                index = 7;
                break;

            default:
                LOG.e("BLEReader", "   err:invalid parameter, zone must be UZ0~UZ7");
                return -1;
        }

        // pin_read_write: 0 = write, 1 = read
        if((pin_read_write != 0) && (pin_read_write != 1))
        {
            LOG.e("BLEReader", "   err:invalid parameter, pin type must be PIN_WRITE or PIN_READ");
            return -1;
        }

        byte[] CZ = new byte[64];
        // A read of zero bytes becomes -80, while negative read errors pass through unchanged.
        int ret = MC_Read_AT88SC1608(8, 64, 64, CZ);
        if(ret <= 0)
        {
            LOG.e("BLEReader", "   read CZ failed, ret=" + ret);
            if(ret < 0)
                return ret;
            else
                return -80;
        }

        // Each record is 8 bytes long; its write counter sits at offset 0 and its read counter at
        // offset 4. Example: zone 2 read uses CZ[20].
        int sub_index = index * 8;
        LOG.d("BLEReader", "   CZ=" + PosUtils.bcdToString(CZ));
        LOG.d("BLEReader", "   [Passwords := PAC(0) Write(3) PAC(0) Read (3)");
        int nI;
        int PAC;
        // The loop logs all eight records. Because index is always between 0 and 7, exactly one
        // pass sets ret.
        for(nI=0; nI<8; nI++)
        {
            LOG.d("BLEReader", "   [Passwords " + nI + "] " + PosUtils.bytesToHexString(CZ, 0 + 8*nI, 8));

            if(index==nI)
            {
                if(pin_read_write == 0)
                {
                    PAC = CZ[sub_index + 0];
                }
                else
                {
                    PAC = CZ[sub_index + 4];
                }
                // PAC holds a sign-extended byte, so it is compared with (byte) casts; a plain
                // 0xFF would never match. Attempts are the count of set bits from the top down.
                // Example: 0xF8 gives 5.
                if (PAC == (byte)0xFF)
                {
                    ret = 8;
                }
                else if (PAC == (byte)0xFE)
                {
                    ret = 7;
                }
                else if (PAC == (byte)0xFC)
                {
                    ret = 6;
                }
                else if (PAC == (byte)0xF8)
                {
                    ret = 5;
                }
                else if (PAC == (byte)0xF0)
                {
                    ret = 4;
                }
                else if (PAC == (byte)0xE0)
                {
                    ret = 3;
                }
                else if (PAC == (byte)0xC0)
                {
                    ret = 2;
                }
                else if (PAC == (byte)0x80)
                {
                    ret = 1;
                }
                else if (PAC == 0x00)
                {
                    ret = 0;
                }
                else
                {
                    ret = -81;
                }
            }
        }

        LOG.d("BLEReader", "   pac=" + ret);
        return ret;
    }

    private int CQCT_MC_PAC_AT88SC1608(int zone, int pin_read_write)
    {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * Sends an OTA status to the listener. For the final statuses 10 to 13, 20 and 21, it first
     * unregisters the GATT receiver, zeroes the elapsed time and stops the timer, so the listener
     * always sees a stopped session. A final status must arrive only once per registration,
     * because Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered.
     */
    private void callback_ota(int status, Object obj) {

        // final states: stop listening and reset the OTA timer
        if (status == 10
                || status == 11
                || status == 12
                || status == 13
                || status == 20
                || status == 21) {
            LOG.d("SYD_OTA", "ota finished, status=" + status);
            mContext.unregisterReceiver(mGattUpdateReceiver);
            ota_established_seconds.set(0);
            OTA_StopTimer();
        }

        if(callback != null) {
            callback.onOTA(status, obj);
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver;

    /**
     * Collects the GATT connection, discovery, data and RSSI actions that the OTA receiver listens
     * for.
     */
    private IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.ble.GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.ble.GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.ble.GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.ble.ACTION_DATA_CHANGED");
        intentFilter.addAction("com.bluetooth.ble.ACTION_DATA_READ");
        intentFilter.addAction("com.bluetooth.ble.ACTION_DATA_WRITE");
        intentFilter.addAction(ACTION_RSSI_READ);
        return intentFilter;
    }

    /**
     * Sends a broadcast with no extras through mContext.
     */
    private void broadcastUpdate(final String action)
    {
        LOG.d("SYD_OTA", "broadcastUpdate1, action=" + action);

        final Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    /**
     * Puts the int under the "value" extra.
     */
    private void broadcastUpdate(final String action, int step)
    {
        LOG.d("SYD_OTA", "broadcastUpdate2, action=" + action);

        final Intent intent = new Intent(action);
        intent.putExtra("value", step);
        mContext.sendBroadcast(intent);

    }

    /**
     * Puts the int under "value" and the byte array under "data".
     */
    private void broadcastUpdate(final String action, int step, byte[] extra_data)
    {
        LOG.d("SYD_OTA", "broadcastUpdate3, action=" + action);

        final Intent intent = new Intent(action);
        intent.putExtra("value", step);
        intent.putExtra("data", extra_data);
        mContext.sendBroadcast(intent);
    }

    /**
     * Puts the characteristic's current byte value under "value".
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic)
    {
        LOG.d("SYD_OTA", "broadcastUpdate4, action=" + action);

        final Intent intent = new Intent(action);
        intent.putExtra("value", characteristic.getValue());
        mContext.sendBroadcast(intent);
    }

    //Send OTA pack number
    private int SendPacketID = 0;
    private int SendPacketAllNum=0;// number of packets to be sent
    private int CRC = 0;
    private int actionType = 0;

    private int SendSectionID = 0;
    private int SECTION_CRC = 0;
    private int MAX_TRANS_SECTIONALL_SIZE = 0;

    /**
     * Resets the step counters, the CRC and actionType. It leaves all_flash_data, g_OTA_Version
     * and oat_start_result unchanged. It must run before OTA_Process_Start, which adds to the
     * current CRC.
     */
    private void OTA_Process_init()
    {
        SendPacketID = 0;
        SendPacketAllNum=0;
        CRC = 0;
        actionType = 0;

        SendSectionID = 0;
        SECTION_CRC = 0;
        MAX_TRANS_SECTIONALL_SIZE = 0;

        g_OTA_Doing = 0;
        ota_send_counter = 0;
    }

    /**
     * Set only when the finish step reports success; OTA_Process_init does not clear it.
     */
    private boolean oat_start_result=false;
    /**
     * Advances the OTA state machine by one step, chosen by actionType, and passes on
     * need_sync_counter or param_data as each step needs. Every call, even for an unknown
     * actionType, ends by updating the established time.
     */
    private void OTA_Process_doing(int need_sync_counter, final byte[] param_data)
    {
        if(actionType==3)
        {
            // Writing starts 3000 ms later through a Handler on the calling thread's Looper. The
            // listener gets status 1 before the delayed write in both branches.
            if(g_OTA_Version==0 || g_OTA_Version==1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OTA_Write_Flash_Start();
                    }
                }, 3000);
                callback_ota(1, "");
            }
            else if(g_OTA_Version==2) {
                callback_ota(1, "");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OTA_Write_Flash_Start_V30(param_data);
                    }
                }, 3000);
            }
        }
        else if(actionType==4)
        {
            OTA_Write_All_Flash(need_sync_counter);
        }
        else if(actionType==1)
        {
            OTA_Write_Section_All_Flash(need_sync_counter);
        }
        else if(actionType==2)
        {
            OTA_Write_Flash_Continue_V30(param_data);
        }
        else if(actionType==5)
        {
            // The upgrade command takes the image length and the 16-bit byte sum, and
            // g_OTA_Version selects the V1, V20 or V30 form.
            if(g_OTA_Version==0)
            {
                OTA_Upgrade_Flash(all_flash_data.length, CRC);
            }
            else if(g_OTA_Version==1)
            {
                OTA_Upgrade_Flash_V20(all_flash_data.length, CRC);
            }
            else if(g_OTA_Version ==2)
            {
                OTA_Upgrade_Flash_V30(all_flash_data.length, CRC);
            }
        }
        else if(actionType==6)
        {
            Write24KFlash_Start();
        }
        else if(actionType==7)
        {
            Write24KFlash_All(need_sync_counter);
        }
        else if(actionType==8)
        {
            OTA24K_Upgrade_Flash(all_flash_data.length, CRC);
        }
        else if(actionType==9)
        {
            // Success needs param_data[0] == 0x0E and param_data[3] == 1, so param_data must hold
            // at least four bytes. Success reports status 10 and failure reports 20, and both are
            // final.
            boolean tag_merge_1 = ((param_data[0] & 0xFF) == 0x0E) ? true : false;
            boolean tag_merge_2 = ((param_data[3] & 0xFF) == 1) ? true : false;
            boolean tmp = tag_merge_1 & tag_merge_2;
            if(tmp){
                callback_ota(10, "ACTIONTYPE_CMD_FW_FINISH");
                oat_start_result=true;
            }else {
                callback_ota(20,"ACTIONTYPE_CMD_FW_FINISH");
            }

            // Clears the counters so that a later upload starts from zero.
            OTA_Process_init();
        }
        else if(actionType == 10)
        {
            // Status 21 is final for the 24K path, so callback_ota also removes the receiver.
            callback_ota(21, "ACTIONTYPE_CMD_FW24k_FINISH");
            OTA_Process_init();
        }

        OTA_Update_EstablishedTime();
    }

    /**
     * Adds every image byte into CRC, keeping only the low 16 bits after each addition, and then
     * starts the erase step. Example: bytes FF 01 give 0x0100, and a running 0xFFFF plus 0x02
     * wraps to 0x0001.
     */
    private int OTA_Process_Start()
    {
        LOG.d("SYD_OTA", "OTA_Process_Start");

        int i;
        for(i=0; i<all_flash_data.length; i++)
        {
            CRC += ((int)(all_flash_data[i] & 0x00FF));
            // Masking on every pass keeps CRC within 0 to 0xFFFF whatever the image size.
            CRC = CRC & 0x0000FFFF;
        }
        LOG.i("SYD_OTA", "   CRC ==>" + CRC);

        return OTA_Erase_Flash();
    }

    /**
     * Computes the same 16-bit byte sum in a local variable for the log, then returns the result
     * of the 24K erase step.
     */
    private int ProcessOTA24K_Start()
    {
        LOG.d("SYD_OTA", "ProcessOTA24K_Start");
        int crc = 0;

        int i;
        for(i=0; i<all_flash_data.length; i++)
        {
            crc += ((int)(all_flash_data[i] & 0x00FF));
            crc = crc & 0x0000FFFF;
        }

        LOG.d("SYD_OTA", "   24K CRC ==>" + crc);

        return OTA24K_Erase_Flash();
    }
}
