/*
 * Validates and dispatches memory-card reads and writes for several card types, with the path
 * chosen by device_model. The public MC_Read_* and MC_Write_* methods check zone and address rules
 * and build a command APDU with a makeCAPDU_* builder. They hand it to MC_Read_Raw or a write
 * counterpart, together with instruction byte 18 and an extFlag of 0, 1 or 2 picked from the
 * model. MC_Read_Raw sends the APDU, then turns the response's status word into a copied byte
 * count or a negative error code. Every result is an int: a non-negative byte count on success and
 * a negative code on any failure.
 */
package com.ixreno.pos.sdk.blereader;

import com.ixreno.pos.sdk.utils.ConvertHelper;

public class BLEReader
{
	/**
	 * Selects the path each call takes. Model 2 goes to the CQCT_ methods, model 7 transmits
	 * through W1983_ICC_Transmit, models 3 and 7 get extFlag 1 and 2, and some zones are refused
	 * on certain models.
	 */
	private int device_model;

	// Checks the requested read range against the AT88SC102 zone layout used by device model 3.
	private boolean Verify_Space_AT88SC102_W1981(int zone, int start_address, int read_len)
	{
		// Lengths of zero or below are rejected before any zone is looked at. Each zone then has a
		// fixed size n and accepts a start in [0, n-1] with start+len at most n. For example, zone
		// 5 (n=64) accepts start 60 with len 4 (end 64) but rejects len 5 (end 65).
		if(read_len <= 0) {
			LOG.e("BLEReader", "   err:read_len must > 0");
			return false;
		}
		switch(zone) {
			case 0:
				if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
					LOG.e("BLEReader", "   err:for FZ, valid range [0,1]");
					return false;
				}
				return true;
			case 1:
				if(start_address < 0 || start_address > 7 || start_address + read_len > 8) {
					LOG.e("BLEReader", "   err:for IZ, valid range [0,7]");
					return false;
				}
				return true;
			case 2:
				if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
					LOG.e("BLEReader", "   err:for SC, valid range [0,1]");
					return false;
				}
				return true;
			case 3:
				if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
					LOG.e("BLEReader", "   err:for SCAC, valid range [0,1]");
					return false;
				}
				return true;
			case 4:
				if(start_address < 0 || start_address > 7 || start_address + read_len > 8) {
					LOG.e("BLEReader", "   err:for CPZ, valid range [0,7]");
					return false;
				}
				return true;
			case 5:
				if(start_address < 0 || start_address > 63 || start_address + read_len > 64) {
					LOG.e("BLEReader", "   err:for AZ1, valid range [0,63]");
					return false;
				}
				return true;
			case 6:
				if(start_address < 0 || start_address > 5 || start_address + read_len > 6) {
					LOG.e("BLEReader", "   err:for EZ1, valid range [0,5]");
					return false;
				}
				return true;
			case 7:
				if(start_address < 0 || start_address > 63 || start_address + read_len > 64) {
					LOG.e("BLEReader", "   err:for AZ2, valid range [0,63]");
					return false;
				}
				return true;
			case 8:
				if(start_address < 0 || start_address > 3 || start_address + read_len > 4) {
					LOG.e("BLEReader", "   err:for EZ1, valid range [0,3]");
					return false;
				}
				return true;
			case 9:
				if(start_address < 0 || start_address > 15 || start_address + read_len > 16) {
					LOG.e("BLEReader", "   err:for EZ1, valid range [0,15]");
					return false;
				}
				return true;
			case 10:
				if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
					LOG.e("BLEReader", "   err:for MTZ, valid range [0,1]");
					return false;
				}
				return true;
			case 11:
				if(start_address < 0 || start_address > 1 || start_address + read_len > 2) {
					LOG.e("BLEReader", "   err:for FUSE, valid range [0,1]");
					return false;
				}
				return true;
			// Any zone outside 0..11 is rejected.
			default:
				LOG.e("BLEReader", "   err:invalid zone");
				return false;
		}
	}

	/**
	 * Only zone 10 is constrained, and only to the exact request of start 0 with length 1. Every
	 * other zone passes without a range check, so its limits are left to the card's status word.
	 */
	private boolean Verify_Space_Read_AT88SC1608(int zone, int start_address, int read_len)
	{
		if(zone != 10) {
			return true;
		}
		if(start_address == 0 && read_len == 1) {
			return true;
		}
		LOG.e("BLEReader", "   err:for FZ, must be (start_address=0x00 and readlen=1)");
		return false;
	}

	/**
	 * Decides writability by zone alone; start_address and write_len are looked at only for zone
	 * 10 outside model 3. Model 3 permits zones 1 and 4 through 10 with no length rule. Other
	 * models permit zones 1, 4, 5 and 7, and zone 10 only as start 0 with length 2.
	 */
	private boolean Verify_Space_Write_AT88SC102(int zone, int start_address, int write_len)
	{
		if(device_model == 3) {
			switch(zone) {
				case 0:
				case 2:
				case 3:
				case 11:
					return false;
				case 1:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					return true;
				default:
					LOG.e("BLEReader", "   err:invalid zone");
					return false;
			}
		}
		switch(zone) {
			case 0:
			case 2:
			case 3:
			case 6:
			case 8:
			case 9:
			case 11:
				return false;
			case 1:
			case 4:
			case 5:
			case 7:
				return true;
			case 10:
				if(start_address == 0 && write_len == 2) {
					return true;
				}
				LOG.e("BLEReader", "   err:for MTZ, must be (start_address=0 and readlen=2)");
				return false;
			default:
				LOG.e("BLEReader", "   err:invalid zone");
				return false;
		}
	}

	/**
	 * Zone 8 must fit in a 128-byte window: start 0..127, length above 0 and start+len at most
	 * 128. So start 120 with 8 bytes passes, while 9 bytes fails. Zone 10 must be exactly start 0
	 * with length 1, and all other zones pass.
	 */
	private boolean Verify_Space_Write_AT88SC1608(int zone, int start_address, int write_len)
	{
		if(zone == 8) {
			if(start_address < 0 || start_address > 127) {
				LOG.e("BLEReader", "   err:for CZ, start_address must in [0~127]");
				return false;
			}
			if(write_len <= 0) {
				LOG.e("BLEReader", "   err:for CZ, write_len must > 0");
				return false;
			}
			if(start_address + write_len > 128) {
				LOG.e("BLEReader", "   err:for CZ, space must be [0~127]");
				return false;
			}
			return true;
		}
		if(zone != 10) {
			return true;
		}
		if(start_address == 0 && write_len == 1) {
			return true;
		}
		LOG.e("BLEReader", "   err:for FZ, must be (start_address=0x00 and write_len=1)");
		return false;
	}

	/**
	 * Every branch except model 2 reads through MC_Read_Common with tzZone=false and instruction
	 * 18. Only extFlag differs: 1 for model 3, 2 for model 7 and 0 for the rest.
	 */
	public int MC_Read_AT24C02(int start_address, int read_len, byte[] out_data)
	{
		LOG.d("BLEReader", "MC_Read_AT24C02()");

		if(device_model == 2) {
			return CQCT_MC_Read_AT24C02( start_address,  read_len,  out_data);
		}else if(device_model == 3) {
			return  MC_Read_Common(false, start_address, read_len, out_data,(byte) 18 , 1);
		}else if(device_model == 7){
			return  MC_Read_Common(false, start_address, read_len, out_data,(byte) 18 , 2);
		}else {
			return  MC_Read_Common(false, start_address, read_len, out_data);
		}
	}


	/*
     AT24c02 operations
	 */
	private int CQCT_MC_Read_AT24C02(int start_address, int read_len, byte[] out_data)	{

		LOG.e("SYD_OTA", "   unsupported");
		return  -101;
	}

	/**
	 * Returns the byte count copied into out_data (or the count available, when out_data is null)
	 * or a negative code; -1 marks a parameter rejected here.
	 */
	public int MC_Read_SLE4442(int zone, int start_address, int read_len, byte[] out_data)
	{
		LOG.d("BLEReader", "MC_Read_SLE4442()");
		LOG.d("BLEReader", "   zone="+zone+" ("+getZoneName(1, zone)+")" );

		if(device_model == 2) {
			return CQCT_MC_Read_SLE4442( zone,  start_address,  read_len,  out_data);
		}
		else if(zone == 0) {
			if(device_model == 3) {
				return MC_Read_Common(false,start_address, read_len, out_data,(byte) 18, 1);
			}else if(device_model == 7){
				return MC_Read_Common(false,start_address, read_len, out_data,(byte) 18, 2);
			}else {
				return MC_Read_Common(false,start_address, read_len, out_data);
			}
		}
		else if(zone == 1) {
			// Zone 1 only requires start 0; read_len is checked later by MC_Read_Raw (1..256).
			// Here only model 3 gets extFlag 1, while model 7 takes the default overload with
			// extFlag 0.
			if(start_address != 0) {
				LOG.e("BLEReader", "   err:for PZ, start_address must = 0");
				return -1;	
			}
			// A null builder result is not checked here; MC_Read_Raw returns -2 for it.
			byte[] capdu = makeCAPDU_MC_Read_SLE4442(zone, start_address, read_len);

			if(this.device_model == 3) {
				return MC_Read_Raw( capdu,start_address, read_len, out_data,4000,(byte) 18, 1);
			}
			else {
				return MC_Read_Raw( capdu,start_address, read_len, out_data,4000);
			}

		}
		else if(zone == 2) {
			if(start_address != 0) {
				LOG.e("BLEReader", "   err:for SZ, start_address must = 0");
				return -1;	
			}

			// Zone 2 must be read as exactly 4 bytes from address 0.
			if(read_len != 4) {
				LOG.e("BLEReader", "   err:for SZ, read_len must = 4");
				return -1;
			}
			byte[] capdu = makeCAPDU_MC_Read_SLE4442(zone, start_address, read_len);
			if(this.device_model == 3) {
				return MC_Read_Raw( capdu,start_address, read_len, out_data,4000,(byte) 18, 1);
			}
			else if(this.device_model == 7) {
				return MC_Read_Raw( capdu,start_address, read_len, out_data,4000,(byte) 18, 2);
			}
			else {
				return MC_Read_Raw( capdu,start_address, read_len, out_data,4000);
			}
		}
		// TZ is not supported on device models 3 and 7
		else if(zone == 3) {
			if(this.device_model == 3) {
				LOG.e("BLEReader", "   err:TZ unsupported");
				return -1;
			}else if(this.device_model == 7){
				LOG.e("BLEReader", "   err:TZ unsupported");
				return -1;
			} else {
				// The only read call that passes tzZone=true to the read builder.
				return MC_Read_Common(true, start_address, read_len, out_data);
			}
		}

		// Any zone other than 0..3 ends here.
		LOG.e("BLEReader", "   err:invalid parameter, zone must be MZ,PZ,SZ");
		return -1;	
	}


	private int CQCT_MC_Read_SLE4442(int zone, int start_address, int read_len, byte[] out_data) {
		LOG.e("SYD_OTA", "   unsupported");
		return  -101;
	}


	/**
	 * Defaults to instruction 18 and extFlag 0 for models without a dedicated flag.
	 */
	private int MC_Read_Common(boolean tzZone, int start_address, int read_len, byte[] out_data) {
		return MC_Read_Common( tzZone,  start_address,  read_len, out_data,(byte) 18, 0);
	}
	/**
	 * A null APDU from makeCAPDU_MC_Read returns -53, the same value MC_Read_Raw uses for status
	 * 6700. The timeout is fixed at 4000.
	 */
	private int MC_Read_Common(boolean tzZone, int start_address, int read_len, byte[] out_data,byte inst,int extFlag) {
		byte[] capdu = makeCAPDU_MC_Read(tzZone, start_address,read_len);
		if(capdu == null)
			return -53;
		return  MC_Read_Raw(capdu, start_address, read_len, out_data,4000,inst,extFlag);	
	}

	//AT88SC102
	public int MC_Read_AT88SC102(int zone, int start_address, int read_len, byte[] out_data)
	{
		LOG.d("BLEReader", "MC_Read_AT88SC102()");
		LOG.d("BLEReader", "   zone="+zone+" ("+getZoneName(4,zone)+")" );

		if(this.device_model == 2) {
			return CQCT_MC_Read_AT88SC102( zone,  start_address,  read_len,  out_data);
		}
		// Model 3 validates against the W1981 zone table and maps (zone, start_address) to one
		// address with Convert_Address_AT88SC1608. It then reads through the common path with
		// extFlag 1.
		if(this.device_model == 3) {
			if(Verify_Space_AT88SC102_W1981(zone, start_address, read_len) == false) {
				LOG.e("BLEReader", "   err:invalid parameter, verify read space failed.");
				return -1;
			}
			int out_len = MC_Read_Common(false, Convert_Address_AT88SC1608(zone, start_address) , read_len,out_data,(byte) 18, 1 );
			// On success, out_data is passed in place to ConvertHelper.lsbmsb; a negative result
			// leaves it as MC_Read_Raw left it.
			if(out_len >= 0) {
				ConvertHelper.lsbmsb(out_data);
			}
			return out_len;
		}
		if(Verify_Space_Read_AT88SC102(zone, start_address, read_len) == false) {
			LOG.e("BLEReader", "   err:invalid parameter, verify read space failed.");
			return -1;
		}
		// Other models build a zone-specific APDU and use a timeout of 2000 rather than the 4000
		// used by the other read paths.
		byte[] capdu = makeCAPDU_MC_Read_AT88SC102(zone, start_address ,read_len);
		if(this.device_model == 7) {
			return MC_Read_Raw(capdu, start_address, read_len, out_data,2000,(byte) 18, 2 );
		} else {
			return MC_Read_Raw(capdu, start_address, read_len, out_data,2000);
		}
	}

	private int CQCT_MC_Read_AT88SC102(int zone, int start_address, int read_len, byte[] out_data) {
		LOG.e("SYD_OTA", "   unsupported");
		return  -101;
	}

	//AT88SC1608
	public int MC_Read_AT88SC1608(int zone, int start_address, int read_len, byte[] out_data)
	{
		LOG.d("BLEReader", "MC_Read_AT88SC1608()");
		LOG.d("BLEReader", "   zone="+zone+" ("+getZoneName(3,zone)+")" );

		if(this.device_model == 2) {
			return CQCT_MC_Read_AT88SC1608( zone,  start_address,  read_len,  out_data);
		}

		// Zone 10 is accepted only on models 1, 6 and 7. Model 2 has already been diverted above,
		// so every other model gets -1.
		if((zone == 10) && (this.device_model != 1) 
				&& (device_model != 6) && (device_model != 7)) {
			LOG.e("BLEReader", "   err: invalid parameter, FZ only supported by W1982L,W1012,W1983");
			return -1;
		}

		// Range rules apply to zone 10 only; other zones go straight to the builder.
		if(Verify_Space_Read_AT88SC1608(zone, start_address, read_len) == false) {
			LOG.e("BLEReader", "   err:invalid parameter, verify read space failed.");
			return -1;
		}
		byte[] capdu = makeCAPDU_MC_Read_AT88SC1608(zone, start_address, read_len);
		// Returns -53 on a null APDU, matching MC_Read_Common.
		if(capdu == null)
			return -53;

		if(this.device_model == 3) {
			return MC_Read_Raw( capdu,start_address, read_len, out_data,4000,(byte) 18, 1);
		}
		else if(this.device_model == 7) {
			return MC_Read_Raw( capdu,start_address, read_len, out_data,4000,(byte) 18, 2);
		}
		else {
			return MC_Read_Raw( capdu,start_address, read_len, out_data,4000);
		}
	}

	private int CQCT_MC_Read_AT88SC1608(int zone, int start_address, int read_len, byte[] out_data)
	{
		LOG.e("SYD_OTA", "   unsupported");
		return  -101;	
	}


	private int MC_Read_Raw(byte[] capdu, int start_address, int read_len, byte[] out_data,int outtime)
	{
		return MC_Read_Raw(capdu, start_address, read_len,  out_data, outtime,(byte) 18,0);
	}
	/**
	 * The central read path for all card types. It validates the arguments, transmits, splits the
	 * response into status word and data, and maps the status word to a result. Only 9000 counts
	 * as success; every other status word becomes a negative code, and any exception becomes -50.
	 */
	private int MC_Read_Raw(byte[] capdu, int start_address, int read_len, byte[] out_data,int outtime,byte inst,int extFlag)
	{
		int ret = 0;
		byte[] sw = null;
		byte[] respData = null;

		LOG.d("BLEReader", "   start_address="+start_address);
		LOG.d("BLEReader", "   read_len="+read_len);

		// The checks run in this order, so a bad address or length returns -1 before the 256 cap
		// (-51) or a null APDU (-2) is considered.
		if(start_address < 0 || read_len <= 0) {
			LOG.e("BLEReader", "   err:invalid parameter, start_address or read_len");
			return -1;
		}

		if(read_len > 256) {
			LOG.e("BLEReader", "   err:invalid read_len="+read_len+" ,max value should be 256");
			return -51;
		}

		if(capdu == null) {
			LOG.e("BLEReader", "   err:invalid parameter, capdu=null");
			return -2;
		}

		try
		{
			// Makes room for read_len bytes plus two more; for the largest read of 256, that is
			// 258.
			byte[] response = new byte[read_len+2];
			// Model 7 uses W1983_ICC_Transmit and never passes inst or extFlag; all other models
			// pass both to MC_transmitApdu.
			if(device_model == 7) {
					ret =  W1983_ICC_Transmit(capdu, response,outtime, true);
			} else {
				ret = MC_transmitApdu(capdu, response, outtime, inst, extFlag);
			}
			// The transmit result is used as the received length. Zero or a negative value is
			// returned unchanged, so transmit error codes reach the caller directly.
			if(ret <= 0) {
				LOG.e("BLEReader", "   err, transmit failed, ret="+ret);
				return ret;
			}

			// Both helpers are given ret, the received length, rather than the buffer size.
			sw = getICC_SW(response, ret);
			respData = getICC_Data(response, ret);

			if(sw == null) {
				LOG.e("BLEReader", "   err, sw=null");
				return -52;	
			}

			// 9000 is the only success status. The copy is capped at the smaller of the two
			// lengths: 16 data bytes into an 8-byte out_data copies and returns 8, while a null
			// out_data returns 16 without copying.
			if(sw[0] == (byte)0x90 && sw[1] == 0x00) {
				if(respData == null) {
					LOG.e("BLEReader", "   err, sw=9000, but data=null");
					return -58;
				}
				if(out_data == null) {
					LOG.d("BLEReader", "   out_len="+respData.length);
					return respData.length;	
				}
				else {
					int out_len = 0;
					if(respData.length <= out_data.length) {
						out_len = respData.length;	
					}
					else {
						out_len = out_data.length;	
					}

					System.arraycopy(respData, 0, out_data, 0, out_len);
					return out_len;
				}
			}
			// The remaining status words map to fixed codes. Note that -101, -102 and -103 each
			// stand for more than one status word, so the code alone does not identify the status.
			if(sw[0] == (byte)0x67 && sw[1] == 0x00) {
				LOG.e("BLEReader", "   exceed the card predefined space, ret=-53");
				return -53;
			}
			if(sw[0] == (byte)0x69 && sw[1] == (byte)0x80) {
				LOG.e("BLEReader", "   invalid address, ret=-54");
				return -54;
			}

			if(sw[0] == (byte)0x69 && sw[1] == (byte)0x82) {
				LOG.e("BLEReader", "   Unsatisfactory security, ret=-55");
				return -55;
			}

			if(sw[0] == (byte)0x6A && sw[1] == (byte)0x86) {
				LOG.e("BLEReader", "   invalid P1P2, ret=-56");
				return -56;
			}
			// These four mappings apply only on model 3; on other models, 6D00, 82F0, 6200 and
			// 6201 fall through to -57.
			if(sw[0] == (byte)0x6D && sw[1] == (byte)0x00  && device_model == 3) {
				LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" ret=-102");
				return -102;
			}
			if(sw[0] == (byte)0x82 && sw[1] == (byte)0xF0  && device_model == 3) {
				LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" ,ret=-103");
				return -103;
			}
			if(sw[0] == (byte)0x62 && sw[1] == (byte)0x00 && device_model == 3) {
				/** 卡寻址失败(Card Not Found) */
				LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Card not Found),ret=-101");
				return -101;
			}
			if(sw[0] == (byte)0x62 && sw[1] == (byte)0x01 && device_model == 3) {
				/** 卡寻址失败(Card Not Found) */
				LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Card not Found),ret=-101");
				return -101;
			}
			// 9FFF maps to -101 on every model, and models 5 and 6 also log a hint about the card
			// mode.
			if(sw[0] == (byte)0x9F && sw[1] == (byte)0xFF) {
				/** 指令无法执行(Card Not Found) */
				LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Card not Found),ret=-101");
				if(device_model == 5 || device_model == 6)
				{
					LOG.e("BLEReader", "!!! please check the BLECard changed to CardMode or not !!!");
				}
				return -101;
			}
			if(sw[0] == (byte)0xFF && sw[1] == (byte)0x01) {
				/** 指令无法执行(磁卡弹出) */
				LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Card Ejected),ret=-102");
				return -102;
			}
			if(sw[0] == (byte)0xFF && sw[1] == (byte)0x02) {
				/** 指令无法执行(异常)  ---》Card error code */
				LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" (Memory Card Instruct Exception),ret=-103");
				return -103;
			}
			// Covers any status word not matched above.
			LOG.e("BLEReader", "   err, sw="+String.format("%02X%02X", sw[0], sw[1])+" ,ret=-57");
			return -57;
		}
		catch(Exception ex)
		{
			// Any exception during transmit or parsing is reported as -50 after its stack trace is
			// printed.
			ex.printStackTrace();
			LOG.e("BLEReader", "   ret=-50");
			return -50;
		}
	}

	/**
	 * Uses the same model dispatch as MC_Read_AT24C02, forwarding write_data, write_offset and
	 * write_len unchanged.
	 */
	public int MC_Write_AT24C02(int start_address, byte[] write_data, int write_offset, int write_len)
	{
		LOG.d("BLEReader", "MC_Write_AT24C02()");

		if(device_model == 2) {
			return CQCT_MC_Write_AT24C02( start_address,  write_data,  write_offset,  write_len);
		}else if(device_model == 3) {
			return MC_Write_Common(false, start_address, write_data, write_offset, write_len,(byte) 18, 1);
		}else if(device_model == 7){
			return MC_Write_Common(false, start_address, write_data, write_offset, write_len,(byte) 18, 2);
		}else {
			return  MC_Write_Common(false, start_address, write_data, write_offset, write_len);
		}
	}

	private int CQCT_MC_Write_AT24C02(int start_address, byte[] write_data, int write_offset, int write_len)
	{
		LOG.e("SYD_OTA", "   unsupported");
		return  -101;	
	}

	/**
	 * Writes zones 0, 1 and 3 only. Zone 2, readable above as a 4-byte area, is not handled here
	 * and ends in -1.
	 */
	public int MC_Write_SLE4442(int zone, int start_address, byte[] write_data, int write_offset, int write_len)
	{
		LOG.d("BLEReader", "MC_Write_SLE4442()");
		LOG.d("BLEReader", "   zone="+zone+" ("+getZoneName(1,zone)+")" );

		if(device_model == 2) {
			return CQCT_MC_Write_SLE4442( zone,  start_address,  write_data,  write_offset,  write_len);
		}
		else if(zone == 0) {
			if(this.device_model == 3) {
				return MC_Write_Common(false, start_address ,write_data,write_offset, write_len,(byte) 18, 1);
			}else if(this.device_model == 7) {
				return MC_Write_Common(false, start_address ,write_data,write_offset, write_len,(byte) 18, 2);
			}else {
				return  MC_Write_Common(false, start_address ,write_data,write_offset, write_len);
			}
		}else if(zone == 1) {
			// Zone 1 spans 32 bytes: start 28 with 4 bytes ends at 32 and passes, while 5 bytes
			// would end at 33 and is rejected. write_len itself is not checked for zero or below
			// here.
			if(start_address < 0 || start_address > 31) {
				LOG.e("BLEReader", "   err:invalid parameter, start_address");
				return -1;
			}
			if((start_address + write_len) > 32)  /* total card space: 256bits */
			{
				LOG.e("BLEReader", "   err:invalid parameter, (start_addres + write_len) can't larger than 32");
				return -1;
			}

			// Unlike the zone 1 read, this write gives model 7 extFlag 2.
			byte[] capdu = makeCAPDU_MC_Write_SLE4442(zone, start_address, write_data, write_offset, write_len);
			if(this.device_model == 3) {
				return MC_Write_Raw( capdu,start_address,write_data,write_offset,write_len, 4000,(byte) 18,1);
			}
			else if(this.device_model == 7) {
				return MC_Write_Raw( capdu,start_address,write_data,write_offset,write_len, 4000,(byte) 18,2);
			}				
			else {
				return  MC_Write_Raw( capdu,start_address,write_data,write_offset,write_len, 4000);
			}
		}
		// TZ is not supported on device models 3 and 7
		else if(zone == 3) {
			if(this.device_model == 3) {
				LOG.e("BLEReader", "   err:TZ unsupported");
				return -1;
			}else if(this.device_model == 7){
				LOG.e("BLEReader", "   err:TZ unsupported");
				return -1;
			} else {
				 return MC_Write_Common(true, start_address ,write_data,write_offset, write_len);
			}
		}

		// Zone 2 and any zone outside 0..3 end here.
		LOG.e("BLEReader", "   err:invalid parameter, zone must be MZ,PZ");
		return -1;
	}

	private int CQCT_MC_Write_SLE4442(int zone, int start_address, byte[] write_data, int write_offset, int write_len) {
		LOG.e("SYD_OTA", "   unsupported");
		return  -101;
	}

	/**
	 * Defaults to instruction 18 and extFlag 0, delegating to the seven-argument MC_Write_Common.
	 */
	private int MC_Write_Common(boolean tzZone, int start_address, byte[] write_data, int write_offset, int write_len) {
		return MC_Write_Common( tzZone,  start_address, write_data,  write_offset, write_len,(byte) 18, 0);
	}

}
