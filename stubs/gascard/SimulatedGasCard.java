package gascard;

import static cardreader.SimulatedCpuCard.ok;

import cardreader.Card;
import com.android.xf.CodeFormat;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for a CPU gas user card (a device): application DF "XFGAS" with the public file SFI 15,
 * the user files SFI 0A ("8A") and 0C ("8C") and an electronic purse, answering APDUs with
 * status words. It holds the keys of GasCardKeys diversified by its application serial, so
 * external authentication, MAC-secured writes, load (MAC1/MAC2) and purchase check against
 * EncryptorService. Files 8A and 8C are read and written only after external authentication;
 * 8A is written only with a MAC (CLA 04); load needs the PIN (8 bytes of 00) verified.
 */
public class SimulatedGasCard implements Card {

	private static final byte[] DF_NAME = "XFGAS".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	private static final byte[] PIN = new byte[8];
	private static final String TERMINAL_TYPE_LOAD = "02";
	private static final String TERMINAL_TYPE_PURCHASE = "06";

	private final String applySerial;
	private final byte[] file15 = new byte[30];
	private final byte[] file8A = new byte[256];
	private final byte[] file8C = new byte[256];
	private final SecureRandom random = new SecureRandom();

	private int balance;
	private int onlineSeq;
	private int offlineSeq;
	private int pinTries = 3;

	private boolean dfSelected;
	private boolean authenticated;
	private boolean pinVerified;
	private byte[] currentFile;
	private byte[] challenge;
	/** Set by INITIALIZE FOR LOAD/PURCHASE, good for the next command only. */
	private Pending pending;

	private static class Pending {
		boolean load;
		String amountHex;
		String terminal;
		byte[] random;
		int seq;
	}

	/**
	 * @param applySerial 8-byte application serial, 16 hex digits (also the chip serial of the ATR)
	 * @param userNo user number, 8 hex digits (file 8A bytes 13-16)
	 * @param balance purse balance in the smallest unit
	 */
	public SimulatedGasCard(String applySerial, String userNo, int balance) {
		this.applySerial = applySerial;
		this.balance = balance;
		// file 15: issuer, card type 40 (user card), version, application serial, validity
		put(file15, 0, "7950010000000000" + "40" + GasCardKeys.CARD_VERSION + "0000" + applySerial + "20240101" + "20341231" + "0000");
		// file 8A: card status 478800 (issued), user number
		put(file8A, 0, "478800");
		put(file8A, 13, userNo);
	}

	/** Answer to reset: chip serial in bytes 5-12. */
	@Override
	public byte[] reset() {
		dfSelected = false;
		authenticated = false;
		pinVerified = false;
		challenge = null;
		pending = null;
		return CodeFormat.hexStr2ByteArr("3B6D000080" + applySerial + "00000000");
	}

	public int getBalance() {
		return balance;
	}

	/** Contents of file 8A or 8C (sfi 0x0A, 0x0C) or 15, as hex. */
	public String readFile(int sfi) {
		return CodeFormat.byteArr2HexStr(file(sfi));
	}

	/** One APDU (CLA INS P1 P2 [Lc data] [Le]); returns the response data and status word. */
	@Override
	public byte[] transmit(byte[] apdu) {
		byte[] usedChallenge = challenge;
		Pending usedPending = pending;
		challenge = null;
		pending = null;
		if (apdu.length < 4) {
			return sw("6700");
		}
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
		if (apdu.length > 5 && apdu.length < 5 + lc) {
			return sw("6700");
		}
		byte[] data = Arrays.copyOfRange(apdu, apdu.length > 5 ? 5 : 4, apdu.length > 5 ? 5 + lc : 4);
		int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
		if (cla != 0x00 && cla != 0x04 && cla != 0x80) {
			return sw("6E00");
		}
		if (ins == 0xA4) {
			return select(p1, data);
		}
		if (ins == 0x84) {
			if (le != 4 && le != 8) {
				return sw("6700");
			}
			challenge = new byte[8];
			random.nextBytes(challenge);
			Arrays.fill(challenge, le, 8, (byte) 0);
			return ok(Arrays.copyOf(challenge, le));
		}
		if (!dfSelected) {
			return sw("6A82");
		}
		switch (ins) {
			case 0x82:
				return externalAuthenticate(p2, data, usedChallenge);
			case 0xB0:
				return readBinary(p1, p2, le == 0 ? 256 : le);
			case 0xD6:
				return updateBinary(cla, p1, p2, apdu, data, usedChallenge);
			case 0x20:
				return verify(data);
			case 0x5C:
				return cla == 0x80 && p2 == 0x02 ? ok(CodeFormat.hexStr2ByteArr(hex4(balance))) : sw("6A86");
			case 0x50:
				return initialize(p1 == 0x00, data);
			case 0x52:
				return usedPending != null && usedPending.load ? creditForLoad(usedPending, data) : sw("6985");
			case 0x54:
				return usedPending != null && !usedPending.load ? debitForPurchase(usedPending, data) : sw("6985");
			default:
				return sw("6D00");
		}
	}

	private byte[] select(int p1, byte[] name) {
		dfSelected = false;
		authenticated = false;
		pinVerified = false;
		currentFile = null;
		if (p1 != 0x04) {
			return sw("6A86");
		}
		if (!Arrays.equals(name, DF_NAME)) {
			return sw("6A82");
		}
		dfSelected = true;
		return sw("9000");
	}

	private byte[] externalAuthenticate(int keyRef, byte[] cryptogram, byte[] usedChallenge) {
		if (keyRef != 0x82) {
			return sw("6A88");
		}
		if (usedChallenge == null) {
			return sw("6984");
		}
		byte[] key = GasCardKeys.cardKey(GasCardKeys.keyId(GasCardKeys.UPLOAD_EXTER), applySerial);
		authenticated = Arrays.equals(cryptogram, GasCardKeys.encrypt(key, usedChallenge));
		return sw(authenticated ? "9000" : "6300");
	}

	private byte[] readBinary(int p1, int p2, int length) {
		byte[] file = (p1 & 0x80) != 0 ? file(p1 & 0x1F) : currentFile;
		int offset = (p1 & 0x80) != 0 ? p2 : (p1 << 8) | p2;
		if (file == null) {
			return sw("6A82");
		}
		if (file != file15 && !authenticated) {
			return sw("6982");
		}
		if (offset + length > file.length) {
			return sw("6B00");
		}
		currentFile = file;
		return ok(Arrays.copyOfRange(file, offset, offset + length));
	}

	private byte[] updateBinary(int cla, int p1, int p2, byte[] apdu, byte[] data, byte[] usedChallenge) {
		byte[] file = (p1 & 0x80) != 0 ? file(p1 & 0x1F) : currentFile;
		int offset = (p1 & 0x80) != 0 ? p2 : (p1 << 8) | p2;
		if (file == null) {
			return sw("6A82");
		}
		if (file == file15 || !authenticated || (file == file8A && cla != 0x04)) {
			return sw("6982");
		}
		if (cla == 0x04) {
			if (usedChallenge == null) {
				return sw("6984");
			}
			byte[] key = GasCardKeys.cardKey(GasCardKeys.keyId(GasCardKeys.SAFE), applySerial);
			byte[] mac = GasCardKeys.mac(key, usedChallenge, Arrays.copyOf(apdu, 5 + data.length - 4));
			if (data.length < 4 || !Arrays.equals(mac, Arrays.copyOfRange(data, data.length - 4, data.length))) {
				return sw("6988");
			}
			data = Arrays.copyOf(data, data.length - 4);
		}
		if (offset + data.length > file.length) {
			return sw("6B00");
		}
		currentFile = file;
		System.arraycopy(data, 0, file, offset, data.length);
		return sw("9000");
	}

	private byte[] verify(byte[] pin) {
		if (pinTries == 0) {
			return sw("6983");
		}
		pinVerified = Arrays.equals(pin, PIN);
		pinTries = pinVerified ? 3 : pinTries - 1;
		return pinVerified ? sw("9000") : sw("63C" + pinTries);
	}

	/** INITIALIZE FOR LOAD / PURCHASE: key index 01, amount (4 bytes), terminal (6 bytes). */
	private byte[] initialize(boolean load, byte[] data) {
		if (data.length != 11) {
			return sw("6700");
		}
		if (data[0] != 0x01) {
			return sw("9403");
		}
		String hex = CodeFormat.byteArr2HexStr(data);
		Pending p = new Pending();
		p.load = load;
		p.amountHex = hex.substring(2, 10);
		p.terminal = hex.substring(10, 22);
		p.random = new byte[4];
		random.nextBytes(p.random);
		p.seq = load ? onlineSeq : offlineSeq;
		String head = hex4(balance) + hex2(p.seq);
		if (load) {
			if (!pinVerified) {
				return sw("6982");
			}
			pending = p;
			String mac1 = mac(p, null, hex4(balance) + p.amountHex + TERMINAL_TYPE_LOAD + p.terminal);
			return ok(CodeFormat.hexStr2ByteArr(head + "0100" + CodeFormat.byteArr2HexStr(p.random) + mac1));
		}
		if (CodeFormat.hexStr2Long(p.amountHex) > balance) {
			return sw("9401");
		}
		pending = p;
		return ok(CodeFormat.hexStr2ByteArr(head + "000000" + "0100" + CodeFormat.byteArr2HexStr(p.random)));
	}

	/** CREDIT FOR LOAD: date (4) time (3) MAC2 (4); answers the TAC. */
	private byte[] creditForLoad(Pending p, byte[] data) {
		if (data.length != 11) {
			return sw("6700");
		}
		String hex = CodeFormat.byteArr2HexStr(data);
		String dateTime = hex.substring(0, 14);
		if (!mac(p, null, p.amountHex + TERMINAL_TYPE_LOAD + p.terminal + dateTime).equals(hex.substring(14))) {
			return sw("9302");
		}
		balance += CodeFormat.hexStr2Int(p.amountHex);
		onlineSeq++;
		return ok(CodeFormat.hexStr2ByteArr(tac(hex4(balance) + hex2(p.seq) + p.amountHex + TERMINAL_TYPE_LOAD + p.terminal + dateTime)));
	}

	/** DEBIT FOR PURCHASE: terminal transaction number (4) date (4) time (3) MAC1 (4); answers TAC and MAC2. */
	private byte[] debitForPurchase(Pending p, byte[] data) {
		if (data.length != 15) {
			return sw("6700");
		}
		String hex = CodeFormat.byteArr2HexStr(data);
		String terminalSeq = hex.substring(0, 8);
		String dateTime = hex.substring(8, 22);
		if (!mac(p, terminalSeq, p.amountHex + TERMINAL_TYPE_PURCHASE + p.terminal + dateTime).equals(hex.substring(22))) {
			return sw("9302");
		}
		balance -= CodeFormat.hexStr2Int(p.amountHex);
		offlineSeq++;
		String tac = tac(p.amountHex + TERMINAL_TYPE_PURCHASE + p.terminal + terminalSeq + dateTime);
		return ok(CodeFormat.hexStr2ByteArr(tac + mac(p, terminalSeq, p.amountHex)));
	}

	/**
	 * MAC under the session key, 3DES of random + counter + 8000 for a load, + the last 2 bytes of
	 * the terminal transaction number for a purchase.
	 */
	private String mac(Pending p, String terminalSeq, String data) {
		String keyId = GasCardKeys.keyId(p.load ? GasCardKeys.CREDITLOAD : GasCardKeys.DEBITPURCHASE);
		String session = CodeFormat.byteArr2HexStr(p.random) + hex2(p.seq) + (p.load ? "8000" : terminalSeq.substring(4));
		byte[] sessionKey = GasCardKeys.encrypt(GasCardKeys.cardKey(keyId, applySerial), CodeFormat.hexStr2ByteArr(session));
		return CodeFormat.byteArr2HexStr(GasCardKeys.mac(sessionKey, new byte[8], CodeFormat.hexStr2ByteArr(data)));
	}

	private String tac(String data) {
		return CodeFormat.byteArr2HexStr(GasCardKeys.mac(GasCardKeys.tacKey(applySerial), new byte[8], CodeFormat.hexStr2ByteArr(data)));
	}

	private byte[] file(int sfi) {
		return sfi == 0x15 ? file15 : sfi == 0x0A ? file8A : sfi == 0x0C ? file8C : null;
	}

	private static void put(byte[] file, int offset, String hex) {
		byte[] bytes = CodeFormat.hexStr2ByteArr(hex);
		System.arraycopy(bytes, 0, file, offset, bytes.length);
	}

	private static String hex4(long value) {
		return CodeFormat.addZeroString(CodeFormat.Integer2HexStr((int) value), 4);
	}

	private static String hex2(int value) {
		return CodeFormat.addZeroString(CodeFormat.Integer2HexStr(value & 0xFFFF), 2);
	}

	private static byte[] sw(String statusWord) {
		return CodeFormat.hexStr2ByteArr(statusWord);
	}
}
