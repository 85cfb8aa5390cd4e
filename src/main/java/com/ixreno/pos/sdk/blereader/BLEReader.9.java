/*
 * Sends write, PIN-verify and PIN-update commands for AT88SC102, AT88SC1608 and SLE4442 memory
 * cards, choosing a path from the reader model held in device_model. The public write methods
 * check the target space, build a command APDU with a card-specific builder and pass it to
 * MC_Write_Raw. MC_Write_Raw checks the buffer, transmits over one of two transports and turns the
 * two status bytes into a negative error code. The PIN methods all delegate to
 * MC_OperatePIN_Common with numeric card and operation selectors. Every method returns 0 on
 * success and a negative code otherwise.
 */
package com.ixreno.pos.sdk.blereader;

import com.ixreno.pos.sdk.utils.ConvertHelper;
import com.ixreno.pos.sdk.utils.PosUtils;

/**
 * Every public method branches on device_model when it is called, so the model in force at call
 * time decides the transport, the slot and any bit reordering of the data.
 */
public class BLEReader {
    /**
     * Model 2 goes to the CQCT_ stubs, model 3 adds lsbmsb reordering and slot 1, and model 7 uses
     * W1983_ICC_Transmit with slot 2. Only models 1, 6 and 7 may write AT88SC1608 modes 8 and 10.
     */
    private int device_model;

    /**
     * 内部接口:构造写指令并写入存储卡
     *
     * @param flag
     *            传给makeCAPDU_MC_Write的标志
     * @param address
     *            写入地址
     * @param data
     *            写入数据缓存
     * @param offset
     *            写入数据偏移
     * @param length
     *            写入数据长度
     * @param opcode
     *            传输指令字节
     * @param slot
     *            传输通道
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    private int MC_Write_Common(boolean flag, int address, byte[] data, int offset, int length, byte opcode, int slot) {
        // A null CAPDU from the builder yields -66 before anything is sent, the same code
        // MC_Write_Raw returns for status 6700.
        byte[] capdu = makeCAPDU_MC_Write(flag, address, data, offset, length);
        if (capdu == null) {
            return -66;
        }
        // The timeout is fixed at 5000 ms, while the caller picks opcode and slot; for example,
        // model-3 AT88SC102 writes pass 0x12 and slot 1.
        return MC_Write_Raw(capdu, address, data, offset, length, 5000, opcode, slot);
    }

    /**
     * 公有接口:AT88SC102卡写数据(注意:调用前请先确认卡已正确上电且响应了复位)
     *
     * @param mode
     *            区号
     * @param offset
     *            偏移地址
     * @param write_data
     *            写入数据缓存
     * @param data_offset
     *            写入数据偏移
     * @param write_len
     *            写入数据长度(1~256)
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_Write_AT88SC102(int mode, int offset, byte[] write_data, int data_offset, int write_len) {
        LOG.d("BLEReader", "MC_Write_AT88SC102()");

        // Model 2 returns the stub's -101 at once, without checking any argument.
        if (device_model == 2) {
            return CQCT_MC_Write_AT88SC102(mode, offset, write_data, data_offset, write_len);
        }

        byte[] capdu = null;
        // For model 3 the range is checked twice, first by the model-specific check and then by
        // the generic one, and either failure returns -1 before any copying.
        if (device_model == 3) {
            if(Verify_Space_AT88SC102_W1981(mode, offset, write_len) == false)
            {
                LOG.e("BLEReader", "   err:invalid parameter, verify write space failed.");
                return -1;
            }

            if (Verify_Space_Write_AT88SC102(mode, offset, write_len) == false) {
                LOG.e("BLEReader", "   err:invalid parameter, verify write space failed");
                return -1;
            }

            // Mode and offset are folded into one address, and the copied buffer starts at index
            // 0, which is why offset 0 is passed on below.
            int addr = Convert_Address_AT88SC1608(mode, offset);
            byte temp[];
            // Copying into a fresh array keeps lsbmsb from touching the caller's buffer. A bad
            // range fails here with -7 before MC_Write_Raw can report -62; for example, a 4-byte
            // write_data with data_offset 2 and write_len 4 makes arraycopy throw.
            try {
                temp = new byte[write_len];
                System.arraycopy(write_data, data_offset, temp, 0, write_len);
                ConvertHelper.lsbmsb(temp);
            }catch (Exception e)
            {
                e.printStackTrace();
                return -7;
            }
            // The flag false goes to makeCAPDU_MC_Write, and the command goes out with opcode 0x12
            // on slot 1.
            return MC_Write_Common(false, addr, temp, 0, write_len, (byte) 0x12, 1);
        }

        // All models other than 2 and 3 get only the generic space check.
        if (Verify_Space_Write_AT88SC102(mode, offset, write_len) == false) {
            LOG.e("BLEReader", "   err:invalid parameter, verify write space failed");
            return -1;
        }

        // 构造CAPDU指令(AT88SC102)
        capdu = makeCAPDU_MC_Write_AT88SC102(mode, offset, write_data, data_offset, write_len);

        // capdu is not checked for null here; a null reaches MC_Write_Raw, which returns -2. Model
        // 7 sends on slot 2, and the short overload sends on slot 0, both with opcode 0x12.
        if(device_model == 7) {
            return MC_Write_Raw(capdu, offset, write_data, data_offset, write_len, 5000, (byte) 0x12 ,2);
        } else {
            return MC_Write_Raw(capdu, offset, write_data, data_offset, write_len, 5000);
        }
    }

    /**
     * Logs and returns -101 without using its arguments. MC_Write_Raw also returns -101 for
     * card-not-found status words.
     */
    private int CQCT_MC_Write_AT88SC102(int zone, int address, byte[] write_data, int data_offset, int write_len) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:AT88SC1608卡写数据(注意:调用前请先确认卡已正确上电且响应了复位)
     *
     * @param mode
     *            区号(8:CZ;10:FZ)
     * @param address
     *            偏移地址
     * @param write_data
     *            写入数据缓存
     * @param data_offset
     *            写入数据偏移
     * @param write_len
     *            写入数据长度(1~256)
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_Write_AT88SC1608(int mode, int address, byte[] write_data, int data_offset, int write_len) {
        LOG.d("BLEReader", "MC_Write_AT88SC1608()");

        if (device_model == 2) {
            return CQCT_MC_Write_AT88SC1608(mode, address, write_data, data_offset, write_len);
        }

        // 仅 W1982L、W1012、W1983 支持CZ/FZ写入
        if (mode == 8 || mode == 10) {
            switch (device_model) {
                case 1:
                case 6:
                case 7:
                    break;
                default:
                    LOG.e("BLEReader", "   err: invalid parameter, CZ/FZ only supported by W1982L, W1012, W1983");
                    return -1;
            }
        }

        if (Verify_Space_Write_AT88SC1608(mode, address, write_len) == false) {
            LOG.e("BLEReader", "   err:invalid parameter, verify write space failed");
            return -1;
        }

        // 构造CAPDU指令(AT88SC1608)
        byte[] capdu = makeCAPDU_MC_Write_AT88SC1608(mode, address, write_data, data_offset, write_len);
        // As in MC_Write_Common, a CAPDU that could not be built returns -66 before any
        // transmission.
        if(capdu == null) {
            return -66;
        }

        // The slots are 1 for model 3, 2 for model 7 and 0 for every other model, always with
        // opcode 0x12. Unlike the AT88SC102 path, model 3 data is sent without lsbmsb reordering.
        if(device_model == 3) {
            return MC_Write_Raw(capdu, address, write_data, data_offset, write_len, 5000, (byte) 0x12 ,1);
        } else if(device_model == 7) {
            return MC_Write_Raw(capdu, address, write_data, data_offset, write_len, 5000, (byte) 0x12 ,2);
        } else {
            return MC_Write_Raw(capdu, address, write_data, data_offset, write_len, 5000);
        }
    }

    /**
     * Model-2 stub that returns -101 without using its arguments.
     */
    private int CQCT_MC_Write_AT88SC1608(int zone, int address, byte[] write_data, int data_offset, int write_len) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 内部接口:存储卡写数据
     *
     * @param capdu
     *            CAPDU指令报文
     * @param write_address
     *            写入地址
     * @param write_data
     *            写入数据缓存
     * @param data_offset
     *            写入数据偏移
     * @param write_len
     *            写入数据长度(1~256)
     * @param timeout
     *            超时时间(单位:毫秒)
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    private int MC_Write_Raw(byte[] capdu, int write_address, byte[] write_data,
                             int data_offset, int write_len, int timeout) {
        // Defaults to opcode 0x12 and slot 0, the path for models without a dedicated slot.
        return MC_Write_Raw(capdu, write_address, write_data,
                data_offset, write_len, timeout, (byte) 0x12 ,0);
    }
    /**
     * The checks run in order and the first failure wins, so a null write_data with write_len 300
     * returns -1, not -61. Example of the buffer check: data_offset 10 and write_len 8 on a
     * 16-byte buffer gives 18 > 16, so -62.
     */
    private int MC_Write_Raw(byte[] capdu, int write_address, byte[] write_data,
                             int data_offset, int write_len, int timeout, byte opcode, int slot) {
        LOG.d("BLEReader", "   write_data="
                + PosUtils.bcdToString(write_data, data_offset, write_len));
        LOG.d("BLEReader", "   write_len=" + write_len);

        if (write_address < 0 || write_data == null || data_offset < 0
                || write_len <= 0) {
            LOG.e("BLEReader", "   err:invalid parameter, start_address or write_data or data_offset or write_len");
            return -1;
        } else if (write_len > 256) {
            LOG.e("BLEReader", "   err:invalid write_len=" + write_len
                    + " ,max value should be 256");
            return -61;
        } else if ((data_offset + write_len) > write_data.length) {
            // 写入数据超过写入缓存有效范围
            LOG.e("BLEReader", "   err:invalid write_data, exceed the valid range");
            return -62;
        } else if (capdu == null) {
            LOG.e("BLEReader", "   err:invalid parameter, capdu=null");
            return -2;
        }

        // sw is a two-byte buffer handed to the transport, and ret is the transport's result,
        // which getICC_SW and getICC_Data read later.
        int ret = 0;
        byte[] sw = new byte[2];
        try {

            // Model 7 goes through W1983_ICC_Transmit with true as the last argument, and every
            // other model goes through MC_transmitApdu with the given opcode and slot. An
            // exception from either one ends in the catch block with -60.
            if(device_model == 7){
                ret = W1983_ICC_Transmit(capdu, sw, timeout, true);
            } else {
                ret = MC_transmitApdu(capdu, sw, timeout, opcode, slot);
            }

            // A result of zero or below is returned as it is, so the transport's own codes reach
            // the caller unchanged.
            if (ret <= 0) {
                LOG.e("BLEReader", "   err, transmit failed, ret=" + ret);
                return ret;
            }

            // The status and any response data are both taken from sw and ret. Response data only
            // triggers a warning log and never changes the result.
            byte sw_array[] = getICC_SW(sw, ret);
            byte[] data = getICC_Data(sw, ret);

            if(data != null){
                LOG.w("BLEReader", "   why it returned data?? should be sw only");
            }

            // Without status words the result is -63. After that, each known status maps to one
            // code; for example, 9000 gives 0 and 6982 gives -67.
            if (sw_array == null) {
                LOG.e("BLEReader", "   err, sw=null");
                return -63;
            } else if (sw_array[0] == (byte) 0x90 && sw_array[1] == (byte) 0x00) {
                LOG.d("BLEReader", "   ret=0, write successful");
                return 0;
            } else if (sw_array[0] == (byte) 0x67 && sw_array[1] == (byte) 0x00) {
                // 读写数据超过卡内所预定义的空间
                LOG.e("BLEReader", "   exceed the card predefined space, ret=-66");
                return -66;
            } else if (sw_array[0] == (byte) 0x69 && sw_array[1] == (byte) 0x82) {
                // 安全状态不满足
                LOG.e("BLEReader", "   Unsatisfactory security, ret=-67");
                return -67;
            } else if (sw_array[0] == (byte) 0x69 && sw_array[1] == (byte) 0x85) {
                // 位写保护限制
                LOG.e("BLEReader", "   Bit Write Protection, ret=-68");
                return -68;
            } else if ((sw_array[0] == (byte) 0x6A && sw_array[1] == (byte) 0x80)) {
                // data和protected_data数据不匹配错误
                LOG.e("BLEReader", "   unmatch of the data and protected_data , ret=-69");
                return -69;
            } else if ((sw_array[0] == (byte) 0x6A && sw_array[1] == (byte) 0x86)) {
                // 参数P1P2错误
                LOG.e("BLEReader", "   invalid P1P2, ret=-70");
                return -70;
            } else if (sw_array[0] == (byte) 0x6F && sw_array[1] == (byte) 0xF0)// ret=0x6FF0 comm timeout
            {
                LOG.e("BLEReader", "   comm timeout, ret=-65");
                return -65;
            }else if (sw_array[0] == (byte) 0x6D && sw_array[1] == (byte) 0x00 && device_model == 3)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" ret=-102");
                return -102;
            }else if (sw_array[0] == (byte) 0x82 && sw_array[1] == (byte) 0xF0 && device_model == 3)
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" ,ret=-103");
                return -103;
            }else if (sw_array[0] == (byte) 0x62 && sw_array[1] == (byte) 0x00 && device_model == 3)// ret=0x6200 not found
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Card not Found),ret=-101");
                return -101;
            }else if (sw_array[0] == (byte) 0x62 && sw_array[1] == (byte) 0x01 && device_model == 3)// ret=0x6201 not found
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Card not Found),ret=-101");
                return -101;
            }else if (sw_array[0] == (byte) 0x9F && sw_array[1] == (byte) 0xFF)// ret=0x9FFF not found
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Card not Found),ret=-101");
                if(device_model == 5 || device_model == 6){
                    LOG.e("BLEReader","!!! please check the BLECard changed to CardMode or not !!!");
                }
                return -101;
            }else if (sw_array[0] == (byte) 0xFF && sw_array[1] == (byte) 0x01)// ret=0xFF01 card ejected
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Card Ejected),ret=-102");
                return -102;
            }else if (sw_array[0] == (byte) 0xFF && sw_array[1] == (byte) 0x02)// ret=0xFF02 memory card instruct exception
            {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" (Memory Card Instruct Exception),ret=-103");
                return -103;
            } else {
                LOG.e("BLEReader", "   err, sw=" + String.format("%02X%02X", sw_array[0], sw_array[1])+" ,ret=-64");
                return -64;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e("BLEReader", "   ret=-60");
            return -60;
        }
    }

    /**
     * 公有接口:AT88SC102卡验证PIN
     *
     * @param pin_zone
     *            验证的区域
     * @param pin_data
     *            PIN码存储缓存
     * @param send
     *            输出结果
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_VerifyPIN_AT88SC102(int pin_zone, byte[] pin_data, int[] send) {
        LOG.d("BLEReader", "MC_VerifyPIN_AT88SC102()");

        // Model 3 copies the PIN and reorders its bits, and the length is read from pin_data
        // inside the try, so a null PIN returns -7.
        if(device_model == 2) {
            return CQCT_MC_VerifyPIN_AT88SC102(pin_zone, pin_data, send);
        } else if(device_model == 3) {

            byte temp[];
            try{
                temp = new byte[pin_data.length];
                System.arraycopy(pin_data, 0, temp, 0, pin_data.length);
                ConvertHelper.lsbmsb(temp);
            }catch (Exception e)
            {
                e.printStackTrace();
                return -7;
            }
            // The first argument picks the card (4 here, 3 for AT88SC1608, 1 for SLE4442), and the
            // second picks the operation (1 for verify, 2 for update).
            return MC_OperatePIN_Common(4, 1, 2, pin_zone, temp, send);
        } else {
            // All other models pass the caller's array unchanged.
            return MC_OperatePIN_Common(4, 1, 2, pin_zone, pin_data, send);
        }
    }

    /**
     * Model-2 stub that returns -101 without using its arguments.
     */
    private int CQCT_MC_VerifyPIN_AT88SC102(int pin_zone, byte[] pin_data, int[] send) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:AT88SC1608卡验证PIN
     *
     * @param pin_id
     *            PIN ID
     * @param key_zone
     *            密钥存储区域
     * @param pin_data
     *            PIN码存储缓存
     * @param send
     *            输出结果
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_VerifyPIN_AT88SC1608(int pin_id, int key_zone, byte[] pin_data, int[] send) {
        LOG.d("BLEReader", "MC_VerifyPIN_AT88SC1608()");

        if(device_model == 2) {
            return CQCT_MC_VerifyPIN_AT88SC1608(pin_id, key_zone, pin_data, send);
        } else {
            // key_zone and pin_id go into the third and fourth positions. No model reorders the
            // bits, unlike the AT88SC102 path.
            return MC_OperatePIN_Common(3, 1, key_zone, pin_id, pin_data, send);
        }
    }

    private int CQCT_MC_VerifyPIN_AT88SC1608(int pin_id, int key_zone, byte[] pin_data, int[] send) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:SLE4442卡验证PIN
     *
     * @param pin_code
     *            PIN码存储缓存
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_VerifyPIN_SLE4442(byte[] pin_code, int[] send) {
        LOG.d("BLEReader", "MC_VerifyPIN_SLE4442()");

        if(device_model == 2) {
            return CQCT_MC_VerifyPIN_SLE4442(pin_code, send);
        } else {
            // The zone arguments are fixed at 2 and 2, and the caller's send array is passed
            // through to collect the result.
            return MC_OperatePIN_Common(1, 1, 2, 2, pin_code, send);
        }
    }

    private int CQCT_MC_VerifyPIN_SLE4442(byte[] pin_code, int[] send) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:AT88SC102卡更新PIN
     *
     * @param pin_zone
     *            更新的区域
     * @param pin_data
     *            PIN码存储缓存
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_UpdatePIN_AT88SC102(int pin_zone, byte[] pin_data) {
        LOG.d("BLEReader", "MC_UpdatePIN_AT88SC102()");

        if(device_model == 2) {
            return CQCT_MC_UpdatePIN_AT88SC102(pin_zone, pin_data);
        } else if(device_model == 3) {

            byte temp[];
            try{
                temp = new byte[pin_data.length];
                System.arraycopy(pin_data, 0, temp, 0, pin_data.length);
                ConvertHelper.lsbmsb(temp);
            }catch (Exception e)
            {
                e.printStackTrace();
                return -7;
            }
            // Update passes null in place of the send output array, and model 3 uses the same
            // copy-and-reorder step as verify.
            return MC_OperatePIN_Common(4, 2, 2, pin_zone, temp, null);
        }else {
            return MC_OperatePIN_Common(4, 2, 2, pin_zone, pin_data, null);
        }
    }

    private int CQCT_MC_UpdatePIN_AT88SC102(int pin_zone, byte[] pin_data) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:AT88SC1608卡更新PIN
     *
     * @param pin_id
     *            PIN ID
     * @param key_zone
     *            密钥存储区域
     * @param pin_data
     *            PIN码存储缓存
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_UpdatePIN_AT88SC1608(int pin_id, int key_zone, byte[] pin_data) {
        LOG.d("BLEReader", "MC_UpdatePIN_AT88SC1608()");

        if(device_model == 2) {
            return CQCT_MC_UpdatePIN_AT88SC1608(pin_id, key_zone, pin_data);
        } else {
            // Same argument layout as verify with operation 2 and no output array.
            return MC_OperatePIN_Common(3, 2, key_zone, pin_id, pin_data, null);
        }
    }

    private int CQCT_MC_UpdatePIN_AT88SC1608(int pin_id, int key_zone, byte[] pin_data) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

    /**
     * 公有接口:SLE4442卡更新PIN
     *
     * @param pin_code
     *            PIN码存储缓存
     * @return 0:成功(默认);负数:出错(表示错误原因)
     */
    public int MC_UpdatePIN_SLE4442(byte[] pin_code) {
        LOG.d("BLEReader", "MC_UpdatePIN_SLE4442()");

        if(device_model == 2) {
            return CQCT_MC_UpdatePIN_SLE4442(pin_code);
        } else {
            // Uses the same fixed 2 and 2 as the SLE4442 verify, but with operation 2 and a null
            // output array.
            return MC_OperatePIN_Common(1, 2, 2, 2, pin_code, null);
        }
    }

    private int CQCT_MC_UpdatePIN_SLE4442(byte[] pin_code) {
        LOG.e("SYD_OTA", "   unsupported");
        return -101;
    }

}
