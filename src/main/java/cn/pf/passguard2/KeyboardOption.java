package cn.pf.passguard2;

/**
 * The options that PFPassGuardEdit hands to its PassGuardKeyboard, each with the type of its value.
 */
public enum KeyboardOption {
	/** String: AES key (its UTF-8 bytes, 16, 24 or 32 of them); also the SM4 key (16 bytes) */
	CIPHER_KEY,
	/** String: SM2 public key, hex of the curve point (04 x y, or x y) */
	ECC_KEY,
	/** String: regex every typed character must match */
	INPUT_REGEX,
	/** Boolean: keys show a pressed state */
	IS_BUTTON_NEED_PRESS,
	/** Boolean: keys grow while pressed */
	IS_BUTTON_NEED_PRESS_ANIM,
	/** Boolean: paste allowed into the field */
	IS_CLIP,
	/** Boolean: the field shows '*' for each character (default true) */
	IS_ENCRYPT,
	/** Boolean: the letter pad comes first */
	IS_LETTERTITLE,
	/** Boolean: a copy of the masked text is shown above the keys */
	IS_NEED_TEXTVIEW,
	/** Boolean: the number pad only */
	IS_NUMPAD,
	/** Boolean: the number pad comes first */
	IS_NUMTITLE,
	/** Integer: 0 keeps the keys in order, MODE_TEXT (1) shuffles the letters, MODE_NUMBER (2) the digits, MODE_ALL (3) both */
	IS_REORDER,
	/** Boolean: haptic feedback on each key */
	IS_Vibrator,
	/** Boolean: a touch outside the keys hides the keyboard */
	IS_WATCH_OUTSIDE,
	/** Boolean: each key is also passed to the field's WebView */
	IS_WEBVIEW,
	/** KeyboardHideAction: run after the keyboard hides */
	KEYBOARD_HIDE_ACTION,
	/** KeyboardHideAction: run after the keyboard shows */
	KEYBOARD_SHOW_ACTION,
	/** String: regex the whole password must match for checkMatch */
	MATCH_REGEX,
	/** Integer: most characters the field takes */
	MAX_LENGTH,
	/** String: RSA public key (Base64 X.509) of the net bank, for getCiphertext and getSingleCiphertext */
	PUBKEY_API,
	/** String: RSA public key (Base64 X.509) of the core system, for getCiphertext2 */
	PUBKEY_CORE,
	/** String: RSA public key (Base64 X.509) for getRsaCiphertext and getRsaAesCiphertext */
	PUBLIC_KEY,
	/** SynKeyboardListener: told of each key */
	SYN_KEYBOARD_INPUT,
	/** String: server time joined to the password in getCiphertext, getCiphertext2 and getSmCiphertext */
	TIME
}
