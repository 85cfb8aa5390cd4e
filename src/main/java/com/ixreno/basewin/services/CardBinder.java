/*
 * Exposes card reader operations to WebView JavaScript on top of the BLEReader and
 * PosCardReaderManager singletons. Each method fetches the ICC reader afresh and returns an error
 * code or null when it is absent. Detection first resets through BLEReader and checks the returned
 * card type, then opens or resets the ICC reader. openCPUAndDetect closes the reader, reopens it,
 * and polls the card on the calling thread until it finds one or the timeout passes; it reports
 * the outcome through OnDetectListener.
 */
package com.ixreno.basewin.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.ixreno.basewin.base.application.BaseService;
import com.ixreno.basewin.define.ApduResult;
import com.ixreno.basewin.interfaces.OnDetectListener;
import com.ixreno.pos.sdk.blereader.BLEReader;
import com.ixreno.pos.sdk.card.PosCardInfo;
import com.ixreno.pos.sdk.cardreader.PosCardReaderInfo;
import com.ixreno.pos.sdk.cardreader.PosCardReaderMacro;
import com.ixreno.pos.sdk.cardreader.PosCardReaderManager;
import com.ixreno.pos.sdk.cardreader.PosIccCardReaderBLE;
import com.ixreno.pos.sdk.utils.PosByteArray;

import java.sql.Date;
import java.util.List;

/******************************************
 * CardBinder - Card 的 Service 实现类
 * 
 ******************************************/
public class CardBinder extends BaseService {
    private String nowCardString = "";
    /**
     * Records the outcome of the latest isCardInster() call; the field and the method share this
     * name.
     */
    private boolean isCardInster = false;
    /**
     * Replaced by each openCPUAndDetect call, including with null.
     */
    private OnDetectListener callbacklistener = null;
    final byte slot = 0;

    /**
     * CardBinder 构造函数
     *
     * @param context 上下文对象
     */
    public CardBinder(Context context) {
        super();

        this.androidContext = context;
    }

    /**
     * 检测卡是否已经插卡
     *
     * @return true：已经插卡 false：插卡失败
     */
    @JavascriptInterface
    public boolean isCardInster() {
    	// Returns true only when both the RF reset and the reader open succeed; any failure clears
    	// isCardInster.
    	//先判断射频卡
    	int result = BLEReader.getInstance().ICC_Reset(null, null);
    	// Maps any of the six listed BLEReader type codes to 0 and every other return value to the
    	// not-found error code.
    	if(result != BLEReader.CARD_TYPE_UNKNOWN && result != BLEReader.CARD_TYPE_SLE4442 && result != BLEReader.CARD_TYPE_AT24C02
    			&& result != BLEReader.CARD_TYPE_AT88SC1608 && result != BLEReader.CARD_TYPE_AT88SC102 && result != BLEReader.CARD_TYPE_CPU)
        	result = PosCardReaderMacro.ERR_POSICCARDREADER_DETECT_CARD_NOT_FOUND;
        else
        	result = 0;
    	if(result != 0){
    		isCardInster = false;
    		return false;
    	}
    	
    	//再判断插卡
        PosIccCardReaderBLE iccCardReader = PosCardReaderManager.getDefault(null).getIccCardReader();
        if(iccCardReader == null){
        	isCardInster = false;
        	return false;
        }
        
		// A failed first open gets one close and one retry, and the retry's code decides the
		// result. When the first open succeeds, result keeps the 0 from the card type check.
		if(iccCardReader.open()!= 0){
			iccCardReader.close();
			result = iccCardReader.open();
		}
		if(result != 0){
			isCardInster = false;
			return false;
		}
		
		isCardInster = true;
        
        return true;
    }

    /**
     * 复位卡片
     *
     * @return 0：复位成功 其他：复位失败
     */
    @JavascriptInterface
    public int resetCard() {
        // Returns -1 when there is no reader, otherwise the reader's own reset code;
        // openCPUAndDetect treats only 0 as success.
        PosIccCardReaderBLE iccCardReader = PosCardReaderManager.getDefault(null).getIccCardReader();
        if(iccCardReader == null){
        	return -1;
        }
        return iccCardReader.reset();
    }

    /**
     * 获取卡信息（可获取1张卡信息）
     * @param index - PosCardInfo 结构体的个数，也是卡槽的个数，实际为1，即获取第1张卡的信息
     * @param cardInfo - 用来存放返回值
     * @return 0：成功  -1：cardInfo为null
     */
    @JavascriptInterface
    public int getCardInfo(int index, PosCardInfo cardInfo) {
    	// Error codes are -1 for a null cardInfo, -2 for no reader and -3 for no reader info.
    	// cardInfo is filled only on the 0 path.
    	if(cardInfo == null)
    		return -1;
    	PosIccCardReaderBLE iccCardReader = PosCardReaderManager.getDefault(null).getIccCardReader();
    	if(iccCardReader == null){
    		return -2;
    	}
    	PosCardReaderInfo readinfo = iccCardReader.getCardReaderInfo();
    	if(readinfo == null){
    		return -3;
    	}
    	
    	cardInfo.mCategory = readinfo.mCategory;
    	// Reader type 2 becomes card type 0, and any other value becomes 1. For example, a reader
    	// type of 3 gives mCardType 1.
    	if(readinfo.mCardType == 2)
    		cardInfo.mCardType = 0;
    	else
    		cardInfo.mCardType = 1;
    	cardInfo.mCardChannel = readinfo.mCardChannel;

    	// Copies into new arrays so cardInfo does not share byte storage with the reader info. A
    	// null source leaves the matching cardInfo field as it was.
    	if(readinfo.mSerialNum!= null){
    		cardInfo.mSerialNum = new byte[readinfo.mSerialNum.length];
    		System.arraycopy(readinfo.mSerialNum, 0, cardInfo.mSerialNum, 0, readinfo.mSerialNum.length);
    	}
    	if(readinfo.mAttribute!= null){
    		cardInfo.mAttribute = new byte[readinfo.mAttribute.length];
    		System.arraycopy(readinfo.mAttribute, 0, cardInfo.mAttribute, 0, readinfo.mAttribute.length);
    	}
    	
    	return 0;
    }

    /**
     * 获取卡信息（可获取1张卡信息）
     * @param list - 用来存放返回值
     * @return 0：成功  -1：list为null
     */
    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> list) {
    	if(list == null)
    		return -1;
    	PosCardInfo cardInfo = new PosCardInfo();
    	// Passes on getCardInfo's code unchanged, so -2 and -3 can come back here as well. The
    	// list grows by one entry only on 0.
    	int result = getCardInfo(0, cardInfo);
    	if(result == 0)
    		list.add(cardInfo);
    	
    	return result;
    }
    
    /**
     * 移除卡
     *
     * @return 0：移除卡成功
     */
    @JavascriptInterface
    public int removeCard() {
        // Returns -1 when there is no reader, otherwise the reader's close code.
        PosIccCardReaderBLE iccCardReader = PosCardReaderManager.getDefault(null).getIccCardReader();
        if(iccCardReader == null){
        	return -1;
        }
        return iccCardReader.close();
    }

    /**
     * 向卡片传递APDU并返回APDU
     *
     * @param sourceApdu 被传递的APDU
     * @return APDU 返回的APDU
     */
    @JavascriptInterface
    public ApduResult transmitApduToCard(byte[] sourceApdu) {
    	// Returns null for a null APDU, a missing reader or any nonzero transmit code. The caller
    	// cannot tell these cases apart.
    	if (sourceApdu == null) {
    		return null;
    	}
    	PosIccCardReaderBLE iccCardReader = PosCardReaderManager.getDefault(null).getIccCardReader();
        if(iccCardReader == null){
        	return null;
        }
        
    	// Starts empty; transmitApdu fills these with the response bytes and the status word.
    	PosByteArray outData = new PosByteArray();
    	PosByteArray outSw = new PosByteArray();
        int  result= iccCardReader.transmitApdu(sourceApdu, outData,outSw);
        if(result!=0)
        	return null;
        
    	ApduResult apduresult= new ApduResult(outData, outSw);
    	apduresult.setSw(outSw);
    	apduresult.setRep(outData);
        return apduresult;
    }
    
    /**
     * 掉电并打开CPU，进行卡片检测，都成功认为是射频CPU，失败则没有卡或者卡不符合规范
     *
     * @param timeout 检测的超时时间ms
     * @return void
     */
    @JavascriptInterface
    public void openCPUAndDetect(long timeout, OnDetectListener listener) {
    	callbacklistener = listener;
    	// Closes any open session first, so the open call below starts from a closed reader.
    	removeCard();
    	
    	PosIccCardReaderBLE iccCardReader = PosCardReaderManager.getDefault(null).getIccCardReader();
        if(iccCardReader == null){
        	if(listener!= null)
        		listener.onError(-1, "get IccCardReader failed");
        	return;
        }
        
        if(iccCardReader.open()!= 0){
        	if(listener!= null)
        		listener.onError(-2, "open IccCardReader failed");
        	return;
        }
        
        // Marks the start of the polling loop; elapsed time is measured against this point.
        Date begintime = new Date(System.currentTimeMillis());
		while(true){
        	//先判断射频卡
        	int result = BLEReader.getInstance().ICC_Reset(null, null);
        	if(result != BLEReader.CARD_TYPE_UNKNOWN && result != BLEReader.CARD_TYPE_SLE4442 && result != BLEReader.CARD_TYPE_AT24C02
        			&& result != BLEReader.CARD_TYPE_AT88SC1608 && result != BLEReader.CARD_TYPE_AT88SC102 && result != BLEReader.CARD_TYPE_CPU)
            	result = PosCardReaderMacro.ERR_POSICCARDREADER_DETECT_CARD_NOT_FOUND;
            else
            	result = 0;
        	// A recognised card type ends the loop, whether the following ICC reset succeeds
        	// (onSuccess(0)) or fails (onError(2)).
        	if(result == 0){
        		if(resetCard() == 0){
        			if(listener != null)
						listener.onSuccess(0);
        		}
				else{
					if(listener != null)
						listener.onError(2, "Find card error, reset failed");
				}
        		break;
        	}
        	
        	// Waits 100 ms between polls; an interrupt is printed and the loop carries on.
        	try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	Date endtime = new Date(System.currentTimeMillis());
            // The timeout is checked only after a failed poll and the sleep, so at least one poll
            // always runs. With a timeout of 0, the first poll fails, about 100 ms pass, 100 > 0
            // holds, and onError(1) fires.
            if(endtime.getTime() - begintime.getTime()>timeout){
            	if(listener!= null)
            		listener.onError(1, "Find card timeout");
            	break;
            }
        }
    }
    
    /**
     * 设置指定地址的RF寄存器的值
     *
     * @param addr 被写入的地址
     * @param value 被写入的RF寄存器的值
     * @return void
     */
    @JavascriptInterface
    public void setRFRegister(int addr, int value) {
    }
    
    /**
     * Returns true on every call without touching the reader.
     */
    public boolean selectCpu(){
    	return true;
    }
    
}
