package com.android.xf;

import android.text.TextUtils;
import android.util.Log;

import com.android.utils.CardHelper;
import com.android.utils.NetCheckUtil;
import com.zalvitra.blecardsdk.BleReader;
import com.google.gson.Gson;
import com.landenix.Reader;
import com.valteren.bluetoothlesdk.PlkBleService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Eager singleton: the constructor is private, so dl_cpu_command is the only instance, and calls
 * made through dl_cpu_command and through this reach the same public fields. That is what lets
 * VerifyCard, called on dl_cpu_command, fill the ACCOUNT_UploadEXTER_KEYID that the same job then
 * reads unqualified when it calls Exterauth.
 */
public class DL_CPU_Command {

	private static DL_CPU_Command dl_cpu_command = new DL_CPU_Command();

	private DL_CPU_Command() {
	}

	/**
	 * Returns the shared instance, so every caller gets the same object and therefore the same
	 * G_Serial, key indexes and scratch buffers.
	 */
	public static DL_CPU_Command getInstance() {
		return dl_cpu_command;
	}

	/**
	 * One of four reader kinds. After only() has run, at most one of these static fields is
	 * non-null, and SendComm tries them in the order bleReader, myReader, plkBleService,
	 * cardHelper. Because they are static, the chosen reader stays selected after its job ends,
	 * until the next only() call.
	 */
	private static Reader myReader;

	private static BleReader bleReader;

	private static PlkBleService plkBleService;

	private static CardHelper cardHelper;

	//each job keeps only the reader it was given, so SendComm reaches no reader of an earlier job
	private static <T> T only(T reader) {
		// All four are cleared before the caller stores the returned value into its own field, so
		// the job ends with exactly its reader set. The argument comes back unchanged, including
		// null, which leaves no reader and makes SendComm answer Comm error.
		myReader = null;
		bleReader = null;
		plkBleService = null;
		cardHelper = null;
		return reader;
	}

    //网络超时
    private static final int TIMEOUT = 7000;

    //encryptor service: the system property xf.encryptor.base points it at another host
    public static final String ENCRYPTOR_BASE = System.getProperty("xf.encryptor.base", "http://203.0.113.10");

    /**
     * Leading ten characters of every ACCOUNT_* key index built in VerifyCard.
     */
    public static final String _COMPANYCODE = "0000795001";

    //加密服务账号
    private static final String _SYSCODE = "YOUR_SYS_CODE";
    /**
     * _SYSCODE, _USERCODE and _PASSWORD go into every xfExtAuth and xfWriteCalMac request as
     * pSysCode, pUserCode and pPassWord.
     */
    private static final String _USERCODE = "YOUR_USER_CODE";
    private static final String _PASSWORD = "YOUR_PASSWORD";

	public static final String _RechargeSafe_KEYID = "00000000000";//充值安全密钥索引

	public String Kid;				//密钥索引
	public String Auth;				//密钥认证系数
	/**
	 * WriteLongFile and WriteLongFile1 overwrite AuthDown with their _getChallengeNet argument at
	 * the start of each call, and every write job in this class passes an empty string there.
	 */
	public String AuthDown;			//密钥认证系数(传控制码)
	public String AuthUp;

    /**
     * Suffix of ACCOUNT_UploadEXTER_KEYID, which is the key index that every Exterauth call in
     * this class uses.
     */
    public static final String _UploadEXTER_KEYID = "01000000000";//用户卡外部认证密钥索引

	/**
	 * Filled by VerifyCard and null until then, so Exterauth must follow a successful VerifyCard
	 * in the same job.
	 */
	public  String ACCOUNT_UploadEXTER_KEYID;

    public static final String _DownloadEXTER_KEYID = "01000000001";//控制卡外部认证密钥索引

	public  String ACCOUNT_DownloadEXTER_KEYID;

    public static final String _INTER_KEYID = "01000000002";//用户卡0C下载外部认证KEY索引

	public  String ACCOUNT_INTER_KEYID;

	public static final String _Safe_KeyID = "00300000002";//用户卡安失效MAC计算密钥索引

	/**
	 * Filled by VerifyCard and sent as pKid by WriteBin's MAC branch, so any write with FileType
	 * A8 needs VerifyCard first.
	 */
	public  String ACCOUNT_Safe_KeyID;

	public static final String _CREDITLOAD_KEYID = "00300000000";//值加载

	public  String ACCOUNT_CREDITLOAD_KEYID;

	public static final String _DEBITPURCHASE_KEYID = "00300000001";//值消费

	public  String ACCOUNT_DEBITPURCHASE_KEYID;

	//文件相关
	public String P1P2;    		 //P1P2：文件标识与偏移
	/**
	 * Two hex characters that ReadBin sends as the expected length. WriteBin ignores this field
	 * and computes its own length byte from the data, so setting Length before a write has no
	 * effect on the command.
	 */
	public String Length;    		 //读写长度
	private static final int FILE_READMAX_INT = 128;		 //每次读取文件的最大长度
	/**
	 * 0x80 is 128, the hex form of FILE_READMAX_INT, so the two must change together; the write
	 * pair below follows the same rule.
	 */
	private static final String FILE_READMAX_CHAR = "80";	 //每次读取文件的最大长度
	/**
	 * Chooses WriteBin's branch: hex 28 sends a plain UPDATE BINARY, and A8 adds a MAC from the
	 * encryptor. WriteLongFile and WriteLongFile1 set it before each chunk, so it is never left
	 * stale within a multi-chunk write.
	 */
	public String FileType; 		 //写文件类型
	public String FName;    		 //写文件名称
	private static final int FILE_WRITEMAX_INT = 128;		 //每次写文件的最大长度
	private static final String FILE_WRITEMAX_CHAR = "80";   //每次写文件的最大长度

	/**
	 * Hex characters 10-26 of the reset answer (bytes 5-12), set only by the readCpuCard
	 * overloads; safeCheck reads its characters 10-16.
	 */
	public String G_Serial;			//用户卡序列号
	/**
	 * Hex characters 24-40 of the file that VerifyCard reads. It is sent as pDvsfData on every
	 * encryptor request and mixed into safeCheck's key.
	 */
	public String G_Apply;			//应用序列号
	/**
	 * One byte (two hex characters) from VerifyCard, rendered as three decimal digits inside every
	 * ACCOUNT_* index.
	 */
	public String G_Version;		//版本号

	public String G_SafeCode;		//金融安全码
	public String G_Terminate = "000000000001";		//终端机号

	//ALL
	String m_comm = "";
	/**
	 * m_comm and m_resp are scratch buffers shared by all methods. Nested calls overwrite m_comm
	 * (VerifyCard's Select and ReadBin both do), which is why each job reloads it from result[1]
	 * just before slicing it.
	 */
	String m_resp = "";

	/**
	 * 验证卡片，并获取相应的密钥索引
	 */
	public String[] VerifyCard(String cardType) throws Exception {
		// Mode 2 selects by DF name, and the five-character name passes Select's 5-16 length
		// check. A failure returns a fixed text, so the card's status word is not passed on.
		String[] result = Select(2, "XFGAS");
		if (!result[0].equalsIgnoreCase("AA"))
			return new String[]{"55", "Failed To Select Directory"};

		// READ BINARY of 0x1E = 30 bytes, i.e. 60 hex characters. That covers every substring
		// below, whose highest end index is 40.
		P1P2 = "9500";
		Length = "1E";
		result = ReadBin();
		if (!result[0].equalsIgnoreCase("AA"))
			return result;

		// Byte 8 is taken as the card type, byte 9 as the version and bytes 12-19 as the
		// application serial (character pairs 16-18, 18-20 and 24-40).
		String _cardtype = result[1].substring(16, 18);
		G_Apply = result[1].substring(24, 40);
		G_Version = result[1].substring(18, 20);

		// The six indexes share _COMPANYCODE and the version digits and differ only in their fixed
		// suffix. All are rebuilt here before the type check, so a card of the wrong type still
		// leaves them set from its own version.
		ACCOUNT_INTER_KEYID = _COMPANYCODE +
				CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(G_Version), 3) + _INTER_KEYID;

		ACCOUNT_UploadEXTER_KEYID = _COMPANYCODE +
				CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(G_Version), 3) + _UploadEXTER_KEYID;

		ACCOUNT_DownloadEXTER_KEYID = _COMPANYCODE +
				CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(G_Version), 3) + _DownloadEXTER_KEYID;

		ACCOUNT_Safe_KeyID = _COMPANYCODE +
				CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(G_Version), 3) + _Safe_KeyID;

		ACCOUNT_CREDITLOAD_KEYID = _COMPANYCODE +
				CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(G_Version), 3) + _CREDITLOAD_KEYID;

		ACCOUNT_DEBITPURCHASE_KEYID = _COMPANYCODE +
				CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(G_Version), 3) + _DEBITPURCHASE_KEYID;

		// Callers pass 40 from the user-card jobs, 60 from the _Setting methods, 50 from
		// readCpuCard_Collect and 70 from writeCpuCard_transCard. The comparison ignores letter
		// case.
		if (!_cardtype.equalsIgnoreCase(cardType))
			return new String[]{"55", "Check Card Failed"};
		return new String[]{"AA", "Check Card Suc"};
	}

	/**
	 * Sends GET CHALLENGE (CLA 00, INS 84, P1 P2 00 00) with Le taken from _Byte_Long. Exterauth
	 * asks for 8 bytes and WriteBin's MAC branch for 4; on success, result[1] holds the random
	 * bytes in hex.
	 */
	public String[] GetChallenge(int _Byte_Long) throws Exception {
		//取随机数
		m_comm = "";
		m_comm = "00840000" + CodeFormat.Integer2HexStr(_Byte_Long);
		return this.SendComm(0x00, m_comm);
	}

	/**
	 * Builds the P1 P2, Lc and data of a SELECT for one of three modes, prefixes CLA 00 and INS
	 * a4, and sends it. A length error returns 55 without touching the card. Modes 2 and 3 send
	 * the name as hex of its characters, so a 5-character name becomes 10 hex characters of data.
	 */
	public String[] Select(int _Mode,String _FName) throws Exception {
		
        /*
        _Mode模式：
        ---1 文件标识(最长4个字符)
        ---2 DF名称(长度5-16)
        ---3 名称(长度5-16)
        */
		
		String result[] = new String[2];
		m_comm = "";
		
		// 文件名称长度
		int len = _FName.length();
		
		// Each case appends only its own P1 P2, Lc and data; the CLA/INS prefix is added after the
		// switch so that all modes share it.
		switch(_Mode) {
		case 1 :
			{
				// 长度的合法性判断
				if(len > 4) {
					result[0] = "55";
					result[1] = "File Len Err_1";
					return result;
				}
				// 帧联合：P1,P2
				m_comm += "0000";	// P1:select file by file id
				// Mode 1 fixes Lc at 02 for a two-byte file identifier and pads shorter
				// identifiers with addZeroString.
				m_comm += "02";
				m_comm += CodeFormat.addZeroString(_FName, 2);
			}
			break;
		case 2 :
			{
				// 长度的合法性判断
				if(len < 5 || len > 16) {
					result[0] = "55";
					result[1] = "File Len Err_2";
					return result;
				}
				// 帧联合：P1,P2
				m_comm += "0400";	// P1:select file by DF name
				// Lc is the name's character count, which equals the byte count of the hex data
				// only while every character fits in one byte. Mode 3 differs from mode 2 only in
				// P2 02.
				m_comm += CodeFormat.Integer2HexStr(_FName.length());
				m_comm += CodeFormat.convertStringToHex(_FName);
			}
			break;
		case 3 :
			{
				// 长度的合法性判断
				if(len < 5 || len > 16) {
					result[0] = "55";
					result[1] = "File Len Err_3";
					return result;
				}
				// 帧联合：P1,P2
				m_comm += "0402";	// P1:select file by DF name
				m_comm += CodeFormat.Integer2HexStr(_FName.length());
				m_comm += CodeFormat.convertStringToHex(_FName);			
			}
			break;
			// An unknown mode appends nothing, so only the four characters 00a4 are sent.
			default:
				break;
		}

        m_comm = "00a4" + m_comm;
        return this.SendComm(0x00, m_comm);
	}
	
	/**
	 * Sends one hex APDU through the active reader and folds the answer into {AA, data without
	 * status} or {55, reason or status word}. It is static and uses only the static reader fields,
	 * so it works from any caller once only() has chosen a reader; slot matters only to Reader.
	 */
	public static String[] SendComm(int slot, String m_send) throws Exception {

		//res :AA表示成功 55表示失败
		String[] result = new String[2];

		Write_Log.writeComLog("下发命令：" + slot + "----" + m_send);

		//返回的信息
		String comBack = "";

		//蓝牙读卡器
		if (bleReader != null) {
			// BleReader works on byte arrays, so the command is converted to bytes and the reply
			// back to hex; the other three readers take and return hex strings.
			comBack = CodeFormat.byteArr2HexStr(bleReader.transmit(CodeFormat.hexStr2ByteArr(m_send)));
		}
		//Reader
		else if (myReader != null) {
			comBack = myReader.smartCardCommand(slot, m_send);
		}
		//PlkBleService
		else if (plkBleService != null) {
			comBack = plkBleService.transmitDataSync(m_send);
		}
		//CardHelper
		else if (cardHelper != null) {
			comBack = cardHelper.operateCPU(m_send);
		} else {
			// With no reader selected, the empty answer fails the length test below and yields
			// Comm error.
			comBack = "";
		}

		//无效
		if (comBack.length() < 4) {
			// An answer under four characters cannot hold the two-byte status word that every
			// later step reads.
			result[0] = "55";
			result[1] = "Comm error";
			return result;
		}

		//失败
		if (comBack.contains("failed")) {
			// Some readers answer with error text instead of hex, and any answer containing failed
			// is passed back unchanged as the reason.
			result[0] = "55";
			result[1] = comBack;
			return result;
		}

		// The last four hex characters are SW1 SW2. For example, a reply ending in 9000 gives
		// nStatus 0x9000, and everything before those four characters is data.
		String revStatus = comBack.substring(comBack.length() - 4);
        int nStatus = CodeFormat.hexStr2Int(revStatus);

		//61开头，取剩余响应数据
		if ((nStatus & 0xFF00) == 0x6100) {
			// SW1 61 means the card has more response data waiting, and SW2 gives its length, used
			// as Le of GET RESPONSE (00 C0 00 00). Example: status 6112 leads to Le 0x12, eighteen
			// bytes.
			String getResponse = "00C00000" + CodeFormat.Integer2HexStr((nStatus & 0x00FF));

			// BleReader fetches the remainder here and judges it directly. The other readers
			// recurse into SendComm, so a further 61xx from them is followed again.
			if (bleReader != null) {
				comBack = CodeFormat.byteArr2HexStr(bleReader.transmit(CodeFormat.hexStr2ByteArr(getResponse)));
			} else {
				return SendComm(slot, getResponse);
			}

			revStatus = comBack.substring(comBack.length() - 4);
            nStatus = CodeFormat.hexStr2Int(revStatus);

            // Only SW1 is compared, so any 90xx status counts as success, not just 9000.
            if ((nStatus & 0xFF00) == 0x9000) {
				String _dataBuff = comBack.substring(0, comBack.length() - 4);
				result[0] = "AA";
				result[1] = _dataBuff;
				return result;
			} else {
				result[0] = "55";
				result[1] = revStatus;
				return result;
			}
		}

		//90开头，成功
		if ((nStatus & 0xFF00) == 0x9000) {
			String _dataBuff = comBack.substring(0, comBack.length() - 4);
			result[0] = "AA";
			result[1] = _dataBuff;
			return result;
		}

		// Every other status word, such as a file or authentication error, is returned as the
		// failure text so that callers can log it.
		result[0] = "55";
		result[1] = revStatus;
		return result;
	}

	//内部认证
	public String[] Interauth(String _Auth,String _KEYID, int rs) throws Exception {

        m_comm = "";
        m_comm =  "0088";
        // Builds INTERNAL AUTHENTICATE (INS 88). rs 1, 2 or 3 appends P1 00, 01 or 02, and any
        // other rs appends no P1 byte at all. Lc is the byte count of _Auth, half its hex length,
        // so a 16-character _Auth gives 8.
        if(rs == 1)
        {
            m_comm += "00";
        }
        else if (rs == 2)
        {
            m_comm += "01";
        }
        else if (rs == 3)
        {
            m_comm += "02";
        }
        m_comm += _KEYID;//密钥索引
        m_comm += CodeFormat.Integer2HexStr(_Auth.length()/2);//密钥系数长度
        m_comm += _Auth;//密钥系数
        // The finished command is prefixed with 08 and with its own byte length, which is computed
        // from m_comm before the prefix is added.
        m_comm = "08" + CodeFormat.Integer2HexStr(m_comm.length() / 2) + m_comm;

		return this.SendComm(0x00, m_comm);
	}

	//外部认证，认证数据由加密服务根据随机数计算
	public String[] Exterauth(String _Safe, String _Kid) throws Exception
	{
		// Runs three steps: GET CHALLENGE, the encryptor call and EXTERNAL AUTHENTICATE. No other
		// command is sent to the card between the challenge and the final command, so the
		// cryptogram is computed over the random that the card has just issued.
		String result[] = new String[2];

		m_comm = "";
		m_resp = "";

		String _Random_8 = "";

		// Asks for 8 random bytes, which come back as 16 hex characters in resultRandom[1].
		String[] resultRandom = GetChallenge(8);

		if (!resultRandom[0].equalsIgnoreCase("AA")) {
			result[0] = "55";
			result[1] = "Exterauth_" + resultRandom[1];
			return result;
		}

		_Random_8 = resultRandom[1];

		// Every path through the loop body returns or throws, so the loop runs exactly once.
		while(true)
		{
			// The xfExtAuth request carries the service account, the key index _Kid, the
			// application serial G_Apply and the card's random. VerifyCard must have run first so
			// that G_Apply and _Kid are filled.
			SoapObject User = new SoapObject("http://service.vendor.example/", "xfExtAuth"); 
			User.addProperty("pSysCode",_SYSCODE);
			User.addProperty("pUserCode", _USERCODE);  
			User.addProperty("pPassWord", _PASSWORD);
			User.addProperty("pKid", _Kid);
			User.addProperty("pDvsfData", G_Apply);
			User.addProperty("pRandom",_Random_8);
			
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			soapEnvelope.bodyOut = User;
	        soapEnvelope.dotNet = false;     
	        // The transport gives up after TIMEOUT milliseconds. Its endpoint is ENCRYPTOR_BASE
	        // plus the service path, so setting the system property moves every encryptor call in
	        // this class at once.
	        HttpTransportSE transport = new HttpTransportSE(ENCRYPTOR_BASE + "/service/encryptor?wsdl", TIMEOUT);
	        try {
	        	// An exception whose message contains timeout returns 57. Any other exception is
	        	// only logged, and the code goes on to read whatever response the envelope holds.
	        	transport.call(null,soapEnvelope);
			} catch (Exception e) {
				Write_Log.writeComLog("访问读卡错误 " + e.getMessage());
				if(e.getMessage().toLowerCase().contains("timeout"))
				{
					result[0] = "57";
					result[1] = "Net Timeout";
					return result;
				}
			}

	        // The encryptor replies with a list: element 0 is the cryptogram in hex, and element 1
	        // is parsed as an int.
	        @SuppressWarnings("unchecked")
	        Vector<SoapPrimitive> response = (Vector<SoapPrimitive>)soapEnvelope.getResponse();

	        if(response != null)
	        {
	        	Write_Log.writeComLog("访问读卡"+response.toString());
				int authUpLen = Integer.parseInt(response.get(1).toString());
	        	m_resp = response.get(0).toString();
				// EXTERNAL AUTHENTICATE is CLA 00, INS 82, P1 00, P2 from _Safe (82 in every call
				// here) and Lc 08, followed by the 8-byte cryptogram. SendComm's status word
				// decides the outcome.
				m_comm = "008200" + _Safe + "08" + m_resp;

	        	return this.SendComm(0x00, m_comm);
	        }
	       else
	       {
	    	   // A null response, for example after a non-timeout network error, ends as 55 with a
	    	   // fixed text.
	    	   result[0] = "55";
	    	   result[1] = "xfExtAuth error";
	    	   return result;
	       }
		}
	}
	
	/**
	 * READ BINARY: CLA 00, INS b0, then P1P2 and Length exactly as the caller left them.
	 * ReadLongFile and ReadLongFile1 set both fields before each call, and VerifyCard sets them
	 * directly.
	 */
	public String[] ReadBin() throws Exception {

		m_comm = "";
		m_comm = "00b0" + P1P2 + Length;
		return this.SendComm(0, m_comm);
	}
	
	//分段读取文件，每段最多128字节
	public String[] ReadLongFile(String _FName,int _Size) throws Exception {

		// Reads _Size bytes from offset 0 of the file whose identifier byte is _FName, in chunks
		// of at most 128 bytes, and returns the joined hex. Example: _Size 143 reads 128 bytes at
		// offset 0 with Length 80, then 15 bytes at offset 128 with Length 0F.
		String _m_receive = "";
		int offset = 0;
		
		while(_Size > 0)
		{
			// Up to offset 255, the _FName byte goes in P1 and the offset in P2; beyond that, the
			// offset fills both bytes. The calls in this class ask for 58, 143 or 256 bytes and so
			// only reach offsets 0 and 128.
			if(offset > 255)
				P1P2 = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(offset),2);
			else
				P1P2 = _FName + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(offset),1);

			if(_Size > FILE_READMAX_INT)
				Length = FILE_READMAX_CHAR;
			else
				Length = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(_Size),1);

			// Offset and remaining size both move by a full 128 even after a shorter last chunk;
			// _Size then falls to zero or below and the loop ends.
			offset = offset + FILE_READMAX_INT;
			_Size = _Size - FILE_READMAX_INT;

			String result[] = ReadBin();
			// A failing chunk aborts the whole read, and the data read so far is dropped.
			if(!result[0].equalsIgnoreCase("AA"))
				return new String[]{"55", "Read Err " + result[1]};
			_m_receive = _m_receive + result[1];
		}
		
		// Chunks are joined in order and upper-cased, so byte n of the file sits at characters 2n
		// to 2n+2. Every caller's fixed offsets are counted this way.
		return new String[]{"AA",_m_receive.toUpperCase()};
	}

	//从指定偏移分段读取文件，每段最多128字节
	public String[] ReadLongFile1(String _FName,int startPageNo,int _Size) throws Exception {

		// Works like ReadLongFile but starts at byte offset startPageNo and advances by the exact
		// chunk size. Example: (8A, 3, 15) reads 15 bytes at offset 3 in one command, and (8C, 0,
		// 66) reads 66 bytes at offset 0.
		String _m_receive = "";
		
		while(_Size > 0)
		{
			// Offsets up to 255 go in P2 after the _FName byte, and larger offsets take both P1
			// and P2.
			if(startPageNo > 255)
				P1P2 = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(startPageNo),2);
			else
				P1P2 = _FName + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(startPageNo),1);

			// A full chunk moves the offset on by 128. The last chunk moves it by what was left
			// and sets _Size to 0, which stops the loop.
			if(_Size > FILE_READMAX_INT)
			{
				Length = FILE_READMAX_CHAR;
                startPageNo = startPageNo + FILE_READMAX_INT;
                _Size = _Size - FILE_READMAX_INT;
			}
			else
			{
				Length = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(_Size),1);
                startPageNo = startPageNo + _Size;
                _Size = 0;
			}

            String result[] = ReadBin();
            if(!result[0].equalsIgnoreCase("AA"))
                return new String[]{"55", "Read Err " + result[1]};
            _m_receive = _m_receive + result[1];
		}
		
		return new String[]{"AA",_m_receive.toUpperCase()};
	}

    /**
     * Writes _FData at the current P1P2 in one UPDATE BINARY and computes the length byte from
     * _FData instead of the Length field. The MAC branch adds a GET CHALLENGE and an encryptor
     * round trip before the card receives the write.
     */
    public String[] WriteBin(String _FData) throws Exception {

		String result[] = new String[2];
		m_comm = "";
		m_resp = "";

        // The branch is chosen by reading FileType as hex: 28 is a plain write and A8 a write with
        // MAC. Any other value falls through to the final send with m_comm still empty.
        switch(CodeFormat.hexStr2Int(FileType))
        {
            case 0x28:
            {
                // Lc is the data byte count, so a 14-character _FData gives 7.
                int dataLen = _FData.length() / 2;
                m_comm = "00d6" + P1P2 + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(dataLen),1) + _FData;
                return this.SendComm(0, m_comm);
            }
            case 0xa8:
            {
                //带MAC写，MAC由加密服务计算
                int dataLen = _FData.length() / 2 + 4;
                m_comm = "04d6" + P1P2 + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(dataLen),1) + _FData;

                // The MAC input is the full command so far, with header and Lc included.
                // iMacDataLen is its length in hex characters, which is twice its byte count.
                String macData = m_comm;
                int iMacDataLen = macData.length();

                // Asks for a 4-byte challenge, 8 hex characters, that the encryptor uses with the
                // command data.
                String[] resultRandom = GetChallenge(4);

                if (!resultRandom[0].equalsIgnoreCase("AA")) {
                    result[0] = "55";
                    result[1] = "WriteBin_GetChallenge_" + resultRandom[1];
                    return result;
                }

                // The challenge plus eight zero characters makes 8 bytes, which are sent as
                // pRandom.
                m_resp = resultRandom[1] + "00000000";

                // The body either breaks after a usable response or returns an error, so it runs
                // once.
                while(true)
                {

                    SoapObject User = new SoapObject("http://service.vendor.example/", "xfWriteCalMac");
                    User.addProperty("pSysCode",_SYSCODE);
                    User.addProperty("pUserCode", _USERCODE);
                    User.addProperty("pPassWord", _PASSWORD);
                    // Uses ACCOUNT_Safe_KeyID and G_Apply, both of which VerifyCard sets.
                    User.addProperty("pKid", ACCOUNT_Safe_KeyID);
                    User.addProperty("pDvsfData", G_Apply);
                    User.addProperty("iMacDataLen",iMacDataLen);
                    User.addProperty("pMacData",macData);
                    User.addProperty("pRandom",m_resp);

                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                    soapEnvelope.bodyOut = User;
                    soapEnvelope.dotNet = false;
                    HttpTransportSE transport = new HttpTransportSE(ENCRYPTOR_BASE + "/service/encryptor?wsdl", TIMEOUT);
                    try {
                        transport.call(null,soapEnvelope);
                    } catch (Exception e) {
                        Write_Log.writeComLog("访问读卡错误 " + e.getMessage());
                        // Timeout text returns 57, as in Exterauth; other errors fall through to
                        // the response check.
                        if(e.getMessage().toLowerCase().contains("timeout"))
                        {
                            result[0] = "57";
                            result[1] = "Net Timeout";
                            return result;
                        }
                    }

                    @SuppressWarnings("unchecked")
                    Vector<SoapPrimitive> response = (Vector<SoapPrimitive>)soapEnvelope.getResponse();

                    if(response != null)
                    {
                        Write_Log.writeComLog("访问写卡"+response.toString());
                        int authUpLen = Integer.parseInt(response.get(1).toString());
                        m_resp = response.get(0).toString();

                        m_comm = "";
                        // The MAC returned in hex is appended to the built command, which supplies
                        // the four bytes already counted in Lc.
                        m_comm += macData + m_resp;
                        break;
                    }
                    else
                    {
                        result[0] = "55";
                        result[1] = "ws3WriteCalMac error";
                        return result;
                    }
                }

                return this.SendComm(0, m_comm);
            }
            default:
                break;
        }

		// This line is reached only for an unknown FileType, and it sends the empty m_comm.
		return this.SendComm(0, m_comm);
	}
	
	//分段写文件，每段最多128字节
	public String[] WriteLongFile(String _FName,String _FileType,String _getChallengeNet,String _FData) throws Exception {

		// Writes _FData from offset 0 in 128-byte chunks, and P1P2 switches to the bare offset
		// once that offset reaches 128. Example with 200 bytes: first 128 bytes at _FName plus
		// offset 0, then 72 bytes with offset 128 in both P1P2 bytes, taken from characters
		// 256-400 because _i*128 + 72 = 200.
		AuthDown = _getChallengeNet;
		//每次写长度128
		String result[] = new String[2];
		int FData_INC = 0;
        //总长度 = byte长度
		int FData_ALL_Len = _FData.length() / 2;
		int _i = 0;
		
		while(FData_ALL_Len > 0)
		{
			if(FData_INC >= FILE_WRITEMAX_INT)
				P1P2 = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(FData_INC),2);
			else
				P1P2 = _FName + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(FData_INC),1);

			//需要写
			String _WRITE;
			if(FData_ALL_Len > FILE_WRITEMAX_INT)
			{
				Length = FILE_WRITEMAX_CHAR;
				_WRITE = _FData.substring(2 * FData_INC, 2 * (FData_INC + FILE_WRITEMAX_INT));
			}
			else
			{
				Length = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(FData_ALL_Len),1);
				_WRITE = _FData.substring(2 * FData_INC, 2 * (_i * FILE_WRITEMAX_INT + FData_ALL_Len));
			}
			FData_INC = FData_INC + FILE_WRITEMAX_INT;
			FData_ALL_Len = FData_ALL_Len - FILE_WRITEMAX_INT;

			FileType = _FileType;
			// FileType is set again for each chunk, so every A8 chunk gets its own challenge and
			// MAC inside WriteBin.
			String[] writeResult = WriteBin(_WRITE.toUpperCase());
			if(!writeResult[0].equalsIgnoreCase("AA"))
			{
				result[0] = "55";
				result[1] = "Read Err " + writeResult[1];
				return result;
			}
			++_i;
		}
		
		result[0] = "AA";
		result[1] = "Read Suc";
		return result;
		
	}

    //从指定偏移分段写文件，每段最多128字节
    public String[] WriteLongFile1(String _FName,String _FileType,int startSector,String _getChallengeNet,String _FData) throws Exception {

        // Writes _FData starting at byte offset startSector, in chunks of at most 128 bytes, and
        // advances by the exact chunk size. Every write job in this class uses it; for example,
        // ("8C", "28", 53, "", "0000") writes two bytes at offset 53 in one command.
        AuthDown = _getChallengeNet;
        //每次写长度128
        String result[] = new String[2];
        // The network is checked up front only when CardHelper is the active reader, and a failure
        // returns 56; with any other reader, no check is made here.
        if(cardHelper != null && !NetCheckUtil.checkNet(cardHelper.getContext())){
            result[0] = "56";
            result[1] = "Net Disconnect";
            return result;
        }
        int FData_INC = 0;
        //总长度 = byte长度
        int FData_ALL_Len = _FData.length() / 2;

        while(FData_ALL_Len > 0)
        {
            // Unlike ReadLongFile1, this switches to a two-byte offset at 255 itself rather than
            // only above 255.
            if(startSector >= 0xFF)
                P1P2 = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(startSector),2);
            else
                P1P2 = _FName + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(startSector),1);

            //需要写
            String _WRITE;
            // A full chunk takes the next 128 bytes (256 characters) and advances all three
            // counters by 128.
            if(FData_ALL_Len > FILE_WRITEMAX_INT)
            {
                Length = FILE_WRITEMAX_CHAR;
                _WRITE = _FData.substring(2 * FData_INC, 2 * (FData_INC + FILE_WRITEMAX_INT));
                FData_INC = FData_INC + FILE_WRITEMAX_INT;
                startSector = startSector + FILE_WRITEMAX_INT;
                FData_ALL_Len = FData_ALL_Len - (FILE_WRITEMAX_INT);
            }
            else
            {
                Length = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(FData_ALL_Len),1);

                // The last chunk takes exactly what remains. For example, 7 bytes written at
                // offset 59 make one command with Length 07, after which FData_ALL_Len is 0.
                _WRITE = _FData.substring(2 * FData_INC, 2 * (FData_INC + FData_ALL_Len));

                FData_INC = FData_INC + FData_ALL_Len;
                startSector = startSector + FData_ALL_Len;
                FData_ALL_Len = 0;
            }

            FileType = _FileType;
            String[] writeResult = WriteBin(_WRITE.toUpperCase());
            if(!writeResult[0].equalsIgnoreCase("AA"))
            {
                result[0] = "55";
                result[1] = "Read Err " + writeResult[1];
                return result;
            }

        }

        // Callers that return this array unchanged pass on AA with the text Read Suc.
        result[0] = "AA";
        result[1] = "Read Suc";
        return result;

    }

	//------------------异或校验-------------------
	public String XorCheck(String hexData)
	{
		// XORs all bytes together and keeps the low 8 bits; for example, bytes 12 and 34 give 26.
		// A trailing odd character is ignored, and an empty string gives 0.
		int nLen = hexData.length() / 2;
		int nCheck = 0;
		int nValue = 0;
		
		for(int i = 0; i < nLen; i++)
		{
			nValue = CodeFormat.hexStr2Int(hexData.substring(2 * i, 2 * i + 2));
			nCheck ^= nValue;
		}
		return CodeFormat.Integer2HexStr(nCheck & 0xFF);
	}


	/**
	 * 通用	获取卡卡片信息
	 */
	public String[] readCpuCard(Reader _myReader) throws Exception {
		// Reads a type-40 user card through a Reader: reset, VerifyCard, Exterauth, 58 bytes of
		// 8A, the wallet balance and 143 bytes of 8C. The result is an rCard returned as JSON.
		myReader = only(_myReader);

		// The reset answer must be at least 26 hex characters long, because characters 10-26
		// become G_Serial below; an empty answer means the card gave no reply.
		String[] res = new String[2];

		//(1)复位且获取卡片信息
		m_comm = "";
		//读卡器返回信息
		m_comm = myReader.smartCardReset(0, 0);
		//无效
		if (TextUtils.isEmpty(m_comm)) {
			res[0] = "55";
			res[1] = m_comm;
			return res;
		}

		// 取序列号
		G_Serial = m_comm.substring(10, 26);

		//(2)获取密钥系数
		res = dl_cpu_command.VerifyCard("40");
		//中断
		if ("55".equalsIgnoreCase(res[0]))
			return res;


		//(3)外部认证
		res = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		// Only 55 stops the job here. On 55, the card's status word is replaced with a fixed text,
		// so callers see only that authentication failed.
		if ("55".equalsIgnoreCase(res[0])) {
			res[1] = "Card Ext Auth Failed";
			return res;
		}

		//(5)8A文件
		res = dl_cpu_command.ReadLongFile("8A", 58);
		// 58 bytes fit in one READ BINARY. The DL_CPU_Struct constants below are used as begin and
		// end character indexes into this hex string.
		if ("55".equalsIgnoreCase(res[0]))//中断
			return res;

		//(6)数据构造
		m_comm = res[1];

		rCard rcard = new rCard();

		//卡序列号
		rcard.cardno = G_Serial;

		//用户卡信息
		rcard.InMeterno = m_comm.substring(DL_CPU_Struct.u0a_meterno_sa, DL_CPU_Struct.u0a_meterno_len);
		// The +4 drops the first four characters (two bytes) of the user-number field.
		rcard.UserNo = m_comm.substring(DL_CPU_Struct.u0a_userno_sa + 4,DL_CPU_Struct.u0a_userno_len);
		rcard.BuyGasCount = CodeFormat.hexStr2Int(m_comm.substring(DL_CPU_Struct.u0a_buycount_sa, DL_CPU_Struct.u0a_buycount_len));
		int buyValue = CodeFormat.hexStr2Int(m_comm.substring(DL_CPU_Struct.u0a_buymoney_sa, DL_CPU_Struct.u0a_buymoney_len));
		String spare = m_comm.substring(DL_CPU_Struct.u0a_spare_sa, DL_CPU_Struct.u0a_spare_len);
		CodeFormat.hexStr2Int(m_comm.substring(DL_CPU_Struct.u0a_overvalue_sa, DL_CPU_Struct.u0a_overvalue_len));//透支金额

		//钱包
		DL_CPU_SaleExec salecommd = new DL_CPU_SaleExec();
		// DL_CPU_SaleExec is given no reader, so the card stays selected only through the static
		// reader that only() chose.
		String[] _result = salecommd.balance();
		int walletValue;
		if ("AA".equalsIgnoreCase(_result[0])) {
			walletValue = CodeFormat.hexStr2Int(_result[1]);
		} else {
			res[0] = "55";
			walletValue = 0;
			res[1] = "Failed To Query Wallet";
			return res;
		}

		//取8C文件值
		res = dl_cpu_command.ReadLongFile("8C", 143);
		if ("55".equalsIgnoreCase(res[0]))//中断
			return res;

		//数据构造
		m_comm = res[1];

		// Characters 106-110 are bytes 53-54 of 8C, the two bytes that writeCpuCard clears to 0000
		// at offset 53. Flag 0 uses the wallet when the spare field holds the 5A pattern and the
		// 8A buy amount otherwise; AAAA uses the wallet or 0; any other flag uses the wallet.
		// Amounts are in hundredths, so 12345 becomes 123.45.
		int flag8C = CodeFormat.hexStr2Int(m_comm.substring(106, 110));

		// BuyGasFee：根据8C文件标志及备用区是否为5A，取钱包值或购气金额
		if (flag8C == 0) {
			if (spare.toUpperCase().equalsIgnoreCase("5A5A5A5A5A5A"))
				rcard.BuyGasFee = walletValue * 0.01;
			else
				rcard.BuyGasFee = buyValue * 0.01;
		} else if (flag8C == 0xAAAA) {
			if (spare.toUpperCase().equalsIgnoreCase("5A5A5A5A5A5A"))
				rcard.BuyGasFee = walletValue * 0.01;
			else
				rcard.BuyGasFee = 0;
		} else {
			rcard.BuyGasFee = walletValue * 0.01;
		}

		res[1] = new Gson().toJson(rcard);

		// The card is powered down only on this success path; the early returns above leave it
		// powered.
		myReader.smartCardPowerDown(0);
		return res;
	}

    /**
     * 通用	获取卡卡片信息
     */
    public String[] readCpuCard(CardHelper _cardHelper) throws Exception {
        // Reads a user card through CardHelper: network check, reset, VerifyCard, Exterauth, 44
        // bytes of 8A, 66 bytes of 8C and the wallet balance. The result is an rCard1 returned as
        // JSON, and the PlkBleService and BleReader overloads use the same steps and offsets.
        cardHelper = only(_cardHelper);

        // Returns 56 before touching the card when NetCheckUtil reports no network, since
        // Exterauth below needs the encryptor.
        String[] res = new String[2];

        //无网络
        if(!NetCheckUtil.checkNet(cardHelper.getContext())){
            res[0] = "56";
            res[1] = "Net Disconnect";
            return res;
        }

        //(1)复位且获取卡片信息
        m_comm = "";
        //读卡器返回信息
        m_comm = cardHelper.operateCard(0, 0);
        Log.e("DeviceActivity", "m_comm  " + m_comm);
        //无效
        if (TextUtils.isEmpty(m_comm)) {
            res[0] = "55";
            res[1] = m_comm;
            return res;
        }

        //失败
        if (m_comm.contains("failed") || m_comm.equals("复位失败")) {
            // CardHelper reports reset trouble as text, either containing failed or the literal
            // reset-failure message, so both cases are caught before the answer is sliced.
            res[0] = "55";
            res[1] = m_comm;
            return res;
        }

        // 取序列号
        G_Serial = m_comm.substring(10, 26);

        //(2)获取密钥系数
        res = dl_cpu_command.VerifyCard("40");
        //中断
        if ("55".equalsIgnoreCase(res[0]))
            return res;


        //(3)外部认证
        res = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        Log.i("测试", "readCpuCard: "+res[1]);
        if ("55".equalsIgnoreCase(res[0])) {
            res[1] = "Card Ext Auth Failed";
            return res;
        }

        //(5)8A文件
        res = dl_cpu_command.ReadLongFile1("8A",0,44);
        // Reads 44 bytes from offset 0 in one command, 88 hex characters in all; the status uses
        // characters 0-6 and the user number characters 26-34.
        if ("55".equalsIgnoreCase(res[0]))//中断
            return res;

        //(6)数据构造
        m_comm = res[1];

        rCard1 rcard = new rCard1();

        //卡状态
        String cardStatus = m_comm.substring(0, 6);
        // The first three bytes map to Card_Status: FFFFFF gives 0xFF, 658800 or 478800 gives
        // 0x88, 000800 gives 0x11, and anything else gives 0xE0. writeCpuCard writes 478800,
        // 000800 or 000000 into these bytes, which read back as 0x88, 0x11 and 0xE0.
        if (cardStatus.toUpperCase().equalsIgnoreCase("FFFFFF")) {
            rcard.Card_Status = 0xFF;
        } else if (cardStatus.toUpperCase().equalsIgnoreCase("658800") || cardStatus.toUpperCase().equalsIgnoreCase("478800")) {
            rcard.Card_Status = 0x88;
        } else if (cardStatus.toUpperCase().equalsIgnoreCase("000800")) {
            rcard.Card_Status = 0x11;
        } else {
            rcard.Card_Status = 0xE0;
        }

        //用户号
        rcard.UserNo = m_comm.substring(26, 34);

        //C文件
        res = dl_cpu_command.ReadLongFile1("8C",0,66);
        // 66 bytes are 132 hex characters, which is exactly the highest end index used below.
        if ("55".equalsIgnoreCase(res[0]))//中断
            return res;

        // Each date is 20 followed by three converted bytes: bytes 36-38 give DisturbDay and bytes
        // 56-58 give InsertDay (characters 72-78 and 112-118).
        m_comm = res[1];

        //---数据构造

        //冻结日期
        rcard.DisturbDay = "20" + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(72, 74)),2)// 年
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(74, 76)),2)        // 月
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(76, 78)),2);       // 日

        //用户状态
        rcard.Work_Status = m_comm.substring(80, 82);

        //购气量
        rcard.PurchaseSum = CodeFormat.hexStr2IntStr(m_comm.substring(82, 88));

        //购气次数
        rcard.PurchaseTime = CodeFormat.hexStr2IntStr(m_comm.substring(88, 90));

        //累计用气量
        rcard.UseSum = CodeFormat.hexStr2IntStr(m_comm.substring(92, 98));

        // Single-byte counters occupy bytes 49-54, each converted on its own; PurchaseSum (bytes
        // 41-43) and UseSum (bytes 46-48) are three-byte values.
        rcard.Point = CodeFormat.hexStr2IntStr(m_comm.substring(98, 100));

        //冻结时间
        rcard.DisturbTime = CodeFormat.hexStr2IntStr(m_comm.substring(100, 102));

        //故障时间
        rcard.ErrorTime = CodeFormat.hexStr2IntStr(m_comm.substring(102, 104));

        //低电压时间
        rcard.LowVTime = CodeFormat.hexStr2IntStr(m_comm.substring(104, 106));

        //大流量时间
        rcard.FlowTime = CodeFormat.hexStr2IntStr(m_comm.substring(106, 108));

        //阀门时间
        rcard.ValveTime = CodeFormat.hexStr2IntStr(m_comm.substring(108, 110));

        //插卡日期
        rcard.InsertDay = "20" + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(112, 114)),2)// 年
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(114, 116)),2)        // 月
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(116, 118)),2);       // 日

        //表编号
        rcard.MeterNo = CodeFormat.hexStr2Long(m_comm.substring(120, 130)) + "";

        // Characters 118-132 are bytes 59-65, the seven bytes that writeCpuCard fills with 5a at
        // offset 59. MeterNo above reads characters 120-130, which lie inside this same span.
        String spare = m_comm.substring(118, 132);

        // A card that reads as 0x88 is reported as 0x11 once those seven bytes hold the 5A
        // pattern.
        if (rcard.Card_Status == 0x88) {
            if (spare.toUpperCase().equalsIgnoreCase("5A5A5A5A5A5A5A"))
                rcard.Card_Status = 0x11;
        }

        //钱包
        DL_CPU_SaleExec salecommd = new DL_CPU_SaleExec();
        String[] _result = salecommd.balance();
        if ("AA".equalsIgnoreCase(_result[0])) {
            // The balance goes into CardValue unscaled, whereas readCpuCard(Reader) multiplies its
            // wallet value by 0.01.
            rcard.CardValue = CodeFormat.hexStr2Int(_result[1]);
            _result[1] = new Gson().toJson(rcard);
            Log.e("DeviceActivity","result  "+_result[0]+"  "+_result[1]);
            return _result;
        }

        // When the balance query fails, the first element stays whatever balance() returned.
        _result[1] = "Failed To Query Wallet";
        return _result;
    }

    /**
     * 通用	获取卡卡片信息
     */
    public String[] readCpuCard(PlkBleService _plkBleService) throws Exception {
        // Same flow and offsets as the CardHelper overload, but without the network check;
        // PlkBleService returns the reset answer as hex directly.
        plkBleService = only(_plkBleService);

        String[] res = new String[2];

        //(1)复位且获取卡片信息
        m_comm = "";
        //读卡器返回信息
        m_comm = plkBleService.resetDevice();
        Log.e("DeviceActivity", "m_comm  " + m_comm);
        //无效
        if (TextUtils.isEmpty(m_comm)) {
            res[0] = "55";
            res[1] = m_comm;
            return res;
        }

        // 取序列号
        G_Serial = m_comm.substring(10, 26);

        //(2)获取密钥系数
        res = dl_cpu_command.VerifyCard("40");
        //中断
        if ("55".equalsIgnoreCase(res[0]))
            return res;


        //(3)外部认证
        res = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        Log.i("测试", "readCpuCard: "+res[1]);
        if ("55".equalsIgnoreCase(res[0])) {
            res[1] = "Card Ext Auth Failed";
            return res;
        }

        //(5)8A文件
        res = dl_cpu_command.ReadLongFile1("8A",0,44);
        if ("55".equalsIgnoreCase(res[0]))//中断
            return res;

        //(6)数据构造
        m_comm = res[1];

        rCard1 rcard = new rCard1();

        //卡状态
        String cardStatus = m_comm.substring(0, 6);
        if (cardStatus.toUpperCase().equalsIgnoreCase("FFFFFF")) {
            rcard.Card_Status = 0xFF;
        } else if (cardStatus.toUpperCase().equalsIgnoreCase("658800") || cardStatus.toUpperCase().equalsIgnoreCase("478800")) {
            rcard.Card_Status = 0x88;
        } else if (cardStatus.toUpperCase().equalsIgnoreCase("000800")) {
            rcard.Card_Status = 0x11;
        } else {
            rcard.Card_Status = 0xE0;
        }

        //用户号
        rcard.UserNo = m_comm.substring(26, 34);

        //C文件
        res = dl_cpu_command.ReadLongFile1("8C",0,66);
        // Status mapping, 8C offsets and the spare-byte rule below match readCpuCard(CardHelper).
        if ("55".equalsIgnoreCase(res[0]))//中断
            return res;

        m_comm = res[1];

        //---数据构造

        //冻结日期
        rcard.DisturbDay = "20" + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(72, 74)),2)// 年
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(74, 76)),2)        // 月
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(76, 78)),2);       // 日

        //用户状态
        rcard.Work_Status = m_comm.substring(80, 82);

        //购气量
        rcard.PurchaseSum = CodeFormat.hexStr2IntStr(m_comm.substring(82, 88));

        //购气次数
        rcard.PurchaseTime = CodeFormat.hexStr2IntStr(m_comm.substring(88, 90));

        //累计用气量
        rcard.UseSum = CodeFormat.hexStr2IntStr(m_comm.substring(92, 98));

        rcard.Point = CodeFormat.hexStr2IntStr(m_comm.substring(98, 100));

        //冻结时间
        rcard.DisturbTime = CodeFormat.hexStr2IntStr(m_comm.substring(100, 102));

        //故障时间
        rcard.ErrorTime = CodeFormat.hexStr2IntStr(m_comm.substring(102, 104));

        //低电压时间
        rcard.LowVTime = CodeFormat.hexStr2IntStr(m_comm.substring(104, 106));

        //大流量时间
        rcard.FlowTime = CodeFormat.hexStr2IntStr(m_comm.substring(106, 108));

        //阀门时间
        rcard.ValveTime = CodeFormat.hexStr2IntStr(m_comm.substring(108, 110));

        //插卡日期
        rcard.InsertDay = "20" + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(112, 114)),2)// 年
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(114, 116)),2)        // 月
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(116, 118)),2);       // 日

        //表编号
        rcard.MeterNo = CodeFormat.hexStr2Long(m_comm.substring(120, 130)) + "";

        String spare = m_comm.substring(118, 132);

        if (rcard.Card_Status == 0x88) {
            if (spare.toUpperCase().equalsIgnoreCase("5A5A5A5A5A5A5A"))
                rcard.Card_Status = 0x11;
        }

        //钱包
        DL_CPU_SaleExec salecommd = new DL_CPU_SaleExec();
        String[] _result = salecommd.balance();
        if ("AA".equalsIgnoreCase(_result[0])) {
            rcard.CardValue = CodeFormat.hexStr2Int(_result[1]);
            _result[1] = new Gson().toJson(rcard);
            Log.e("DeviceActivity","result  "+_result[0]+"  "+_result[1]);
            return _result;
        }

        _result[1] = "Failed To Query Wallet";
        return _result;
    }

    /**
     * 通用	获取卡卡片信息
     */
    public String[] readCpuCard(BleReader _bleReader) throws Exception {
        // The reset answer arrives as bytes and is converted to hex. Apart from that, this
        // overload matches the CardHelper one except that it has no network check and no success
        // log.
        bleReader = only(_bleReader);

        String[] res = new String[2];

        //(1)复位且获取卡片信息
        m_comm = "";
        //读卡器返回信息
        m_comm = CodeFormat.byteArr2HexStr(bleReader.reset());
        //无效
        if (TextUtils.isEmpty(m_comm)) {
            res[0] = "55";
            res[1] = m_comm;
            return res;
        }

        // 取序列号
        G_Serial = m_comm.substring(10, 26);

        //(2)获取密钥系数
        res = dl_cpu_command.VerifyCard("40");
        //中断
        if ("55".equalsIgnoreCase(res[0]))
            return res;

        //(3)外部认证
        res = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        Log.i("测试", "readCpuCard: "+res[1]);
        if ("55".equalsIgnoreCase(res[0])) {
            res[1] = "Card Ext Auth Failed";
            return res;
        }

        //(5)8A文件
        res = dl_cpu_command.ReadLongFile1("8A",0,44);
        if ("55".equalsIgnoreCase(res[0]))//中断
            return res;

        //(6)数据构造
        m_comm = res[1];

        rCard1 rcard = new rCard1();

        //卡状态
        String cardStatus = m_comm.substring(0, 6);
        if (cardStatus.toUpperCase().equalsIgnoreCase("FFFFFF")) {
            rcard.Card_Status = 0xFF;
        } else if (cardStatus.toUpperCase().equalsIgnoreCase("658800") || cardStatus.toUpperCase().equalsIgnoreCase("478800")) {
            rcard.Card_Status = 0x88;
        } else if (cardStatus.toUpperCase().equalsIgnoreCase("000800")) {
            rcard.Card_Status = 0x11;
        } else {
            rcard.Card_Status = 0xE0;
        }

        //用户号
        rcard.UserNo = m_comm.substring(26, 34);

        //C文件
        res = dl_cpu_command.ReadLongFile1("8C",0,66);
        // Reads the same 66 bytes of 8C and slices them at the same offsets as the other rCard1
        // readers.
        if ("55".equalsIgnoreCase(res[0]))//中断
            return res;

        m_comm = res[1];

        //---数据构造

        //冻结日期
        rcard.DisturbDay = "20" + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(72, 74)),2)// 年
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(74, 76)),2)        // 月
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(76, 78)),2);       // 日

        //用户状态
        rcard.Work_Status = m_comm.substring(80, 82);

        //购气量
        rcard.PurchaseSum = CodeFormat.hexStr2IntStr(m_comm.substring(82, 88));

        //购气次数
        rcard.PurchaseTime = CodeFormat.hexStr2IntStr(m_comm.substring(88, 90));

        //累计用气量
        rcard.UseSum = CodeFormat.hexStr2IntStr(m_comm.substring(92, 98));

        rcard.Point = CodeFormat.hexStr2IntStr(m_comm.substring(98, 100));

        //冻结时间
        rcard.DisturbTime = CodeFormat.hexStr2IntStr(m_comm.substring(100, 102));

        //故障时间
        rcard.ErrorTime = CodeFormat.hexStr2IntStr(m_comm.substring(102, 104));

        //低电压时间
        rcard.LowVTime = CodeFormat.hexStr2IntStr(m_comm.substring(104, 106));

        //大流量时间
        rcard.FlowTime = CodeFormat.hexStr2IntStr(m_comm.substring(106, 108));

        //阀门时间
        rcard.ValveTime = CodeFormat.hexStr2IntStr(m_comm.substring(108, 110));

        //插卡日期
        rcard.InsertDay = "20" + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(112, 114)),2)// 年
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(114, 116)),2)        // 月
                + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(m_comm.substring(116, 118)),2);       // 日

        //表编号
        rcard.MeterNo = CodeFormat.hexStr2Long(m_comm.substring(120, 130)) + "";

        String spare = m_comm.substring(118, 132);

        if (rcard.Card_Status == 0x88) {
            if (spare.toUpperCase().equalsIgnoreCase("5A5A5A5A5A5A5A"))
                rcard.Card_Status = 0x11;
        }

        //钱包
        DL_CPU_SaleExec salecommd = new DL_CPU_SaleExec();
        String[] _result = salecommd.balance();
        if ("AA".equalsIgnoreCase(_result[0])) {
            rcard.CardValue = CodeFormat.hexStr2Int(_result[1]);
            _result[1] = new Gson().toJson(rcard);
            return _result;
        }
        _result[1] = "Failed To Query Wallet";
        return _result;
    }

    /**
     * 通用	获取气表卡卡片信息
     */
    public String[] readGasCard(BleReader _bleReader) throws Exception {
        // Wraps readCpuCard into an rGasCard. The reader is set here and again inside readCpuCard,
        // which leaves the same reader selected. On failure, res[0] keeps readCpuCard's code, but
        // res[1] is replaced by a zeroed record, so the error text does not reach the caller.
        bleReader = only(_bleReader);

        rGasCard gasCard = new rGasCard();

        String[] res = readCpuCard(bleReader);

        Gson json = new Gson();

        // res[1] is rCard1 JSON only on AA, so it is parsed back only in this branch.
        if (res[0].equalsIgnoreCase("AA")) {
            rCard1 card = json.fromJson(res[1], rCard1.class);

            //密码
            gasCard.kmm="";
            //卡类型
            gasCard.klx=1;
            //卡状态
            if(card.Card_Status==0x88){
                // kzt is 0 for Card_Status 0x88 and 1 for every other status.
                gasCard.kzt=0;
            }else{
                gasCard.kzt=1;
            }
            //表卡号
            gasCard.kh=card.UserNo;
            //地区代码
            gasCard.dqdm=getAreaNo("795001");
            //用户号
            gasCard.yhh=card.UserNo;
            //条码
            gasCard.tm="0000000000";
            // readCpuCard stored PurchaseSum and UseSum as decimal text, so Integer.parseInt turns
            // them back into numbers; text that is not a plain integer throws
            // NumberFormatException.
            gasCard.cs=0;
            //当前气量
            gasCard.ql=card.CardValue;
            //累计购气量
            gasCard.ljgql=Integer.parseInt(card.PurchaseSum);
            //补卡次数
            gasCard.bkcs=0;
            //累计用气量
            gasCard.ljyql=Integer.parseInt(card.UseSum);
            //剩余气量
            gasCard.syql=0;
            //报警气量
            gasCard.bjql=0;
            //充值上限
            gasCard.czsx=0;
            //透支额度
            gasCard.tzed=0;
        } else {
            //密码
            gasCard.kmm="";
            //卡类型
            gasCard.klx=0;
            //卡状态
            gasCard.kzt=0;
            //表卡号
            gasCard.kh="";
            //地区代码
            gasCard.dqdm="";
            //用户号
            gasCard.yhh="";
            //条码
            gasCard.tm="";
            // The failure record has klx 0 and empty or zero fields.
            gasCard.cs=0;
            //当前气量
            gasCard.ql=0;
            //累计购气量
            gasCard.ljgql=0;
            //补卡次数
            gasCard.bkcs=0;
            //累计用气量
            gasCard.ljyql=0;
            //剩余气量
            gasCard.syql=0;
            //报警气量
            gasCard.bjql=0;
            //充值上限
            gasCard.czsx=0;
            //透支额度
            gasCard.tzed=0;
        }

        // 返回结果
        res[1] = json.toJson(gasCard);
        // res[0] passes through from readCpuCard; only res[1] is replaced.
        return res;
    }


    /**
     * 通用	获取气表卡卡片信息
     */
    public String[] readGasCard(PlkBleService _plkBleService) throws Exception {
        // PlkBleService variant, with the same mapping and the same loss of the failure text.
        plkBleService = only(_plkBleService);

        rGasCard gasCard = new rGasCard();

        String[] res = readCpuCard(plkBleService);

        Gson json = new Gson();

        if (res[0].equalsIgnoreCase("AA")) {
            rCard1 card = json.fromJson(res[1], rCard1.class);

            //密码
            gasCard.kmm="";
            //卡类型
            gasCard.klx=1;
            //卡状态
            if(card.Card_Status==0x88){
                gasCard.kzt=0;
            }else{
                gasCard.kzt=1;
            }
            //表卡号
            gasCard.kh=card.UserNo;
            //地区代码
            gasCard.dqdm=getAreaNo("795001");
            //用户号
            gasCard.yhh=card.UserNo;
            //条码
            gasCard.tm="0000000000";
            gasCard.cs=0;
            //当前气量
            gasCard.ql=card.CardValue;
            //累计购气量
            gasCard.ljgql=Integer.parseInt(card.PurchaseSum);
            //补卡次数
            gasCard.bkcs=0;
            //累计用气量
            gasCard.ljyql=Integer.parseInt(card.UseSum);
            //剩余气量
            gasCard.syql=0;
            //报警气量
            gasCard.bjql=0;
            //充值上限
            gasCard.czsx=0;
            //透支额度
            gasCard.tzed=0;
        } else {
            //密码
            gasCard.kmm="";
            //卡类型
            gasCard.klx=0;
            //卡状态
            gasCard.kzt=0;
            //表卡号
            gasCard.kh="";
            //地区代码
            gasCard.dqdm="";
            //用户号
            gasCard.yhh="";
            //条码
            gasCard.tm="";
            gasCard.cs=0;
            //当前气量
            gasCard.ql=0;
            //累计购气量
            gasCard.ljgql=0;
            //补卡次数
            gasCard.bkcs=0;
            //累计用气量
            gasCard.ljyql=0;
            //剩余气量
            gasCard.syql=0;
            //报警气量
            gasCard.bjql=0;
            //充值上限
            gasCard.czsx=0;
            //透支额度
            gasCard.tzed=0;
        }

        // 返回结果
        res[1] = json.toJson(gasCard);
        return res;
    }

    /**
     * 通用	获取气表卡卡片信息
     */
    public String[] readGasCard(CardHelper _cardHelper) throws Exception {
        // CardHelper variant. Its readCpuCard can also fail with 56 when there is no network, and
        // that code reaches res[0] here.
        cardHelper = only(_cardHelper);

        rGasCard gasCard = new rGasCard();

        String[] res = readCpuCard(cardHelper);

        Gson json = new Gson();

        if (res[0].equalsIgnoreCase("AA")) {
            rCard1 card = json.fromJson(res[1], rCard1.class);

            //密码
            gasCard.kmm="";
            //卡类型
            gasCard.klx=1;
            //卡状态
            if(card.Card_Status==0x88){
                gasCard.kzt=0;
            }else{
                gasCard.kzt=1;
            }
            //表卡号
            gasCard.kh=card.UserNo;
            //地区代码
            gasCard.dqdm=getAreaNo("795001");
            //用户号
            gasCard.yhh=card.UserNo;
            //条码
            gasCard.tm="0000000000";
            gasCard.cs=0;
            //当前气量
            gasCard.ql=card.CardValue;
            //累计购气量
            gasCard.ljgql=Integer.parseInt(card.PurchaseSum);
            //补卡次数
            gasCard.bkcs=0;
            //累计用气量
            gasCard.ljyql=Integer.parseInt(card.UseSum);
            //剩余气量
            gasCard.syql=0;
            //报警气量
            gasCard.bjql=0;
            //充值上限
            gasCard.czsx=0;
            //透支额度
            gasCard.tzed=0;
        } else {
            //密码
            gasCard.kmm="";
            //卡类型
            gasCard.klx=0;
            //卡状态
            gasCard.kzt=0;
            //表卡号
            gasCard.kh="";
            //地区代码
            gasCard.dqdm="";
            //用户号
            gasCard.yhh="";
            //条码
            gasCard.tm="";
            gasCard.cs=0;
            //当前气量
            gasCard.ql=0;
            //累计购气量
            gasCard.ljgql=0;
            //补卡次数
            gasCard.bkcs=0;
            //累计用气量
            gasCard.ljyql=0;
            //剩余气量
            gasCard.syql=0;
            //报警气量
            gasCard.bjql=0;
            //充值上限
            gasCard.czsx=0;
            //透支额度
            gasCard.tzed=0;
        }

        // 返回结果
        res[1] = json.toJson(gasCard);
        return res;
    }

    /**
	 * 参数设置卡 信息获取
	 * @param _bleReader
	 * @return
	 * @throws Exception
	 */
	public String[] readCpuCard_Setting(BleReader _bleReader) throws Exception {
        // Reads a type-60 card: after Exterauth it takes 256 bytes of 8A and slices them into a
        // settingCard. Prices are two-byte values in hundredths and limits three-byte values, and
        // the five stage records start at characters 116, 148, 182, 214 and 246.
        bleReader = only(_bleReader);

		String[] res = new String[2];
		m_comm = "";
		m_comm = CodeFormat.byteArr2HexStr(bleReader.reset());

		//无效
		if (TextUtils.isEmpty(m_comm)) {
			res[0] = "55";
			res[1] = m_comm;
			return res;
		}

		//(2)获取密钥系数
		res = dl_cpu_command.VerifyCard("60");
		//中断
		if ("55".equalsIgnoreCase(res[0]))
			return res;

		//(3)外部认证
		res = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		if ("55".equalsIgnoreCase(res[0])) {
			res[1] = "Card Ext Auth Failed";
			return res;
		}

		//(5)8A文件
		res = dl_cpu_command.ReadLongFile("8A", 256);
		// 256 bytes come back as two 128-byte commands at offsets 0 and 128, 512 hex characters in
		// all; the highest index used below is 476.
		if ("55".equalsIgnoreCase(res[0]))//中断
			return res;

		// Character layout: header up to 64, clock bytes 64-76, totals 76-96, price version
		// 100-104, cycle 104-106, cycle start date 106-112 and clear flag 112-114.
		// writeCpuCard_Setting writes these same positions.
		m_comm = res[1];

        Write_Log.writeComLog("读卡" + m_comm);

		//(6)数据构造
		settingCard mcard = new settingCard();

		//价格版本号
		mcard.priceVer = CodeFormat.hexStr2Int(m_comm.substring(100, 104));

		//阶梯周期
		mcard.priceCycle = CodeFormat.hexStr2Int(m_comm.substring(104, 106));

		//周期累计用气量起始日期
		mcard.cycleTotalUseSDate = m_comm.substring(106, 112);

        //周期累计用气量清零标志
        mcard.priceCycleClear = CodeFormat.hexStr2Int(m_comm.substring(112, 114));

		//一阶梯价格结束时间
		mcard.oneStagePriceEndDate = m_comm.substring(116, 122);

		//一阶梯1区段价格
		mcard.oneStagePrice1 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(122, 126)) * 0.01) + "");

		//一阶梯1区段气量
		mcard.oneStageLimit1 = CodeFormat.hexStr2Int(m_comm.substring(126, 132));

		//一阶梯2区段价格
		mcard.oneStagePrice2 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(132, 136)) * 0.01) + "");

		//一阶梯2区段气量
		mcard.oneStageLimit2 = CodeFormat.hexStr2Int(m_comm.substring(136, 142));

		//一阶梯3区段价格
		mcard.oneStagePrice3 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(142, 146)) * 0.01) + "");

		//二阶梯价格结束时间
		mcard.twoStagePriceEndDate = m_comm.substring(148, 154);

		//二阶梯1区段价格
		mcard.twoStagePrice1 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(154, 158)) * 0.01) + "");

		//二阶梯1区段气量
		mcard.twoStageLimit1 = CodeFormat.hexStr2Int(m_comm.substring(158, 164));

		//二阶梯2区段价格
		mcard.twoStagePrice2 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(164, 168)) * 0.01) + "");

		//二阶梯2区段气量
		mcard.twoStageLimit2 = CodeFormat.hexStr2Int(m_comm.substring(168, 174));

		//二阶梯3区段价格
		mcard.twoStagePrice3 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(174, 178)) * 0.01) + "");

		//三阶梯价格结束时间
		mcard.threeStagePriceEndDate = m_comm.substring(182, 188);

		//三阶梯1区段价格
		mcard.threeStagePrice1 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(188, 192)) * 0.01) + "");

		//三阶梯1区段气量
		mcard.threeStageLimit1 = CodeFormat.hexStr2Int(m_comm.substring(192, 198));

		//三阶梯2区段价格
		mcard.threeStagePrice2 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(198, 202)) * 0.01) + "");

		//三阶梯2区段气量
		mcard.threeStageLimit2 = CodeFormat.hexStr2Int(m_comm.substring(202, 208));

		//三阶梯3区段价格
		mcard.threeStagePrice3 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(208, 212)) * 0.01) + "");

		//四阶梯价格结束时间
		mcard.fourStagePriceEndDate = m_comm.substring(214, 220);

		//四阶梯1区段价格
		mcard.fourStagePrice1 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(220, 224)) * 0.01) + "");

		//四阶梯1区段气量
		mcard.fourStageLimit1 = CodeFormat.hexStr2Int(m_comm.substring(224, 230));

		//四阶梯2区段价格
		mcard.fourStagePrice2 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(230, 234)) * 0.01) + "");

		//四阶梯2区段气量
		mcard.fourStageLimit2 = CodeFormat.hexStr2Int(m_comm.substring(234, 240));

		//四阶梯3区段价格
		mcard.fourStagePrice3 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(240, 244)) * 0.01) + "");

		//五阶梯价格结束时间
		mcard.fiveStagePriceEndDate = m_comm.substring(246, 252);

		//五阶梯1区段价格
		mcard.fiveStagePrice1 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(252, 256)) * 0.01) + "");

		//五阶梯1区段气量
		mcard.fiveStageLimit1 = CodeFormat.hexStr2Int(m_comm.substring(256, 262));

		//五阶梯2区段价格
		mcard.fiveStagePrice2 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(262, 266)) * 0.01) + "");

		//五阶梯2区段气量
		mcard.fiveStageLimit2 = CodeFormat.hexStr2Int(m_comm.substring(266, 272));

		//五阶梯3区段价格
		mcard.fiveStagePrice3 = CodeFormat.formatDouble1((CodeFormat.hexStr2Int(m_comm.substring(272, 276)) * 0.01) + "");

        // The totals read below are four-byte amounts in hundredths, so 12345 hundredths is
        // 123.45; totalBuyCount is two bytes.
        Log.i("测试", "readCpuCard_Setting: "+mcard.fiveStagePrice3);
		//累计购气金额
		mcard.totalBuyMoney = CodeFormat.formatDouble1((CodeFormat.hexStr2Long(m_comm.substring(76, 84)) * 0.01) + "");

		//累计用气金额
		mcard.totalUseMoney = CodeFormat.formatDouble1((CodeFormat.hexStr2Long(m_comm.substring(84, 92)) * 0.01) + "");

		//累计购气次数
		mcard.totalBuyCount = CodeFormat.hexStr2Int(m_comm.substring(92, 96));

		//阶梯累计气量
		mcard.cycleTotalUseVal = (int) CodeFormat.hexStr2Long(m_comm.substring(468, 476));

		// 返回结果
		res[1] = new Gson().toJson(mcard);
		return res;
	}

	/**
	 * 表参数采集卡 信息获取
	 * @param _bleReader
	 * @return
	 * @throws Exception
	 */
	public String[] readCpuCard_Collect(BleReader _bleReader) throws Exception {
        // Reads a type-50 card: 256 bytes of 8C, then the user number (characters 142-152), the
        // meter number (124-134) and the device-type byte 248 (496-498).
        bleReader = only(_bleReader);

		String[] res = new String[2];
		m_comm = "";
		m_comm = CodeFormat.byteArr2HexStr(bleReader.reset());

		//无效
		if (TextUtils.isEmpty(m_comm)) {
			res[0] = "55";
			res[1] = m_comm;
			return res;
		}

		//(2)获取密钥系数
		res = dl_cpu_command.VerifyCard("50");
		//中断
		if ("55".equalsIgnoreCase(res[0]))
			return res;

		//(3)外部认证
		res = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		if ("55".equalsIgnoreCase(res[0])) {
			res[1] = "Card Ext Auth Failed";
			return res;
		}

		//8C文件
		res = dl_cpu_command.ReadLongFile("8C", 256);
		if ("55".equalsIgnoreCase(res[0]))//中断
			return res;

		//数据构造
		m_comm = res[1];
		collectCard mcard = new collectCard();

		//用户号
		mcard.UserNo = m_comm.substring(142, 152);

		//表编号
		mcard.Meterno = m_comm.substring(124, 134);

		//表类型
		mcard.devType = CodeFormat.hexStr2Int(m_comm.substring(496, 498));

		//累计用气量
		if(mcard.devType==128){
			// Type 128 adds bytes 43-46 as a whole number and byte 38 times 0.1, type 129 takes
			// bytes 180-183, and any other type leaves totalUseVal at its default.
			mcard.totalUseVal = CodeFormat.hexStr2Long(m_comm.substring(86, 94)) + CodeFormat.hexStr2Long(m_comm.substring(76, 78))*0.1;
		}else if(mcard.devType==129){
			mcard.totalUseVal = CodeFormat.hexStr2Long(m_comm.substring(360, 368));
		}

		// 返回结果
		res[1] = new Gson().toJson(mcard);
		return res;
	}

	//写卡操作
	public String[] writeCpuCard(String AsDATA,Reader _myReader) throws Exception {

		// Buys gas for a user card from wCard JSON. It checks the user number against 8A, rebuilds
		// 8A's two records with MAC writes, clears the 8C flag, then loads or debits the wallet.
		// Exterauth runs three times, once before each group of writes, and each run fetches a
		// fresh challenge.
		myReader = only(_myReader);

        String[] result = new String[2];
        m_comm = "";
        m_comm = myReader.smartCardReset(0, 0);

        //无效
        if (TextUtils.isEmpty(m_comm)) {
            result[0] = "55";
            result[1] = m_comm;
            return result;
        }

		result = dl_cpu_command.VerifyCard("40");
		if ("55".equalsIgnoreCase(result[0]))
			return result;

		// Parsed only after VerifyCard succeeds; malformed AsDATA makes Gson throw.
		wCard wcard = new Gson().fromJson(AsDATA, wCard.class);

		result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Card Ext Auth Failed";
			return result;
		}

		result = dl_cpu_command.ReadLongFile("8A",58);
		if ("55".equalsIgnoreCase(result[0]))
			return result;

		m_comm = result[1];

		// 8A文件
		String v0a_tag = m_comm.substring(DL_CPU_Struct.u0a_tag_sa, DL_CPU_Struct.u0a_tag_len);
		// Every 8A field is kept as hex so that the records can be rebuilt byte for byte; only the
		// overdraft slot, the buy total, the count and the spare change.
		String v0a_meterno = m_comm.substring(DL_CPU_Struct.u0a_meterno_sa, DL_CPU_Struct.u0a_meterno_len);
		String v0a_cmpcode = m_comm.substring(DL_CPU_Struct.u0a_cmpcode_sa, DL_CPU_Struct.u0a_cmpcode_len);
		String v0a_userno = m_comm.substring(DL_CPU_Struct.u0a_userno_sa, DL_CPU_Struct.u0a_userno_len);
		String v0a_gastype = m_comm.substring(DL_CPU_Struct.u0a_gastype_sa, DL_CPU_Struct.u0a_gastype_len);
		String v0a_buymax = m_comm.substring(DL_CPU_Struct.u0a_buymax_sa, DL_CPU_Struct.u0a_buymax_len);
		String v0a_alarmvalue = m_comm.substring(DL_CPU_Struct.u0a_alarmvalue_sa, DL_CPU_Struct.u0a_alarmvalue_len); 		//报警金额
		String v0a_overvalue = m_comm.substring(DL_CPU_Struct.u0a_overvalue_sa, DL_CPU_Struct.u0a_overvalue_len);
		String v0a_bigflowvalue = m_comm.substring(DL_CPU_Struct.u0a_bigflowvalue_sa, DL_CPU_Struct.u0a_bigflowvalue_len);
		String v0a_monthstatday = m_comm.substring(DL_CPU_Struct.u0a_monthstatday_sa, DL_CPU_Struct.u0a_monthstatday_len);
		String v0a_leastmonthuseflag = m_comm.substring(DL_CPU_Struct.u0a_leastmonthuseflag_sa, DL_CPU_Struct.u0a_leastmonthuseflag_len);
		String v0a_price = m_comm.substring(DL_CPU_Struct.u0a_price_sa, DL_CPU_Struct.u0a_price_len);
		String v0a_alarminterval = m_comm.substring(DL_CPU_Struct.u0a_alarminterval_sa, DL_CPU_Struct.u0a_alarminterval_len);
		String v0a_ucarddatacheck = m_comm.substring(DL_CPU_Struct.u0a_ucarddatacheck_sa, DL_CPU_Struct.u0a_ucarddatacheck_len);
		String v0a_buydate = m_comm.substring(DL_CPU_Struct.u0a_buydate_sa, DL_CPU_Struct.u0a_buydate_len);
		String v0a_buymoney = m_comm.substring(DL_CPU_Struct.u0a_buymoney_sa, DL_CPU_Struct.u0a_buymoney_len);		//购气金额
		String v0a_buycount = m_comm.substring(DL_CPU_Struct.u0a_buycount_sa, DL_CPU_Struct.u0a_buycount_len);
		String v0a_spare = m_comm.substring(DL_CPU_Struct.u0a_spare_sa, DL_CPU_Struct.u0a_spare_len);
		// v0a_spare1 is read from the same range as v0a_spare.
		String v0a_spare1 = m_comm.substring(DL_CPU_Struct.u0a_spare_sa, DL_CPU_Struct.u0a_spare_len);
		String v0a_pricever = m_comm.substring(DL_CPU_Struct.u0a_pricever_sa, DL_CPU_Struct.u0a_pricever_len);
		String v0a_pricecycle = m_comm.substring(DL_CPU_Struct.u0a_pricecycle_sa, DL_CPU_Struct.u0a_pricecycle_len);
		String v0a_pricecycledate = m_comm.substring(DL_CPU_Struct.u0a_pricecycledate_sa, DL_CPU_Struct.u0a_pricecycledate_len);
		String v0a_cycletotalclearflag = m_comm.substring(DL_CPU_Struct.u0a_cycletotalclearflag_sa, DL_CPU_Struct.u0a_cycletotalclearflag_len);
        String v0a_scarddatacheck = m_comm.substring(DL_CPU_Struct.u0a_scarddatacheck_sa, DL_CPU_Struct.u0a_scarddatacheck_len);

		// Characters 4-14 of the user-number field must equal wcard.UserNo as text, ignoring
		// letter case.
		if (!v0a_userno.substring(4, 14).equalsIgnoreCase(wcard.UserNo)) {
			result[0] = "55";
			result[1] = "UserID Is Not The Same";
			return result;
		}

        int buyMoney;
        // An all-FF amount counts as 0.
        if(v0a_buymoney.equalsIgnoreCase("FFFFFFFF"))
            buyMoney = 0;
        else
            buyMoney = CodeFormat.hexStr2Int(v0a_buymoney);//累计购气金额

        int tBuyValue;

		result = dl_cpu_command.ReadLongFile("8C", 143);
		if ("55".equalsIgnoreCase(result[0]))
			return result;

		m_comm = result[1];

		String flag8C = m_comm.substring(106, 110);

		// Flag 0000 or FFFF adds this purchase to the stored total; otherwise the purchase
		// replaces the total. Example: a stored 10000 and BuyGasFee 50.00 give 10000 + 5000 =
		// 15000 hundredths.
		if (flag8C.equalsIgnoreCase("0000") || flag8C.equalsIgnoreCase("FFFF")) {
			tBuyValue = buyMoney + (int) (wcard.BuyGasFee * 100);
		} else {
			tBuyValue = (int) (wcard.BuyGasFee * 100);
		}

        // The (int) cast truncates toward zero after scaling by 100.
        int ocValue = (int) (wcard.BuyGasFee * 100);//本次金额（分）
		result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Card Ext Auth Failed";
			return result;
		}

        // First 8A record, in the same layout that writeCpuCard_overDraft writes, with 0000 in the
        // slot where that method puts the overdraft.
        m_comm = v0a_tag + v0a_meterno + v0a_cmpcode + v0a_userno + v0a_gastype
                + v0a_buymax + v0a_alarmvalue + "0000" + v0a_bigflowvalue + v0a_monthstatday
                + v0a_leastmonthuseflag + v0a_price + v0a_alarminterval;
        // totalCheck appends a one-byte sum checksum over the record.
        m_comm = m_comm + totalCheck(m_comm);

        //写8A文件1
        result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
		// The first record has just been written with MAC (A8) at offset 0; on failure the text is
		// replaced.
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Write Card Failed";
			return result;
		}

		// 写8A文件：购气日期、累计购气金额、购气次数
		if (!flag8C.equalsIgnoreCase("AAAA")) {
			// Both flag8C branches build the same record: buy date, new total (four bytes), count
			// (two bytes), the spare kept as the 5A pattern or zeroed, then the price fields.
			if (v0a_spare1.toUpperCase().equalsIgnoreCase("5A5A5A5A5A5A")) {
				m_comm = v0a_buydate + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(tBuyValue),4)
                        + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.BuyGasCount),2)
						+ "5A5A5A5A5A5A" + v0a_pricever + v0a_pricecycle + v0a_pricecycledate
                        + v0a_cycletotalclearflag;
			} else {
				m_comm = v0a_buydate + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(tBuyValue),4)
                        + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.BuyGasCount),2)
						+ "000000000000" + v0a_pricever + v0a_pricecycle + v0a_pricecycledate
                        + v0a_cycletotalclearflag;
			}
		} else {
			if (v0a_spare1.toUpperCase().equalsIgnoreCase("5A5A5A5A5A5A")) {
				m_comm = v0a_buydate + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(tBuyValue),4)
                        + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.BuyGasCount),2)+ "5A5A5A5A5A5A" + v0a_pricever + v0a_pricecycle + v0a_pricecycledate
                        + v0a_cycletotalclearflag;
			} else {
				m_comm = v0a_buydate + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(tBuyValue),4)
                        + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.BuyGasCount),2) + "000000000000" + v0a_pricever + v0a_pricecycle + v0a_pricecycledate
                        + v0a_cycletotalclearflag;
			}
		}
        m_comm = m_comm + totalCheck(m_comm);

        //写8A文件2
        result = dl_cpu_command.WriteLongFile1("8A", "A8", 32, "", m_comm);
        // The second record starts at byte 32 and gets its own checksum.
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "Write Card Failed";
            return result;
        }

		// A fresh authentication precedes the 8C write.
		result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "82Card Ext Auth Failed";
			return result;
		}

		// C文件的OC变量置0
		m_comm = "0000";
		// Clears bytes 53-54 of 8C with a plain write; these are the flag bytes read into flag8C
		// above.
		result = WriteLongFile1("8C", "28", 53, "", m_comm);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Write Card OC Failed";
			return result;
		}

		// 金额为0时不操作钱包
		if (wcard.BuyGasFee == 0) {
			// A zero fee skips the wallet entirely.
			result[0] = "AA";
			result[1] = "Write Card Suc";
			return result;
		}

		// When the flag is not AAAA and the spare holds the 5A pattern, the purchase is loaded
		// into the wallet; without that spare, the 8C write's AA result is returned.
		if (!flag8C.equalsIgnoreCase("AAAA")) {
			if (v0a_spare1.toUpperCase().equalsIgnoreCase("5A5A5A5A5A5A")) {
				String dataCommand = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(ocValue),4);
                result = new DL_CPU_SaleExec().load(dataCommand);
				if ("AA".equalsIgnoreCase(result[0]))
					result[1] = "Write Card Suc";
				else
					result[1] = "Write Card Failed";
				return result;
			}
			return result;
		} else {
			// Under flag AAAA, only a negative fee with the 5A spare debits the wallet; every
			// other case returns the 8C write's AA result.
			if (wcard.BuyGasFee < 0 && v0a_spare1.toUpperCase().equalsIgnoreCase("5A5A5A5A5A5A")) {
                String dataCommand = CodeFormat.Integer2HexStr(ocValue);
                result = new DL_CPU_SaleExec().purchase(dataCommand) ;
				if ("AA".equalsIgnoreCase(result[0]))
					result[1] = "Write Card Suc";
				else
					result[1] = "Write Card Failed";
				return result;
			}
			return result;
		}
	}

    /**
	 * 透支金额设置
	 */
	public String[] writeCpuCard_overDraft(String TerminateNo, int overdraft, Reader myReader) throws Exception {
        // The parameter myReader hides the static field, so the static field is assigned through
        // the class name, and the calls below use the parameter, which is the same object. After
        // checking the user number against TerminateNo, the method rewrites 8A's first record with
        // the new overdraft value.
        DL_CPU_Command.myReader = only(myReader);

        String[] result = new String[2];
        m_comm = "";
        m_comm = myReader.smartCardReset(0, 0);

        //无效
        if (TextUtils.isEmpty(m_comm)) {
            result[0] = "55";
            result[1] = m_comm;
            return result;
        }

        result = dl_cpu_command.VerifyCard("40");
        if ("55".equalsIgnoreCase(result[0]))
            return result;

        result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "Card Ext Auth Failed";
            return result;
        }

        result = dl_cpu_command.ReadLongFile("8A", 58);
        if ("55".equalsIgnoreCase(result[0]))
            return result;

        m_comm = result[1];
        String v0a_tag = m_comm.substring(DL_CPU_Struct.u0a_tag_sa, DL_CPU_Struct.u0a_tag_len);
        String v0a_meterno = m_comm.substring(DL_CPU_Struct.u0a_meterno_sa, DL_CPU_Struct.u0a_meterno_len);
        String v0a_cmpcode = m_comm.substring(DL_CPU_Struct.u0a_cmpcode_sa, DL_CPU_Struct.u0a_cmpcode_len);
        String v0a_userno = m_comm.substring(DL_CPU_Struct.u0a_userno_sa, DL_CPU_Struct.u0a_userno_len);
        String v0a_gastype = m_comm.substring(DL_CPU_Struct.u0a_gastype_sa, DL_CPU_Struct.u0a_gastype_len);
        String v0a_buymax = m_comm.substring(DL_CPU_Struct.u0a_buymax_sa, DL_CPU_Struct.u0a_buymax_len);
        String v0a_alarmvalue = m_comm.substring(DL_CPU_Struct.u0a_alarmvalue_sa, DL_CPU_Struct.u0a_alarmvalue_len); //报警金额
        String v0a_overvalue = m_comm.substring(DL_CPU_Struct.u0a_overvalue_sa, DL_CPU_Struct.u0a_overvalue_len);
        String v0a_bigflowvalue = m_comm.substring(DL_CPU_Struct.u0a_bigflowvalue_sa, DL_CPU_Struct.u0a_bigflowvalue_len);
        String v0a_monthstatday = m_comm.substring(DL_CPU_Struct.u0a_monthstatday_sa, DL_CPU_Struct.u0a_monthstatday_len);
        String v0a_leastmonthuseflag = m_comm.substring(DL_CPU_Struct.u0a_leastmonthuseflag_sa, DL_CPU_Struct.u0a_leastmonthuseflag_len);
        String v0a_price = m_comm.substring(DL_CPU_Struct.u0a_price_sa, DL_CPU_Struct.u0a_price_len);
        String v0a_alarminterval = m_comm.substring(DL_CPU_Struct.u0a_alarminterval_sa, DL_CPU_Struct.u0a_alarminterval_len);
        String v0a_ucarddatacheck = m_comm.substring(DL_CPU_Struct.u0a_ucarddatacheck_sa, DL_CPU_Struct.u0a_ucarddatacheck_len);
        String v0a_buydate = m_comm.substring(DL_CPU_Struct.u0a_buydate_sa, DL_CPU_Struct.u0a_buydate_len);
        String v0a_buymoney = m_comm.substring(DL_CPU_Struct.u0a_buymoney_sa, DL_CPU_Struct.u0a_buymoney_len);
        String v0a_buycount = m_comm.substring(DL_CPU_Struct.u0a_buycount_sa, DL_CPU_Struct.u0a_buycount_len);
        String v0a_spare = m_comm.substring(DL_CPU_Struct.u0a_spare_sa, DL_CPU_Struct.u0a_spare_len);
        String v0a_spare1 = m_comm.substring(DL_CPU_Struct.u0a_spare_sa, DL_CPU_Struct.u0a_spare_len);
        String v0a_pricever = m_comm.substring(DL_CPU_Struct.u0a_pricever_sa, DL_CPU_Struct.u0a_pricever_len);
        String v0a_pricecycle = m_comm.substring(DL_CPU_Struct.u0a_pricecycle_sa, DL_CPU_Struct.u0a_pricecycle_len);
        String v0a_pricecycledate = m_comm.substring(DL_CPU_Struct.u0a_pricecycledate_sa, DL_CPU_Struct.u0a_pricecycledate_len);
        String v0a_cycletotalclearflag = m_comm.substring(DL_CPU_Struct.u0a_cycletotalclearflag_sa, DL_CPU_Struct.u0a_cycletotalclearflag_len);
        String v0a_scarddatacheck = m_comm.substring(DL_CPU_Struct.u0a_scarddatacheck_sa, DL_CPU_Struct.u0a_scarddatacheck_len);

        //判断用户号是否相等
        if (!v0a_userno.substring(4, 14).equalsIgnoreCase(TerminateNo)) {
            result[0] = "55";
            result[1] = "UserID Is Not The Same";
            return result;
        }

        //透支额度
        String overdraftStr = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(overdraft), 2);

        result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "Card Ext Auth Failed";
            return result;
        }

        // 写8A文件
        String Main_INFO = v0a_tag + v0a_meterno + v0a_cmpcode + v0a_userno + v0a_gastype
                + v0a_buymax + v0a_alarmvalue + overdraftStr + v0a_bigflowvalue + v0a_monthstatday
                + v0a_leastmonthuseflag + v0a_price + v0a_alarminterval;
        // The overdraft value sits in the slot that writeCpuCard fills with 0000. The record gets
        // a fresh checksum and is rewritten with MAC at offset 0.
        Main_INFO = Main_INFO + totalCheck(Main_INFO);

        result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", Main_INFO);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "Write Card Failed";
        }
        return result;
	}

    /**
	 * 参数设置卡   信息设置
	 * @param ParamSetStr
	 * @param _bleReader
	 * @return
	 * @throws Exception
	 */
	public String[] writeCpuCard_Setting(String ParamSetStr, BleReader _bleReader) throws Exception {
        // Rebuilds all 256 bytes of a type-60 card's 8A from ParamSetStr JSON and the current
        // clock, copying the card's own bytes wherever the JSON has no value. The result is
        // written with plain UPDATE BINARY in two chunks.
        bleReader = only(_bleReader);

		String[] result = new String[2];
		m_comm = "";
		m_comm = CodeFormat.byteArr2HexStr(bleReader.reset());

		//无效
		if (TextUtils.isEmpty(m_comm)) {
			result[0] = "55";
			result[1] = m_comm;
			return result;
		}

		//(2)获取密钥系数
		result = dl_cpu_command.VerifyCard("60");
		//中断
		if ("55".equalsIgnoreCase(result[0]))
			return result;

		result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Card Ext Auth Failed";
			return result;
		}

		//8A文件
		result = dl_cpu_command.ReadLongFile("8A", 256);
		if ("55".equalsIgnoreCase(result[0]))
			return result;
		m_comm = result[1];

		// Parsed after the read, so the unchanged card bytes are already in m_comm.
		settingCard settingcard =  new Gson().fromJson(ParamSetStr, settingCard.class);

        Calendar calendar = Calendar.getInstance();

		// 当前时间
		int year = calendar.get(Calendar.YEAR) % 100;
        // Calendar.MONTH counts from 0, hence the +1; the year keeps only two digits.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is written unchanged.
        int week = calendar.get(Calendar.DAY_OF_WEEK);

        // Header record: the fixed 000044, card characters 6-62 and its checksum, 64 characters
        // (bytes 0-31) in all.
        String headRecord = "00" + "00" + "44";
        headRecord = headRecord + m_comm.substring(6, 62);
        headRecord = headRecord + totalCheck(headRecord);

        // Clock bytes 32-37 are written in the order minute, hour, day, week, month, year.
        String settingData = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(minute), 1)
                + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(hour), 1)
                + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(day), 1)
                + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(week), 1)
                + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(month), 1)
                + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(year), 1);

		// Money is floored to hundredths, so 2.5 becomes 250, and is written as four bytes at
		// characters 76-84.
		int totalBuyMoneyCent = (int) Math.floor(settingcard.totalBuyMoney * 100);
		settingData = settingData + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(totalBuyMoneyCent),4);

        int totalUseMoneyCent = (int) Math.floor(settingcard.totalUseMoney * 100);
		settingData = settingData + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(totalUseMoneyCent),4);

		settingData = settingData + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.totalBuyCount),2);

		// Two zero bytes at characters 96-100, which readCpuCard_Setting skips; the price version
		// follows at 100-104.
		settingData = settingData + CodeFormat.addZeroString("",2);

		settingData = settingData + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.priceVer),2);

		settingData = settingData + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.priceCycle),1);

        settingData = settingData + CodeFormat.addZeroString(settingcard.cycleTotalUseSDate,3);

        settingData = settingData + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.priceCycleClear),1);

		// The checksum covers only the setting fields, not headRecord, and lands at characters
		// 114-116, so stage 1 starts at 116.
		settingData = headRecord + settingData +  totalCheck(settingData);

		// 一阶梯
        String stageRecord = CodeFormat.addZeroString(settingcard.oneStagePriceEndDate,3);

        // Each stage is a three-byte end date followed by price, limit, price, limit, price, with
        // two-byte prices in hundredths and three-byte limits.
        int oneStagePrice1Cent = (int) Math.floor(settingcard.oneStagePrice1 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(oneStagePrice1Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.oneStageLimit1),3);

        int oneStagePrice2Cent = (int) Math.floor(settingcard.oneStagePrice2 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(oneStagePrice2Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.oneStageLimit2),3);

        int oneStagePrice3Cent = (int) Math.floor(settingcard.oneStagePrice3 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(oneStagePrice3Cent),2);

        // Byte 73 (characters 146-148) is kept from the card. Stage 1 has no checksum of its own,
        // so stage 2 starts at 148.
        stageRecord = stageRecord + m_comm.substring(146, 148);

		settingData = settingData + stageRecord;

		// 二阶梯
        stageRecord = CodeFormat.addZeroString(settingcard.twoStagePriceEndDate,3);

        int twoStagePrice1Cent = (int) Math.floor(settingcard.twoStagePrice1 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(twoStagePrice1Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.twoStageLimit1),3);

        int twoStagePrice2Cent = (int) Math.floor(settingcard.twoStagePrice2 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(twoStagePrice2Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.twoStageLimit2),3);

        int twoStagePrice3Cent = (int) Math.floor(settingcard.twoStagePrice3 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(twoStagePrice3Cent),2);

        // Stage 2 keeps byte 89 and adds its own checksum, 17 bytes in all, which is why stage 3
        // starts at 182 rather than 180.
        stageRecord = stageRecord + m_comm.substring(178, 180);

        stageRecord = stageRecord + totalCheck(stageRecord);
		settingData = settingData + stageRecord;

		// 三阶梯
        stageRecord = CodeFormat.addZeroString(settingcard.threeStagePriceEndDate,3);

        int threeStagePrice1Cent = (int) Math.floor(settingcard.threeStagePrice1 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(threeStagePrice1Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.threeStageLimit1),3);

        int threeStagePrice2Cent = (int) Math.floor(settingcard.threeStagePrice2 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(threeStagePrice2Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.threeStageLimit2),3);

        int threeStagePrice3Cent = (int) Math.floor(settingcard.threeStagePrice3 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(threeStagePrice3Cent),2);

        // Stage 3 keeps byte 106 and has no checksum, so stage 4 starts at 214.
        stageRecord = stageRecord + m_comm.substring(212, 214);

		settingData = settingData + stageRecord;

		// 四阶梯
        stageRecord = CodeFormat.addZeroString(settingcard.fourStagePriceEndDate,3);

        int fourStagePrice1Cent = (int) Math.floor(settingcard.fourStagePrice1 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(fourStagePrice1Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.fourStageLimit1),3);

        int fourStagePrice2Cent = (int) Math.floor(settingcard.fourStagePrice2 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(fourStagePrice2Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.fourStageLimit2),3);

        int fourStagePrice3Cent = (int) Math.floor(settingcard.fourStagePrice3 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(fourStagePrice3Cent),2);

        // Stage 4 keeps byte 122 (characters 244-246), so stage 5 starts at 246.
        stageRecord = stageRecord + m_comm.substring(244, 246);

		settingData = settingData + stageRecord;

		// 五阶梯
        stageRecord = CodeFormat.addZeroString(settingcard.fiveStagePriceEndDate,3);

        int fiveStagePrice1Cent = (int) Math.floor(settingcard.fiveStagePrice1 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(fiveStagePrice1Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.fiveStageLimit1),3);

        int fiveStagePrice2Cent = (int) Math.floor(settingcard.fiveStagePrice2 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(fiveStagePrice2Cent),2);

        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.fiveStageLimit2),3);

        int fiveStagePrice3Cent = (int) Math.floor(settingcard.fiveStagePrice3 * 100);
        stageRecord = stageRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(fiveStagePrice3Cent),2);

        // Stage 5 keeps byte 138 and ends with its own checksum at characters 278-280.
        stageRecord = stageRecord + m_comm.substring(276, 278);
        stageRecord = stageRecord + totalCheck(stageRecord);

		settingData = settingData + stageRecord;

        // Bytes 140-221 (characters 280-444) are copied from the card unchanged.
        settingData = settingData + m_comm.substring(280, 444);

        // The tail record starts at character 444 with the fixed 00 91 00, then card bytes
        // 225-232, a fixed 30 and the four-byte cycle total at characters 468-476.
        String tailRecord = "00" + "91";

		tailRecord = tailRecord + "00";
		tailRecord = tailRecord + m_comm.substring(450, 466);

		tailRecord = tailRecord + "30";

		// 阶梯累计气量
		tailRecord = tailRecord + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(settingcard.cycleTotalUseVal),4);

		// Card bytes 238-252 are kept, then a fixed AA at 506-508 and byte 254; the tail checksum
		// at 510-512 makes exactly 512 characters, the whole area read earlier.
		tailRecord = tailRecord + m_comm.substring(476, 506);

		tailRecord = tailRecord + "AA";
		tailRecord = tailRecord + m_comm.substring(508, 510);
        tailRecord = tailRecord + totalCheck(tailRecord);

		settingData = settingData + tailRecord;

		//外部认证
		result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Card Ext Auth Failed";
			return result;
		}

		//8A覆盖写
		result = dl_cpu_command.WriteLongFile1("8A", "28", 0, "", settingData);
        // The plain write at offset 0 goes out as two commands, at offsets 0 and 128.
        Log.i("测试", "writeCpuCard_Setting: "+result[1]);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Write Card Failed";
		}
        return result;
	}

	/**
	 * 转卡   信息设置
	 * @return
	 * @throws Exception
	 */
	public String[] writeCpuCard_transCard(Reader myReader) throws Exception {
        // Marks a type-70 card by writing the single byte 5A at offset 31 of 8A with a plain
        // write, and changes nothing else. It uses the same shadowed-parameter pattern as
        // writeCpuCard_overDraft.
        DL_CPU_Command.myReader = only(myReader);

        String[] result = new String[2];
        m_comm = "";
        m_comm = myReader.smartCardReset(0, 0);

        //无效
        if (TextUtils.isEmpty(m_comm)) {
            result[0] = "55";
            result[1] = m_comm;
            return result;
        }

        result = dl_cpu_command.VerifyCard("70");
        if ("55".equalsIgnoreCase(result[0]))
            return result;

        result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "Card Ext Auth Failed";
            return result;
        }

        // 写8A文件
        //转卡标识位 5A
        m_comm = "5A";
        result = dl_cpu_command.WriteLongFile1("8A", "28", 31, "", m_comm);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "Write Card Failed";
        }
        return result;
	}

	/**
	 * 普通   信息设置
	 */
	public String[] writeCpuCard(String CardValue,CardHelper _cardHelper) throws Exception {
        // Issues or refreshes a user card from wCard1 JSON. It rewrites 8A's first record
        // according to OperateType, sets bytes 59-65 of 8C to the 5A pattern, then loads GasValue
        // or empties the wallet.
        cardHelper = only(_cardHelper);

        String[] result = new String[2];
        m_comm = "";
        m_comm = cardHelper.operateCard(0, 0);
        if (TextUtils.isEmpty(m_comm)) {
            result[0] = "55";
            result[1] = m_comm;
            return result;
        }

		// <1> 验证卡身份及获取用户卡信息
		// 返回AA表示成功
		result = dl_cpu_command.VerifyCard("40");
		if ("55".equalsIgnoreCase(result[0]))
			return result;

		// <2> 更新8A文件
		wCard1 wcard = new Gson().fromJson(CardValue, wCard1.class);

		result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Card Ext Auth Failed";
			return result;
		}

		// 卡状态标识
		int operateType = Integer.parseInt(wcard.OperateType);
		// Status bytes: type 1 gives 478800; type 2 keeps 478800 only for a card already at 0x88
		// and otherwise gives 000800; type 3 gives 000800; any other type gives 000000, but then
		// no record is written because the switch has no matching case.
		String v0a_cmpcode = "478800";
		if (operateType == 2) {
			if (wcard.Card_Status != 0x88)
				v0a_cmpcode = "000800";
		} else if (operateType == 3) {
			v0a_cmpcode = "000800";
		} else if (operateType != 1) {
			v0a_cmpcode = "000000";
		}

		// 当前日期
		Calendar calendar = Calendar.getInstance();
		// Today's year (two digits), month and day, one byte each, become the record's last data
		// bytes and the input to safeCheck.
		int year = calendar.get(Calendar.YEAR) % 100;
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);

		String v0a_spare = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(year),1)
				+ CodeFormat.addZeroString(CodeFormat.Integer2HexStr(month),1)
				+ CodeFormat.addZeroString(CodeFormat.Integer2HexStr(date),1);

		// 1：写用户信息后再按原数据重写，再写用户信息；2：按原数据重写后写用户信息；3：写用户信息
		switch (Integer.parseInt(wcard.OperateType)) {
			// The cases have no break. Record layout: status, ten zero bytes, UserNo, 01, limit
			// (three bytes), alarm (two bytes), 00000001 and date, then the checksum, nine zero
			// bytes and safeCheck of the date.
			case 1:
				m_comm = v0a_cmpcode + "00000000000000000000" + wcard.UserNo
						+ "01" + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.LimitValue),3)
						+ CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.AlarmValue),2) + "00000001" + v0a_spare;
				// safeCheck needs G_Apply, which VerifyCard above sets, and G_Serial, which only a
				// readCpuCard call sets.
				m_comm = m_comm + totalCheck(m_comm) + "000000000000000000" + safeCheck(v0a_spare);
				result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
				if ("55".equalsIgnoreCase(result[0]))
					return result;
			case 2:
				// Reads bytes 3-17, which with the 8-character UserNo that writeGasCard enforces
				// are the zero bytes, the user number and 01 of the case-1 layout. The new status
				// goes before them and the date after them.
				result = dl_cpu_command.ReadLongFile1("8A", 3, 15);
				if ("55".equalsIgnoreCase(result[0]))
					return result;
				m_comm = v0a_cmpcode + result[1] + v0a_spare;
				m_comm = m_comm + totalCheck(m_comm) + "000000000000000000" + safeCheck(v0a_spare);
				result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
				if ("55".equalsIgnoreCase(result[0]))
					return result;
			case 3:
				m_comm = v0a_cmpcode + "00000000000000000000" + wcard.UserNo
						+ "01" + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.LimitValue),3)
						+ CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.AlarmValue),2) + "00000001" + v0a_spare;
				m_comm = m_comm + totalCheck(m_comm) + "000000000000000000" + safeCheck(v0a_spare);
				result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
				if ("55".equalsIgnoreCase(result[0]))
					return result;
            default:
                break;
		}

		// 更新累积量
		result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Card82 Ext Auth Failed";
			return result;
		}

		//写基表清零
		m_comm = "5a5a5a5a5a5a5a";
		// Writes seven 5a bytes at 8C offset 59, the span that readCpuCard checks when deciding to
		// report a 0x88 card as 0x11.
		result = dl_cpu_command.WriteLongFile1("8C", "28", 59, "", m_comm);
		if ("55".equalsIgnoreCase(result[0])) {
			result[1] = "Write Card OC Failed";
			return result;
		}

        //钱包操作
        DL_CPU_SaleExec salecommd = new DL_CPU_SaleExec();

        result = salecommd.balance();
        if ("AA".equalsIgnoreCase(result[0])) {
            int balance = CodeFormat.hexStr2Int(result[1]);
            String dataCommand;

            // A GasValue above 0 is loaded on top of the current balance; otherwise the whole
            // balance is spent, leaving 0. The PlkBleService and BleReader overloads spend the
            // balance before loading instead.
            if(wcard.GasValue>0){
                dataCommand = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.GasValue),4);
                Log.i("测试", "writeCpuCard: "+dataCommand);
                result = salecommd.load(dataCommand) ;
                if ("AA".equalsIgnoreCase(result[0]))
                    result[1] = "卡片写卡成功";
                else
                    result[1] = "卡片写卡失败";
                return result;
            }
            dataCommand = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(balance),4);
            result = salecommd.purchase(dataCommand) ;
            if (!"AA".equalsIgnoreCase(result[0]))
                result[1] = "卡片钱包消费失败";
            return result;
        }
        result[1] = "Failed To Query Wallet";
        return result;
	}

    /**
     * 普通   信息设置
     */
    public String[] writeCpuCard(String CardValue,PlkBleService _plkBleService) throws Exception {
        // Same steps as the CardHelper overload, each with its own failure text, except for the
        // wallet: the balance is always spent first and GasValue, if above 0, is loaded
        // afterwards, so the wallet ends at GasValue.
        plkBleService = only(_plkBleService);

        String[] result = new String[2];
        m_comm = "";
        m_comm = plkBleService.resetDevice();
        if (TextUtils.isEmpty(m_comm)) {
            result[0] = "55";
            result[1] = m_comm;
            return result;
        }

        // <1> 验证卡身份及获取用户卡信息
        // 返回AA表示成功
        result = dl_cpu_command.VerifyCard("40");
        if ("55".equalsIgnoreCase(result[0]))
            return result;

        // <2> 更新8A文件
        wCard1 wcard = new Gson().fromJson(CardValue, wCard1.class);

        result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "卡片外部认证失败";
            return result;
        }

        // 卡状态标识
        int operateType = Integer.parseInt(wcard.OperateType);
        String v0a_cmpcode = "478800";
        if (operateType == 2) {
            if (wcard.Card_Status != 0x88)
                v0a_cmpcode = "000800";
        } else if (operateType == 3) {
            v0a_cmpcode = "000800";
        } else if (operateType != 1) {
            v0a_cmpcode = "000000";
        }

        // 当前日期
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) % 100;
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);

        String v0a_spare = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(year),1)
                + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(month),1)
                + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(date),1);

        // 1：写用户信息后再按原数据重写，再写用户信息；2：按原数据重写后写用户信息；3：写用户信息
        switch (Integer.parseInt(wcard.OperateType)) {
            case 1:
                m_comm = v0a_cmpcode + "00000000000000000000" + wcard.UserNo
                        + "01" + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.LimitValue),3)
                        + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.AlarmValue),2) + "00000001" + v0a_spare;
                m_comm = m_comm + totalCheck(m_comm) + "000000000000000000" + safeCheck(v0a_spare);
                result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
                if ("55".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片写卡失败";
                    return result;
                }
            case 2:
                result = dl_cpu_command.ReadLongFile1("8A", 3, 15);
                if ("55".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片读卡失败";
                    return result;
                }
                m_comm = v0a_cmpcode + result[1] + v0a_spare;
                m_comm = m_comm + totalCheck(m_comm) + "000000000000000000" + safeCheck(v0a_spare);
                result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
                if ("55".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片写卡失败";
                    return result;
                }
            case 3:
                m_comm = v0a_cmpcode + "00000000000000000000" + wcard.UserNo
                        + "01" + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.LimitValue),3)
                        + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.AlarmValue),2) + "00000001" + v0a_spare;
                m_comm = m_comm + totalCheck(m_comm) + "000000000000000000" + safeCheck(v0a_spare);
                result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
                if ("55".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片写卡失败";
                    return result;
                }
            default:
                break;
        }

        // 更新累积量
        result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "卡片82外部认证失败";
            return result;
        }

        //写基表清零
        m_comm = "5a5a5a5a5a5a5a";
        result = dl_cpu_command.WriteLongFile1("8C", "28", 59, "", m_comm);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "卡片写0C文件失败";
            return result;
        }

        //钱包操作：先扣除卡片余额，再充值
        DL_CPU_SaleExec salecommd = new DL_CPU_SaleExec();

        result = salecommd.balance();
        if ("AA".equalsIgnoreCase(result[0])) {
            int balance = CodeFormat.hexStr2Int(result[1]);
            String dataCommand;

            // Example: balance 300 and GasValue 500 spend 300 and then load 500, ending at 500; if
            // the spend fails, nothing is loaded.
            if(wcard.GasValue>0){
                dataCommand = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(balance),4);
                result = salecommd.purchase(dataCommand) ;
                Log.i("测试", "writeCpuCard: "+result[1]);
                if (!"AA".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片钱包消费失败";
                    return result;
                }

                dataCommand = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.GasValue),4);
                Log.i("测试", "writeCpuCard: "+dataCommand);
                result = salecommd.load(dataCommand) ;
                if ("AA".equalsIgnoreCase(result[0]))
                    result[1] = "卡片写卡成功";
                else
                    result[1] = "卡片写卡失败";
                return result;
            }
            // A GasValue of 0 or less only empties the wallet.
            dataCommand = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(balance),4);
            result = salecommd.purchase(dataCommand) ;
            if (!"AA".equalsIgnoreCase(result[0]))
                result[1] = "卡片钱包消费失败";
            return result;
        }
        result[1] = "卡片查询钱包失败";
        return result;
    }

    /**
     * 普通   信息设置
     */
    public String[] writeCpuCard(String CardValue,BleReader _bleReader) throws Exception {
        // Identical to the PlkBleService overload apart from the reset, which returns bytes that
        // are converted to hex.
        bleReader = only(_bleReader);

        String[] result = new String[2];
        m_comm = "";
        m_comm = CodeFormat.byteArr2HexStr(bleReader.reset());
        if (TextUtils.isEmpty(m_comm)) {
            result[0] = "55";
            result[1] = m_comm;
            return result;
        }

        // <1> 验证卡身份及获取用户卡信息
        // 返回AA表示成功
        result = dl_cpu_command.VerifyCard("40");
        if ("55".equalsIgnoreCase(result[0]))
            return result;

        // <2> 更新8A文件
        wCard1 wcard = new Gson().fromJson(CardValue, wCard1.class);

        result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "卡片外部认证失败";
            return result;
        }

        // 卡状态标识
        int operateType = Integer.parseInt(wcard.OperateType);
        String v0a_cmpcode = "478800";
        if (operateType == 2) {
            if (wcard.Card_Status != 0x88)
                v0a_cmpcode = "000800";
        } else if (operateType == 3) {
            v0a_cmpcode = "000800";
        } else if (operateType != 1) {
            v0a_cmpcode = "000000";
        }

        // 当前日期
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) % 100;
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);

        String v0a_spare = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(year),1)
                + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(month),1)
                + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(date),1);

        // 1：写用户信息后再按原数据重写，再写用户信息；2：按原数据重写后写用户信息；3：写用户信息
        switch (Integer.parseInt(wcard.OperateType)) {
            case 1:
                m_comm = v0a_cmpcode + "00000000000000000000" + wcard.UserNo
                        + "01" + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.LimitValue),3)
                        + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.AlarmValue),2) + "00000001" + v0a_spare;
                m_comm = m_comm + totalCheck(m_comm) + "000000000000000000" + safeCheck(v0a_spare);
                result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
                if ("55".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片写卡失败";
                    return result;
                }
            case 2:
                result = dl_cpu_command.ReadLongFile1("8A", 3, 15);
                if ("55".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片读卡失败";
                    return result;
                }
                m_comm = v0a_cmpcode + result[1] + v0a_spare;
                m_comm = m_comm + totalCheck(m_comm) + "000000000000000000" + safeCheck(v0a_spare);
                result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
                if ("55".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片写卡失败";
                    return result;
                }
            case 3:
                m_comm = v0a_cmpcode + "00000000000000000000" + wcard.UserNo
                        + "01" + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.LimitValue),3)
                        + CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.AlarmValue),2) + "00000001" + v0a_spare;
                m_comm = m_comm + totalCheck(m_comm) + "000000000000000000" + safeCheck(v0a_spare);
                result = dl_cpu_command.WriteLongFile1("8A", "A8", 0, "", m_comm);
                if ("55".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片写卡失败";
                    return result;
                }
            default:
                break;
        }

        // 更新累积量
        result = dl_cpu_command.Exterauth("82", ACCOUNT_UploadEXTER_KEYID);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "卡片82外部认证失败";
            return result;
        }

        //写基表清零
        m_comm = "5a5a5a5a5a5a5a";
        result = dl_cpu_command.WriteLongFile1("8C", "28", 59, "", m_comm);
        if ("55".equalsIgnoreCase(result[0])) {
            result[1] = "卡片写0C文件失败";
            return result;
        }

        //钱包操作：先扣除卡片余额，再充值
        DL_CPU_SaleExec salecommd = new DL_CPU_SaleExec();

        result = salecommd.balance();
        if ("AA".equalsIgnoreCase(result[0])) {
            int balance = CodeFormat.hexStr2Int(result[1]);
            String dataCommand;

            // Even with a balance of 0, a purchase of 0 is sent before the load.
            if(wcard.GasValue>0){
                dataCommand = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(balance),4);
                result = salecommd.purchase(dataCommand) ;
                Log.i("测试", "writeCpuCard: "+result[1]);
                if (!"AA".equalsIgnoreCase(result[0])) {
                    result[1] = "卡片钱包消费失败";
                    return result;
                }

                dataCommand = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(wcard.GasValue),4);
                Log.i("测试", "writeCpuCard: "+dataCommand);
                result = salecommd.load(dataCommand) ;
                if ("AA".equalsIgnoreCase(result[0]))
                    result[1] = "卡片写卡成功";
                else
                    result[1] = "卡片写卡失败";
                return result;
            }
            dataCommand = CodeFormat.addZeroString(CodeFormat.Integer2HexStr(balance),4);
            result = salecommd.purchase(dataCommand) ;
            if (!"AA".equalsIgnoreCase(result[0]))
                result[1] = "卡片钱包消费失败";
            return result;
        }
        result[1] = "卡片查询钱包失败";
        return result;
    }


    /**
     * Charges gas from wGasCard JSON. It checks the kh length and area code, reads the card,
     * requires a matching user number and refuses a card that still holds gas, then calls
     * writeCpuCard with OperateType 2. Failure texts start with a numeric code.
     */
    public String[] writeGasCard(String card, CardHelper _cardHelper) throws Exception {
        cardHelper = only(_cardHelper);

        String result[] = new String[2];
        wGasCard gasCard = new Gson().fromJson(card, wGasCard.class);

        // kh must be exactly 8 characters, matching the card's 8-character user number (characters
        // 26-34) that it is compared with below.
        if (gasCard.kh.length() != 8) {
            result[0] = "55";
            result[1] = "4004_卡号长度不正确";
            return result;
        }

        // getCompNo maps only 9AH1 (in any letter case); any other dqdm gives an empty string and
        // is rejected.
        String compNo = getCompNo(gasCard.dqdm);
        if (!compNo.equalsIgnoreCase("795001")) {
            result[0] = "55";
            result[1] = "4200_客户代码不正确";
            return result;
        }

        //读卡
        String[] cardS = readCpuCard(_cardHelper);
        if(!"AA".equalsIgnoreCase(cardS[0])) {
            cardS[0] = "55";
            return cardS;
        }

        //验证用户号
        rCard1 gCard = new Gson().fromJson(cardS[1], rCard1.class);
        if (!gCard.UserNo.equalsIgnoreCase(gasCard.kh)) {
            cardS[0] = "55";
            cardS[1] = "4004_用户号校验失败";
            return cardS;
        }

        //有气不能充值
        if (gCard.CardValue > 0) {
            // Only this overload refuses a card whose CardValue is above 0.
            cardS[0] = "55";
            cardS[1] = "4005_卡上有气，不能充值";
            return cardS;
        }

        //卡信息
        wCard1 wCard = new wCard1();
        wCard.UserNo = gasCard.kh;
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String dateNow = format.format(date);
        wCard.Date = dateNow;
        wCard.GasValue = gasCard.ql;
        // Type 2 keeps the user bytes from the card and refreshes the status and date, so
        // AlarmValue and LimitValue are not written.
        wCard.OperateType = "2";
        wCard.AlarmValue = 100;
        wCard.LimitValue = 99999;
        // Card_Status from the read decides, inside writeCpuCard, whether 478800 or 000800 is
        // written.
        wCard.Card_Status = gCard.Card_Status;
        wCard.BuyGasCount = gCard.BuyGasCount+1;

        cardS = writeCpuCard(new Gson().toJson(wCard),_cardHelper);
        Log.i("测试", "writeGasCard: "+cardS[1]);
        if(cardS[0] != "AA") {
            cardS[0] = "55";
        }
        return cardS;
    }


    public String[] writeGasCard(String card, PlkBleService _plkBleService) throws Exception {
        // Same checks as the CardHelper overload, without the gas-left check, and with bare
        // numeric codes such as 4004 as the failure text.
        plkBleService = only(_plkBleService);

        String result[] = new String[2];
        wGasCard gasCard = new Gson().fromJson(card, wGasCard.class);

        if (gasCard.kh.length() != 8) {
            result[0] = "55";
            result[1] = "4004";
            return result;
        }

        String compNo = getCompNo(gasCard.dqdm);
        if (!compNo.equalsIgnoreCase("795001")) {
            result[0] = "55";
            result[1] = "4200";
            return result;
        }

        //读卡
        String[] cardS = readCpuCard(_plkBleService);
        if(cardS[0] != "AA") {
            cardS[0] = "55";
            cardS[1] = "4002";
            return cardS;
        }

        //验证用户号
        rCard1 gCard = new Gson().fromJson(cardS[1], rCard1.class);
        if (!gCard.UserNo.equalsIgnoreCase(gasCard.kh)) {
            cardS[0] = "55";
            cardS[1] = "4004";
            return cardS;
        }

        //卡信息
        wCard1 wCard = new wCard1();
        wCard.UserNo = gasCard.kh;
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String dateNow = format.format(date);
        wCard.Date = dateNow;
        wCard.GasValue = gasCard.ql;
        wCard.OperateType = "2";
        wCard.AlarmValue = 100;
        wCard.LimitValue = 99999;
        wCard.Card_Status = gCard.Card_Status;
        wCard.BuyGasCount = gCard.BuyGasCount+1;

        cardS = writeCpuCard(new Gson().toJson(wCard),_plkBleService);
        Log.i("测试", "writeGasCard: "+cardS[1]);
        if(cardS[0] != "AA") {
            cardS[0] = "55";
            cardS[1] = "4006";
        }
        return cardS;
    }


    public String[] writeGasCard(String card, BleReader _bleReader) throws Exception {
        // BleReader variant of the PlkBleService flow, with the same numeric failure codes.
        bleReader = only(_bleReader);

        String result[] = new String[2];
        wGasCard gasCard = new Gson().fromJson(card, wGasCard.class);

        if (gasCard.kh.length() != 8) {
            result[0] = "55";
            result[1] = "4004";
            return result;
        }

        String compNo = getCompNo(gasCard.dqdm);
        if (!compNo.equalsIgnoreCase("795001")) {
            result[0] = "55";
            result[1] = "4200";
            return result;
        }

        //读卡
        String[] cardS = readCpuCard(_bleReader);
        if(cardS[0] != "AA") {
            cardS[0] = "55";
            cardS[1] = "4002";
            return cardS;
        }

        //验证用户号
        rCard1 gCard = new Gson().fromJson(cardS[1], rCard1.class);
        if (!gCard.UserNo.equalsIgnoreCase(gasCard.kh)) {
            cardS[0] = "55";
            cardS[1] = "4004";
            return cardS;
        }

        //卡信息
        wCard1 wCard = new wCard1();
        wCard.UserNo = gasCard.kh;
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String dateNow = format.format(date);
        wCard.Date = dateNow;
        wCard.GasValue = gasCard.ql;
        wCard.OperateType = "2";
        wCard.AlarmValue = 100;
        wCard.LimitValue = 99999;
        wCard.Card_Status = gCard.Card_Status;
        wCard.BuyGasCount = gCard.BuyGasCount+1;

        cardS = writeCpuCard(new Gson().toJson(wCard),_bleReader);
        Log.i("测试", "writeGasCard: "+cardS[1]);
        if(cardS[0] != "AA") {
            cardS[0] = "55";
            cardS[1] = "4006";
        }
        return cardS;
    }
	//---------------------------------------

	//累加和校验（加3）
	public String totalCheck(String hexData)
	{
		// Sums all bytes, adds 3 and keeps the low byte. Example: 10 20 30 sum to 0x60, giving 63,
		// and FF FF give 0x1FE + 3 = 0x201, kept as 01. Empty input gives 03, and a trailing odd
		// character is ignored.
		int nLen = hexData.length();
		int nCheck = 0;
		for(int i = 0; i < nLen / 2; i++)
		{
			nCheck += CodeFormat.hexStr2Int(hexData.substring(2 * i, 2 * (i + 1)));
		}
		nCheck += 3;
		return CodeFormat.addZeroString(CodeFormat.Integer2HexStr(nCheck & 0xFF),1);
	}
	//安失效处理码
	public String safeCheck(String hexData)
	{
		//异或关键字Key
		int nKey = CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(G_Apply.substring(10, 16))) ^
				CodeFormat.hexStr2Int(G_Serial.substring(10, 16));

		// The key XORs bytes 5-7 of G_Apply, passed through hexHigh2Low, with bytes 5-7 of
		// G_Serial; the three-byte date also goes through hexHigh2Low before it is mixed in.
		int nData = CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(hexData));
		
		// XOR with the key, shift left one bit and keep 24 bits; the top bit is lost, so 0x800001
		// becomes 0x000002.
		int nValue = ((nKey ^ nData) << 1) & 0xFFFFFF;
		return CodeFormat.addZeroString(CodeFormat.Integer2HexStr(nValue),3);
	}


    //由公司编号获取地区代码
    public  String getAreaNo(String _CompNo){
        // Only 795001 maps to an area code; getCompNo below is its exact inverse, and any other
        // input gives an empty string.
        if(_CompNo.equalsIgnoreCase("795001")){
            return "9AH1";
        }
        return "";
    }

    //由地区代码获取公司编号
    public  String getCompNo(String _AreaNo){
        // Inverse of getAreaNo; writeGasCard rejects every area code for which this returns an
        // empty string.
        if(_AreaNo.equalsIgnoreCase("9AH1")){
            return "795001";
        }
        return "";
    }

	
}
