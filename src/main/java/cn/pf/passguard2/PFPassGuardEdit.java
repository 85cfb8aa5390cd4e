/*
 * A password field that blocks the system soft keyboard and routes all editing through a
 * PassGuardKeyboard, which it creates in setupKeyBoard. Setters called before setupKeyBoard are
 * stored in pendingOptions and handed to the keyboard's constructor. After that, only the setters
 * with a setOption branch still have an effect. The keyboard edits the field through the
 * EditOperator callbacks built in setupKeyBoard. Focus, touch, visibility, detach, back-key and
 * state-saving events show, hide or persist the keyboard. Methods marked @JavascriptInterface can
 * also drive it from a WebView, and most ciphertext getters return null unless the license check
 * passes.
 */
package cn.pf.passguard2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import cn.passguard2.http.OkHttpUtils;
import cn.passguard2.http.bean.JsonGenericsSerializator;
import cn.passguard2.http.bean.ResponseData;
import cn.passguard2.http.callback.GenericsCallback;
import cn.passguard2.http.urls.Config;

import java.util.HashMap;

@SuppressLint("NewApi")
public class PFPassGuardEdit extends EditText implements
		OnFocusChangeListener, OnClickListener, OnLongClickListener {

	/**
	 * Static, so one value is shared by every instance of the field in the process.
	 */
	public static String synKeyboardInput;

	public static int MODE_TEXT = 1;
	public static int MODE_NUMBER = 2;
	public static int MODE_LETTER = 1;
	public static int MODE_SYMBOL = 2;
	public static int MODE_ALL = 3;
	public static int MODE_CUSTOM = 4;
	public static int MODE_EXTRA = 5;
	public static int MODE_SECURE = 6;

	/**
	 * Never assigned here, so it stays 0 unless other code sets it.
	 */
	public static int DEFAULT_MODE;
	public static int STATE_ON = 1;
	public static int STATE_OFF = 2;

	/**
	 * Stays null until setupKeyBoard runs, which is why most methods null-check it before
	 * delegating.
	 */
	PassGuardKeyboard keyBoard = null;

	// Options collected before the keyboard is created
	private HashMap<KeyboardOption, Object> pendingOptions = null;

	/**
	 * The nearest Activity found by unwrapping the constructor's context, or null if none exists.
	 * Many methods cast it to Activity, so the field must be created inside an Activity.
	 */
	Context activity = null;
	/**
	 * When true, scrollToKeyboard places the keyboard above the field instead of scrolling the
	 * layout.
	 */
	boolean alwaysShowKeyBoard = false;
	/**
	 * Optional scroll target; when null, the scroll callbacks scroll the direct parent view
	 * instead.
	 */
	View scrollView = null;
	public WebView webView = null;
	public String hintText = "";
	boolean scrollEnabled = true;
	/**
	 * Written by scrollToKeyboard and read by restoreScroll, so the same distance that was
	 * scrolled up is scrolled back down.
	 */
	int scrollOffset = 0;

	public PFPassGuardEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = findActivity(context);
		pendingOptions = new HashMap<KeyboardOption, Object>();

		// TYPE_NULL stops the system input method from opening. On API 11 and later the raw text
		// class, selectability and a hidden cursor keep cursor and selection working without a
		// system keyboard.
		setInputType(InputType.TYPE_NULL);
		if (supportsCursorControl()) {
			setRawInputType(InputType.TYPE_CLASS_TEXT);
			setTextIsSelectable(true);
			setCursorVisible(false);
		}
	}

	/**
	 * Delegates to PFPassGuardEncrypt.antiScreenShot for the given Activity.
	 */
	public static void preventScreenShot(Activity activity) {
		PFPassGuardEncrypt.antiScreenShot(activity);
	}

	public static void setSynKeyboardInputValue(String synKeyboardInput) {
		PFPassGuardEdit.synKeyboardInput = synKeyboardInput;
	}

	public static boolean isLicenseValid(Context context) {
		return LicenseChecker.isValid(context);
	}

	/**
	 * Walks the getBaseContext chain of ContextWrapper layers until it finds an Activity. It
	 * returns null at the first context that is neither an Activity nor a wrapper, or when the
	 * chain ends in null.
	 */
	private Activity findActivity(Context context) {
		while (context != null) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			if (context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * HONEYCOMB is API 11; setTextIsSelectable and the cursor handling in this class are guarded
	 * by this check.
	 */
	private static boolean supportsCursorControl() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	// How far the keyboard overlaps the bottom of the field on screen
	private static int getScrollOffset(PFPassGuardEdit editText) {
		int offset = 0;
		if (editText.keyBoard != null) {
			int[] screenLoc = new int[2];
			editText.getLocationOnScreen(screenLoc);

			Display display = ((WindowManager) editText.activity
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			// This is the field's bottom edge minus the keyboard's top edge on screen; a positive
			// value is how far the keyboard covers the field. Example: top 1200, height 100,
			// display 1920, keyboard 800 gives 1300 - 1120 = 180. The display height here is the
			// deprecated Display.getHeight.
			@SuppressWarnings("deprecation")
			int bottomY = screenLoc[1] + editText.getHeight()
					- (display.getHeight() - editText.keyBoard.getKeyboardHeight());

			offset = bottomY;
		}
		return offset;
	}

	public static String getSynKeyboardInput() {
		return synKeyboardInput;
	}

	@JavascriptInterface
	public static void setLicense(final String license) {
		LicenseManager.getInstance().setLicense(license);
	}

	@JavascriptInterface
	public static void setNO_OFF(boolean isNoOff) {
		PassGuardKeyboard.setNoOff(isNoOff);
	}

	/**
	 * Records the flag immediately, but it reaches the keyboard as IS_NEED_TEXTVIEW only if set
	 * before setupKeyBoard.
	 */
	@JavascriptInterface
	public void EditTextAlwaysShow(boolean alwaysShow) {
		alwaysShowKeyBoard = alwaysShow;
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_NEED_TEXTVIEW, alwaysShow);
		}
	}

	/**
	 * Does nothing before setupKeyBoard, when the keyboard is already showing, or while the
	 * Activity is finishing. The system input method is hidden first so the two keyboards never
	 * overlap.
	 */
	@JavascriptInterface
	public void StartPassGuardKeyBoard() {
		if (keyBoard != null && !keyBoard.isShowing()
				&& !((Activity) activity).isFinishing()) {
			if (supportsCursorControl()) {
				setCursorVisible(true);
			}
			((InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getWindowToken(), 0);
			keyBoard.show();
		}
	}

	@JavascriptInterface
	public void StopPassGuardKeyBoard() {
		if (keyBoard != null && keyBoard.isShowing()) {
			// Any exception thrown while hiding is caught and dropped, so callers such as
			// onDetachedFromWindow always continue.
			try {
				keyBoard.hide();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Must run after the pending setters, because pendingOptions is passed in here and then
	 * cleared. It must also run before any call that dereferences keyBoard without a null check.
	 */
	public void setupKeyBoard() {
		keyBoard = new PassGuardKeyboard(activity, new EditOperator() {

			// Deletes the selection if there is one; otherwise it deletes the character before the
			// cursor. Example: with "abcd" and the cursor at 2, the text becomes "a" + "cd" =
			// "acd" with the cursor at 1.
			@Override
			public void deleteChar() {
				int selectionStart;
				int selectionEnd;

				// The selection anchor may come after its end, so the two bounds are sorted into
				// start <= end.
				if (PFPassGuardEdit.this.getSelectionStart() < PFPassGuardEdit.this
						.getSelectionEnd()) {
					selectionStart = PFPassGuardEdit.this.getSelectionStart();
				} else {
					selectionStart = PFPassGuardEdit.this.getSelectionEnd();
				}
				if (PFPassGuardEdit.this.getSelectionStart() < PFPassGuardEdit.this
						.getSelectionEnd()) {
					selectionEnd = PFPassGuardEdit.this.getSelectionEnd();
				} else {
					selectionEnd = PFPassGuardEdit.this.getSelectionStart();
				}

				// A bare cursor at position 0 has nothing before it to delete.
				if (selectionStart == 0 && selectionStart == selectionEnd) {
					return;
				}
				CharSequence cs = PFPassGuardEdit.this.getText().toString();
				if (cs != null && cs.length() > 0) {
					// The text is rebuilt from the parts kept before and after the deleted range,
					// then the cursor is placed where that range began.
					PFPassGuardEdit.this.setText("");
					if (selectionStart != selectionEnd) {
						PFPassGuardEdit.this.append(cs.subSequence(0,
								selectionStart));
						PFPassGuardEdit.this.append(cs.subSequence(
								selectionEnd, cs.length()));
						PFPassGuardEdit.this.setSelection(selectionStart);
					} else {
						PFPassGuardEdit.this.append(cs.subSequence(0,
								selectionStart - 1));
						PFPassGuardEdit.this.append(cs.subSequence(
								selectionEnd, cs.length()));
						PFPassGuardEdit.this.setSelection(selectionStart - 1);
					}
				}
			}

			@Override
			public void setSelectionRange(int startPos, int endPos) {
				PFPassGuardEdit.this.setSelection(startPos, endPos);
			}

			// Replaces the current selection, or inserts at the cursor, by rebuilding the text as
			// prefix + text + suffix. A null argument is ignored.
			@Override
			public void insertText(String text) {
				if (text == null) {
					return;
				}

				CharSequence cs = PFPassGuardEdit.this.getText().toString();
				if (cs == null) {
					return;
				}

				if (cs.length() > 0) {

					int selectionStart = 0;
					int selectionEnd = 0;

					if (PFPassGuardEdit.this.getSelectionStart() < PFPassGuardEdit.this
							.getSelectionEnd()) {
						selectionStart = PFPassGuardEdit.this
								.getSelectionStart();
					} else {
						selectionStart = PFPassGuardEdit.this.getSelectionEnd();
					}

					if (PFPassGuardEdit.this.getSelectionStart() < PFPassGuardEdit.this
							.getSelectionEnd()) {
						selectionEnd = PFPassGuardEdit.this.getSelectionEnd();
					} else {
						selectionEnd = PFPassGuardEdit.this
								.getSelectionStart();
					}
					PFPassGuardEdit.this.setText("");
					PFPassGuardEdit.this.append(cs.subSequence(0,
							selectionStart)
							+ text
							+ cs.subSequence(selectionEnd, cs.length()));
				} else {
					// With empty text there is no selection to respect, so the input is simply
					// appended.
					PFPassGuardEdit.this.append(text);
				}
			}

			// Collapses any selection and moves the cursor one position left, stopping at 0.
			@Override
			public void moveCursorLeft() {
				int selectPos = PFPassGuardEdit.this.getSelectionStart();
				if (selectPos > 0) {
					PFPassGuardEdit.this.setSelection(selectPos - 1);
				}
			}

			// Moves from the selection end, so a selection collapses one position past its right
			// edge, stopping at the text length.
			@Override
			public void moveCursorRight() {
				int selectPos = PFPassGuardEdit.this.getSelectionEnd();
				if (selectPos < PFPassGuardEdit.this.length()) {
					PFPassGuardEdit.this.setSelection(selectPos + 1);
				}
			}

			// This and getSelectionEnd report the sorted bounds, so the keyboard always sees start
			// <= end.
			@Override
			public int getSelectionStart() {
				if (PFPassGuardEdit.this.getSelectionStart() < PFPassGuardEdit.this
						.getSelectionEnd()) {
					return PFPassGuardEdit.this.getSelectionStart();
				} else {
					return PFPassGuardEdit.this.getSelectionEnd();
				}
			}

			@Override
			public int getSelectionEnd() {
				if (PFPassGuardEdit.this.getSelectionStart() < PFPassGuardEdit.this
						.getSelectionEnd()) {
					return PFPassGuardEdit.this.getSelectionEnd();
				} else {
					return PFPassGuardEdit.this.getSelectionStart();
				}
			}

			@Override
			public String getText() {
				return PFPassGuardEdit.this.getText().toString();
			}

			@Override
			public void clearText() {
				PFPassGuardEdit.this.setText("");
			}

			// Chooses among three cases. The first scrolls the layout up by the overlap. The
			// second applies when the keyboard is always shown: it is placed above the field, and
			// the argument there is always true. Otherwise the keyboard is not placed above.
			@Override
			public void scrollToKeyboard() {
				if (!alwaysShowKeyBoard && scrollEnabled
						&& (scrollView != null || getParent() instanceof View)) {
					// The offset is measured now, but the scroll is posted to the UI thread
					// because this callback may come from another thread.
					scrollOffset = getScrollOffset(PFPassGuardEdit.this);
					((Activity) activity).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A negative offset means the keyboard does not cover the field, so no
							// scroll is needed.
							if (scrollOffset >= 0) {
								if (scrollView != null) {
									scrollView.scrollBy(0, scrollOffset);
								} else {
									((View) getParent()).scrollBy(0,
											scrollOffset);
								}
							}
						}
					});

				} else if (alwaysShowKeyBoard) {
					keyBoard.setAboveEdit(alwaysShowKeyBoard
							|| getScrollOffset(PFPassGuardEdit.this) >= 0);
				} else {
					keyBoard.setAboveEdit(false);
				}
			}

			// Undoes the scroll made by scrollToKeyboard by scrolling the same target by
			// -scrollOffset. It relies on scrollOffset being unchanged since then.
			@Override
			public void restoreScroll() {
				if (scrollEnabled
						&& (scrollView != null || getParent() instanceof View)) {
					if (scrollOffset >= 0) {
						((Activity) activity).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((scrollView != null ? scrollView : ((View) getParent())))
										.scrollBy(0, -scrollOffset);
							}
						});
					}
				}
			}

			// Replaces every character with "*" and keeps the length and selection. Example: "abc"
			// with the cursor at 2 becomes "***" with the cursor at 2.
			@Override
			public void maskText() {
				int length = PFPassGuardEdit.this.getText().length();
				int startPos = PFPassGuardEdit.this.getSelectionStart();
				int endPos = PFPassGuardEdit.this.getSelectionEnd();
				PFPassGuardEdit.this.setText("");
				for (int i = 0; i != length; ++i) {
					PFPassGuardEdit.this.append("*");
				}
				PFPassGuardEdit.this.setSelection(startPos, endPos);
			}
		}, pendingOptions);

		// hintText and webView are copied once, so later changes to these fields do not reach the
		// keyboard.
		keyBoard.hintText = hintText;
		keyBoard.webView = webView;
		// From here on, setters that only write to pendingOptions when keyBoard is null have no
		// effect.
		pendingOptions = null;

		setOnClickListener(this);
		setOnLongClickListener(this);
		setOnFocusChangeListener(this);
		// The callback is read at this moment, so setClip(false) must be called before
		// setupKeyBoard for its menu-blocking callback to apply.
		setCustomSelectionActionModeCallback(actionModeCallback);

	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	/**
	 * Both this and getKeyPosition return keyBoard.keyIndexOf(key); each requires setupKeyBoard
	 * first.
	 */
	public int getKeyIndex(String key) {
		return keyBoard.keyIndexOf(key);
	}

	public int getKeyPosition(String key) {
		return keyBoard.keyIndexOf(key);
	}

	@JavascriptInterface
	public boolean checkMatch() {
		// Returns false before setupKeyBoard.
		return keyBoard != null ? keyBoard.isMatch() : false;
	}

	/**
	 * Resets the keyboard's own state and empties the visible field. Before setupKeyBoard neither
	 * happens.
	 */
	@JavascriptInterface
	public void clear() {
		if (keyBoard != null) {
			keyBoard.clear();
			setText("");
		}
	}

	@JavascriptInterface
	public void destory() {
		if (keyBoard != null) {
			keyBoard.destroy();
		}
	}

	/**
	 * Returns null before setupKeyBoard or when LicenseManager reports an invalid license.
	 */
	@JavascriptInterface
	public String getAESCiphertext() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getAesCiphertext() : null;
	}

	/**
	 * Unlike the license-checked getters, this one, getCiphertext2 and getSMCiphertext need only a
	 * created keyboard.
	 */
	@JavascriptInterface
	public String getCiphertext() {
		return keyBoard != null ? keyBoard.getCiphertext() : null;
	}

	@JavascriptInterface
	public String getCiphertext2() {
		return keyBoard != null ? keyBoard.getCiphertext2() : null;
	}

	/**
	 * Requires setupKeyBoard first, since keyBoard is dereferenced without a null check.
	 */
	public int getKeyboardHeight() {
		return keyBoard.getKeyboardHeight();
	}

	@JavascriptInterface
	public int getLength() {
		return getText().length();
	}

	@JavascriptInterface
	public String getMD5() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getMd5() : null;
	}

	/**
	 * Without a keyboard, this returns a one-element array holding 0.
	 */
	@JavascriptInterface
	public int[] getPassLevel() {
		int[] result = new int[1];
		if (keyBoard != null) {
			result = keyBoard.getPassLevel();
		}
		return result;
	}

	@JavascriptInterface
	public String getRSAAESCiphertext() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getRsaAesCiphertext() : null;
	}

	@JavascriptInterface
	public String getRSACiphertext() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getRsaCiphertext() : null;
	}

	@JavascriptInterface
	public String getSM2Ciphertext() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getSm2Ciphertext() : null;
	}

	@JavascriptInterface
	public String getSM2SM4Ciphertext() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getSm2Sm4Ciphertext() : null;
	}

	@JavascriptInterface
	public String getSM3Ciphertext() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getSm3Ciphertext() : null;
	}

	@JavascriptInterface
	public String getSM4Ciphertext() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getSm4Ciphertext() : null;
	}

	@JavascriptInterface
	public String getSMCiphertext() {
		return keyBoard != null ? keyBoard.getSmCiphertext() : null;
	}

	@JavascriptInterface
	public String getSingleCiphertext() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getSingleCiphertext() : null;
	}

	/**
	 * Returns the same value as getRSAAESCiphertext, under the same checks.
	 */
	@JavascriptInterface
	public String getTradeCiphertext() {
		return keyBoard != null
				&& LicenseManager.getInstance().isValid(activity) ? keyBoard
				.getRsaAesCiphertext() : null;
	}

	@JavascriptInterface
	public String getVersion() {
		return "V1.0_20170523c";
	}

	@JavascriptInterface
	public boolean isKeyBoardShowing() {
		return keyBoard != null ? keyBoard.isShowing() : false;
	}

	@JavascriptInterface
	public boolean isMachReg2() {
		return keyBoard != null ? keyBoard.isMachReg2() : false;
	}

	@JavascriptInterface
	public boolean isSimple() {
		// Reports true before setupKeyBoard.
		return keyBoard != null ? keyBoard.isSimple() : true;
	}

	/**
	 * A click, a long click and a focus change all call keyBoard.refresh; showing and hiding are
	 * handled in onFocusChanged and onTouchEvent.
	 */
	@Override
	public void onClick(View v) {
		if (keyBoard != null) {
			keyBoard.refresh();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The keyboard is hidden before the view leaves its window.
		StopPassGuardKeyBoard();
		super.onDetachedFromWindow();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (keyBoard != null) {
			keyBoard.refresh();
		}
	}

	/**
	 * Gaining focus shows the secure keyboard; losing focus hides both the cursor and the
	 * keyboard.
	 */
	@Override
	public void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			StartPassGuardKeyBoard();
		} else {
			if (supportsCursorControl()) {
				setCursorVisible(false);
			}
			StopPassGuardKeyBoard();
		}
	}

	/**
	 * Back hides a visible keyboard and consumes the event; with no keyboard showing, back passes
	 * through.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyBoard != null && keyBoard.isShowing()) {
				StopPassGuardKeyBoard();
				return true;
			} else {
				return false;
			}
		}
		// Every other hardware key is reported as handled, so none of them reaches the field's
		// text.
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		if (keyBoard != null) {
			keyBoard.refresh();
		}
		// Returning false leaves the long click unconsumed, so default handling continues.
		return false;
	}

	/**
	 * Unpacks the Bundle made by onSaveInstanceState only once setupKeyBoard has run. Otherwise
	 * the state is passed to the superclass unchanged.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle && keyBoard != null) {
			Bundle b = (Bundle) state;
			keyBoard.restoreState(b.getParcelable("keyBoard"));
			super.onRestoreInstanceState(b.getParcelable("instanceState"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	/**
	 * Hides the keyboard, then stores the view state under "instanceState" and the keyboard state
	 * under "keyBoard".
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		if (keyBoard != null) {
			StopPassGuardKeyBoard();
			Bundle b = new Bundle();
			b.putParcelable("instanceState", super.onSaveInstanceState());
			b.putParcelable("keyBoard", keyBoard.saveState());
			return b;
		}
		return super.onSaveInstanceState();
	}

	/**
	 * The superclass handles the touch first, so its cursor placement has already happened when
	 * the secure keyboard opens.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// A release outside the view's bounds counts as touching away: on API 11 and later it
			// hides the system input method and the cursor without showing the secure keyboard.
			if (event.getX() > getWidth() || event.getX() < 0
					|| event.getY() > getHeight() || event.getY() < 0) {
				if (supportsCursorControl()) {
					((InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getWindowToken(), 0);
					setCursorVisible(false);
				}
			} else {
				((InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(getWindowToken(), 0);
				// A release inside the bounds hides the system input method, then shows the secure
				// keyboard.
				StartPassGuardKeyBoard();
			}
			break;
		// During a drag the system input method is hidden again, in case the platform opened it.
		case MotionEvent.ACTION_MOVE:
			((InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getWindowToken(), 0);
			break;
		}
		return result;
	}

	/**
	 * Any window visibility other than VISIBLE hides the keyboard before the superclass is told.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			StopPassGuardKeyBoard();
		}
		super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * Like most boolean options here, this is stored only before setupKeyBoard and ignored
	 * afterwards.
	 */
	@JavascriptInterface
	public void setButtonPress(boolean isBotton) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_BUTTON_NEED_PRESS, isBotton);
		}
	}

	public void setButtonPressAnim(boolean isButtonAnim) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_BUTTON_NEED_PRESS_ANIM,
					isButtonAnim);
		}
	}

	/**
	 * Key setters such as this one apply live through setOption once the keyboard exists; before
	 * that they are queued.
	 */
	@JavascriptInterface
	public void setCipherKey(String cipherKey) {
		if (keyBoard != null) {
			keyBoard.setOption(KeyboardOption.CIPHER_KEY, cipherKey);
		} else {
			pendingOptions.put(KeyboardOption.CIPHER_KEY, cipherKey);
		}
	}

	/**
	 * Returns without a request if key or clientid is null, or if url is null or empty. Type "0"
	 * appends Config.mBaseUrluat and "1" appends Config.mBaseUrlPro.
	 */
	@JavascriptInterface
	public void setClientId(final String key, final String clientid,
			String url, final String type) {
		if (key != null && clientid != null) {
			String requestUrl = "";
			if (url == null || url.equals("")) {
				return;
			}

			if (type.equals("0")) {
				requestUrl = url + Config.mBaseUrluat;
			} else if (type.equals("1")) {
				requestUrl = url + Config.mBaseUrlPro;
			}

			// Sends a GET with header key set to clientid. The callback overrides nothing, so the
			// response is not used in this class.
			OkHttpUtils.get().url(requestUrl).addHeader(key, clientid).build()
					.execute(new GenericsCallback<ResponseData>(
							new JsonGenericsSerializator()) {
					});
		}

	}

	/**
	 * The IS_CLIP option is queued only before setupKeyBoard, but the menu blocking below runs on
	 * every call with false.
	 */
	@JavascriptInterface
	public void setClip(boolean isClip) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_CLIP, isClip);
		}
		// Turns off long clicks and installs a callback whose create and prepare methods return
		// false, so no cut, copy or paste menu can open.
		if (!isClip) {
			setLongClickable(false);
			actionModeCallback = new ActionMode.Callback() {

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item) {
					return false;
				}
			};
		}

	}

	@JavascriptInterface
	public void setCorekey(String valuepub) {
		if (keyBoard != null) {
			keyBoard.setOption(KeyboardOption.PUBKEY_CORE, valuepub);
		} else {
			pendingOptions.put(KeyboardOption.PUBKEY_CORE, valuepub);
		}
	}

	@JavascriptInterface
	public void setEccKey(String ecckey) {
		if (keyBoard != null) {
			keyBoard.setOption(KeyboardOption.ECC_KEY, ecckey);
		} else {
			pendingOptions.put(KeyboardOption.ECC_KEY, ecckey);
		}
	}

	@JavascriptInterface
	public void setEncrypt(boolean isEncrypt) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_ENCRYPT, isEncrypt);
		}
	}

	@JavascriptInterface
	public void setInputRegex(String inputRegex) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.INPUT_REGEX, inputRegex);
		}
	}

	/**
	 * Before setupKeyBoard the action is queued; afterwards it is set on the keyboard directly.
	 */
	public void setKeyBoardHideAction(KeyboardHideAction action) {
		if (keyBoard != null) {
			keyBoard.setOption(KeyboardOption.KEYBOARD_HIDE_ACTION, action);
		} else {
			pendingOptions.put(KeyboardOption.KEYBOARD_HIDE_ACTION, action);
		}
	}

	public void setKeyBoardShowAction(KeyboardHideAction action) {
		if (keyBoard != null) {
			keyBoard.setOption(KeyboardOption.KEYBOARD_SHOW_ACTION, action);
		} else {
			pendingOptions.put(KeyboardOption.KEYBOARD_SHOW_ACTION, action);
		}
	}

	@JavascriptInterface
	public void setLetterPadType(boolean isLetter) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_LETTERTITLE, isLetter);
		}
	}

	@JavascriptInterface
	public void setMatchRegex(String reg) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.MATCH_REGEX, reg);
		}
	}

	/**
	 * Values of 0 or less are ignored, as is any value set after setupKeyBoard.
	 */
	@JavascriptInterface
	public void setMaxLength(int maxLength) {
		if (keyBoard == null && maxLength > 0) {
			pendingOptions.put(KeyboardOption.MAX_LENGTH, maxLength);
		}
	}

	@JavascriptInterface
	public void setNetAPIkey(String value) {
		if (keyBoard != null) {
			keyBoard.setOption(KeyboardOption.PUBKEY_API, value);
		} else {
			pendingOptions.put(KeyboardOption.PUBKEY_API, value);
		}
	}

	@JavascriptInterface
	public void setNumberPadType(boolean isNum) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_NUMTITLE, isNum);
		}
	}

	@JavascriptInterface
	public void setPublicKey(String publicKey) {
		if (keyBoard != null) {
			keyBoard.setOption(KeyboardOption.PUBLIC_KEY, publicKey);
		} else {
			pendingOptions.put(KeyboardOption.PUBLIC_KEY, publicKey);
		}
	}

	@JavascriptInterface
	public void setReorder(int reorder) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_REORDER, reorder);
		}
	}

	public void setScrollView(View scrollView) {
		this.scrollView = scrollView;
	}

	/**
	 * The listener goes under SYN_KEYBOARD_INPUT, live or queued, like the key setters.
	 */
	public void setSynKeyboardInput(SynKeyboardListener listener) {
		if (keyBoard != null) {
			keyBoard.setOption(KeyboardOption.SYN_KEYBOARD_INPUT, listener);
		} else {
			pendingOptions.put(KeyboardOption.SYN_KEYBOARD_INPUT, listener);
		}
	}

	@JavascriptInterface
	public void setTime(String time) {
		if (keyBoard != null) {
			keyBoard.setOption(KeyboardOption.TIME, time);
		} else {
			pendingOptions.put(KeyboardOption.TIME, time);
		}
	}

	@JavascriptInterface
	public void setVibrator(boolean vibrator) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_Vibrator, vibrator);
		}
	}

	@JavascriptInterface
	public void setWatchOutside(boolean isWatchOutside) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_WATCH_OUTSIDE, isWatchOutside);
		}
	}

	@JavascriptInterface
	public void setWebViewSyn(boolean isWeb) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_WEBVIEW, isWeb);
		}
	}

	@JavascriptInterface
	public void useNumberPad(boolean useNumPad) {
		if (keyBoard == null) {
			pendingOptions.put(KeyboardOption.IS_NUMPAD, useNumPad);
		}
	}

	/**
	 * Null until setClip(false) assigns it; setupKeyBoard installs whatever value it holds at that
	 * moment.
	 */
	private ActionMode.Callback actionModeCallback = null;
}
