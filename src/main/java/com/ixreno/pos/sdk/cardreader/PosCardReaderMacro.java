/*
 * Groups negative error codes from card reader operations: ICC codes fall in the -101x range and
 * memory card codes in -102x and -103x.
 */
package com.ixreno.pos.sdk.cardreader;

public class PosCardReaderMacro {

	public static final int ERR_POSICCARDREADER_DETECT_CARD_NOT_FOUND = -1010;
	public static final int ERR_POSICCARDREADER_RESET_NOT_CPU_CARD = -1011;
	public static final int ERR_POSICCARDREADER_RESET_EXCEPTION = -1012;

	public static final int ERR_POSMEMORYCARDREADER_CARD_TYPE_UNMATCH = -1020;
	public static final int ERR_POSMEMORYCARDREADER_RESET_EXCEPTION = -1021;
	public static final int ERR_POSMEMORYCARDREADER_READ_FAILED = -1030;
}
