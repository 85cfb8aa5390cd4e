/*
 * Drives gas meters over a Bluetooth link. Each public send or set method builds fixed-length hex
 * frames with buildCmd and sends a wake frame, then its command frames, with fixed sleeps in
 * between; the matching recv or receive method then parses the reply frames left in dataList.
 * Replies come in one byte at a time through setReadData, which syncs on a three-byte prefix, cuts
 * a 44-byte body out of every 48 bytes and keeps it only if checkData accepts it. checkData
 * matches a reply's type byte against the last frame built (cmdString) and its meter number
 * against meterNoList, removing answered meters, so many set methods return that list or test it
 * for emptiness. All state lives in one shared instance, so a parse method must run after its send
 * method and before the next send method clears dataList.
 */
package com.android.xf;

import android.util.Log;

import com.android.bluetooth.BluetoothService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class XF_MT_Comm {
	/**
	 * Single shared instance returned by getInstance; with the private constructor, every caller
	 * works on the same lists, receive buffer and wakeTime.
	 */
	private static XF_MT_Comm xf = new XF_MT_Comm();
	private static final boolean D = false;
	private static final String TAG = "TestXF_MT_Comm";
	/**
	 * Two-hex-digit type codes. buildCmd writes the chosen one into the frame's type byte and
	 * stores it in cmdString, and checkData compares each reply's type byte against it.
	 */
	private static final String READ = "01";
	private static final String TIME = "09";
	private static final String WAIT = "60";
	private static final String SLEEP = "61";
	private static final String READ_MONTHS = "05";
	private static final String READ_DELAY_PRICE_RESULT = "16";
	private static final String SET_SUMUSEGAS = "07";
	private static final String SET_METERNO = "08";
	private static final String SET_LIMIT = "11";
	private static final String CODE = "14";
	private static final String SET_VALVE = "0c";
	private static final String READ_PRICE = "0d";
	private static final String SET_PRICE = "0e";
	private static final String SET_GAS = "15";
	private static final String SET_WIRELESS_PARAM = "1c";
	private static final String SET_COMPANYCODE = "13";
	private static final String SET_INIT = "10";
	private static final String READ_INIT = "19";
	/**
	 * Fixed 48-byte wake frame: the same 68 03 2C 68 30 head and 16 16 tail that buildCmd frames
	 * use, filled with 41 bytes of 0xFF. Every command sequence in this class sends it first and
	 * then sleeps four or five seconds before its real commands.
	 */
	private static final byte CMD_WAKE[]={	0x68,0x03,0x2C,0x68,0x30,
											(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
											(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
											(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
											(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
											(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,0x16,0x16};
	/**
	 * Last frame built for each command. Every method rebuilds its frame with buildCmd right
	 * before sending it, so these fields only hold the most recent bytes and nothing is read back
	 * from them between calls.
	 */
	private byte CMD_READ[] = null;
	private byte CMD_WAIT[] = null;
	private byte CMD_TIME[] = null;
	private byte CMD_SLEEP[] = null;
	private byte CMD_MONTHS[] = null;
	private byte CMD_DELAY_PRICE[] = null;
	private byte CMD_PRICE[] = null;
	private byte CMD_LIMIT[] = null;
	private byte CMD_CODE[] = null;
	private byte CMD_VALVE[] = null;
	private byte CMD_GAS[] = null;
	private byte CMD_SUMUSEGAS[] = null;
	private byte CMD_METERNO[] = null;
	private byte CMD_COMPANYCODE[] = null;
	private byte CMD_WPARAM[] = null;
	private byte CMD_INIT[] = null;
	/**
	 * Type code of the most recently built frame, set by every buildCmd call. checkData only keeps
	 * replies whose type byte equals it or is 00, 85 or 81, so building a new frame, for example
	 * SLEEP, stops later replies of the previous type from being kept.
	 */
	private String cmdString;

	/**
	 * Wait value for WAIT frames. The batch methods set it from the meter count, and buildCmd's
	 * WAIT branch overwrites it with the value it is given, which is wakeTime + 1. In the two-pass
	 * wake loops the second WAIT therefore carries one more than the first: for 12 meters wakeTime
	 * is 17, the first WAIT carries 18 and the second carries 19.
	 */
	private int wakeTime = 5;
	/**
	 * Receive state for setReadData: readbyte counts the bytes of the frame being assembled, and
	 * data holds them as lowercase hex, two characters per byte.
	 */
	private int readbyte=0;

	private String data="";
	/**
	 * Link used by send. It must be set through setBTService before any command method runs,
	 * because send calls it directly.
	 */
	private BluetoothService bt = null;
	/**
	 * New meter number from the last setMeterNo call, which recvMeterNo compares against the
	 * number echoed in the reply.
	 */
	private String nMeterNo = "";
	/**
	 * Cleared by sendBatchRead and readBatchPrice and filled by batchReceive and recvBatchPrice.
	 * The same list object is returned each time, and running a parse method twice appends the
	 * same frames again.
	 */
	List<XF_ReadData> readDataList = new ArrayList<XF_ReadData>();
	/**
	 * Reply frames accepted by checkData, each an 88-hex-character body from setReadData. Send
	 * methods clear it first, and parse methods read from it by index.
	 */
	List<String> dataList = new ArrayList<String>();
	/**
	 * Meters still awaiting a reply. Send methods fill it with the target numbers, and checkData
	 * removes a number when that meter answers with an accepted type other than 00, 85, 14 or 15.
	 * Many set methods return it as the list of unanswered meters.
	 */
	List<String> meterNoList = new ArrayList<String>();
	/**
	 * 燃气类型修改中尚未应答的表号
	 */
	List<String> lsGasTypeMeterNo = new ArrayList<String>();
	/**
	 * Scratch argument list for buildCmd, cleared and refilled before every build. Slots are added
	 * in order 0, 1, 2 and so on, and what each slot means depends on the type branch in buildCmd.
	 */
	List<String> param = new ArrayList<String>();

	public static XF_MT_Comm getInstance(){
		return xf;
	}
	private XF_MT_Comm(){

	}
	public void setBTService(BluetoothService btService){
		this.bt = btService;
	}
	/**
	 * Assembles reply frames one byte at a time. The byte is masked to 0..255 and written as two
	 * lowercase hex digits, so 12 becomes "0c". The first three bytes must be 68, 03 and 2C; the
	 * check ignores case because toHexString writes "2c". On a mismatch the whole buffer is
	 * discarded, including the byte just read, so syncing only resumes with the next 0x68
	 * received.
	 */
	public void setReadData(int b){
		String hex=Integer.toHexString(b&0xff);
		if(hex.length()==1){
			hex='0'+hex;
		}
		data += hex;
		readbyte++;
		if(readbyte==1){
			if(!data.equalsIgnoreCase("68")){
				data="";
				readbyte=0;
			}
		}else if(readbyte==2){
			if(!data.equalsIgnoreCase("6803")){
				data="";
				readbyte=0;
			}
		}else if(readbyte==3){
			if(!data.equalsIgnoreCase("68032C")){
				data="";
				readbyte=0;
			}
		}else if(readbyte==48){
			String frame = data.substring(6,94);
			try {
				// Accepted frames go to dataList, while rejected ones are only logged. Both paths
				// reset the buffer, so the next byte starts a new sync.
				if(checkData(frame)){
					dataList.add(frame);
					Write_Log.writeComLog("\u93ba\u30e6\u6579: " + frame.toUpperCase(Locale.US));
				}else{
					Log.i(TAG,"\u95c8\u70b4\u7876\u9356\ufffd");
					Write_Log.writeComLog("\u95c8\u70b4\u7876: " + frame.toUpperCase(Locale.US));
				}
				data="";
				readbyte=0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Logs the same 44-byte window of the outgoing frame that setReadData keeps from replies (hex
	 * characters 6..94 of a 48-byte frame). It then passes the bytes to bt.send and returns that
	 * result, which no caller in this class uses.
	 */
	private boolean send(byte[] cmd) throws Exception {
		Write_Log.writeComLog("\u9359\u6226\ufffd\ufffd: " + CodeFormat.byteArr2HexStr(cmd).toUpperCase(Locale.US).substring(6, 94));
		boolean result = bt.send(cmd);
		return result;
	}

    /**
     * 单个气表读数
     */
	public boolean sendSingleRead(String serialno,String pay, String password){
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		try {
			send(CMD_WAKE);
			Thread.sleep(4000);
			param.clear();
			param.add(0, serialno);
			param.add(1, pay);
			CMD_READ = buildCmd(READ, param, password);
			send(CMD_READ);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * 单个仪表读数据的分析
	 */
	public XF_ReadData singleReceive(){
		XF_ReadData readData = new XF_ReadData();
		if (dataList.size() != 0) {
			String read_data = dataList.get(0);
			readData.setMeterNo(read_data.substring(4, 14));
			int dataLen = CodeFormat.hexStr2Int(read_data.substring(26, 28));
			String status = read_data.substring(28, 30);
			String meterIdent = read_data.substring(30, 32);
			readData.setMeterIdent(meterIdent);
			String _meterIdent = CodeFormat.hexStr2BinaryStr(meterIdent);
			String meter = _meterIdent.substring(1, 3);
			String gasMete = _meterIdent.substring(3, 4);
			if (meter.equalsIgnoreCase("00")) {
				if (gasMete.equalsIgnoreCase("0"))
					getWSData(readData, read_data);
				else
					getLiData(readData, read_data);
			} else if (meter.equalsIgnoreCase("01")) {
				getCPUData(readData, read_data, gasMete, dataLen);
			} else if (meter.equalsIgnoreCase("10")) {
				if (status.equalsIgnoreCase("81"))
					getSHICData(readData, read_data);
				else
					getICData(readData, read_data, dataLen);
			}
		}else {
			return null;
		}
		return readData;
	}
	/**
	 * 批量读表
	 */
	public boolean sendBatchRead(String[] serialnoArr, String pay, String password, String delayTime) {
		int i, j;
		int count;
		int n;
		int m;
		int n1;

		dataList.clear();
		readDataList.clear();
		meterNoList.clear();
		for (int k = 0; k < serialnoArr.length; k++) {
			meterNoList.add(serialnoArr[k]);
		}

		n = serialnoArr.length;
		m = (int) Math.ceil(n / (double) 40);
		for (j = 0; j < m; j++) {
			// The wait value depends on the total meter count, not the group size: over 40 gives
			// 45, under 5 gives 10, and otherwise the count plus 5, so 12 meters give 17.
			if (serialnoArr.length > 40) {
				wakeTime = 45;
			} else if (serialnoArr.length < 5) {
				wakeTime = 10;
			} else {
				wakeTime = serialnoArr.length + 5;
			}

			try {
				// The wake-and-WAIT pair is sent twice, with a 200 ms gap after the first pass
				// only.
				for (count = 0; count < 2; count++) {
					send(CMD_WAKE);
					Thread.sleep(4000);
					param.clear();
					param.add(0, String.valueOf(wakeTime + 1));
					CMD_WAIT = buildCmd(WAIT, param, password);// WAIT
					send(CMD_WAIT);
					if (count != 1)
						Thread.sleep(200);
				}
				Thread.sleep(1000);
				param.clear();
				param.add(0, pay);
				// The TIME frame uses pay as its date argument and password as its leading data
				// field.
				CMD_TIME = buildCmd(TIME, param, password); // TIME
				send(CMD_TIME);
				Thread.sleep(200);
				// n marks the group start. Group j covers indices j*40 to j*40+39, and the loop
				// breaks at the array end for a short last group.
				n = j * 40;
				n1 = n;
				for (i = n; i < n1 + 40; i++) {
					if (i == serialnoArr.length) {
						break;
					}
					// Every READ except the first of the whole call is preceded by a 1 s pause,
					// including the first READ of each later group, which gives replies time to
					// come in through setReadData.
					if (j != 0 || i != 0) {
						Thread.sleep(1000);
					}
					param.clear();
					param.add(0, serialnoArr[i]);
					param.add(1, pay);
					CMD_READ = buildCmd(READ, param, password); // 0x01 READ
					send(CMD_READ);
				}
				Thread.sleep(1000);
				param.clear();
				// Two SLEEP frames 500 ms apart close the group. Building SLEEP sets cmdString to
				// 61, so READ replies arriving after this point are kept only if their type byte
				// is 00, 85 or 81.
				CMD_SLEEP = buildCmd(SLEEP, param, password); // 0x61 SLEEP
				send(CMD_SLEEP);
				Thread.sleep(500);
				send(CMD_SLEEP);
				Thread.sleep(Integer.valueOf(delayTime)*1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Retry stage: meterNoList now holds only meters that no reply removed. A single leftover
		// meter ends the call without a retry. Otherwise the leftover share, truncated to two
		// decimals, must exceed 0.05: 6 of 100 left gives 0.06 and a retry, while 5 of 100 gives
		// 0.05 and none.
		if (meterNoList.size() > 0) {
			if(meterNoList.size() == 1){
				return true;
			}else{
				// serialnoArr_n is a snapshot. meterNoList keeps shrinking as retry replies
				// arrive, but the loop below walks the snapshot.
				String[] serialnoArr_n = new String[meterNoList.size()];
				for (int k = 0; k < meterNoList.size(); k++) {
					serialnoArr_n[k] = meterNoList.get(k);
				}
				double value =(int)((double) serialnoArr_n.length / serialnoArr.length * 100)/ 100.0;
				if (value > 0.05) {
					n = serialnoArr_n.length;
					m = (int) Math.ceil(n / (double) 40);
					for (j = 0; j < m; j++) {
						if (serialnoArr_n.length > 40) {
							wakeTime = 45;
						} else if (serialnoArr_n.length < 5) {
							wakeTime = 10;
						} else {
							wakeTime = serialnoArr_n.length + 5;
						}
						// The retry pass wakes each group once instead of twice and skips the
						// delayTime pause after its last group; otherwise it matches the first
						// pass.
						try {

							send(CMD_WAKE);
							Thread.sleep(4000);
							param.clear();
							param.add(0, String.valueOf(wakeTime + 1));
							CMD_WAIT = buildCmd(WAIT, param, password);// WAIT
							send(CMD_WAIT);
							Thread.sleep(1000);
							param.clear();
							param.add(0, pay);
							CMD_TIME = buildCmd(TIME, param, password); // TIME
							send(CMD_TIME);
							Thread.sleep(200);
							n = j * 40;
							n1 = n;
							for (i = n; i < n1 + 40; i++) {
								if (i == serialnoArr_n.length) {
									break;
								}
								if (j != 0 || i != 0) {
									Thread.sleep(1000);
								}
								param.clear();
								param.add(0, serialnoArr_n[i]);
								param.add(1, pay);
								CMD_READ = buildCmd(READ, param, password); // 0x01
								// READ
								send(CMD_READ);
							}
							Thread.sleep(1000);
							param.clear();
							CMD_SLEEP = buildCmd(SLEEP, param, password); // 0x61
							// SLEEP
							send(CMD_SLEEP);
							Thread.sleep(500);
							send(CMD_SLEEP);
							if (j != m - 1) {
								Thread.sleep(Integer.valueOf(delayTime)*1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return true;
	}
	/**
	 * 批量表数据分析
	 */
	public List<XF_ReadData> batchReceive(){
		if (dataList.size() == 0) {
			return null;
		} else {
			for (int i = 0; i < dataList.size(); i++) {
				XF_ReadData readData = new XF_ReadData();
				String read_data = dataList.get(i);
				readData.setMeterNo(read_data.substring(4, 14));
				int dataLen = CodeFormat.hexStr2Int(read_data.substring(26, 28));
				String status = read_data.substring(28, 30);
				String meterIdent = read_data.substring(30, 32);
				readData.setMeterIdent(meterIdent);
				String _meterIdent = CodeFormat.hexStr2BinaryStr(meterIdent);
				String meter = _meterIdent.substring(1, 3);
				String gasMete = _meterIdent.substring(3, 4);
				if (meter.equalsIgnoreCase("00")) {
					if (gasMete.equalsIgnoreCase("0"))
						getWSData(readData, read_data);
					else
						getLiData(readData, read_data);
				} else if (meter.equalsIgnoreCase("01")) {
					getCPUData(readData, read_data, gasMete, dataLen);
				} else if (meter.equalsIgnoreCase("10")) {
					if (status.equalsIgnoreCase("81"))
						getSHICData(readData, read_data);
					else
						getICData(readData, read_data, dataLen);
				}
				readDataList.add(readData);
			}
			return readDataList;
		}
	}
	/**
	 * WS表数据分析
	 */
	private XF_ReadData getWSData(XF_ReadData readData, String read_data) {
		readData.setSumUseGas(CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(read_data.substring(32, 40))) / 100.0);
		String _time = read_data.substring(56, 70);
		readData.setMeterTime(CodeFormat.hexStr2DateStr(_time));
		String statusBits = CodeFormat.hexStr2BinaryStr(read_data.substring(70, 74));
		statusBits = statusBits.substring(0, 8);
		statusBits = CodeFormat.binaryHigh2Low(statusBits);
		if (statusBits.substring(0, 2).equals("11"))
			readData.setValveState(2);
		else if (statusBits.substring(0, 2).equals("00"))
			readData.setValveState(0);
		else
			readData.setValveState(1);
		readData.setRfgTimes(CodeFormat.hexStr2Int(read_data.substring(74,76)));
		readData.setMagTimes(CodeFormat.hexStr2Int(read_data.substring(76,78)));
		return readData;
	}
	/**
	 * Li表数据分析
	 */
	private XF_ReadData getLiData(XF_ReadData readData, String read_data) {
		readData.setSumUseGas(CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(read_data.substring(32, 40))) / 100.0);
		readData.setBrokenNum(CodeFormat.hexStr2Int((read_data.substring(40, 42))));
		readData.setSingleNum(CodeFormat.hexStr2Int((read_data.substring(42, 44))));
		if(read_data.substring(56, 70).substring(0, 2).equalsIgnoreCase("E0")){
			readData.setLastMFSumUseGas(CodeFormat.hexStr2Int(CodeFormat
                    .hexHigh2Low(read_data.substring(62, 70))) / 100.0);
			readData.setMeterTime("");
		}else{
			readData.setMeterTime(CodeFormat.hexStr2DateStr(read_data.substring(56, 70)));
            readData.setLastMFSumUseGas(0);
		}
		readData.setRfgTimes(CodeFormat.hexStr2Int(read_data.substring(74,76)));
		readData.setMagTimes(CodeFormat.hexStr2Int(read_data.substring(76,78)));
		String statusBits = CodeFormat.hexStr2BinaryStr(read_data.substring(70, 74));
		statusBits = statusBits.substring(0, 8);
		statusBits = CodeFormat.binaryHigh2Low(statusBits);
		if (statusBits.substring(0, 2).equals("11"))
			readData.setValveState(2);
		else if (statusBits.substring(0, 2).equals("00"))
			readData.setValveState(0);
		else
			readData.setValveState(1);
		// Status bit 2 gives the power state directly as 0 or 1. The flow sensor state is 1 when
		// any of bits 5-7 is set and 0 when all three are clear.
		readData.setPowerState(Integer.parseInt(statusBits.substring(2, 3)));
		if(statusBits.substring(5, 8).indexOf("1") == -1)
			readData.setFlowSensorState(0);
		else
			readData.setFlowSensorState(1);
		return readData;
	}
	/**
	 * CPU卡表数据分析
	 */
	private XF_ReadData getCPUData(XF_ReadData readData, String read_data, String gasMete, int dataLen) {
		readData.setSumUseGas(CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(read_data.substring(32, 40))) / 10.0);
		// A first hex digit above 7 means the top bit is set, so the value is read as two's
		// complement. If the reordered field is FFFFFC18, Long.parseLong gives 4294966296;
		// 0x100000000 minus that is 1000, and the money becomes -1000 / 1000 = -1.0.
		boolean moneyNegative = CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(read_data.substring(40, 48)).substring(0, 1)) > 7;
		if(moneyNegative){
			long value1 = 0x100000000L;
			long newsumUseMoney = Long.parseLong(CodeFormat
					.hexHigh2Low(read_data.substring(40, 48)), 16);
			readData.setSumUseMoney(-((value1 - newsumUseMoney) / 1000.0));
		}
		else{
			readData.setSumUseMoney(CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(read_data.substring(40, 48)))/1000.0);
		}
		double changeValue;
		if (gasMete.equals("0"))
			changeValue = 10.0d;
		else
			changeValue = 1000d;
		boolean surplusNegative = CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(read_data.substring(48, 56)).substring(0, 1)) > 7;
		if(surplusNegative){
			long value1 = 0x100000000L;
			long newSurplusAmount = Long.parseLong(CodeFormat
					.hexHigh2Low(read_data.substring(48, 56)), 16);
			readData.setSurplusAmount(-((value1 - newSurplusAmount) / changeValue));
		}else{
			readData.setSurplusAmount(CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(read_data.substring(48, 56))) / changeValue);
		}
		String _time = read_data.substring(56, 70);
		readData.setMeterTime(CodeFormat.hexStr2DateStr(_time));
		String statusBits = CodeFormat.hexStr2BinaryStr(read_data.substring(70, 74));
		statusBits = statusBits.substring(0, 8);
		statusBits = CodeFormat.binaryHigh2Low(statusBits);
		if (statusBits.substring(0, 2).equals("11"))
			readData.setValveState(2);
		else if (statusBits.substring(0, 2).equals("00"))
			readData.setValveState(0);
		else
			readData.setValveState(1);
		readData.setRfgTimes(CodeFormat.hexStr2Int(read_data.substring(74, 76)));
		readData.setMagTimes(CodeFormat.hexStr2Int(read_data.substring(76, 78)));
		// A data length of 0x18 (24) means the frame carries no price fields, so the price and
		// count are set to 0. Longer replies carry the price at 78..82, divided by 100, and a
		// one-byte count at 82..84.
		if (dataLen == 0x18) {
			readData.setNowPrice(0);
			readData.setbGasTimes(0);
		} else {
			readData.setNowPrice(CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(read_data.substring(78, 82))) / 100.0);
			readData.setbGasTimes(CodeFormat.hexStr2Int(read_data.substring(82,84)));
		}
		return readData;
	}
	/**
	 * IC卡表数据分析
	 */
	private XF_ReadData getICData(XF_ReadData readData, String read_data, int dataLen) {
		readData.setSumUseGas(CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(read_data.substring(32, 40))) / 100.0);
		if(CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(read_data.substring(40, 48)).substring(0, 1)) > 7){
			long value1=0x100000000L;
			long newsumUseMoney = Long.parseLong(CodeFormat
					.hexHigh2Low(read_data.substring(40, 48)), 16);
			double value2 = ((double)(value1-newsumUseMoney))/100;
			readData.setSumUseMoney(-value2);
		}else{
			readData.setSumUseMoney(CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(read_data.substring(40, 48)))/100.0);
		}
		boolean surplusNegative = CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(read_data.substring(48, 56)).substring(0, 1)) > 7;
		if(surplusNegative){
			long value1=0x100000000L;
			long newSurplusAmount = Long.parseLong(CodeFormat
					.hexHigh2Low(read_data.substring(48, 56)), 16);
			double value2=((double)(value1-newSurplusAmount))/1000;
			readData.setSurplusAmount(-value2);
		}else{
			readData.setSurplusAmount(CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(read_data.substring(48, 56))) / 1000.0);
		}
		String _time = read_data.substring(56, 70);
		readData.setMeterTime(CodeFormat.hexStr2DateStr(_time));
		String statusBits = CodeFormat.hexStr2BinaryStr(read_data.substring(70, 74));
		statusBits = statusBits.substring(0, 8);
		statusBits = CodeFormat.binaryHigh2Low(statusBits);
		if (statusBits.substring(0, 2).equals("11"))
			readData.setValveState(2);
		else if (statusBits.substring(0, 2).equals("00"))
			readData.setValveState(0);
		else
			readData.setValveState(1);
		readData.setRfgTimes(CodeFormat.hexStr2Int(read_data.substring(74,76)));
		readData.setMagTimes(CodeFormat.hexStr2Int(read_data.substring(76,78)));
		if (dataLen == 0x18) {
			readData.setNowPrice(0);
			readData.setbGasTimes(0);
		} else {
			readData.setNowPrice(CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(read_data.substring(78, 82))) / 100.0);
			readData.setbGasTimes(CodeFormat.hexStr2Int(read_data.substring(82,84)));
		}
		return readData;
	}
	/**
	 * SHIC表数据分析
	 */
	private XF_ReadData getSHICData(XF_ReadData readData, String read_data) {
		String replyData = read_data.substring(30, 84);
		readData.setNowPrice(CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(replyData.substring(2, 6))) / 100.0);
		readData.setPreMoney(CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(replyData.substring(6, 14))) / 100.0);
		readData.setSumUseGas(CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(replyData.substring(14, 22))) / 100.0);
		boolean negative = CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(replyData.substring(22, 30)).substring(0, 1)) > 7;
		if(negative){
			long value1=0x100000000L;
			long newSurplusAmount = Long.parseLong(CodeFormat
					.hexHigh2Low(replyData.substring(22, 30)), 16);
			double value2=((double)( value1-newSurplusAmount))/1000;
			readData.setSumUseMoney(-value2);
		}else{
			readData.setSumUseMoney(CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(replyData.substring(22, 30))) / 1000.0);
		}
		negative = CodeFormat.hexStr2Int(CodeFormat
				.hexHigh2Low(replyData.substring(30, 38)).substring(0, 1)) > 7;
		if(negative){
			long value1=0x100000000L;
			long newSurplusAmount = Long.parseLong(CodeFormat
					.hexHigh2Low(replyData.substring(30, 38)), 16);
			double value2=((double)( value1-newSurplusAmount))/1000;
			readData.setSurplusAmount(-value2);
		}else{
			readData.setSurplusAmount(CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(replyData.substring(30, 38))) / 1000.0);
		}
		String _time = replyData.substring(38, 52);
		readData.setMeterTime(CodeFormat.hexStr2DateStr(_time));
		String statusBits = replyData.substring(52, 54);
		// The valve byte is compared as hex text, so only byte values 0x11 and 0x00 map to 2 and
		// 0. Every other value maps to 1, unlike the bit-based check in the other parsers.
		if (statusBits.equals("11"))
			readData.setValveState(2);
		else if (statusBits.equals("00"))
			readData.setValveState(0);
		else
			readData.setValveState(1);

		return readData;
	}
	/**
	 * 读取表内12个月气量
	 */
	public boolean readMonthsAmount(String serialno) {
        dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);

		try {

			send(CMD_WAKE);
			Thread.sleep(4000);
			param.clear();
			param.add(0, serialno);
			param.add(1, "40");
			CMD_MONTHS = buildCmd(READ_MONTHS, param, "");
			send(CMD_MONTHS);
			Thread.sleep(1000);
			param.clear();
			param.add(0, serialno);
			param.add(1, "C0");
			CMD_MONTHS = buildCmd(READ_MONTHS, param, "");
			send(CMD_MONTHS);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * 气表12个月气量分析
	 */
	public XF_ReadData recvMonthsAmount() {
		XF_ReadData readData = new XF_ReadData();

		if (dataList.size() > 1) {
			String read_data1 = dataList.get(0);
			String replyData = read_data1.substring(30, 84);
			readData.setMeterNo(read_data1.substring(4, 14));
			String read_data2 = dataList.get(1);
			replyData += read_data2.substring(30, 84);
			replyData = replyData.substring(0, 72);
			String[] months = new String[12];
			for (int i = 0; i < 12; i++) {
				months[i] = CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
						.substring(i * 6, i * 6 + 6))) / 100.0+"";
			}
			readData.setMonths(months);
			return readData;
		} else {
			return null;
		}
	}
	/**
	 * 读取延时价格
	 */
	public boolean readDelayPrice(String serialno) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);

		try {

			send(CMD_WAKE);
			Thread.sleep(4000);
			param.clear();
			param.add(0, serialno);
			CMD_DELAY_PRICE = buildCmd(READ_DELAY_PRICE_RESULT, param, "");
			send(CMD_DELAY_PRICE);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}
	/**
	 * 延时价格读取分析
	 */
	public XF_ReadData recvDelayPrice() {
		XF_ReadData readData = new XF_ReadData();
		String replyData;
		if (dataList.size() == 0) {
			return null;
		} else {
			String read_data = dataList.get(0);
			readData.setMeterNo(read_data.substring(4, 14));
			replyData = read_data.substring(30, 58);
			String[] delayPrice = new String[5];
			if (CodeFormat.hexStr2Int(replyData.substring(0, 2)) == 0)
				delayPrice[0] = "0";
			else if (CodeFormat.hexStr2Int(replyData.substring(0, 2)) == 1) {
				delayPrice[0] = "1";
			} else if (CodeFormat.hexStr2Int(replyData.substring(0, 2)) == 2) {
				delayPrice[0] = "2";
			}

			delayPrice[1] = (CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(replyData.substring(2, 6))) / 100.0)+"";
			double changeValueL = CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(replyData.substring(6, 14))) / 1000.0;
			delayPrice[2] = changeValueL+"";
			// Entry 3 reuses the four bytes at 14..22 with a divisor chosen by the ident bits: a
			// value of 1500 gives 150.0 for "01" and 15.0 for "10".
			int changeValue = CodeFormat.hexStr2Int(CodeFormat
					.hexHigh2Low(replyData.substring(14, 22)));
			String _meterIdent = CodeFormat.hexStr2BinaryStr(read_data
					.substring(30, 32));
			String meter = _meterIdent.substring(1, 3);
			// 其他表型沿用上一项的值
			if (meter.equalsIgnoreCase("01"))
				changeValueL = changeValue / 10.0;
			else if (meter.equalsIgnoreCase("10"))
				changeValueL = changeValue / 100.0;

			delayPrice[3] = changeValueL+"";
			delayPrice[4] = "20" + replyData.substring(22, 28);// 延迟启用时间
			readData.setDelayPrice(delayPrice);
		}
		return readData;
	}
	/**
	 * 单个价格表读取
	 */
	public boolean readSinglePrice(String serialno, String pay) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);

		try {

			send(CMD_WAKE);
			Thread.sleep(4000);
			param.clear();
			param.add(0, serialno);
			param.add(1, pay);
			CMD_PRICE = buildCmd(READ_PRICE, param, "");
			send(CMD_PRICE);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}
	/**
	 * 单个价格表读取分析
	 */
	public XF_ReadData recvSinglePrice() {
		XF_ReadData readData = new XF_ReadData();
		String replyData;
		if (dataList.size() == 0) {
			return null;
		} else {
			String read_data = dataList.get(0);
			readData.setMeterNo(read_data.substring(4, 14));
			replyData = read_data.substring(30, 70);
			String[] price = new String[9];
			price[0] = (CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
					.substring(0, 4))) / 100.0)+"";// 阶梯气价
			price[1] = CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
					.substring(4, 10)))+"";
			price[2] = (CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
					.substring(10, 14))) / 100.0)+"";
			price[3] = CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
					.substring(14, 20)))+"";
			price[4] = (CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
					.substring(20, 24))) / 100.0)+"";
			// The date is rebuilt from three bytes as a decimal year, month and day, and any
			// single-digit part gains a leading zero, so values 5, 3 and 12 give "20050312".
			if(String.valueOf(CodeFormat.hexStr2Int(replyData
					.substring(24, 30).substring(0, 2))).length()==1)
				price[5] = "200" + String.valueOf(CodeFormat.hexStr2Int(replyData
						.substring(24, 30).substring(0, 2)));
			else
				price[5] = "20" + CodeFormat.hexStr2Int(replyData.substring(24, 30)
						.substring(0, 2));
			if(String.valueOf(CodeFormat.hexStr2Int(replyData
					.substring(24, 30).substring(2, 4))).length()==1)
				price[5] += "0" + String.valueOf(CodeFormat.hexStr2Int(replyData
						.substring(24, 30).substring(2, 4)));
			else
				price[5] += CodeFormat.hexStr2Int(replyData
						.substring(24, 30).substring(2, 4));
			if(String.valueOf(CodeFormat.hexStr2Int(replyData
					.substring(24, 30).substring(4, 6))).length()==1)
				price[5] += "0" + String.valueOf(CodeFormat.hexStr2Int(replyData
						.substring(24, 30).substring(4, 6)));
			else
				price[5] += CodeFormat.hexStr2Int(replyData
						.substring(24, 30).substring(4, 6));
			price[6] = CodeFormat.hexStr2Int(replyData.substring(30, 32))
					+ "";
			price[7] = replyData.substring(32, 38);
			price[8] = replyData.substring(38, 40);
			readData.setPrice(price);
		}
		return readData;
	}
	/**
	 * 批量价格表读取
	 */
	public boolean readBatchPrice(String[] serialnoArr, String pay, String password) {
		int i, j;
		int count;
		int n;
		int m;
		int n1;

		dataList.clear();
		readDataList.clear();
		meterNoList.clear();
		for (int k = 0; k < serialnoArr.length; k++) {
			meterNoList.add(serialnoArr[k]);
		}

		n = serialnoArr.length;
		m = (int) Math.ceil(n / (double) 40);
		for (j = 0; j < m; j++) {
			if (serialnoArr.length > 40) {
				wakeTime = 45;
			} else if (serialnoArr.length < 5) {
				wakeTime = 10;
			} else {
				wakeTime = serialnoArr.length + 5;
			}

			try {
				for (count = 0; count < 2; count++) {
					send(CMD_WAKE);
					Thread.sleep(4000);
					param.clear();
					param.add(0, String.valueOf(wakeTime + 1));
					CMD_WAIT = buildCmd(WAIT, param, password);// WAIT
					send(CMD_WAIT);
					if (count != 1)
						Thread.sleep(200);
				}
				Thread.sleep(1000);
				n = j * 40;
				n1 = n;
				for (i = n; i < n1 + 40; i++) {
					if (i == serialnoArr.length) {
						break;
					}
					if (j != 0 || i != 0) {
						Thread.sleep(1000);
					}
					param.clear();
					param.add(0, serialnoArr[i]);
					param.add(1, pay);
					CMD_PRICE = buildCmd(READ_PRICE, param, password);
					send(CMD_PRICE);
				}
				Thread.sleep(1000);
				param.clear();
				CMD_SLEEP = buildCmd(SLEEP, param, password); // 0x61 SLEEP
				send(CMD_SLEEP);
				Thread.sleep(500);
				send(CMD_SLEEP);
				Thread.sleep(5000);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * 批量价格表读取分析
	 */
	public List<XF_ReadData> recvBatchPrice() {
		XF_ReadData readData;
		String replyData;
		if (dataList.size() == 0) {
			return null;
		} else {
			for (int i = 0; i < dataList.size(); i++) {
				readData = new XF_ReadData();
				String read_data = dataList.get(i);
				readData.setMeterNo(read_data.substring(4, 14));
				replyData = read_data.substring(30, 70);
				String[] price = new String[9];
				price[0] = (CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
						.substring(0, 4))) / 100.0)+"";// 阶梯气价
				price[1] = CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
						.substring(4, 10)))+"";
				price[2] = (CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
						.substring(10, 14))) / 100.0)+"";
				price[3] = CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
						.substring(14, 20)))+"";
				price[4] = (CodeFormat.hexStr2Int(CodeFormat.hexHigh2Low(replyData
						.substring(20, 24))) / 100.0)+"";
				if(String.valueOf(CodeFormat.hexStr2Int(replyData
						.substring(24, 30).substring(0, 2))).length()==1)
					price[5] = "200" + String.valueOf(CodeFormat.hexStr2Int(replyData
							.substring(24, 30).substring(0, 2)));
				else
					price[5] = "20" + CodeFormat.hexStr2Int(replyData.substring(24, 30)
							.substring(0, 2));
				if(String.valueOf(CodeFormat.hexStr2Int(replyData
						.substring(24, 30).substring(2, 4))).length()==1)
					price[5] += "0" + String.valueOf(CodeFormat.hexStr2Int(replyData
							.substring(24, 30).substring(2, 4)));
				else
					price[5] += CodeFormat.hexStr2Int(replyData
							.substring(24, 30).substring(2, 4));
				if(String.valueOf(CodeFormat.hexStr2Int(replyData
						.substring(24, 30).substring(4, 6))).length()==1)
					price[5] += "0" + String.valueOf(CodeFormat.hexStr2Int(replyData
							.substring(24, 30).substring(4, 6)));
				else
					price[5] += CodeFormat.hexStr2Int(replyData
							.substring(24, 30).substring(4, 6));
				price[6] = CodeFormat.hexStr2Int(replyData.substring(30, 32))
						+ "";
				price[7] = replyData.substring(32, 38);
				price[8] = replyData.substring(38, 40);
				readData.setPrice(price);
				readDataList.add(readData);
			}
		}
		return readDataList;
	}

	/**
	 * 单个气表修改限值
	 */
	public boolean setLimit(String serialno, String pay,
											   String limit) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		try {
			send(CMD_WAKE);
			Thread.sleep(4000);
			param.clear();
			param.add(0, serialno);
			param.add(1, limit);
			CMD_LIMIT = buildCmd(SET_LIMIT, param, pay);
			send(CMD_LIMIT);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}


	/**
	 * 单个气表开关阀
	 */
	public int setValve(String serialno, String pay,
											   int bValve) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		try {

			send(CMD_WAKE);
			Thread.sleep(5000);
			param.clear();
			param.add(0, serialno);
			CMD_CODE = buildCmd(CODE, param, "");
			send(CMD_CODE);
			Thread.sleep(1000);
			if (dataList.size() != 0) {
				// The code is read from bytes 30..42 of the reply. dataList is then cleared, so
				// any frame present after the valve frame is a later reply.
				String code = dataList.get(0).substring(30, 42);
				dataList.clear();

				String data = "";
				if (bValve == 0)
					data = "AA";
				else
					data = "55";

				param.clear();
				param.add(0, serialno);
				param.add(1, code);
				param.add(2, data);
				CMD_VALVE = buildCmd(SET_VALVE, param, pay);
				send(CMD_VALVE);
				Thread.sleep(1000);

				param.clear();
				// Building SLEEP moves cmdString away from 0c, so a valve reply must arrive within
				// the one-second pause above to match by type.
				CMD_SLEEP = buildCmd(SLEEP, param, pay); // 0x61 SLEEP
				send(CMD_SLEEP);
				Thread.sleep(500);
				send(CMD_SLEEP);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A second full attempt runs only when the first left dataList empty. The method returns 0
		// when the first attempt got any frame back, or when the retry ended with the meter
		// removed. It returns -1 when the retry got nothing, and 1 when a frame arrived but the
		// meter is still listed, as after a type-00 reply.
		if (dataList.isEmpty()) {
			dataList.clear();
			meterNoList.clear();
			meterNoList.add(serialno);

			try {

				send(CMD_WAKE);
				Thread.sleep(5000);
				param.clear();
				param.add(0, serialno);
				CMD_CODE = buildCmd(CODE, param, "");
				send(CMD_CODE);
				Thread.sleep(1000);
				if (dataList.size() != 0) {
					String code = dataList.get(0).substring(30, 42);
					dataList.clear();

					String data = "";
					if (bValve == 0)
						data = "AA";
					else
						data = "55";

					param.clear();
					param.add(0, serialno);
					param.add(1, code);
					param.add(2, data);
					CMD_VALVE = buildCmd(SET_VALVE, param, pay);
					send(CMD_VALVE);
					Thread.sleep(1000);

					param.clear();
					CMD_SLEEP = buildCmd(SLEEP, param, pay); // 0x61 SLEEP
					send(CMD_SLEEP);
					Thread.sleep(500);
					send(CMD_SLEEP);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (dataList.isEmpty())
				return -1;
			if (!meterNoList.isEmpty())
				return 1;
		}

		return 0;
	}
	/**
	 * 批量气表开关阀
	 */
	public List<String> setBatchValve(String[] serialnoArr, String pay, int bValve) {
		int j;
		meterNoList.clear();
		for (int i = 0; i < serialnoArr.length; i++) {
			meterNoList.add(serialnoArr[i]);
		}
		try {
			for (j = 0; j < serialnoArr.length; j++) {
				dataList.clear();
				send(CMD_WAKE);
				Thread.sleep(4000);
				param.clear();
				param.add(0, serialnoArr[j]);
				CMD_CODE = buildCmd(CODE, param, "");
				send(CMD_CODE);
				Thread.sleep(1000);
				if (dataList.size() != 0) {
					String code = dataList.get(0).substring(30, 42);
					dataList.clear();
					String data = "";
					if (bValve == 0)
						data = "AA";
					else
						data = "55";

					param.clear();
					param.add(0, serialnoArr[j]);
					param.add(1, code);
					param.add(2, data);
					CMD_VALVE = buildCmd(SET_VALVE, param, pay);
					send(CMD_VALVE);
					Thread.sleep(1000);
				}

				// dataList is empty here either because no code reply arrived or because no frame
				// followed the valve frame; both cases trigger the single retry.
				if (dataList.size() == 0) {
					send(CMD_WAKE);
					Thread.sleep(4000);
					param.clear();
					param.add(0, serialnoArr[j]);
					CMD_CODE = buildCmd(CODE, param, "");
					send(CMD_CODE);
					Thread.sleep(1000);
					if (dataList.size() != 0) {
						String code = dataList.get(0).substring(30, 42);
						dataList.clear();
						String data = "";
						if (bValve == 0)
							data = "AA";
						else
							data = "55";

						param.clear();
						param.add(0, serialnoArr[j]);
						param.add(1, code);
						param.add(2, data);
						CMD_VALVE = buildCmd(SET_VALVE, param, pay);
						send(CMD_VALVE);
						Thread.sleep(1000);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meterNoList;
	}
	/**
	 * 单个价格表写入
	 */
	public List<String> setSinglePrice(String serialno, String pay,
											   String[] price) {
		List<String[]> priceList = new ArrayList<String[]>();
		String price_info;
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		priceList.add(price);
		try {
			send(CMD_WAKE);
			Thread.sleep(4000);
			price_info = getPriceData(priceList, 0);
			param.clear();
			param.add(0, serialno);
			param.add(1, price_info);
			CMD_PRICE = buildCmd(SET_PRICE, param, "");
			send(CMD_PRICE);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meterNoList;
	}
	/**
	 * 单个价格表写入（同时修改燃气类型）
	 */
	public List<String> setSinglePrice(String serialno, String pay,String[] price, String gasType) {
		List<String[]> priceList = new ArrayList<String[]>();
		String price_info;
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		lsGasTypeMeterNo = new ArrayList<String>(meterNoList);
		priceList.add(price);
		try {
			send(CMD_WAKE);
			Thread.sleep(4000);

			param.clear();
			param.add(0, String.valueOf(10));
			CMD_WAIT = buildCmd(WAIT, param, pay);// WAIT
			send(CMD_WAIT);
			Thread.sleep(1000);

			param.clear();
			param.add(0, serialno);
			param.add(1, price[8]);
			param.add(2, gasType);
			CMD_GAS = buildCmd(SET_GAS, param, pay);
			send(CMD_GAS);
			Thread.sleep(1000);

			price_info = getPriceData(priceList, 0,gasType);
			param.clear();
			param.add(0, serialno);
			param.add(1, price_info);
			CMD_PRICE = buildCmd(SET_PRICE, param, "");
			send(CMD_PRICE);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meterNoList;
	}
    /**
     * 单个价格表写入（先读表内价格）
     */
	public List<String> setSinglePrice_HNS(String serialno, String pay, String[] price) {
		List<String[]> priceList;
		String price_info;

		try {
			readSinglePrice(serialno, "0");
			Thread.sleep(1000);
			XF_ReadData readData = recvSinglePrice();
			if(readData == null){
				return meterNoList;
			}
			String[] prices = readData.getPrice();

			price[6] = String.valueOf(Integer.parseInt(prices[6])+1);
			price[8] = prices[8];
			priceList = new ArrayList<String[]>();
			// The read reply already removed the meter from meterNoList, so the list is cleared
			// and the meter re-added before the write can be tracked.
			dataList.clear();
			meterNoList.clear();
			meterNoList.add(serialno);
			priceList.add(price);

			send(CMD_WAKE);
			Thread.sleep(4000);
			price_info = getPriceData(priceList, 0);

			param.clear();
			param.add(0, serialno);
			param.add(1, price_info);
			CMD_PRICE = buildCmd(SET_PRICE, param, "");
			send(CMD_PRICE);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An empty list means a reply to the price write removed the meter, so the written entries
		// 6 and 8 are recorded.
		if(meterNoList.isEmpty()){
			Write_Log.writeComLog_HNS(serialno + "  " + price[6] + "  " + price[8]);
		}

		return meterNoList;
	}
	/**
	 * 批量价格表写入
	 */
	public List<String> setBatchPrice(String[] serialnoArr, String pay,
												  List<String[]> priceList, String password) {
		int j;
		int count;
		int n;
		int m;
		int n1;
		String price_info;

		dataList.clear();
		meterNoList.clear();
		for (int i = 0; i < serialnoArr.length; i++) {
			meterNoList.add(serialnoArr[i]);
		}

		n = serialnoArr.length;
		m = (int) Math.ceil(n / (double) 40);
		for (j = 0; j < m; j++) {
			if (serialnoArr.length > 40) {
				wakeTime = 45;
			} else if (serialnoArr.length < 5) {
				wakeTime = 10;
			} else {
				wakeTime = serialnoArr.length + 5;
			}

			try {
				for (count = 0; count < 2; count++) {
					send(CMD_WAKE);
					Thread.sleep(4000);
					param.clear();
					param.add(0, String.valueOf(wakeTime + 1));
					CMD_WAIT = buildCmd(WAIT, param, pay);// WAIT
					send(CMD_WAIT);
					if (count != 1)
						Thread.sleep(200);
				}
				Thread.sleep(1000);
				param.clear();
				param.add(0, password);
				CMD_TIME = buildCmd(TIME, param, pay); // TIME
				send(CMD_TIME);
				Thread.sleep(200);
				n = j * 40;
				n1 = n;
				for (int i = n; i < n1 + 40; i++) {
					if (i == serialnoArr.length) {
						break;
					}
					// The price string is encoded before the pause. A bad entry throws here,
					// before this meter's frame is sent, which skips the rest of the group and its
					// SLEEP frames.
					price_info = getPriceData(priceList, i);
					if (j != 0 || i != 0) {
						Thread.sleep(1000);
					}
					param.clear();
					param.add(0, serialnoArr[i]);
					param.add(1, price_info);
					CMD_PRICE = buildCmd(SET_PRICE, param, "");
					send(CMD_PRICE);
				}
				Thread.sleep(1000);
				param.clear();
				CMD_SLEEP = buildCmd(SLEEP, param, pay); // 0x61 SLEEP
				send(CMD_SLEEP);
				Thread.sleep(500);
				send(CMD_SLEEP);
				 Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return meterNoList;
	}
	/**
	 * 批量价格表写入（同时修改燃气类型）
	 */
	public List<String> setBatchPrice(String[] serialnoArr, String pay,
												  List<String[]> priceList, String password, String gasType) {
		int j;
		int count;
		int n;
		int m;
		int n1;
		String price_info;

		dataList.clear();
		meterNoList.clear();
		for (int i = 0; i < serialnoArr.length; i++) {
			meterNoList.add(serialnoArr[i]);
		}
		// Gas-type replies remove from a copy, so a meter stays in meterNoList until its price write
		// is answered.
		lsGasTypeMeterNo = new ArrayList<String>(meterNoList);
		n = serialnoArr.length;
		// Groups of 15 meters, each inner loop walking its 15 from j*15.
		m = (int) Math.ceil(n / (double) 15);
		for (j = 0; j < m; j++) {
			// More than 15 meters and 5 to 15 meters both give 45, and only fewer than 5 give 15.
			// The two WAIT frames therefore carry 46 and 47, or 16 and 17.
			if (serialnoArr.length > 15) {
				wakeTime = 45;
			} else if (serialnoArr.length < 5) {
				wakeTime = 15;
			} else {
				wakeTime = 45;
			}

			try {
				for (count = 0; count < 2; count++) {
					send(CMD_WAKE);
					Thread.sleep(4000);
					param.clear();
					param.add(0, String.valueOf(wakeTime + 1));
					CMD_WAIT = buildCmd(WAIT, param, pay);// WAIT
					send(CMD_WAIT);
					if (count != 1)
						Thread.sleep(200);
				}

				Thread.sleep(1000);
				param.clear();
				param.add(0, password);
				CMD_TIME = buildCmd(TIME, param, pay); // TIME
				send(CMD_TIME);
				Thread.sleep(200);
				n = j * 15;
				n1 = n;
				for (int i = n; i < n1 + 15; i++) {
					if (i == serialnoArr.length) {
						break;
					}
					if (j != 0 || i != 0) {
						Thread.sleep(1000);
					}
					param.clear();
					param.add(0, serialnoArr[i]);
					param.add(1, priceList.get(i)[8]);
					param.add(2, gasType);
					CMD_GAS = buildCmd(SET_GAS, param, pay);
					send(CMD_GAS);
					Thread.sleep(1000);

					price_info = getPriceData(priceList, i,gasType);
					param.clear();
					param.add(0, serialnoArr[i]);
					param.add(1, price_info);
					CMD_PRICE = buildCmd(SET_PRICE, param, "");
					send(CMD_PRICE);
				}
				Thread.sleep(1000);
				param.clear();
				CMD_SLEEP = buildCmd(SLEEP, param, pay); // 0x61 SLEEP
				send(CMD_SLEEP);
				Thread.sleep(500);
				send(CMD_SLEEP);
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return meterNoList;
	}

	/**
	 * 批量价格表写入（逐块先读表内价格）
	 */
	public List<String> setBatchPrice_HNS(String[] serialnoArr, String pay,
												  List<String[]> priceList, String password) {
		String price_info;
		List<String[]> list;
		List<String> serialList = new ArrayList<String>();
		for (int i = 0; i < serialnoArr.length; i++) {
			serialList.add(serialnoArr[i]);
		}

		try {
			for (int i = 0; i < serialnoArr.length; i++) {
				readSinglePrice(serialnoArr[i], "0");
				Thread.sleep(1000);
				XF_ReadData readData = recvSinglePrice();
				if(readData == null){
					continue;
				}

				String[] prices = readData.getPrice();
				String[] price = priceList.get(i);
				price[6] = String.valueOf(Integer.parseInt(prices[6])+1);
				price[8] = prices[8];
				list = new ArrayList<String[]>();
				dataList.clear();
				meterNoList.clear();
				meterNoList.add(serialnoArr[i]);
				list.add(price);

				send(CMD_WAKE);
				Thread.sleep(4000);
				price_info = getPriceData(list, 0);

				param.clear();
				param.add(0, serialnoArr[i]);
				param.add(1, price_info);
				CMD_PRICE = buildCmd(SET_PRICE, param, "");
				send(CMD_PRICE);
				Thread.sleep(1000);

				if(meterNoList.isEmpty()){
					serialList.remove(serialnoArr[i]);
					Write_Log.writeComLog_HNS(serialnoArr[i] + "  " + price[6] + "  " + price[8]);
				}
			}
		} catch (Exception e) {
		}
		return serialList;
	}
	/**
	 * 将priceList中的值拼接成写表命令
	 */
	private String getPriceData(List<String[]> priceList, int I) {
		String price_info = priceList.get(I)[7]; // 控制字节
		String[] price = priceList.get(I);
		// 阶梯1封顶气价
		int price1 = (int) Arith.mul(Double.valueOf(price[0]), 100);
		if (Integer.toHexString(price1).length() != 4) {
			String zerostr = "";
			for (int j = 0; j < 4 - Integer.toHexString(price1).length(); j++)
				zerostr += "0";
			price_info += CodeFormat.hexHigh2Low(zerostr
					+ Integer.toHexString(price1));
		} else {
			price_info += CodeFormat.hexHigh2Low(Integer.toHexString(price1));
		}
		// 阶梯1封顶气量
		int amount1 = Integer.valueOf(priceList.get(I)[1]);
		// Quantities are whole numbers and are not scaled: 1000 gives "3e8", padded to "0003e8".
		if (Integer.toHexString(amount1).length() != 6) {
			String zerostr = "";
			for (int j = 0; j < 6 - Integer.toHexString(amount1).length(); j++)
				zerostr += "0";
			price_info += CodeFormat.hexHigh2Low(zerostr
					+ Integer.toHexString(amount1));
		} else {
			price_info += CodeFormat.hexHigh2Low(Integer.toHexString(amount1));
		}
		// 阶梯2封顶气价
		int price2 = (int) Arith.mul(Double.valueOf(priceList.get(I)[2]), 100);
		if (Integer.toHexString(price2).length() != 4) {
			String zerostr = "";
			for (int j = 0; j < 4 - Integer.toHexString(price2).length(); j++)
				zerostr += "0";
			price_info += CodeFormat.hexHigh2Low(zerostr
					+ Integer.toHexString(price2));
		} else {
			price_info += CodeFormat.hexHigh2Low(Integer.toHexString(price2));
		}
		// 阶梯2封顶气量
		int amount2 = Integer.valueOf(priceList.get(I)[3]);
		if (Integer.toHexString(amount2).length() != 6) {
			String zerostr = "";
			for (int j = 0; j < 6 - Integer.toHexString(amount2).length(); j++)
				zerostr += "0";
			price_info += CodeFormat.hexHigh2Low(zerostr
					+ Integer.toHexString(amount2));
		} else {
			price_info += CodeFormat.hexHigh2Low(Integer.toHexString(amount2));
		}
		// 第三项价格
		int price3 = (int) Arith.mul(Double.valueOf(priceList.get(I)[4]), 100);
		if (Integer.toHexString(price3).length() != 4) {
			String zerostr = "";
			for (int j = 0; j < 4 - Integer.toHexString(price3).length(); j++)
				zerostr += "0";
			price_info += CodeFormat.hexHigh2Low(zerostr
					+ Integer.toHexString(price3));
		} else {
			price_info += CodeFormat.hexHigh2Low(Integer.toHexString(price3));
		}
		// 生效日期
		price_info += CodeFormat.dateStr2HexStr(priceList.get(I)[5]);
		// Entry 6 must be a decimal integer string. recvSinglePrice produces it in that form,
		// which setSinglePrice_HNS relies on when adding one.
		int meterType = Integer.valueOf(priceList.get(I)[6]);
		price_info += CodeFormat.Integer2HexStr(meterType);
		// 燃气类型
		price_info += CodeFormat.addZeroString(priceList.get(I)[8], 1);
		return price_info;
	}
	/**
	 * 根据燃气类型将priceList中的值拼接成写表命令
	 */
	private String getPriceData(List<String[]> priceList, int I,String gasType) {
		String price_info = priceList.get(I)[7]; // 控制字节
		String[] price = priceList.get(I);
		// 不足位宽的字段前补0，已满位宽的字段原样写入
		String field = "";
		// 阶梯1封顶气价
		int price1 = (int) Arith.mul(Double.valueOf(price[0]), 100);
		if (Integer.toHexString(price1).length() != 4) {
			String zerostr = "";
			for (int j = 0; j < 4 - Integer.toHexString(price1).length(); j++)
				zerostr += "0";
			field = zerostr + Integer.toHexString(price1);
		} else {
			field = Integer.toHexString(price1);
		}
		price_info += CodeFormat.hexHigh2Low(field);
		// 阶梯1封顶气量
		int amount1 = Integer.valueOf(priceList.get(I)[1]);
		if (Integer.toHexString(amount1).length() != 6) {
			String zerostr = "";
			for (int j = 0; j < 6 - Integer.toHexString(amount1).length(); j++)
				zerostr += "0";
			field = zerostr + Integer.toHexString(amount1);
		} else {
			field = Integer.toHexString(amount1);
		}
		price_info += CodeFormat.hexHigh2Low(field);
		// 阶梯2封顶气价
		int price2 = (int) Arith.mul(Double.valueOf(priceList.get(I)[2]), 100);
		if (Integer.toHexString(price2).length() != 4) {
			String zerostr = "";
			for (int j = 0; j < 4 - Integer.toHexString(price2).length(); j++)
				zerostr += "0";
			field = zerostr + Integer.toHexString(price2);
		} else {
			field = Integer.toHexString(price2);
		}
		price_info += CodeFormat.hexHigh2Low(field);
		// 阶梯2封顶气量
		int amount2 = Integer.valueOf(priceList.get(I)[3]);
		if (Integer.toHexString(amount2).length() != 6) {
			String zerostr = "";
			for (int j = 0; j < 6 - Integer.toHexString(amount2).length(); j++)
				zerostr += "0";
			field = zerostr + Integer.toHexString(amount2);
		} else {
			field = Integer.toHexString(amount2);
		}
		price_info += CodeFormat.hexHigh2Low(field);
		// 第三项价格
		int price3 = (int) Arith.mul(Double.valueOf(priceList.get(I)[4]), 100);
		if (Integer.toHexString(price3).length() != 4) {
			String zerostr = "";
			for (int j = 0; j < 4 - Integer.toHexString(price3).length(); j++)
				zerostr += "0";
			field = zerostr + Integer.toHexString(price3);
		} else {
			field = Integer.toHexString(price3);
		}
		price_info += CodeFormat.hexHigh2Low(field);
		// 生效日期
		price_info += CodeFormat.dateStr2HexStr(priceList.get(I)[5]);
		int meterType = Integer.valueOf(priceList.get(I)[6]);
		price_info += CodeFormat.Integer2HexStr(meterType);
		// 燃气类型
		price_info += CodeFormat.addZeroString(gasType, 1);
		return price_info;
	}

	/**
	 * 单个气表燃气类型修改
	 */
	public boolean setGasType(String serialno, String pay,
                              String gasType, String pricePeriod) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		lsGasTypeMeterNo = meterNoList;
		try {
			send(CMD_WAKE);
			Thread.sleep(4000);
			param.clear();
			param.add(0, serialno);
			param.add(1, gasType);
			param.add(2, pricePeriod);
			CMD_GAS = buildCmd(SET_GAS, param, pay);
			send(CMD_GAS);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lsGasTypeMeterNo.size() == 0;
	}
	/**
	 * 批量气表燃气类型修改
	 */
	public List<String> setBatchGasType(String[] serialnoArr, String pay,
												   String[] gasTypes, String pricePeriod) {
		int j;
		int count;
		int n;
		int m;
		int n1;

		dataList.clear();
		meterNoList.clear();
		for (int i = 0; i < serialnoArr.length; i++) {
			meterNoList.add(serialnoArr[i]);
		}
		lsGasTypeMeterNo = meterNoList;

		n = serialnoArr.length;
		m = (int) Math.ceil(n / (double) 40);
		// The wait time follows the meter count alone, as in the other batch commands: 45 above 40
		// meters, 10 below 5, else the count plus 5.
		for (j = 0; j < m; j++) {
			if (serialnoArr.length > 40) {
				wakeTime = 45;
			} else if (serialnoArr.length < 5) {
				wakeTime = 10;
			} else {
				wakeTime = serialnoArr.length + 5;
			}
			try {
				for (count = 0; count < 2; count++) {
					send(CMD_WAKE);
					Thread.sleep(4000);
					param.clear();
					param.add(0, String.valueOf(wakeTime + 1));
					CMD_WAIT = buildCmd(WAIT, param, pay);// WAIT
					send(CMD_WAIT);
					if (count != 1)
						Thread.sleep(200);
				}
				Thread.sleep(1000);
				n = j * 40;
				n1 = n;
				for (int i = n; i < n1 + 40; i++) {
					if (i == serialnoArr.length) {
						break;
					}
					if (j != 0 || i != 0) {
						Thread.sleep(1000);
					}
					param.clear();
					param.add(0, serialnoArr[i]);
					param.add(1, gasTypes[i]);
					param.add(2, pricePeriod);
					CMD_GAS = buildCmd(SET_GAS, param, pay);
					send(CMD_GAS);
				}
				Thread.sleep(1000);
				param.clear();
				CMD_SLEEP = buildCmd(SLEEP, param, pay); // 0x61 SLEEP
				send(CMD_SLEEP);
				Thread.sleep(500);
				send(CMD_SLEEP);
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return meterNoList;
	}
	/**
	 * 单个气表表号修改
	 */
	public boolean setMeterNo(String serialno, String nSerialno, String pay) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		this.nMeterNo = nSerialno;
		try {
			send(CMD_WAKE);
			Thread.sleep(4000);
			param.clear();
			param.add(0, serialno);
			param.add(1, nSerialno);
			CMD_METERNO = buildCmd(SET_METERNO, param, pay);
			send(CMD_METERNO);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recvMeterNo();
	}
	/**
	 * True only when the first frame's bytes 40..50 equal the requested new number, ignoring case;
	 * false when no frame arrived.
	 */
	private boolean recvMeterNo() {
		if (dataList.size() != 0) {
			return dataList.get(0).substring(40, 50)
					.equalsIgnoreCase(nMeterNo);
		} else {
			return false;
		}
	}

	/**
	 * 单个气表校准时间修改
	 */
	public boolean setMeterDate(String serialno, String pay) {
		dataList.clear();
		meterNoList.clear();
		for (int i = 0; i < 2; i++) {
			try {
				send(CMD_WAKE);
				Thread.sleep(4000);
				param.clear();
				param.add(0, serialno);
				CMD_TIME = buildCmd(TIME, param, pay); // TIME
				send(CMD_TIME);
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return true;
	}


	/**
	 * 修改无线参数
	 */
	public boolean setWParam(String serialno, int[] param1,
									  String pay) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);

		try {
			send(CMD_WAKE);
			Thread.sleep(4000);

			param.clear();
			param.add(0, serialno);
			param.add(1, CodeFormat.Integer2HexStr(param1[0]));
			param.add(2, CodeFormat.Integer2HexStr(param1[1]));
			param.add(3, CodeFormat.Integer2HexStr(param1[2]));
			param.add(4, CodeFormat.Integer2HexStr(param1[3]));
			CMD_WPARAM = buildCmd(SET_WIRELESS_PARAM, param, pay);
			send(CMD_WPARAM);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meterNoList.isEmpty();
	}
	/**
	 * 修改无线公司号
	 */
	public boolean setCompanyNo(String serialno,
										  String companyCode, String pay) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);

		try {
			send(CMD_WAKE);
			Thread.sleep(4000);

			param.clear();
			param.add(0, serialno);
			param.add(1, companyCode);
			CMD_COMPANYCODE = buildCmd(SET_COMPANYCODE, param, pay);
			send(CMD_COMPANYCODE);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meterNoList.isEmpty();
	}
	/**
	 * 表内气量调整
	 */
	public boolean setSumUseGas(String serialno, String sumUseGas,
										  String pay) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		try {
			send(CMD_WAKE);
			Thread.sleep(4000);

			param.clear();
			param.add(0, serialno);
			param.add(1, sumUseGas);
			CMD_SUMUSEGAS = buildCmd(SET_SUMUSEGAS, param, pay);
			send(CMD_SUMUSEGAS);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meterNoList.isEmpty();
	}
	/**
	 * 单个气表初始化
	 */
	public boolean setInit(String serialno, String[] param1) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		try {
			send(CMD_WAKE);
			Thread.sleep(4000);

			param.clear();
			param.add(0, serialno);
			param.add(1, param1[1]);
			param.add(2, param1[2]);
			param.add(3, param1[3]);
			param.add(4, param1[4]);
			param.add(5, param1[5]);
			param.add(6, param1[6]);
			param.add(7, param1[7]);
			param.add(8, param1[8]);
			CMD_INIT = buildCmd(SET_INIT, param, param1[0]);
			send(CMD_INIT);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meterNoList.isEmpty();
	}
	/**
	 * 单个气表读初始化信息
	 */
	public boolean sendReadInit(String serialno, String pay) {
		dataList.clear();
		meterNoList.clear();
		meterNoList.add(serialno);
		try {
			send(CMD_WAKE);
			Thread.sleep(4000);

			param.clear();
			param.add(0, serialno);
			param.add(1, "40");
			CMD_INIT = buildCmd(READ_INIT, param, pay);
			send(CMD_INIT);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * 单个气表读初始化信息分析
	 */
	public String[] recvReadInit() {
		String[] _param = null;
		if (dataList.size() != 0) {
			String readData = dataList.get(0);
			_param = new String[14];
			_param[0] = CodeFormat.hexStr2IntStr(readData.substring(30, 32));
			_param[1] = CodeFormat.hexStr2IntStr(readData.substring(32, 34));
			_param[2] = CodeFormat.hexStr2IntStr(readData.substring(34, 36));
			_param[3] = CodeFormat.hexStr2IntStr(readData.substring(36, 38));
			_param[4] = CodeFormat.hexStr2IntStr(readData.substring(38, 44));
			_param[5] = CodeFormat.hexStr2IntStr(readData.substring(44, 46));
			_param[6] = CodeFormat.hexStr2IntStr(readData.substring(46, 48));
			_param[7] = CodeFormat.hexStr2IntStr(readData.substring(48, 50));
			_param[8] = CodeFormat.hexStr2IntStr(readData.substring(50, 52));
			_param[9] = CodeFormat.hexStr2IntStr(readData.substring(52, 54));
			_param[10] = CodeFormat.hexStr2IntStr(readData.substring(54, 56));
			_param[11] = CodeFormat.hexStr2IntStr(readData.substring(56, 58));
			_param[12] = CodeFormat.hexStr2IntStr(readData.substring(58, 60));
			_param[13] = CodeFormat.hexStr2IntStr(readData.substring(60, 62));
		}
		return _param;
	}
	/**
	 * 数据接收校验
	 */
	private boolean checkData(String frame) {
		String meterNo = frame.substring(4, 14);
		if (frame.substring(28, 30).equalsIgnoreCase(cmdString)
				|| frame.substring(28, 30).equalsIgnoreCase("00")
				|| frame.substring(28, 30).equalsIgnoreCase("85")
				|| frame.substring(28, 30).equalsIgnoreCase("81")) {
			for (int i = 0; i < meterNoList.size(); i++) {
				if (meterNo.equalsIgnoreCase(meterNoList.get(i))) {
					if (frame.substring(28, 30).equalsIgnoreCase("00")
							|| frame.substring(28, 30).equalsIgnoreCase("85")
							|| frame.substring(28, 30).equalsIgnoreCase("14")
							|| frame.substring(28, 30).equalsIgnoreCase("15")) {
						//燃气类型修改命令“15”的应答
						if(frame.substring(28, 30).equalsIgnoreCase("15")){
							// lsGasTypeMeterNo may be the same list object as meterNoList (see
							// setGasType and setBatchGasType), in which case this removal also
							// shrinks meterNoList.
							lsGasTypeMeterNo.remove(meterNo);
						}
						return true;
					} else {
						meterNoList.remove(meterNo);
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * 命令拼接
	 */
	private byte[] buildCmd(String type,List<String> param, String pay) {
		this.cmdString = type;
		String address = "EEEEEEEEEE";
		String data = "";
		String cmd = "40";
		String length = "01";
		String crc = "00";

		// READ: a two-character second argument becomes the command byte with an all-zero block
		// and length 00. Anything else is encoded as a date, with length 07 and command 40.
		if(type.equalsIgnoreCase(READ)){
			address = param.get(0);
			if(param.get(1).length()==2){
				cmd = param.get(1);
				data = CodeFormat.getZeroString(27);
				length = "00";
			}else{
				data = CodeFormat.dateStr2HexStr(param.get(1)) + CodeFormat.getZeroString(20);
				length = "07";
				cmd = "40";
			}
			crc = "00";
		}else if(type.equalsIgnoreCase(TIME)){
			data = pay + CodeFormat.dateStr2HexStr(param.get(0))+ CodeFormat.getZeroString(17);
			length = "0A";
			crc = "00";
		}else if(type.equalsIgnoreCase(WAIT)){
			wakeTime = Integer.parseInt(param.get(0));
			data = pay + CodeFormat.Integer2HexStr(wakeTime) + CodeFormat.getZeroString(23);
			length = "04";
			crc = "00";
		}else if(type.equalsIgnoreCase(SLEEP)){
			data = pay + CodeFormat.getZeroString(24);
			length = "04";
			crc = "00";
		}else if(type.equalsIgnoreCase(READ_MONTHS)){
			address = param.get(0);
			cmd = param.get(1);
			data = CodeFormat.getZeroString(27);
			length = "00";
			crc = "00";
		}else if(type.equalsIgnoreCase(READ_DELAY_PRICE_RESULT)){
			address = param.get(0);
			data = CodeFormat.getZeroString(27);
			crc = "00";
			length = "00";
		}else if(type.equalsIgnoreCase(READ_PRICE)){
			// READ_PRICE keeps the default length 01. A second argument of "0" gives an all-zero
			// block; any other value puts AA first.
			address = param.get(0);
			data = param.get(1).equals("0")?CodeFormat.getZeroString(27):"AA"+CodeFormat.getZeroString(26);
			crc = "00";
		}else if(type.equalsIgnoreCase(SET_LIMIT)){
			address = param.get(0);
			data = pay + CodeFormat.Integer2HexStr(Integer.valueOf(param.get(1))) + CodeFormat.getZeroString(23);
			length = "05";
			crc = "00";
		}else if(type.equalsIgnoreCase(CODE)){
			address = param.get(0);
			data = CodeFormat.getZeroString(27);
			crc = "00";
			length = "00";
		}else if(type.equalsIgnoreCase(SET_VALVE)){
			address = param.get(0);
			data = pay + param.get(1) + param.get(2) + CodeFormat.getZeroString(17);
			length = "0A";
			crc = "00";
		}else if(type.equalsIgnoreCase(SET_PRICE)){
			address = param.get(0);
			data = param.get(1) + CodeFormat.getZeroString(7);
			length = "14";
			crc = "00";
		}else if(type.equalsIgnoreCase(SET_GAS)){
			address = param.get(0);
			data = pay + CodeFormat.addZeroString(param.get(1), 1) + CodeFormat.addZeroString(param.get(2), 1) + CodeFormat.getZeroString(22);
			length = "05";
			crc = "00";
		}else if(type.equalsIgnoreCase(SET_METERNO)){
			address = param.get(0);
			data = pay + CodeFormat.getZeroString(2) + param.get(1) + CodeFormat.getZeroString(17);
			length = "0A";
			crc = "00";
		}else if(type.equalsIgnoreCase(SET_WIRELESS_PARAM)){
			address = param.get(0);
			data = pay + param.get(1) + param.get(2) + param.get(3) + param.get(4) + CodeFormat.getZeroString(20);
			length = "07";
			crc = "00";
		}else if(type.equalsIgnoreCase(SET_COMPANYCODE)){
			address = param.get(0);
			data = pay + param.get(1) + CodeFormat.getZeroString(21);
			length = "06";
			crc = "00";
		}else if(type.equalsIgnoreCase(SET_SUMUSEGAS)){
			address = param.get(0);
			data = pay + CodeFormat.hexHigh2Low(CodeFormat.addZeroString(CodeFormat.Integer2HexStr((int) Arith
					.mul(Double.parseDouble(param.get(1)), 100)), 4))
					+ CodeFormat.getZeroString(20);
			length = "07";
			crc = "00";
		}else if(type.equalsIgnoreCase(SET_INIT)){
			address = param.get(0);
			data = pay + CodeFormat.getZeroString(1)
					+ CodeFormat.addZeroString(CodeFormat
					.Integer2HexStr(Integer.parseInt(param.get(2))), 1)
					+ CodeFormat.addZeroString(CodeFormat
					.Integer2HexStr(Integer.parseInt(param.get(3))), 1)
					+ CodeFormat.addZeroString(CodeFormat
					.Integer2HexStr(Integer.parseInt(param.get(4))), 1)
					+ CodeFormat.addZeroString(CodeFormat
					.Integer2HexStr(Integer.parseInt(param.get(5))), 1)
					+ CodeFormat.addZeroString(CodeFormat
					.Integer2HexStr(Integer.parseInt(param.get(6))), 1)
					+ CodeFormat.addZeroString(CodeFormat
					.Integer2HexStr(Integer.parseInt(param.get(7))), 1)
					+ CodeFormat.addZeroString(CodeFormat
					.Integer2HexStr(Integer.parseInt(param.get(8))), 1);
			data += CodeFormat.getZeroString(16);
			length = "0B";
			crc = "00";
		}else if(type.equalsIgnoreCase(READ_INIT)){
			address = param.get(0);
			cmd = param.get(1);
			data = CodeFormat.getZeroString(27);
			length = "00";
			crc = "00";
		}else{
			crc = "";
			length = "";
			address = "";
			cmd = "";
		}
		String head = "68032C6830";
		String tail = "1616";
		String cmdStr = head+address+"FFFFFFFFFF"+cmd+length+type+data+crc+tail;
		byte[] cmd_byte;
		try {
			cmd_byte = CodeFormat.hexStr2ByteArr(cmdStr);
		} catch (Exception e) {
			e.printStackTrace();
			cmd_byte = null;
		}
		return cmd_byte;
	}
}
