package cn.pf.passguard2;

/**
 * Run by PassGuardKeyboard after it shows (KEYBOARD_SHOW_ACTION) or hides (KEYBOARD_HIDE_ACTION).
 */
public interface KeyboardHideAction {
	void doActionFunction();
}
