/*
 * Runs wallet operations on a card by pairing card commands sent through DL_CPU_Command.SendComm
 * with MAC requests to the xfDebitGenMac operation of a SOAP service. purchase and load each
 * verify a PIN, send an initialisation command through initPurchase, and build session data from
 * the card's reply. They then get MACs from the service and finish on the card, comparing a card
 * MAC with a service MAC. Results are two-element arrays: the code treats "AA" in slot 0 as
 * success and sets "55" on failure, with a message in slot 1.
 */
package com.android.xf;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DL_CPU_SaleExec {
	/**
	 * Each method overwrites this just before calling SendComm, so it only reflects the most
	 * recent command.
	 */
	private String m_comm;
	
	/**
	 * SOAP endpoint used by every service call in this class, built from the base address in
	 * DL_CPU_Command.
	 */
	public static final String WSDL_URI = DL_CPU_Command.ENCRYPTOR_BASE + "/service/cardEncryptor?wsdl";
	public static final String WSDL_URI2 = "http://10.0.97.22:80/xfWebService.asmx?wsdl";
	public static final String namespace = "http://service.encryptor.example/";
	/**
	 * These three values are sent as the first three properties of every xfDebitGenMac request.
	 */
	public static final String pSysCode = "SHSB";
	public static final String pUserCode = "demo_user";
	public static final String pPassWord = "YOUR_PASSWORD";
	// 扣款初始化 type : 1 灌值 2 消费
	
	private String[] initPurchase(String TLV, int type) throws Exception {
		// Callers pass "01" + TLV + G_Terminate, so TLV and G_Terminate together must be 20
		// characters; any other length returns "55" without touching the card.
		String[] dResult = new String[2];
		String tmp;
		if (TLV.length() != 22) {
			dResult[0] = "55";
			dResult[1] = "Load Cmd Len Erro";
			return dResult;
		}
		// Type 1 yields digit 0 and type 2 yields digit 1, so a purchase sends "805001020b" + TLV
		// and a load sends "805000020b" + TLV.
		tmp = Integer.toString(type - 1);
		m_comm = "80500"+ tmp+ "020b" + TLV;
		dResult = DL_CPU_Command.SendComm(0, m_comm);
		return dResult;
	}

	// 电子钱包消费
	public String[] purchase(String TLV) throws Exception {
		String tmp;
		String cardRandom;
		String cardSeq;
		String sessionTail;
		String[] dResult = new String[2];
		// The PIN check uses key number "00" and a fixed 16-character value; any reply other than
		// "AA" aborts before initialisation.
		String[] pinResult=verifyPIN("00","0000000000000000");
		if(!"AA".equalsIgnoreCase(pinResult[0])){	
			pinResult[0] = "55";
			pinResult[1] = "Pin Error";
			return pinResult;
		}
		DL_CPU_Command pBOC = DL_CPU_Command.getInstance();
		
		String[] result = new String[2];
		tmp = "01" + TLV + pBOC.G_Terminate;
		result = initPurchase(tmp,2);
	
		if (!"AA".equalsIgnoreCase(result[0])) {
			result[0] = "55";
			result[1] = "Load Init Error";
			return result;
		}
		// The session string is 8 characters from offset 22, 4 from offset 8 and the fixed tail,
		// 16 in all; a reply shorter than 30 characters throws StringIndexOutOfBoundsException.
		cardRandom = result[1].substring(22, 30);
		cardSeq = result[1].substring(8, 12);
		sessionTail = "0001";
		String pSession = cardRandom + cardSeq + sessionTail;
		
             
		// 申请Mac1
		
		Date now=new Date();
		SimpleDateFormat sdft=new SimpleDateFormat("yyyyMMddHHmmss");
		// One timestamp is formatted once and reused in the MAC data and in the debit command, so
		// the card and the service see the same 14 digits.
		String nowDate=sdft.format(now);
		tmp = TLV + "06" + pBOC.G_Terminate+nowDate;
		SoapObject rpc = new SoapObject(namespace,
				"xfDebitGenMac");
		rpc.addProperty("pSysCode", pSysCode);
		rpc.addProperty("pUserCode", pUserCode);
		rpc.addProperty("pPassWord", pPassWord);
		rpc.addProperty("pKid", pBOC.ACCOUNT_DEBITPURCHASE_KEYID);		
		rpc.addProperty("pDvsfData",pBOC.G_Apply );		
		rpc.addProperty("pSessionData", pSession);
		// The length is counted in hex characters, not bytes.
		rpc.addProperty("iMacDataLen",  tmp.length());
		rpc.addProperty("pMacData", tmp);
		rpc.addProperty("pRandom", "0000000000000000");
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER12);
		envelope.bodyOut = rpc;
		envelope.dotNet = false;
		HttpTransportSE ht = new HttpTransportSE(WSDL_URI);		
		// Transport and SOAP errors are not caught here and propagate to the caller through the
		// throws clause.
		ht.call(null, envelope);
		
		// Element 0 of the response is read as the MAC and element 1 as a return code; a response
		// that is not a Vector throws ClassCastException.
		Vector retObject = (Vector) envelope.getResponse();
		if (retObject == null) {
			result[0] = "55";
			result[1] = "xfDebitGenMac error";
			return result;
		}
		
		// 返回码只做数字校验
		String retCodeStr = retObject.get(1).toString();
		// The parsed value is discarded: any numeric code passes, while a non-numeric one throws
		// NumberFormatException out of the method.
		Integer.parseInt(retCodeStr);
		
		// Debit command: header and "000f", then "00000001", the shared timestamp and the service
		// MAC.
		m_comm = "805401"+ "000f" + "00000001" +nowDate+ retObject.get(0).toString();

		android.util.Log.i("测试","purchase: "+m_comm);
		
		dResult = DL_CPU_Command.SendComm(0, m_comm);
		// Only a "55" reply stops here; any other status is treated as a reply long enough to
		// slice.
		if ("55".equalsIgnoreCase(dResult[0])) {
			return dResult;
		}else{
			
			// Characters 8 to 16 of the card reply are checked against a second service MAC
			// computed over TLV alone with the same session data.
			String pMac2 = dResult[1].substring(8,16);
			SoapObject rpc2 = new SoapObject(namespace,
					"xfDebitGenMac");
			rpc2.addProperty("pSysCode", pSysCode);
			rpc2.addProperty("pUserCode", pUserCode);
			rpc2.addProperty("pPassWord", pPassWord);
			rpc2.addProperty("pKid", pBOC.ACCOUNT_DEBITPURCHASE_KEYID);		
			rpc2.addProperty("pDvsfData",pBOC.G_Apply );		
			rpc2.addProperty("pSessionData", pSession);
			rpc2.addProperty("iMacDataLen",  TLV.length());
			rpc2.addProperty("pMacData", TLV);
			rpc2.addProperty("pRandom", "0000000000000000");
			SoapSerializationEnvelope envelope2 = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope2.bodyOut = rpc2;
			envelope2.dotNet = false;
			HttpTransportSE ht2 = new HttpTransportSE(WSDL_URI);		
			ht2.call(null, envelope2);
			
			Vector retObject2 = (Vector) envelope2.getResponse();
			
			if (retObject2 == null) {
				dResult[0] = "55";
				dResult[1] = "xfDebitGenMac error";
				return dResult;
			}
			String retCodeStr2 = retObject2.get(1).toString();
			Integer.parseInt(retCodeStr2);
			String retmac2 = retObject2.get(0).toString();
			// A case-insensitive match gives "AA" with an empty message.
			if(!retmac2.equalsIgnoreCase(pMac2)){
				dResult[0] = "55";
				dResult[1] = "Mac2 error";
				return dResult;
			}else{
				dResult[0] = "AA";
				dResult[1] ="";
				return dResult;
			}
			
		}	
		
	}

	// 电子钱包灌值
	public String[] load(String TLV) throws Exception {
		String cardRandom;
		String cardSeq;
		String sessionTail;
		String tmp;
		String[] pinResult=verifyPIN("00","0000000000000000");
		if(!"AA".equalsIgnoreCase(pinResult[0])){	
			pinResult[0] = "55";
			pinResult[1] = "verifyPIN error";
			return pinResult;
		}
		DL_CPU_Command pBOC = DL_CPU_Command.getInstance();
		String[] result = new String[2];
		tmp = "01" + TLV + pBOC.G_Terminate;
		// Type 1 selects the load form of the initialisation command.
		result = initPurchase(tmp,1);
		if (!"AA".equalsIgnoreCase(result[0])) {
			result[0] = "55";
			result[1] = "load failed";
			return result;
		}
		
		// Load reply offsets differ from purchase: random at 16 to 24, card MAC at 24 to 32, and
		// the first 8 characters start the MAC1 data ahead of TLV and a fixed suffix.
		cardRandom = result[1].substring(16, 24);
		cardSeq = result[1].substring(8, 12);
		sessionTail = "8000";
		String pSession = cardRandom + cardSeq + sessionTail;
		String mac1 = result[1].substring(24, 32);
		tmp = result[1].substring(0, 8) + TLV + "02000000000001";
		
		Date now=new Date();
		SimpleDateFormat sdft=new SimpleDateFormat("yyyyMMddHHmmss");
		String nowDate=sdft.format(now);
		
		// loadData is only sent in the second service request, after the card MAC has matched.
		String loadData = TLV + "02" + pBOC.G_Terminate+nowDate;
		SoapObject rpc = new SoapObject(namespace,
				"xfDebitGenMac");
		rpc.addProperty("pSysCode", pSysCode);
		rpc.addProperty("pUserCode", pUserCode);
		rpc.addProperty("pPassWord", pPassWord);
		rpc.addProperty("pKid", pBOC.ACCOUNT_CREDITLOAD_KEYID);
		rpc.addProperty("pDvsfData", pBOC.G_Apply);
		rpc.addProperty("pSessionData", pSession);
		rpc.addProperty("iMacDataLen", tmp.length());
		rpc.addProperty("pMacData", tmp);
		rpc.addProperty("pRandom", "0000000000000000");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER12);
		envelope.bodyOut = rpc;
		envelope.dotNet = false;
		HttpTransportSE ht = new HttpTransportSE(WSDL_URI);
		ht.call(null, envelope);

		Vector retObject = (Vector) envelope.getResponse();
		if (retObject == null) {
			result[0] = "55";
			result[1] = "xfDebitGenMac error";
			return result;
		}

		// 返回码只做数字校验
		String retCodeStr = retObject.get(1).toString();
		Integer.parseInt(retCodeStr);
		
		String rmac1= retObject.get(0).toString();
		// A mismatch returns "MAC1 ERROR" and no credit command reaches the card.
		if(!rmac1.equalsIgnoreCase(mac1)){
			result[0] = "55";
			result[1] = "MAC1 ERROR";
			return result;
		}else{
			
			SoapObject rpc1 = new SoapObject(namespace,
					"xfDebitGenMac");
			rpc1.addProperty("pSysCode", pSysCode);
			rpc1.addProperty("pUserCode", pUserCode);
			rpc1.addProperty("pPassWord", pPassWord);
			rpc1.addProperty("pKid", pBOC.ACCOUNT_CREDITLOAD_KEYID);
			rpc1.addProperty("pDvsfData", pBOC.G_Apply);
			rpc1.addProperty("pSessionData", pSession);
			rpc1.addProperty("iMacDataLen", loadData.length());
			rpc1.addProperty("pMacData", loadData);
			rpc1.addProperty("pRandom", "0000000000000000");
			SoapSerializationEnvelope envelope1 = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope1.bodyOut = rpc1;
			envelope1.dotNet = false;
			HttpTransportSE ht1 = new HttpTransportSE(WSDL_URI);
			
				ht1.call(null, envelope1);
				
			Vector retObject2 = (Vector) envelope1.getResponse();
			if (retObject2 == null) {
				result[0] = "55";
				result[1] = "xfDebitGenMac error";
				return result;
			}
			String retCodeStr2 = retObject2.get(1).toString();
			Integer.parseInt(retCodeStr2);
			
			String mac2= retObject2.get(0).toString();
			    
			android.util.Log.i("测试mac1","load: "+pBOC.G_Apply+"--"+pSession+"--"+loadData.length()+"--"+loadData
					+"---"+pBOC.ACCOUNT_CREDITLOAD_KEYID+"---"+mac2);
			 
			 // The credit command ends with the shared timestamp and mac2; the card's reply is
			 // returned without further checking.
			 m_comm = "805200" + "000b" +nowDate+ mac2;
			
			result = DL_CPU_Command.SendComm(0, m_comm);
			
			android.util.Log.i("测试mac","load: "+result[1]+"--"+m_comm);
			return result;
			
		}
	}

	// 读余额
	public String[] balance() throws Exception {
		// Sends a fixed command that takes no input and returns the card reply unchanged.
		m_comm = "805c000204";
		return DL_CPU_Command.SendComm(0, m_comm);
	}
	
	public  String[] verifyPIN(String key_Number,String ranNum) throws Exception
    {
        
        // For the 16-character value used above, the byte count is 16 / 2 = 8, converted by
        // CodeFormat.Integer2HexStr before ranNum is appended.
        m_comm = "002000" + key_Number + CodeFormat.Integer2HexStr(ranNum.length() / 2) + ranNum;
        return DL_CPU_Command.SendComm(0, m_comm);
    }
}
