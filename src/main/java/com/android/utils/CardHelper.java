/*
 * Drives a Bluetooth card reader for two kinds of card: APDU exchanges with a CPU card through the
 * BLEReader singleton, and read, write, PIN check and PIN update on an SLE4442 memory card through
 * the memory reader from PosCardReaderManager. Callers first store parameters with one of the init
 * methods, then call operateCard with a card type and an operation code from Content, and that
 * call reads the stored fields. Results come back as strings, either the hex of the card's reply
 * or a short status message. Every step is logged at error level.
 */
package com.android.utils;

import android.content.Context;
import android.util.Log;

import com.ixreno.pos.sdk.blereader.BLEReader;
import com.ixreno.pos.sdk.cardreader.PosCardReaderManager;
import com.ixreno.pos.sdk.cardreader.PosMemoryCardReaderBLE;
import com.ixreno.pos.sdk.utils.PosByteArray;
import com.ixreno.pos.sdk.utils.PosUtils;

import java.util.Arrays;

public class CardHelper {
    private Context context;

    /**
     * Operation parameters shared between the init methods and operateCard; each init method sets
     * only its own subset, so any field it does not touch keeps the value from an earlier call.
     */
    private int initialPosition = 0;
    /**
     * Default read length when initReadParam has not been called; with the default start of 0 it
     * passes the 256-byte bound checked in the read branch.
     */
    private int operaLenth = 255;
    private String newPwd;
    private String oldPwd;
    private String operaContent;

    public CardHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void initReadParam(int startPos, int len) {
        this.initialPosition = startPos;
        this.operaLenth = len;
    }

    /**
     * For a write, len is stored but not used by the write branch; the number of bytes written
     * comes from the hex length of writeContent.
     */
    public void initWriteParam(String oldPwd, int startPos, int len, String writeContent) {
        this.oldPwd = oldPwd;
        this.initialPosition = startPos;
        this.operaLenth = len;
        this.operaContent = writeContent;
    }

    /**
     * The APDU is kept as a hex string that may contain spaces; the CPU path strips them before
     * sending.
     */
    public void initWriteApduParam(String apduCmd) {
        this.operaContent = apduCmd;
    }

    public void initCheckPwdParam(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public void initUpdatePwdParam(String oldPwd, String newPwd) {
        this.oldPwd = oldPwd;
        this.newPwd = newPwd;
    }

    /**
     * Reset is checked before the card type, so OP_CARD_RESET resets the card for any cardType.
     * Type 5 sends the stored APDU, type 1 runs the SLE4442 branch chosen by op, and types 2 to 4
     * or unknown types return an empty string. For example, cardType 5 with OP_CARD_READ still
     * sends operaContent as an APDU.
     */
    public String operateCard(int cardType, int op) {
        if(op == Content.OP_CARD_RESET) {
            return ICC_Reset();
        }

        switch (cardType) {
            case 1:
                break;
            case 2:
            case 3:
            case 4:
                break;
            case 5:
                return operateCPU(op);
        }

        switch (cardType)
        {
            case 1:
                return operateSLE4442(op);
            case 2:
            case 3:
            case 4:
            case 5:
                break;
        }
        return "";
    }

    /**
     *   CPU卡
     * */

    public String operateCPU(String apdu) {
        logError("****** CPU ******");

        String sendData = apdu.replace(" ","");
        logError("T-->" + sendData);

        String retStr = "";
        byte[] _result = new byte[512];
        int nRet = BLEReader.getInstance().ICC_transmitApdu(PosUtils.stringToBcd(sendData), _result);
        if (nRet <= 0) {
            retStr = nRet+"";
            logError("C<-- send failed, rc="+nRet);
        } else {
            logError("C<-- " + PosUtils.bcdToString(_result,0,nRet));
            // The last two reply bytes are the status word, and 90 00 means success; both branches
            // only log, so the returned string does not depend on this check.
            if(_result[nRet-2] == (byte)0x90 && _result[nRet - 1] == 0x00) {
                /**
                 * 9000 操作成功
                 */
                logError("C<-- " + PosUtils.bcdToString(_result,0,nRet));
            } else {
                logError("C<-- " + PosUtils.bcdToString(_result,0,nRet));
            }
            retStr = PosUtils.bcdToString(_result,0,nRet);
        }

        return retStr;
    }

    /**
     * Same exchange as the public overload, but it sends the APDU stored by initWriteApduParam and
     * puts a Chinese success or failure prefix before the result.
     */
    private String operateCPU(int op) {
        logError("****** CPU ******");

        String sendData = operaContent.replace(" ","");
        logError("T-->" + sendData);

        String retStr = "";
        byte[] _result = new byte[512];
        int nRet = BLEReader.getInstance().ICC_transmitApdu(PosUtils.stringToBcd(sendData), _result);
        if (nRet <= 0) {
            retStr = "发送失败："+nRet;
            logError("C<-- send failed, rc="+nRet);
        } else {
            logError("C<-- " + PosUtils.bcdToString(_result,0,nRet));
            if(_result[nRet-2] == (byte)0x90 && _result[nRet - 1] == 0x00) {
                /**
                 * 9000 操作成功
                 */
                logError("C<-- " + PosUtils.bcdToString(_result,0,nRet));
            } else {
                logError("C<-- " + PosUtils.bcdToString(_result,0,nRet));
            }
            retStr = "发送成功："+PosUtils.bcdToString(_result,0,nRet);
        }

        return retStr;
    }

    /**
     * 4442卡
     * */

    private String operateSLE4442(int op) {
        String operResult = "";
        logError("****** SLE4442 ******");
        // A null reader means the device has no memory card reader, so nothing is opened and
        // nothing needs closing.
        PosMemoryCardReaderBLE r = PosCardReaderManager.getDefault(context).getMemoryCardReader();
        if(r == null) {
            return "Memory cardreader is not support!";
        } else {
            int status;
            try {
                status = r.status();
                logError("status:: " + (status == 0 ? "present" : "absent"));
                if (status == 0) {
                    PosByteArray resp= new PosByteArray();
                    int rc = r.open(PosMemoryCardReaderBLE.MEMORY_CARD_TYPE_SLE4442, resp);
                    logError("open:: "+(rc == 0 ? ("ok, RESP= "+ PosUtils.bytesToHexString(resp.buffer)) : ("fail"+String.format(" rc=0x%08X", rc))));
                    if(rc != 0) {
                        // After a failed open the reader is closed before the single retry, so the
                        // second open starts from a closed state.
                        r.close();
                        rc = r.open(PosMemoryCardReaderBLE.MEMORY_CARD_TYPE_SLE4442, resp);
                        logError("open again:: "+(rc == 0 ? ("ok, RESP= "+ PosUtils.bytesToHexString(resp.buffer)) : ("fail"+String.format(" rc=0x%08X", rc))));
                    }

                    if(rc != 0) {
                        return "open failed";
                    }

                    // Only a non-null open response is compared with the fixed four-byte value;
                    // when the buffer is null the card is accepted without this check.
                    if(resp.buffer != null && !Arrays.equals(resp.buffer, new byte[]{(byte) 0xa2, (byte) 0x13, (byte) 0x10, (byte) 0x91})) {
                        logError("not SLE4442 card.");
                        return "not SLE4442 card.";
                    }

                    switch (op) {
                        case Content.OP_CARD_READ:
                            // The card is addressed as 256 bytes; for example, start 250 with
                            // length 10 reaches 260 and is rejected by the second check.
                            if ((initialPosition < 0) || (operaLenth > 256)) {
                                return "起始地址错误！";
                            }
                            if (initialPosition + operaLenth > 256) {
                                return "操作长度超出限制！";
                            }
                            operResult = memory_read(r, null, initialPosition, operaLenth);
                            break;
                        case Content.OP_CARD_WRITE:
                            // Writing requires that the stored old PIN, given as hex, verify
                            // first; the write starts at initialPosition and logs the range, so 2
                            // bytes at position 32 log as 32~33.
                            byte[] pwd = PosUtils.hexStringToBytes(oldPwd);
                            int ret = r.verify(pwd);
                            logError("verify pin:: "+(ret == 0 ? "ok" : "fail"));
                            if (ret != 0) {
                                return "密码校验失败，无法写卡";
                            }
                            byte[] data = PosUtils.hexStringToBytes(operaContent);
                            ret = r.write(initialPosition, data);
                            logError("write::(" + initialPosition + "~" + (initialPosition + data.length - 1) + ") " + (ret == 0 ? "ok" : "fail"));
                            if (ret != 0) {
                                operResult = "写卡失败";
                            } else {
                                operResult = "写卡成功";
                            }
                            break;
                        case Content.OP_CARD_CHECKPIN:
                            PosByteArray retries = new PosByteArray();
                            // pac fills retries with the number of PIN attempts left before any
                            // verify is tried.
                            int ret2 = r.pac(retries);
                            // The leading zero digit is stripped from the hex, so "03" becomes "3"
                            // and "00" becomes "0".
                            String retriesLeft = PosUtils.bytesToHexString(retries.buffer).replaceFirst("^0", "");
                            logError("pac(left pin retry times):: " + (ret2 == 0 ? "ok, left= " + retriesLeft : "fail"));
                            if (ret2 != 0) {
                                return "获取密码校验剩余次数失败";
                            }
                            // The stripped hex is parsed as a decimal number; at zero no verify is
                            // tried, so the card is not presented with one more wrong PIN.
                            if (Integer.valueOf(retriesLeft) > 0) {
                                // Any exception from verify becomes a failure message here, so the
                                // retry count is still reported and the outer catch is not
                                // reached.
                                try {
                                    byte[] pwd2 = PosUtils.hexStringToBytes(oldPwd);
                                    int ret3 = r.verify(pwd2);
                                    logError("verify pin:: " + (ret3 == 0 ? "ok" : "fail"));
                                    if (ret3 != 0) {
                                        operResult = "密码校验失败，剩余校验次数" + retriesLeft;
                                    } else {
                                        operResult = "密码校验成功，剩余校验次数" + retriesLeft;
                                    }
                                } catch (Exception e) {
                                    operResult = "密码校验失败，剩余校验次数" + retriesLeft;
                                    logError("CHECKPIN ERROR " + e.getMessage());
                                }
                            } else {
                                operResult = "密码校验次数为0，请换卡。";
                            }
                            break;
                        case Content.OP_CARD_UPDATEPIN:
                            // The old PIN must verify before update will write newPwd.
                            int ret3 = r.verify(PosUtils.hexStringToBytes(oldPwd));
                            logError("verify pin:: "+(ret3 == 0 ? "ok" : "fail"));
                            if(ret3 != 0) {
                                return "密码校验失败，无法更新密码";
                            }
                            ret3 = r.update(PosUtils.hexStringToBytes(newPwd));
                            logError("update pin:: "+(ret3 == 0 ? "ok" : "fail"));
                            operResult = ret3 != 0 ? "更新密码失败" : "更新密码成功";
                            break;
                    }

                } else {
                    return "card status is absent";
                }

            } catch (Exception e) {
                logError("ERROR " + e.getMessage());
                e.printStackTrace();

            } finally {
                // Runs on every path once the reader exists, including the absent-card and
                // open-failure returns, so the reader is always closed at the end.
                int ret = r.close();
                logError("close:: "+(ret == 0 ? "ok" : "fail"));
            }
        }

        return operResult;
    }


    /**
     * The reader reports the reply length through the one-element len array; only that length is
     * checked, and a length of zero or less gives the failure message.
     */
    private String ICC_Reset() {
        byte[] resp = new byte[64];
        int[] len = {0};
        BLEReader.getInstance().ICC_Reset(resp, len);
        if(len[0] > 0) {
            logError("C<-- "+PosUtils.bcdToString(resp,0,len[0]));
            return PosUtils.bcdToString(resp,0,len[0]);
        } else {
            logError("C<-- error");
            return "复位失败";
        }
    }

    /**
     * Reads len bytes from pos and returns the hex prefixed by a Chinese label; desc only adds a
     * tag in the log and is left out when null. For example, pos 0 with len 16 logs the range
     * 0~15.
     */
    private String memory_read(PosMemoryCardReaderBLE r, String desc, int pos, int len) throws Exception {
        String ret;
        PosByteArray resp= new PosByteArray();
        int rc = r.read(pos, len, resp);
        if (rc != 0) {
            logError("read::" + (desc != null ? "[" + desc + "]" : "")
                    + "[" + pos + "~" + (pos + len - 1) + "] failed, rc=" + rc);
            ret =  "读卡失败";
        } else {
            String s = "读卡数据："+PosUtils.bytesToHexString(resp.buffer);
            ret = s;
            logError("read::" + (desc != null ? "[" + desc + "]" : "")
                    + "[" + pos + "~" + (pos + len - 1) + "] " + s);
        }
        return ret;
    }

    /**
     * Every message uses Android error level under the tag CardHelper, whether or not it reports a
     * failure.
     */
    private void logError(String str) {
        Log.e("CardHelper", str);
    }
}
