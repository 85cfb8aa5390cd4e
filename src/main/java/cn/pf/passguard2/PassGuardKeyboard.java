/*
 * PFPassGuardEdit drives it through show, hide, refresh and the getters. Each key press runs input
 * or delete, which first call refresh so that text lines up with the field. They then apply the
 * change to text at the field's selection, put '*' or the character into the field, and report it
 * through changed. build makes the view tree once on first need and reuses it. Without an Activity
 * context, show and getKeyboardHeight do nothing. The getters read text and the options at the
 * moment of the call, so options set after construction still apply.
 */
package cn.pf.passguard2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import tech.belnevex.core.R;

/**
 * The on-screen keyboard of PFPassGuardEdit. It lies over the bottom of the activity's content,
 * keeps the typed characters itself, puts '*' into the field through its EditOperator, and hands
 * the password out only as ciphertexts, digests, a match check and a strength level.
 * Ciphertexts are Base64 (a block cipher's starts with its random IV; a hybrid one is
 * "wrapped key|ciphertext"), digests are hex, and "" means a missing or unusable key.
 */
public class PassGuardKeyboard {

	private static final String LETTERS = "qwertyuiopasdfghjklzxcvbnm";
	private static final String DIGITS = "1234567890";
	/**
	 * Row lengths of the letter pad; they add up to 26. The third row starts at index 19 (10 + 9),
	 * which is where layoutKeys puts the shift key.
	 */
	private static final int[] LETTER_ROWS = { 10, 9, 7 };
	/**
	 * One generator serves the IVs, the fresh session keys, the key shuffles and SM2's ephemeral
	 * keys.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	// Key of the typed text in saveState: it lives as long as the process, so the text comes back
	// after a configuration change and never from a state that outlived the process
	private static final byte[] STATE_KEY = randomBytes(16);

	/**
	 * Static, so it holds for every keyboard in the process; show reads it each time it runs.
	 */
	private static boolean noOff = false;

	/**
	 * Read on every show, so a change takes effect the next time the keyboard opens.
	 */
	public String hintText = "";
	/**
	 * Used only by changed, and only when IS_WEBVIEW is on.
	 */
	public WebView webView = null;

	private final Activity activity;
	private final EditOperator operator;
	/**
	 * The constructor copies the caller's entries into this map, so later edits to the caller's
	 * map do not reach it; setOption writes here.
	 */
	private final HashMap<KeyboardOption, Object> options = new HashMap<KeyboardOption, Object>();
	/**
	 * The real password. Its positions must match the field's, because the selection offsets read
	 * from the operator index into it.
	 */
	private final StringBuilder text = new StringBuilder();
	/**
	 * Mutable: reorder shuffles both lists in place, so an order lasts until the next show
	 * shuffles it again.
	 */
	private final List<String> letters = split(LETTERS);
	private final List<String> digits = split(DIGITS);
	/**
	 * Which pad is on screen. switchPad toggles it, and saveState keeps it.
	 */
	private boolean numberPad;
	private boolean upperCase = false;
	private boolean showing = false;

	private FrameLayout root;
	private View panel;
	private TextView textView;
	private LinearLayout keys;
	private View doneKey;

	public PassGuardKeyboard(Context context, EditOperator operator,
			HashMap<KeyboardOption, Object> options) {
		// A plain Context leaves activity null; show and getKeyboardHeight then return at once.
		this.activity = context instanceof Activity ? (Activity) context : null;
		this.operator = operator;
		if (options != null) {
			this.options.putAll(options);
		}
		// IS_NUMPAD alone gives numbers. IS_NUMTITLE with IS_LETTERTITLE also on starts on
		// letters. With neither set, letters come first.
		numberPad = isOn(KeyboardOption.IS_NUMPAD)
				|| (isOn(KeyboardOption.IS_NUMTITLE) && !isOn(KeyboardOption.IS_LETTERTITLE));
	}

	/** With noOff, the keyboard has no 完成 key and stays until the field lets it go */
	public static void setNoOff(boolean isNoOff) {
		noOff = isNoOff;
	}

	public void setOption(KeyboardOption option, Object value) {
		options.put(option, value);
	}

	public boolean isShowing() {
		return showing;
	}

	public void show() {
		if (activity == null || showing) {
			return;
		}
		// Set on the calling thread before the UI work is posted, so a second show before the
		// runnable runs returns early.
		showing = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				build();
				// build lays out the keys only on its first run, so reorder and then layoutKeys
				// run on every show to draw a fresh shuffle.
				reorder();
				layoutKeys();
				doneKey.setVisibility(noOff ? View.GONE : View.VISIBLE);
				textView.setHint(hintText);
				// root is added to the content view only once; later shows just make it visible
				// again. After destroy, build makes a new root.
				if (root.getParent() == null) {
					((ViewGroup) activity.findViewById(android.R.id.content)).addView(root,
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				root.setVisibility(View.VISIBLE);
				operator.scrollToKeyboard();
				runAction(KeyboardOption.KEYBOARD_SHOW_ACTION);
			}
		});
	}

	public void hide() {
		if (!showing) {
			return;
		}
		showing = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				root.setVisibility(View.GONE);
				operator.restoreScroll();
				runAction(KeyboardOption.KEYBOARD_HIDE_ACTION);
			}
		});
	}

	public int getKeyboardHeight() {
		if (activity == null) {
			return 0;
		}
		build();
		// Measures at the full screen width with an unbounded height. The result is the panel's
		// natural height, and it includes the text view when that is visible.
		panel.measure(View.MeasureSpec.makeMeasureSpec(activity.getResources()
				.getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return panel.getMeasuredHeight();
	}

	/** Shows the masked copy of the field above the keys, when the options ask for it */
	public void setAboveEdit(boolean aboveEdit) {
		if (textView != null) {
			textView.setVisibility(aboveEdit && isOn(KeyboardOption.IS_NEED_TEXTVIEW)
					? View.VISIBLE : View.GONE);
		}
	}

	/** Where a key stands on its pad now, or -1 */
	public int keyIndexOf(String key) {
		int index = digits.indexOf(key);
		// Digits are looked up first. Letters are compared in lower case, so "Q" and "q" give the
		// same index. On unshuffled pads "1" gives 0 and "w" gives 1.
		return index >= 0 ? index : letters.indexOf(key.toLowerCase(Locale.ROOT));
	}

	public boolean isMatch() {
		String regex = (String) options.get(KeyboardOption.MATCH_REGEX);
		// No MATCH_REGEX counts as a match. Otherwise the whole text must match: "[0-9]{6}" fails
		// for "12345".
		return regex == null || Pattern.matches(regex, text);
	}

	public void clear() {
		text.setLength(0);
		operator.clearText();
		changed("clear");
	}

	public void destroy() {
		hide();
		// Empties the password as well, so a getter called after destroy sees an empty one.
		text.setLength(0);
		if (root != null && root.getParent() != null) {
			((ViewGroup) root.getParent()).removeView(root);
		}
		root = null;
	}

	/** Takes in a change of the field made outside the keyboard */
	public void refresh() {
		String shown = operator.getText();
		// Only the lengths are compared. An outside edit that keeps the length leaves text
		// unchanged. For example, pasting one character into a field of "***" makes four: a masked
		// field is then cleared, and an unmasked one is copied into text.
		if (shown.length() != text.length()) {
			text.setLength(0);
			if (isMasked()) {
				// what stands under the '*' can't be known: start again
				operator.clearText();
			} else {
				text.append(shown);
			}
		}
		showText();
	}

	public Parcelable saveState() {
		Bundle state = new Bundle();
		state.putBoolean("numberPad", numberPad);
		state.putBoolean("upperCase", upperCase);
		try {
			// The text is stored only as AES-CBC under STATE_KEY with a random IV in front. If
			// that fails, "text" is left out, restoreState then finds null, and text stays empty.
			state.putByteArray("text", blockEncrypt(AESEngine.newInstance(), STATE_KEY,
					text.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// the text is not kept; refresh clears the field
		}
		return state;
	}

	public void restoreState(Parcelable parcelable) {
		if (!(parcelable instanceof Bundle)) {
			return;
		}
		Bundle state = (Bundle) parcelable;
		// numberPad keeps its current value when the key is absent, while upperCase falls back to
		// false.
		numberPad = state.getBoolean("numberPad", numberPad);
		upperCase = state.getBoolean("upperCase");
		text.setLength(0);
		// Null when saveState could not store the text; blockDecrypt then throws, and the catch
		// leaves text empty.
		byte[] saved = state.getByteArray("text");
		try {
			text.append(new String(blockDecrypt(AESEngine.newInstance(), STATE_KEY, saved),
					StandardCharsets.UTF_8));
		} catch (Exception e) {
			// saved by another process: the text is gone, and refresh clears the field
		}
	}

	// ---- the password, as the options let it out ----

	/** RSA (net bank key) of the password joined with TIME */
	public String getCiphertext() {
		// Any failure, including a missing or malformed key, gives "" instead of an exception.
		return rsa(KeyboardOption.PUBKEY_API, timed());
	}

	/** RSA (core system key) of the password joined with TIME */
	public String getCiphertext2() {
		return rsa(KeyboardOption.PUBKEY_CORE, timed());
	}

	/** RSA (net bank key) of the password alone */
	public String getSingleCiphertext() {
		return rsa(KeyboardOption.PUBKEY_API, password());
	}

	public String getRsaCiphertext() {
		return rsa(KeyboardOption.PUBLIC_KEY, password());
	}

	public String getAesCiphertext() {
		// The key is the raw UTF-8 bytes of CIPHER_KEY. Any length other than 16, 24 or 32 bytes
		// makes the engine throw, and block returns "".
		return block(AESEngine.newInstance(), KeyboardOption.CIPHER_KEY);
	}

	/** A fresh AES key wrapped by RSA (PUBLIC_KEY), and the password under it */
	public String getRsaAesCiphertext() {
		try {
			// A new 16-byte AES-128 key for every call. For the password "abc", the part after "|"
			// is a 16-byte IV plus one padded block, 32 bytes or 44 Base64 characters.
			byte[] key = randomBytes(16);
			return rsa(option(KeyboardOption.PUBLIC_KEY), key) + "|"
					+ base64(blockEncrypt(AESEngine.newInstance(), key, password()));
		} catch (Exception e) {
			return "";
		}
	}

	/** SM2 (ECC_KEY) of the password joined with TIME */
	public String getSmCiphertext() {
		return sm2(timed());
	}

	public String getSm2Ciphertext() {
		return sm2(password());
	}

	/** A fresh SM4 key wrapped by SM2 (ECC_KEY), and the password under it */
	public String getSm2Sm4Ciphertext() {
		try {
			// SM4 takes exactly 16-byte keys and 16-byte blocks, so the layout after "|" matches
			// the AES case.
			byte[] key = randomBytes(16);
			return sm2(option(KeyboardOption.ECC_KEY), key) + "|"
					+ base64(blockEncrypt(new SM4Engine(), key, password()));
		} catch (Exception e) {
			return "";
		}
	}

	public String getSm3Ciphertext() {
		// SM3 gives 32 bytes, or 64 hex characters. No key is involved, so this getter never
		// returns "".
		return digest(new SM3Digest());
	}

	public String getSm4Ciphertext() {
		return block(new SM4Engine(), KeyboardOption.CIPHER_KEY);
	}

	public String getMd5() {
		// MD5 gives 16 bytes, or 32 hex characters.
		return digest(new MD5Digest());
	}

	/**
	 * [0]: 0 empty, 1 weak (simple, one kind of character or under 6), 2 medium, 3 strong (three
	 * kinds and at least 8); [1]: kinds of character used (digits, lower case, upper case, others).
	 */
	public int[] getPassLevel() {
		int kinds = 0;
		for (String kind : new String[] { ".*[0-9].*", ".*[a-z].*", ".*[A-Z].*", ".*[^0-9a-zA-Z].*" }) {
			// Each pattern must match the whole text, and the surrounding .* lets one matching
			// character anywhere be enough.
			if (Pattern.matches(kind, text)) {
				kinds++;
			}
		}
		int level;
		if (text.length() == 0) {
			level = 0;
		} else if (isSimple() || kinds < 2 || text.length() < 6) {
			level = 1;
		} else if (kinds >= 3 && text.length() >= 8) {
			level = 3;
		} else {
			level = 2;
		}
		return new int[] { level, kinds };
	}

	/** Empty, one character repeated, or a run such as 123456 or fedcba */
	public boolean isSimple() {
		int length = text.length();
		boolean same = true;
		boolean up = true;
		boolean down = true;
		for (int i = 1; i < length; i++) {
			// Steps are differences of char codes, so "890" is not a run: '0' after '9' is a step
			// of -9.
			int step = text.charAt(i) - text.charAt(i - 1);
			same &= step == 0;
			up &= step == 1;
			down &= step == -1;
		}
		// A single character counts as simple, because the loop never runs and same stays true.
		return length == 0 || same || up || down;
	}

	/** Letters and digits both present */
	public boolean isMachReg2() {
		// Each lookahead needs one class anywhere in the text: "abc" fails and "a1" passes.
		return Pattern.matches("(?=.*[0-9])(?=.*[a-zA-Z]).*", text);
	}

	// ---- keys ----

	private void input(String key) {
		String regex = (String) options.get(KeyboardOption.INPUT_REGEX);
		// The regex is applied to the single key, not to the password.
		if (regex != null && !Pattern.matches(regex, key)) {
			return;
		}
		refresh();
		int start = operator.getSelectionStart();
		int end = operator.getSelectionEnd();
		Integer maxLength = (Integer) options.get(KeyboardOption.MAX_LENGTH);
		// The selected characters are replaced, so they do not count. With MAX_LENGTH 6 and six
		// characters typed, a selection of two gives 6 - 2 + 1 = 5 and is allowed, while no
		// selection gives 7 and is refused.
		if (maxLength != null && text.length() - (end - start) + 1 > maxLength) {
			return;
		}
		text.replace(start, end, key);
		// The listener and the WebView get the same value as the field, so they never see a real
		// character in a masked field.
		String shown = isMasked() ? "*" : key;
		operator.insertText(shown);
		changed(shown);
	}

	private void delete() {
		refresh();
		int start = operator.getSelectionStart();
		int end = operator.getSelectionEnd();
		// With no selection, the character before the cursor goes: cursor 3 in "abcd" removes 'c'.
		// With a selection, exactly that range goes.
		if (start == end) {
			if (start == 0) {
				return;
			}
			start--;
		}
		text.delete(start, end);
		operator.deleteChar();
		changed("delete");
	}

	private void changed(String key) {
		showText();
		SynKeyboardListener listener = (SynKeyboardListener) options
				.get(KeyboardOption.SYN_KEYBOARD_INPUT);
		if (listener != null) {
			listener.synKeyboardInput(key);
		}
		if (isOn(KeyboardOption.IS_WEBVIEW)) {
			PFPassGuardEdit.setSynKeyboardInputValue(key);
			if (webView != null) {
				// JSONObject.quote turns the key into a quoted JavaScript string, escaping quotes
				// and backslashes; the page must define synKeyboardInput.
				webView.evaluateJavascript("synKeyboardInput(" + JSONObject.quote(key) + ")", null);
			}
		}
	}

	private void showText() {
		if (textView != null) {
			textView.setText(operator.getText());
		}
	}

	private void runAction(KeyboardOption option) {
		KeyboardHideAction action = (KeyboardHideAction) options.get(option);
		if (action != null) {
			action.doActionFunction();
		}
	}

	private void build() {
		if (root != null) {
			return;
		}
		root = new FrameLayout(activity);
		root.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// reached only by touches beside the keys; they go on to the page below
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& isOn(KeyboardOption.IS_WATCH_OUTSIDE)) {
					hide();
				}
				// Not consumed, so the touch still reaches the views under the keyboard.
				return false;
			}
		});
		panel = LayoutInflater.from(activity).inflate(R.layout.passguard_keyboard, root, false);
		root.addView(panel);
		textView = panel.findViewById(R.id.passguard_text);
		keys = panel.findViewById(R.id.passguard_keys);
		doneKey = panel.findViewById(R.id.passguard_done);
		doneKey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		layoutKeys();
	}

	/** Reorder mode: MODE_TEXT (1) shuffles the letters, MODE_NUMBER (2) the digits, 3 both */
	private void reorder() {
		Object mode = options.get(KeyboardOption.IS_REORDER);
		// Any value that is not an Integer, a missing one included, falls back to DEFAULT_MODE.
		// The modes are bits, so 3 shuffles both pads.
		int reorder = mode instanceof Integer ? (Integer) mode : PFPassGuardEdit.DEFAULT_MODE;
		if ((reorder & PFPassGuardEdit.MODE_TEXT) != 0) {
			Collections.shuffle(letters, RANDOM);
		}
		if ((reorder & PFPassGuardEdit.MODE_NUMBER) != 0) {
			Collections.shuffle(digits, RANDOM);
		}
	}

	private void layoutKeys() {
		// Every button is rebuilt each time, which is how shift and switchPad relabel the pad.
		keys.removeAllViews();
		if (numberPad) {
			for (int row = 0; row < 3; row++) {
				// Digits 0-2, 3-5 and 6-8 of the current order fill three rows of three, and the
				// tenth digit sits in the middle of the fourth row.
				addKeys(newRow(), digits.subList(row * 3, row * 3 + 3));
			}
			LinearLayout last = newRow();
			if (isOn(KeyboardOption.IS_NUMPAD)) {
				// A null listener leaves this key blank and disabled, so a number-only pad has no
				// way to switch to letters.
				addKey(last, "", R.drawable.passguard_key_function, null);
			} else {
				addKey(last, activity.getString(R.string.passguard_letters),
						R.drawable.passguard_key_function, switchPad());
			}
			addKeys(last, digits.subList(9, 10));
			addKey(last, activity.getString(R.string.passguard_delete),
					R.drawable.passguard_key_function, deleteKey());
		} else {
			int from = 0;
			for (int count : LETTER_ROWS) {
				LinearLayout row = newRow();
				// True only for the third row, because from runs 0, 10, 19.
				if (from == 19) {
					addKey(row, activity.getString(R.string.passguard_shift),
							R.drawable.passguard_key_function, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									upperCase = !upperCase;
									layoutKeys();
								}
							});
				}
				addKeys(row, letters.subList(from, from + count));
				from += count;
			}
			// The third child is the third letter row, so delete ends up to the right of its seven
			// letters.
			addKey((LinearLayout) keys.getChildAt(2),
					activity.getString(R.string.passguard_delete),
					R.drawable.passguard_key_function, deleteKey());
			addKey(newRow(), activity.getString(R.string.passguard_numbers),
					R.drawable.passguard_key_function, switchPad());
		}
	}

	private View.OnClickListener switchPad() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				numberPad = !numberPad;
				layoutKeys();
			}
		};
	}

	private View.OnClickListener deleteKey() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				feedback(v);
				delete();
			}
		};
	}

	private LinearLayout newRow() {
		LinearLayout row = new LinearLayout(activity);
		keys.addView(row, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		return row;
	}

	private void addKeys(LinearLayout row, List<String> chars) {
		for (final String c : chars) {
			final String key = upperCase ? c.toUpperCase(Locale.ROOT) : c;
			addKey(row, key, R.drawable.passguard_key, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					feedback(v);
					input(key);
				}
			});
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void addKey(LinearLayout row, String label, int art, View.OnClickListener listener) {
		Button key = new Button(activity);
		// focus stays on the field: a field that loses it hides the keyboard
		key.setFocusable(false);
		key.setText(label);
		key.setAllCaps(false);
		key.setPadding(0, 0, 0, 0);
		key.setTextColor(activity.getResources().getColor(R.color.passguard_key_text));
		key.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				activity.getResources().getDimension(R.dimen.passguard_key_text_size));
		Drawable normal = activity.getResources().getDrawable(art);
		if (isOn(KeyboardOption.IS_BUTTON_NEED_PRESS)) {
			StateListDrawable states = new StateListDrawable();
			// The pressed state is added first, so it wins; the empty state set matches every
			// other state.
			states.addState(new int[] { android.R.attr.state_pressed }, activity.getResources()
					.getDrawable(R.drawable.passguard_key_pressed));
			states.addState(new int[0], normal);
			key.setBackground(states);
		} else {
			key.setBackground(normal);
		}
		if (listener == null) {
			// Disabled instead of left without a listener, so the blank key gives no press
			// feedback either.
			key.setEnabled(false);
		} else {
			key.setOnClickListener(listener);
		}
		if (isOn(KeyboardOption.IS_BUTTON_NEED_PRESS_ANIM)) {
			key.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Down grows the key to 1.15 and every other event, including move, returns it
					// to 1. Returning false lets the click still fire.
					float scale = event.getAction() == MotionEvent.ACTION_DOWN ? 1.15f : 1f;
					v.animate().scaleX(scale).scaleY(scale).setDuration(80);
					return false;
				}
			});
		}
		int margin = activity.getResources().getDimensionPixelSize(R.dimen.passguard_key_margin);
		// shift and delete beside the letters are wider, so their words fit
		float weight = !numberPad && art == R.drawable.passguard_key_function ? 1.5f : 1f;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.getResources()
				.getDimensionPixelSize(R.dimen.passguard_key_height), weight);
		params.setMargins(margin, margin, margin, margin);
		row.addView(key, params);
	}

	private void feedback(View key) {
		if (isOn(KeyboardOption.IS_Vibrator)) {
			// FLAG_IGNORE_VIEW_SETTING vibrates even when the key's own haptic setting is off.
			key.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		}
	}

	// ---- options ----

	private boolean isOn(KeyboardOption option) {
		// Only Boolean.TRUE counts: a missing option, or a value of another type, is off.
		return Boolean.TRUE.equals(options.get(option));
	}

	private boolean isMasked() {
		// The inverse rule: masking stays on unless IS_ENCRYPT is exactly Boolean.FALSE.
		return !Boolean.FALSE.equals(options.get(KeyboardOption.IS_ENCRYPT));
	}

	private String option(KeyboardOption option) {
		return (String) options.get(option);
	}

	private byte[] password() {
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] timed() {
		String time = option(KeyboardOption.TIME);
		// No separator is added: text "abc" with TIME "9876" gives "abc9876". Without TIME the
		// password goes alone.
		return (time == null ? text.toString() : text + time).getBytes(StandardCharsets.UTF_8);
	}

	// ---- ciphers ----

	private String rsa(KeyboardOption keyOption, byte[] data) {
		try {
			return rsa(option(keyOption), data);
		} catch (Exception e) {
			return "";
		}
	}

	private static String rsa(String publicKey, byte[] data) throws Exception {
		// PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key takes at most 245 bytes of data;
		// more throws, and the wrapper returns "".
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
		return base64(cipher.doFinal(data));
	}

	private String sm2(byte[] data) {
		try {
			return sm2(option(KeyboardOption.ECC_KEY), data);
		} catch (Exception e) {
			return "";
		}
	}

	/** SM2 in C1C3C2 order, to a public key given as the hex of its point */
	private static String sm2(String publicKey, byte[] data) throws Exception {
		X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
		// 128 hex characters are x and y alone, 64 bytes, so the uncompressed prefix 04 is added.
		// Input that already has 04, or a compressed 02/03 point, passes unchanged.
		String point = publicKey.length() == 128 ? "04" + publicKey : publicKey;
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(
				curve.getCurve().decodePoint(Hex.decode(point)), new ECDomainParameters(curve)),
				RANDOM));
		// C1 (a 65-byte point), C3 (a 32-byte SM3 hash) and then C2, as long as the data: "abc"
		// gives 100 bytes, or 136 Base64 characters.
		return base64(engine.processBlock(data, 0, data.length));
	}

	private String block(BlockCipher engine, KeyboardOption keyOption) {
		try {
			// A missing key makes getBytes throw on null, and the catch turns that into "".
			byte[] key = option(keyOption).getBytes(StandardCharsets.UTF_8);
			return base64(blockEncrypt(engine, key, password()));
		} catch (Exception e) {
			return "";
		}
	}

	/** CBC with PKCS#7 padding; the random IV comes first */
	private static byte[] blockEncrypt(BlockCipher engine, byte[] key, byte[] data)
			throws Exception {
		// Both engines used here have 16-byte blocks. A 16-byte password gives 16 + 32 = 48 bytes,
		// because PKCS#7 adds a whole block when the data fills its blocks.
		byte[] iv = randomBytes(engine.getBlockSize());
		byte[] out = crypt(true, engine, key, iv, data);
		byte[] result = Arrays.copyOf(iv, iv.length + out.length);
		System.arraycopy(out, 0, result, iv.length, out.length);
		return result;
	}

	private static byte[] blockDecrypt(BlockCipher engine, byte[] key, byte[] data)
			throws Exception {
		int size = engine.getBlockSize();
		// The first block is taken as the IV and the rest as ciphertext; null data throws here.
		return crypt(false, engine, key, Arrays.copyOf(data, size),
				Arrays.copyOfRange(data, size, data.length));
	}

	private static byte[] crypt(boolean encrypt, BlockCipher engine, byte[] key, byte[] iv,
			byte[] data) throws Exception {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
				CBCBlockCipher.newInstance(engine));
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		// getOutputSize gives an upper bound; when decrypting, the padding removed makes the real
		// length shorter, and copyOf trims to it.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int length = cipher.processBytes(data, 0, data.length, out, 0);
		length += cipher.doFinal(out, length);
		return Arrays.copyOf(out, length);
	}

	private String digest(Digest digest) {
		byte[] data = password();
		byte[] out = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(out, 0);
		// Lower-case hex, unlike the upper case used elsewhere in this document.
		return Hex.toHexString(out);
	}

	private static String base64(byte[] data) {
		// NO_WRAP keeps line breaks out, so a "key|ciphertext" result stays on one line.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * One string for each character, so the pads can shuffle and slice keys as list elements.
	 */
	private static List<String> split(String keys) {
		List<String> list = new ArrayList<String>();
		for (char c : keys.toCharArray()) {
			list.add(String.valueOf(c));
		}
		return list;
	}
}
