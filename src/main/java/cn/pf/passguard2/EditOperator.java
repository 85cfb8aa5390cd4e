package cn.pf.passguard2;

/**
 * What PassGuardKeyboard may do to the field it types into; PFPassGuardEdit implements it.
 */
public interface EditOperator {

	void deleteChar();

	void setSelectionRange(int startPos, int endPos);

	void insertText(String text);

	void moveCursorLeft();

	void moveCursorRight();

	int getSelectionStart();

	int getSelectionEnd();

	String getText();

	void clearText();

	/** Called when the keyboard shows, so the field stays above it */
	void scrollToKeyboard();

	/** Called when the keyboard hides, to undo scrollToKeyboard */
	void restoreScroll();

	/** Replaces every character of the field with '*' */
	void maskText();
}
