/*
 * Wraps PFPassGuardEdit as a Weex component so that a JS page can place the guarded password
 * field, configure it through attributes, listen for keyboard events and read its results through
 * callbacks. Each attribute reaches a @WXComponentProp setter that forwards it to the host view
 * and does nothing while that view does not exist yet. Styles are applied in updateStyle only
 * after bindData has set up the keyboard. Events registered in addEvent are relayed back to JS
 * with fireEvent under the same name. @JSMethod calls hand the view's outputs to a JSCallback, and
 * the antihijack flag is the one piece of state of its own, set by an attribute and read when the
 * activity stops or resumes.
 */
package tech.belnevex.core.weexsupport.component;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;

import cn.pf.passguard2.KeyboardHideAction;
import cn.pf.passguard2.PFPassGuardEdit;
import cn.pf.passguard2.SynKeyboardListener;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.Constants;
import com.taobao.weex.dom.WXStyle;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXResourceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tech.belnevex.core.utils.MADPLogger;

/**
 * The type parameter makes getHostView() return the PFPassGuardEdit built in
 * initComponentHostView, or null before it exists, which is why every member below checks it
 * first.
 */
public class PFPassGuardEditComponent extends WXComponent<PFPassGuardEdit> {

    /**
     * Defaults to false, so no onAntiHijackEvent is fired unless the page sets the antihijack
     * attribute; it is written only by checkActivity and read in onActivityStop and
     * onActivityResume.
     */
    private boolean antihijack = false;

    public PFPassGuardEditComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected PFPassGuardEdit initComponentHostView(@NonNull Context context) {
        // The view is built in code with no XML attribute set, so all configuration comes from the
        // Weex attributes and styles.
        PFPassGuardEdit pfPassGuardEdit = new PFPassGuardEdit(context, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The autofill flag exists only from API 26 (O) on, so older devices skip it and keep
            // their default autofill handling.
            pfPassGuardEdit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // Replays every attribute already declared on the node through setProperty, which routes
        // each one to its @WXComponentProp setter by name.
        for (String key : getAttrs().keySet()) {
            setProperty(key, getAttrs().get(key));
        }
        // Removing the background leaves the page's own styling visible behind the field, and
        // button press feedback starts out enabled.
        pfPassGuardEdit.setBackground(null);
        pfPassGuardEdit.setButtonPress(true);
        return pfPassGuardEdit;
    }

    @Override
    public void bindData(WXComponent component) {
        // The superclass binds the data first, so the keyboard is set up and the styles are read
        // only after the component's attributes and styles are current.
        super.bindData(component);
        if (getHostView() != null) {
            getHostView().setupKeyBoard();
            updateStyle();
        }
    }

    /**
     * Copies font size, text colour, alignment and placeholder colour from the Weex styles onto
     * the host view. Colours that WXResourceUtils reports as Integer.MIN_VALUE are treated as
     * unparsed and left unchanged.
     */
    private void updateStyle() {
        if (getHostView() != null) {
            // The font size is scaled by the instance viewport width and set in raw pixels, so the
            // field matches the Weex layout units.
            getHostView().setTextSize(TypedValue.COMPLEX_UNIT_PX, WXStyle.getFontSize(getStyles(), getInstance().getInstanceViewPortWidth()));

            int color = WXResourceUtils.getColor(WXStyle.getTextColor(getStyles()));
            if (color != Integer.MIN_VALUE) {
                getHostView().setTextColor(color);
            }
            if (getStyles().get(Constants.Name.TEXT_ALIGN) != null) {
                int textAlign = getTextAlign((String) getStyles().get(Constants.Name.TEXT_ALIGN));
                if (textAlign > 0) {
                    // Horizontal alignment is combined with vertical centring, so "right" becomes
                    // CENTER_VERTICAL | END.
                    getHostView().setGravity(Gravity.CENTER_VERTICAL | textAlign);
                }
            }
            if (getStyles().get(Constants.Name.PLACEHOLDER_COLOR) != null) {
                int placeholderColor = WXResourceUtils.getColor((String) getStyles().get(Constants.Name.PLACEHOLDER_COLOR));
                if (placeholderColor != Integer.MIN_VALUE) {
                    getHostView().setHintTextColor(placeholderColor);
                }
            }
        }
    }

    /**
     * Maps a CSS text-align value to a Gravity constant. Null, empty and unrecognised values fall
     * back to START, so "justify" gives START while "center" gives CENTER.
     */
    private int getTextAlign(String textAlign) {
        int gravity = Gravity.START;
        if (TextUtils.isEmpty(textAlign)) {
            return gravity;
        }
        if (textAlign.equals("left")) {
            gravity = Gravity.START;
        } else if (textAlign.equals("center")) {
            gravity = Gravity.CENTER;
        } else if (textAlign.equals("right")) {
            gravity = Gravity.END;
        }
        return gravity;
    }

    @WXComponentProp(name = "license")
    public void setLicense(String license) {
        if (TextUtils.isEmpty(license)) {
            MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "license 为空");
            return;
        }
        if (getHostView() != null) {
            try {
                String android = new JSONObject(license).optString("android");
                if (!TextUtils.isEmpty(android)) getHostView().setLicense(android);
            } catch (JSONException e) {
                MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), e);
            }
        }
    }

    @WXComponentProp(name = "webViewSyn")
    public void setWebViewSyn(boolean syn) {
        if (getHostView() != null) {
            getHostView().setWebViewSyn(syn);
        }
    }

    @WXComponentProp(name = "placeholder")
    public void setPlaceholder(String placeholder) {
        if (TextUtils.isEmpty(placeholder)) {
            MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "placeholder 为空");
            return;
        }
        if (getHostView() != null) {
            getHostView().setHint(placeholder);
        }
    }

    @WXComponentProp(name = "needEncrypt")
    public void setEncrypt(boolean encrypt) {
        if (getHostView() != null) {
            getHostView().setEncrypt(encrypt);
        }
    }

    @WXComponentProp(name = "clientid")
    public void setClientid(String clientId) {
        if (TextUtils.isEmpty(clientId)) {
            MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "clientid 为空");
            return;
        }
        if (getHostView() != null) {
            String clientValue = (String) getAttrs().get("clientValue");
            String ipAddress = (String) getAttrs().get("ipAddress");
            String env = (String) getAttrs().get("env");
            if (TextUtils.isEmpty(clientValue)) {
                MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "clientValue 为空");
                return;
            }
            if (TextUtils.isEmpty(ipAddress)) {
                MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "ipAddress 为空");
                return;
            }
            if (TextUtils.isEmpty(env)) {
                MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "env 为空");
                return;
            }
            getHostView().setClientId(clientId, clientValue, ipAddress, env);
        }
    }

    @WXComponentProp(name = "needButtonPress")
    public void setButtonPress(boolean need) {
        if (getHostView() != null) {
            getHostView().setButtonPress(need);
        }
    }

    @WXComponentProp(name = "needButtonPressAnim")
    public void setButtonPressAnim(boolean need) {
        if (getHostView() != null) {
            getHostView().setButtonPressAnim(need);
        }
    }

    @WXComponentProp(name = "cipherKey")
    public void setCipherKey(String value) {
        if (getHostView() != null) {
            getHostView().setCipherKey(value);
        }
    }

    @WXComponentProp(name = "publicKey")
    public void setPublicKey(String value) {
        if (getHostView() != null) {
            getHostView().setPublicKey(value);
        }
    }

    @WXComponentProp(name = "eccKey")
    public void setEccKey(String value) {
        if (getHostView() != null) {
            getHostView().setEccKey(value);
        }
    }

    @WXComponentProp(name = "useNumberPad")
    public void useNumberPad(boolean value) {
        if (getHostView() != null) {
            getHostView().useNumberPad(value);
        }
    }

    @WXComponentProp(name = "useNumberPadType")
    public void setNumberPadType(boolean value) {
        if (getHostView() != null) {
            getHostView().setNumberPadType(value);
        }
    }

    @WXComponentProp(name = "useLetterPADType")
    public void setLetterPadType(boolean value) {
        if (getHostView() != null) {
            getHostView().setLetterPadType(value);
        }
    }

    @WXComponentProp(name = "editTextAlwaysShow")
    public void EditTextAlwaysShow(boolean value) {
        if (getHostView() != null) {
            getHostView().EditTextAlwaysShow(value);
        }
    }

    @WXComponentProp(name = "maxLength")
    public void setMaxLength(int maxLength) {
        if (getHostView() != null) {
            getHostView().setMaxLength(maxLength);
        }
    }

    @WXComponentProp(name = "reorder")
    public void setReorder(int reorder) {
        if (getHostView() != null) {
            if (reorder == 0) {
                getHostView().setReorder(PFPassGuardEdit.DEFAULT_MODE);
            } else if (1 == reorder) {
                getHostView().setReorder(PFPassGuardEdit.MODE_TEXT);
            } else if (2 == reorder) {
                getHostView().setReorder(PFPassGuardEdit.MODE_NUMBER);
            } else {
                getHostView().setReorder(PFPassGuardEdit.DEFAULT_MODE);
            }
        }
    }

    @WXComponentProp(name = "inputRegex")
    public void setInputRegex(String value) {
        if (TextUtils.isEmpty(value)) {
            MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "inputRegex 未设置");
            return;
        }
        if (getHostView() != null) {
            getHostView().setInputRegex(value);
        }
    }

    @WXComponentProp(name = "matchRegex")
    public void setMatchRegex(String value) {
        if (TextUtils.isEmpty(value)) {
            MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "matchRegex 未设置");
            return;
        }
        if (getHostView() != null) {
            getHostView().setMatchRegex(value);
        }
    }

    @WXComponentProp(name = "netBankEncryptKey")
    public void setNetAPIkey(String value) {
        if (TextUtils.isEmpty(value)) {
            MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "netBankEncryptKey 为空");
            return;
        }
        if (getHostView() != null) {
            getHostView().setNetAPIkey(value);
        }
    }

    @WXComponentProp(name = "coreEncryptKey")
    public void setCorekey(String value) {
        if (TextUtils.isEmpty(value)) {
            MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "coreEncryptKey 为空");
            return;
        }
        if (getHostView() != null) {
            getHostView().setCorekey(value);
        }
    }

    @WXComponentProp(name = "noOff")
    public void setNoOff(boolean noOff) {
        if (getHostView() != null) {
            getHostView().setNO_OFF(noOff);
        }
    }

    @WXComponentProp(name = "isEnablePaste")
    public void setClip(boolean value) {
        if (getHostView() != null) {
            getHostView().setClip(value);
        }
    }

    @WXComponentProp(name = "watchOutside")
    public void setWatchOutside(boolean value) {
        if (getHostView() != null) {
            getHostView().setWatchOutside(value);
        }
    }

    @WXComponentProp(name = "antihijack")
    public void checkActivity(boolean antihijack) {
        this.antihijack = antihijack;
    }

    @Override
    public void addEvent(String event) {
        if (getHostView() != null && !TextUtils.isEmpty(event)) {
            if (event.equals("setKeyBoardShowAction")) {
                getHostView().setKeyBoardShowAction(new KeyboardHideAction() {
                    @Override
                    public void doActionFunction() {
                        Map<String, Object> params = new HashMap<>();
                        // The showing state is read when the listener runs, not when it was
                        // registered, so it reflects the keyboard at that moment.
                        params.put("isKeyBoardShowing", getHostView().isKeyBoardShowing());
                        getInstance().fireEvent(getRef(), "setKeyBoardShowAction", params);
                    }
                });
            } else if (event.equals("setKeyBoardHideAction")) {
                getHostView().setKeyBoardHideAction(new KeyboardHideAction() {
                    @Override
                    public void doActionFunction() {
                        Map<String, Object> params = new HashMap<>();
                        params.put("isKeyBoardShowing", getHostView().isKeyBoardShowing());
                        getInstance().fireEvent(getRef(), "setKeyBoardHideAction", params);
                    }
                });
            } else if (event.equals("synKeyboardInput")) {
                getHostView().setSynKeyboardInput(new SynKeyboardListener() {
                    @Override
                    public void synKeyboardInput(String chr) {
                        Map<String, Object> params = new HashMap<>();
                        // Each key press is sent as a separate event carrying the single string
                        // the view passes to synKeyboardInput.
                        params.put("key", chr);
                        getInstance().fireEvent(getRef(), "synKeyboardInput", params);
                    }
                });
            }
        }
    }


    /**
     * When antihijack is on, onAntiHijackEvent fires on both stop and resume. isCover is true when
     * PFPassGuardEdit.isLicenseValid fails for this context; with a valid licence it is true when
     * the app no longer has the foreground, as when another app covers the screen.
     */
    @Override
    public void onActivityStop() {
        super.onActivityStop();
        if (antihijack) {
            // An invalid licence forces isCover to true, so the page sees the covered state
            // whatever the foreground status is.
            if (!PFPassGuardEdit.isLicenseValid(getContext())) {
                Map<String, Object> params = new HashMap<>();
                params.put("isCover", true);
                getInstance().fireEvent(getRef(), "onAntiHijackEvent", params);
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("isCover", !isAppOnForeground());
                getInstance().fireEvent(getRef(), "onAntiHijackEvent", params);
            }
        }
    }

    @Override
    public void onActivityResume() {
        // Runs the same licence and foreground check as onActivityStop, so a page that regains the
        // foreground with a valid licence gets isCover false.
        super.onActivityResume();
        if (antihijack) {
            if (!PFPassGuardEdit.isLicenseValid(getContext())) {
                Map<String, Object> params = new HashMap<>();
                params.put("isCover", true);
                getInstance().fireEvent(getRef(), "onAntiHijackEvent", params);
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("isCover", !isAppOnForeground());
                getInstance().fireEvent(getRef(), "onAntiHijackEvent", params);
            }
        }

    }

    /** Whether this app's process has the foreground, as the system ranks it. */
    private static boolean isAppOnForeground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed object with the state of the calling process, so its
        // importance field describes this app.
        ActivityManager.getMyMemoryState(process);
        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @JSMethod
    public void clear() {
        if (getHostView() != null) {
            getHostView().clear();
        }
    }

    @JSMethod
    public void show() {
        if (getHostView() != null) {
            getHostView().StartPassGuardKeyBoard();
        }
    }

    @JSMethod
    public void dismiss() {
        if (getHostView() != null) {
            getHostView().StopPassGuardKeyBoard();
        }
    }

    @JSMethod
    public void getRSAAESCiphertext(JSCallback jsCallback) {
        // Every callback-based method below needs both a callback and a host view. If either is
        // missing, the callback is never invoked, so JS gets no reply at all rather than an empty
        // one.
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().getRSAAESCiphertext());
        }
    }

    @JSMethod
    public void getAESCiphertext(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().getAESCiphertext());
        }
    }

    @JSMethod
    public void getSM2Ciphertext(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().getSM2Ciphertext());
        }
    }

    @JSMethod
    public void getSM3Ciphertext(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().getSM3Ciphertext());
        }
    }

    @JSMethod
    public void getSM4Ciphertext(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().getSM4Ciphertext());
        }
    }

    @JSMethod
    public void getMD5(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().getMD5());
        }
    }

    @JSMethod
    public void getLength(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            // The length is turned into a string by concatenation, so a length of 6 reaches JS as
            // "6".
            jsCallback.invoke("" + getHostView().getLength());
        }
    }

    @JSMethod
    public void checkMatch(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().checkMatch());
        }
    }

    @JSMethod
    public void isKeyBoardShowing(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().isKeyBoardShowing());
        }
    }

    @JSMethod
    public void getPassLevel(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            // The first two array entries are joined with no separator, so a result of {2, 1}
            // reaches JS as "21".
            int[] passLevel = getHostView().getPassLevel();
            jsCallback.invoke("" + passLevel[0] + passLevel[1]);
        }
    }

    @JSMethod
    public void getKeyboardHeight(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            // The height is passed to JS as a string, in whatever unit getKeyboardHeight returns.
            jsCallback.invoke("" + getHostView().getKeyboardHeight());
        }
    }

    @JSMethod
    public void getCiphertext(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().getCiphertext());
        }
    }

    @JSMethod
    public void getCiphertext2(JSCallback jsCallback) {
        if (jsCallback != null && getHostView() != null) {
            jsCallback.invoke(getHostView().getCiphertext2());
        }
    }

    @JSMethod
    public void getPwdValue(String time, JSCallback jsCallback) {
        if (getHostView() != null) {
            // The time must be set before the ciphertext is read, since getCiphertext is called
            // right after on the same view. The ciphertext is produced and logged even when no
            // callback is given.
            getHostView().setTime(time);
            String result = getHostView().getCiphertext();
            // The ciphertext itself is kept out of the log
            MADPLogger.d(PFPassGuardEditComponent.class.getSimpleName(), "getPwdValue::result:" + (result == null ? "null" : "<hidden>"));
            if (jsCallback != null)
                jsCallback.invoke(result);
        }
    }

    @JSMethod
    public void antiPageScreenShot() {
        // The screenshot guard needs an Activity, so it is skipped when the component's context is
        // any other kind of Context.
        if (getHostView() != null && getContext() instanceof Activity) {
            PFPassGuardEdit.preventScreenShot((Activity) getContext());
        }
    }
}
