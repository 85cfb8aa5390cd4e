/*
 * Robolectric tests of PFPassGuardEdit, a text field that takes input only from its own on-screen
 * keyboard. Tests type by clicking keyboard buttons found by their label, then check the text, the
 * ciphertexts decrypted with keys made here, saved state, focus handling, input rules, shuffled
 * key order and licence gating. setUp puts a new field in a LinearLayout on a new Activity; the
 * keyboard exists only after setupKeyBoard.
 */
package cn.pf.passguard2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PFPassGuardEditTest {

	private Activity activity;
	private PFPassGuardEdit edit;
	/**
	 * Records the show, hide and key callbacks in order; the show and hide entries include
	 * isKeyBoardShowing at the moment of the call.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout page = new LinearLayout(activity);
		edit = new PFPassGuardEdit(activity, null);
		page.addView(edit);
		activity.setContentView(page);
	}

	@Test
	public void typesOnItsKeyboardAndHandsOutCiphertexts() throws Exception {
		KeyPair api = rsaKeys();
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		// The fixed SM2 private scalar d; setEccKey gets the matching public point G·d in
		// uncompressed hex, so the SM2 ciphertext can be decrypted below.
		java.math.BigInteger d = new java.math.BigInteger("4d3c2b1a0f0e0d0c0b0a09080706050403020100", 16);
		edit.setNetAPIkey(Base64.encodeToString(api.getPublic().getEncoded(), Base64.NO_WRAP));
		edit.setEccKey(Hex.toHexString(sm2.getG().multiply(d).normalize().getEncoded(false)));
		edit.setKeyBoardShowAction(() -> events.add("show " + edit.isKeyBoardShowing()));
		edit.setKeyBoardHideAction(() -> events.add("hide " + edit.isKeyBoardShowing()));
		edit.setSynKeyboardInput(key -> events.add(key));
		edit.setupKeyBoard();

		edit.StartPassGuardKeyBoard();
		assertTrue(edit.isKeyBoardShowing());
		// "123" switches to the digit pad and types nothing, and the delete key removes the 9, so
		// four characters remain (a, b, 1, 2). Each of the five typed keys is reported as "*".
		for (String key : new String[] { "a", "b", "123", "1", "2", "9", "删除" }) {
			key(key).performClick();
		}
		assertEquals("****", edit.getText().toString());

		// The string given to setTime is appended to the typed text in both ciphertexts.
		edit.setTime("20240101120000");
		// Saving state also hides the keyboard, which is where the first "hide false" comes from.
		Parcelable state = edit.onSaveInstanceState();
		assertFalse(edit.isKeyBoardShowing());
		edit.clear();
		// clear empties the field and reports "clear"; restoring brings back the four characters
		// and their ciphertexts.
		edit.onRestoreInstanceState(state);
		assertEquals("****", edit.getText().toString());
		assertEquals("ab1220240101120000", rsaDecrypt(api, edit.getCiphertext()));
		// C1C3C2 has to match the field's SM2 output order; the ciphertext is Base64.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, new ECPrivateKeyParameters(d, new ECDomainParameters(sm2)));
		byte[] sm = Base64.decode(edit.getSMCiphertext(), Base64.DEFAULT);
		assertEquals("ab1220240101120000", new String(engine.processBlock(sm, 0, sm.length), StandardCharsets.UTF_8));

		edit.StartPassGuardKeyBoard();
		key("完成").performClick();
		assertFalse(edit.isKeyBoardShowing());
		assertEquals(List.of("show true", "*", "*", "*", "*", "*", "delete", "hide false", "clear", "show true", "hide false"), events);
	}

	private Button key(String label) {
		return key(activity, label);
	}

	/** The shown key of that label on the activity's PassGuard keyboard. */
	public static Button key(Activity activity, String label) {
		// Idles the main looper so pending keyboard changes are applied before the search.
		// findViewsWithText matches any text containing the label, regardless of case, so the
		// exact equals and isShown checks keep only the visible key with exactly that label.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<>();
		activity.findViewById(android.R.id.content).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(label)) {
				return (Button) view;
			}
		}
		throw new AssertionError("no key " + label);
	}

	public static KeyPair rsaKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	public static String rsaDecrypt(KeyPair keys, String ciphertext) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		return new String(cipher.doFinal(Base64.decode(ciphertext, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}

	@Test
	public void focusOpensTheKeyboardAndReachesTheFocusListener() {
		edit.setupKeyBoard();
		edit.setOnFocusChangeListener((v, hasFocus) -> events.add("focus " + hasFocus));
		// The field opens its keyboard on focus and still calls the listener set here.
		assertTrue(edit.requestFocus());
		assertTrue(edit.isKeyBoardShowing());
		assertEquals(List.of("focus true"), events);
	}

	@Test
	public void inputRegexMaxLengthAndMatchRegexRuleTheText() {
		// With encryption off, getText returns the typed characters instead of "*".
		edit.setEncrypt(false);
		edit.setInputRegex("[0-9]");
		edit.setMaxLength(4);
		edit.setMatchRegex("[0-9]{4}");
		edit.setupKeyBoard();
		edit.StartPassGuardKeyBoard();
		// "a" fails inputRegex and is dropped.
		key("a").performClick();
		key("123").performClick();
		for (String digit : new String[] { "1", "2", "3" }) {
			key(digit).performClick();
		}
		assertEquals("123", edit.getText().toString());
		assertFalse(edit.checkMatch());
		// The next key is inserted at the cursor: 4 after the 1 gives "1423", and 5 is dropped
		// because maxLength is 4.
		edit.setSelection(1);
		key("4").performClick();
		key("5").performClick();
		assertEquals("1423", edit.getText().toString());
		assertTrue(edit.checkMatch());
		assertFalse(edit.isSimple());
	}

	@Test
	public void reorderShufflesOnlyThePadItNames() {
		// getKeyIndex gives each label's position within its pad. MODE_NUMBER shuffles the ten
		// digits into a different permutation of 0 to 9, while q and w keep positions 0 and 1.
		List<Integer> digits = order(PFPassGuardEdit.MODE_NUMBER, "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "q", "w");
		assertEquals(List.of(0, 1), digits.subList(10, 12));
		assertNotEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), digits.subList(0, 10));
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), digits.subList(0, 10).stream().sorted().toList());
		// After the shuffle, key 7 still types "7": only the positions change.
		key("123").performClick();
		key("7").performClick();
		assertEquals("7", edit.getText().toString());
		// Starts over with a new field, so the second mode is not mixed with the first.
		setUp();
		List<Integer> letters = order(PFPassGuardEdit.MODE_TEXT, "1", "2", "q", "w", "e", "r", "t", "y");
		assertEquals(List.of(0, 1), letters.subList(0, 2));
		assertNotEquals(List.of(0, 1, 2, 3, 4, 5), letters.subList(2, 8));
	}

	private List<Integer> order(int mode, String... keys) {
		edit.setEncrypt(false);
		edit.setReorder(mode);
		edit.setupKeyBoard();
		edit.StartPassGuardKeyBoard();
		List<Integer> order = new ArrayList<>();
		for (String key : keys) {
			order.add(edit.getKeyIndex(key));
		}
		return order;
	}

	@Test
	public void refusedLicenceWithholdsTheGatedCiphertexts() throws Exception {
		String rsa = Base64.encodeToString(rsaKeys().getPublic().getEncoded(), Base64.NO_WRAP);
		// This licence is refused, so isLicenseValid returns false.
		PFPassGuardEdit.setLicense("{\"android\":\"licence\"}");
		edit.setCipherKey("0123456789abcdef");
		edit.setPublicKey(rsa);
		edit.setNetAPIkey(rsa);
		edit.setupKeyBoard();
		edit.StartPassGuardKeyBoard();
		key("a").performClick();
		assertFalse(PFPassGuardEdit.isLicenseValid(activity));
		// getCiphertext still has a value, while every getter listed below returns null.
		assertFalse(edit.getCiphertext().isEmpty());
		for (String gated : new String[] { edit.getAESCiphertext(), edit.getRSACiphertext(), edit.getRSAAESCiphertext(),
				edit.getTradeCiphertext(), edit.getSingleCiphertext(), edit.getSM2Ciphertext(), edit.getSM2SM4Ciphertext(),
				edit.getSM3Ciphertext(), edit.getSM4Ciphertext(), edit.getMD5() }) {
			assertNull(gated);
		}
		// Nothing is asserted here; the test only needs this call, with a null argument, not to
		// throw.
		edit.setClientId("key", "client", null, "0");
	}
}
