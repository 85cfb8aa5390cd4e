package gascard;

import com.android.xf.CodeFormat;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in key set: the issuer master keys made for this project, shared by EncryptorService
 * and SimulatedGasCard, and the PBOC-style DES/3DES rules both compute with. A card holds its
 * master keys diversified by its application serial (file 15 bytes 12-19); key ids are the
 * ones DL_CPU_Command builds for company 795001 and card version 01.
 */
public final class GasCardKeys {

	public static final String COMPANY_CODE = "0000795001";
	public static final String CARD_VERSION = "01";

	/** Key id suffixes: external authentication 82, file MAC (8A), load, purchase. */
	public static final String UPLOAD_EXTER = "01000000000";
	public static final String SAFE = "00300000002";
	public static final String CREDITLOAD = "00300000000";
	public static final String DEBITPURCHASE = "00300000001";
	/** The card's TAC key has no id: no service here checks a TAC. */
	static final String TAC = "TAC";

	private static final Map<String, String> MASTER_KEYS = new HashMap<>();

	static {
		MASTER_KEYS.put(keyId(UPLOAD_EXTER), "B5147D273ADA74C190B31DB69398F407");
		MASTER_KEYS.put(keyId(SAFE), "FEF1C4DE3439A29E809BA3193DB214B2");
		MASTER_KEYS.put(keyId(CREDITLOAD), "7DE171127A54987ACD343D3F729EA409");
		MASTER_KEYS.put(keyId(DEBITPURCHASE), "991C1613FA5DB2F5896489D7075CC65A");
		MASTER_KEYS.put(TAC, "666ADF5D1358C24C19701BDECD031E71");
	}

	private GasCardKeys() {
	}

	/** The key id DL_CPU_Command sends for a suffix, as it builds it from the card version. */
	public static String keyId(String suffix) {
		return COMPANY_CODE + CodeFormat.addZeroString(CodeFormat.hexStr2IntStr(CARD_VERSION), 3) + suffix;
	}

	/** The card's 16-byte key: halves 3DES(master, serial) and 3DES(master, NOT serial). */
	static byte[] cardKey(String keyId, String applySerial) {
		String master = MASTER_KEYS.get(keyId);
		if (master == null) {
			throw new IllegalArgumentException("Unknown key id " + keyId);
		}
		byte[] key = CodeFormat.hexStr2ByteArr(master);
		byte[] serial = CodeFormat.hexStr2ByteArr(applySerial);
		byte[] inverted = new byte[8];
		for (int i = 0; i < 8; i++) {
			inverted[i] = (byte) ~serial[i];
		}
		byte[] cardKey = Arrays.copyOf(encrypt(key, serial), 16);
		System.arraycopy(encrypt(key, inverted), 0, cardKey, 8, 8);
		return cardKey;
	}

	/** One 8-byte block under a DES (8-byte) or 3DES (16-byte) key, ECB. */
	static byte[] encrypt(byte[] key, byte[] block) {
		try {
			Cipher cipher;
			if (key.length == 16) {
				byte[] k1k2k1 = Arrays.copyOf(key, 24);
				System.arraycopy(key, 0, k1k2k1, 16, 8);
				cipher = Cipher.getInstance("DESede/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1k2k1, "DESede"));
			} else {
				cipher = Cipher.getInstance("DES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			}
			return cipher.doFinal(block);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 4-byte MAC: data padded with 80 00.., CBC from iv; under a 16-byte key single DES with its
	 * left half and 3DES on the last block (line protection), under an 8-byte key DES throughout
	 * (session keys).
	 */
	static byte[] mac(byte[] key, byte[] iv, byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		padded[data.length] = (byte) 0x80;
		byte[] left = Arrays.copyOf(key, 8);
		byte[] block = iv.clone();
		for (int i = 0; i < padded.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				block[j] ^= padded[i + j];
			}
			block = encrypt(i + 8 == padded.length ? key : left, block);
		}
		return Arrays.copyOf(block, 4);
	}

	/** The card's TAC key: left half XOR right half of its diversified TAC key. */
	static byte[] tacKey(String applySerial) {
		byte[] key = cardKey(TAC, applySerial);
		byte[] tacKey = new byte[8];
		for (int i = 0; i < 8; i++) {
			tacKey[i] = (byte) (key[i] ^ key[i + 8]);
		}
		return tacKey;
	}
}
