package cn.pf.passguard2;

/**
 * Told of each key of PassGuardKeyboard: "*" for a masked character (the character itself when
 * the field is not masked), "delete" and "clear".
 */
public interface SynKeyboardListener {
	void synKeyboardInput(String key);
}
