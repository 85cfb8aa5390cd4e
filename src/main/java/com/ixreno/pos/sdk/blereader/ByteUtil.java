package com.ixreno.pos.sdk.blereader;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Byte helpers; multi-byte integers here are big-endian, unlike the little-endian scan record.
 */
public class ByteUtil {
	/** 
	 * Concat two byte array into one byte array.
	 * @param src1 the first byte array
	 * @param src2 the second byte array
	 * @return the concated result byte array
	 */
	public static byte[] concatByteArray(byte[] src1, byte[] src2)
	{
		int len1 = src1.length, len2 = src2.length;
		byte[] ret = new byte[len1 + len2];
		System.arraycopy(src1, 0, ret, 0, len1);
		System.arraycopy(src2, 0, ret, len1, len2);
		return ret;
	}
	/**
	 * check for byte array are equal in content exactly.
	 * @param A byte array to be compared
	 * @param B byte array to be compared
	 * @return true if both byte array have the same content.
	 */
	public static boolean equalByteArray(byte[] A, byte[] B)
	{
		return equalByteArray(A, 0, A.length, B, 0 , B.length);
	}
	/**
	 * check for byte array are equal in content exactly.
	 * @param A the first byte array to be compared
	 * @param offsetA the offset of A to compare
	 * @param szA the length of A to compare
	 * @param B the second byte array to be compared
	 * @param offsetB the offset of B to compare
	 * @param szB the length of B to compare
	 * @return true about is both two array exactly equal
	 */
	public static boolean equalByteArray(byte[] A, int offsetA, int szA, byte[] B, int offsetB, int szB)
	{
		return compareByteArray(A, offsetA, szA, B, offsetB, szB) == 0;
	}
	/**
	 * compare two byte array alphabetically. Result is less than, equal to, greater than zero if first is alphabetically before, equal to, or after second
	 * @param A byte array to be compared
	 * @param B byte array to be compared
	 * @return less than, equal to, greater than zero if first is alphabetically before, equal to, or after second
	 */
	public static int compareByteArray(byte[] A, byte[] B)
	{
		return compareByteArray(A, 0, A.length, B, 0 , B.length);
	}
	/**
	 * Like memcmp of C Language. Result is less than, equal to, greater than zero if first is alphabetically before, equal to, or after second
	 * @param A byte array to be compared
	 * @param offsetA the offset of the byte array
	 * @param B byte array to be compared
	 * @param offsetB the offset of the byte array
	 * @param szMax the max length shall be compared
	 * @return less than, equal to, greater than zero if first is alphabetically before, equal to, or after second
	 */
	public static int compareByteArray(byte[] A, int offsetA, byte[] B, int offsetB, int szMax)
	{
		return compareByteArray(A, offsetA, szMax, B, offsetB, szMax);
	}
	/**
	 * compare two byte array alphabetically. Result is less than, equal to, greater than zero if first is alphabetically before, equal to, or after second
	 * @param A the first byte array to be compared
	 * @param offsetA the offset of A to compare
	 * @param szA the length of A to compare
	 * @param B the second byte array to be compared
	 * @param offsetB the offset of B to compare
	 * @param szB the length of B to compare
	 * @return less than, equal to, greater than zero if first is alphabetically before, equal to, or after second
	 */
	public static int compareByteArray(byte[] A, int offsetA, int szA, byte[] B, int offsetB, int szB)
	{
		// Integer.MIN_VALUE signals bad arguments, so equalByteArray returns false for them rather
		// than throwing.
		if(A ==null||offsetA<0||szA < 0|| B==null||
				offsetB<0||szB<0||
				(Math.min(szA, szB)+offsetA)>A.length||
				(Math.min(szA, szB)+offsetB)>B.length)
		{
			return Integer.MIN_VALUE;
		}
		int sz = Math.min(szA, szB);
		for(int i=0;i<sz;i++)
		{
			// Bytes compare as unsigned, so 0x80 sorts after 0x7F.
			char a = (char)(A[offsetA+i]&0xFF);
			char b = (char)(B[offsetB+i]&0xFF);
			if(a==b)
			{
				continue;
			}
			return (a-b);
		}
		// When the common prefix matches, the shorter range sorts first.
		return szA-szB;
	}
	private static String HexTostr(byte[] bb, int offset, int sz)
	{
		if(bb.length==0 || sz ==0)
		{
			return "";
		}
		String str="";
		for(int i=0;i<sz;i++)
		{
			// Pads single-digit values to two lowercase hex digits, e.g. 0x0A gives "0a".
			String s = java.lang.Integer.toString((bb[offset+i]&0xFF), 16);
			if(s.length()!=2)
			{
				str+="0";
			}
			str+=s;
		}
		return str;
	}
	private static String HexTostr(byte[] bb, int sz)
	{
		return HexTostr(bb, 0, sz);
	}
	/**
	 * make a integer number in a byte array
	 * @param n the integer number
	 * @param bb the byte array the number to be filled
	 * @param offset the offset
	 * @param sz the validate size of bb
	 * @return true if success
	 */
	public static boolean makeInt(int n, byte[] bb, int offset, int sz)
	{
		if(sz<4)
		{
			return false;
		}
		// Big-endian: 0x12345678 is written as 12 34 56 78; sz is only checked, offset is not.
		bb[offset+0]= (byte)((n>>24)&0xFF);
		bb[offset+1]= (byte)((n>>16)&0xFF);
		bb[offset+2]= (byte)((n>>8)&0xFF);
		bb[offset+3]= (byte)((n>>0)&0xFF);
		return true;
	}
	public static String makeInt(int n)
	{
		byte[] bb=new byte[4];
		makeInt(n,bb,0,bb.length);
	    return HexTostr(bb, 4);
	}
	/**
	 * make an integer from a byte array
	 * @param bb4Bytes the byte array
	 * @return the integer formed
	 */
	public static int makeInt(byte[] bb4Bytes)
	{
		int ret = 0;
		ret +=(bb4Bytes[0]&0xFF)<<24;
		ret +=(bb4Bytes[1]&0xFF)<<16;
		ret +=(bb4Bytes[2]&0xFF)<<8;
		ret +=(bb4Bytes[3]&0xFF)<<0;
		return ret;
	}
	public static short getShort(byte[] b2Bytes, int offset)
	{
		short ret = 0;
		try
		{
			// Big-endian; any index error returns 0, indistinguishable from a real zero.
			ret = (short)((b2Bytes[offset+0]&0xFF)<<8);
			ret += (b2Bytes[offset+1] & 0xFF);
		}catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
		return ret;
	}
	/**
	 * make a short number in byte array
	 * @param n the short number to be filled
	 * @param bb the byte array holds the number
	 * @param offset the offset
	 * @param sz the validate size of bb
	 * @return true if success
	 */
	public static boolean makeShort(int n, byte[] bb, int offset, int sz)
	{
		if(sz<2)
		{
			return false;
		}
		bb[offset+0]= (byte)((n>>8)&0xFF);
		bb[offset+1]= (byte)((n>>0)&0xFF);
		return true;
	}
	public static byte doXOR(byte[] msg)
	{
		return doXOR(msg, 0, msg.length);
	}
	/**
	 * make xor for the byte array
	 * @param msg the byte array
	 * @param offset the offset of the byte array
	 * @param sz how much bytes to xor from offset
	 * @return xor result
	 */
	public static byte doXOR(byte[] msg, int offset, int sz)
	{
		byte xor = 0;
		for(int i=0;i<sz;i++)
		{
			xor ^= msg[offset+i];
		}
		return xor;
	}
	/**
	 * make lrc for the byte array
	 * @param msg the byte array
	 * @param offset the offset of the byte array
	 * @param sz how much bytes to lrc from offset
	 * @return lrc result
	 */
	public static byte doLRC(byte[] msg, int offset, int sz)
	{
		byte lrc = 0;
		int sum = 0;
		for(int i=0;i<sz;i++)
		{
			sum += msg[offset+i];
		}
		
		// Two's-complement of the signed byte sum, so adding it to the sum gives 0 mod 256; when
		// sum is a multiple of 256 the result casts to 0.
		lrc = (byte)(256 - sum%256);
		
		return lrc;
	}
	public static String makeShort(int n)
	{
		byte[] bb=new byte[2];
		makeShort(n,bb,0,bb.length);
	    return HexTostr(bb, 2);
	}
	/**
	 * convert ASCII array to HEX format
	 * @param pAsciiBuffer pointer to the ASCII buffer to convert
	 * @param nAsciiLengthInBytes the length of the ASCII buffer
	 * @param pHexBuffer pointer to the HEX buffer to store the result
	 * @param offset from the start of the HEX buffer headpointer to write
	 * @return return a boolean value indicates whether there is illegal character in the ASCII buffer
	 */
	public static byte AsciiToHex(byte[] pAsciiBuffer, int nAsciiLengthInBytes, byte[] pHexBuffer,int offset )
	{
		byte value;
		short i = 0;
		short j = 0;
		// Reads pairs, so an odd length reads one byte past the stated length; output goes from
		// offset, one byte per pair.
		for(i = 0; i < nAsciiLengthInBytes; i += 2) 
		{
			if((0 == IsHexDigit(pAsciiBuffer[i])) || (0 == IsHexDigit(pAsciiBuffer[(short)(i+1)]) ))
			{
				// Returns 0 on the first non-hex character; bytes already written stay in
				// pHexBuffer.
				return 0;
			}
			value = ToHex(pAsciiBuffer[i]);
			value <<= 4;
			value |= ToHex(pAsciiBuffer[(short)(i+1)]);
			pHexBuffer[(short)(j+offset)] = value;
			j++;
		}
		return 1;
	}
	private static byte IsHexDigit(byte b)
	{
		return ((b >= 0x30 && b <= 0x39) || (b>=0x41 && b<=0x46) || (b>=0x61 && b<=0x66))? (byte)1 : (byte)0;
	}
	private static byte ToHex(byte b)
	{
		if(b<0x30 || b>0x39)
		{
			if(b>=0x41 && b<=0x46)
			{
				return (byte)(b+10-0x41);
			}else if(b>=0x61 && b<=0x66)
			{
				return (byte)(b+10-0x61);
			}else
			{
				return 0;
			}
		}else
		{
			return (byte)(b-0x30);
		}
	}
	/**
	 * convert HEX data to the corresponding ASCII code
	 * @param pHexBuffer pointer to the HEX buffer
	 * @param offset the offset of the HEX buffer to read from
	 * @param nHexLengthInBytes the length need to convert
	 * @param pAsciiBuffer pointer to the buffer to store the ASCII result
	 * @param retOffset offset from pAsciiBuffer to write
	 * @param needNULL is need to append NULL character at end of the output
	 * @return always 1
	 */
	public static byte HexToAsciiEx(byte[] pHexBuffer, int offset, int nHexLengthInBytes, byte[] pAsciiBuffer, int retOffset, boolean needNULL)
	{
		short len=0;
		for(int i=0;i<nHexLengthInBytes;i++)
		{
			// Output is uppercase, two ASCII chars per input byte; the buffer needs 2n bytes, plus
			// one when needNULL.
			pAsciiBuffer[(short)(retOffset+len)]= _4BitsToChar((byte)((pHexBuffer[(short)(offset+i)]&0xF0)>>4));
			len++;
			pAsciiBuffer[(short)(retOffset+len)]= _4BitsToChar((byte)(pHexBuffer[(short)(offset+i)]&0x0F));
			len++;
		}
		if(needNULL)
		{
			pAsciiBuffer[(short)(retOffset+len)]=0;
		}
		return 1;
	}
	public static byte HexToAscii(byte[] pHexBuffer, int offset, int nHexLengthInBytes, byte[] pAsciiBuffer)
	{
		return HexToAsciiEx(pHexBuffer,offset, nHexLengthInBytes,pAsciiBuffer,0,true);
	}
	private static byte _4BitsToChar(byte b4bits)
	{
		if(b4bits <= 9)
		{
			return (byte)(b4bits+0x30);
		}else if((b4bits >= 0x0A) && (b4bits <= 0x0F))
		{
			return (byte)(b4bits+0x41-0x0A);
		}else
		{
			return 0; // Invalid nible
		}
	}
	/**
	 * convert a amount string in decimal format to integer
	 * @param pAmountString the amount value in string format e.g. "1234.01"
	 * @param pHexBuffer pointer to the buffer to store the result
	 * @param offset from the start of the buffer pHexBuffer to write
	 * @param nHexbufferSIZE the buffer size can be used from offset
	 * @return return true if the pAmountString is a valid amount
	 */
	public static boolean ConvertDecimalAmtToHex(String pAmountString, byte[] pHexBuffer, int offset, int nHexbufferSIZE)
	{
		try
		{
			// The dot is simply removed, so "1234.01" gives 123401 but "1234.5" gives 12345; the
			// digit count after the dot must already be two.
			pAmountString = pAmountString.replace(".", "");
			Integer ret = Integer.parseInt(pAmountString,10);
			if(ret< 0)
			{
				return false;
			}
			return makeInt(ret, pHexBuffer, offset, nHexbufferSIZE);
		}catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * a simple double value calc for amount.
	 * e.g. 1234.56 / 100 = 12.3456
	 * @param d1
	 * @return d1/100
	 */
	public static double ConvertAmtDiv100(double d1)
	{
		BigDecimal b=new BigDecimal(d1);
		// The result of setScale is discarded, so it has no effect on the value; the rounding
		// mode keeps it from throwing for a value with more than two decimal places.
		b.setScale(2, RoundingMode.HALF_UP);
		return b.divide(new BigDecimal(100)).doubleValue();
	}
	public static double ConvertAmtDiv100(int d1)
	{
		BigDecimal b=new BigDecimal(d1);
		b.setScale(2);
		return b.divide(new BigDecimal(100)).doubleValue();
	}
	/**
	 * 乘100
	 * @param d1
	 * @return
	 */
	public static int ConvertAmtMul100(double d1)
	{
		BigDecimal b=BigDecimal.valueOf(d1);
		// BigDecimal.valueOf takes the double's shortest decimal form, so 0.29 * 100 gives 29,
		// where the exact binary value would truncate to 28.
		return b.multiply(new BigDecimal(100)).intValue();
	}
	public static void memset(byte[] bb, int offset, int sz, byte fm)
	{
		int i = sz;
		while(--i>=0)
		{
			bb[offset]=fm;
			offset++;
		}
	}
	public static void memset(byte[] bb, int sz, byte fm)
	{
		memset(bb, 0, sz, fm);
	}
	public static void memset(byte[] bb, byte fm)
	{
		memset(bb, 0, bb.length, fm);
	}
}
