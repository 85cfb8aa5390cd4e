/*
 * Drives the password-field Weex component through a page instance, the way the JS runtime would.
 * setUp builds a Robolectric activity whose content view is a render container, initializes
 * WeexSupport, and binds a WXSDKInstance to that container. field creates the component "pwd" from
 * attribute and style maps and returns its host view, and call invokes that component's JS methods
 * by ref and returns what the callback received. The first test covers props, typing on the
 * on-screen keys, readouts, encryption and the events the page records. The second covers the
 * reorder attribute.
 */
package tech.belnevex.core.weexsupport.component;

import static cn.pf.passguard2.PFPassGuardEditTest.key;
import static cn.pf.passguard2.PFPassGuardEditTest.rsaDecrypt;
import static cn.pf.passguard2.PFPassGuardEditTest.rsaKeys;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;

import cn.pf.passguard2.PFPassGuardEdit;

import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.belnevex.core.weexsupport.WeexSupport;

@RunWith(RobolectricTestRunner.class)
public class PFPassGuardEditComponentTest {

    private Activity activity;
    private WXSDKInstance page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same container is both the activity's content view and the instance's render
        // container, so created component views sit in the activity's window.
        RenderContainer container = new RenderContainer(activity);
        activity.setContentView(container);
        WeexSupport.getInstance(RuntimeEnvironment.getApplication()).init();
        page = new WXSDKInstance(activity);
        page.setRenderContainer(container);
    }

    @Test
    public void pageSetsPropsTypesAndReadsThePasswordThroughTheComponent() throws Exception {
        KeyPair api = rsaKeys();
        KeyPair core = rsaKeys();
        // Both RSA public keys are passed as unwrapped Base64 of their encoded form, so the test
        // can decrypt with the matching private keys. maxLength is a string while antihijack is a
        // Boolean.
        PFPassGuardEdit edit = field(Map.of("license", "{\"android\":\"licence\"}", "placeholder", "密码",
                        "netBankEncryptKey", Base64.encodeToString(api.getPublic().getEncoded(), Base64.NO_WRAP),
                        "coreEncryptKey", Base64.encodeToString(core.getPublic().getEncoded(), Base64.NO_WRAP),
                        "matchRegex", "[a-z]+[0-9]+", "maxLength", "5", "antihijack", true),
                Map.of("color", "#f00", "textAlign", "right", "placeholderColor", "rgb(0,128,0)"));
        assertEquals("密码", edit.getHint().toString());
        // textAlign "right" becomes vertical centring plus END gravity.
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.END, edit.getGravity());
        // The short hex "#f00" expands to pure red, and the rgb() form of placeholderColor is
        // parsed to Color.rgb(0, 128, 0).
        assertEquals(Color.RED, edit.getCurrentTextColor());
        assertEquals(Color.rgb(0, 128, 0), edit.getCurrentHintTextColor());

        call("show");
        // Seven clicks give the value "ab123". The "123" key adds no character, which is why only
        // five synKeyboardInput events appear. The final "4" is dropped because maxLength 5 is
        // already reached.
        for (String key : new String[] { "a", "b", "123", "1", "2", "3", "4" }) {
            key(activity, key).performClick();
        }
        assertEquals("5", call("getLength"));
        // "ab123" matches [a-z]+[0-9]+, so checkMatch reports true.
        assertEquals(true, call("checkMatch"));
        assertEquals("12", call("getPassLevel"));
        assertEquals(true, call("isKeyBoardShowing"));
        assertTrue(Integer.parseInt((String) call("getKeyboardHeight")) > 0);
        // The plaintext is the typed value followed by the timestamp argument: "ab123" +
        // "20240101120000".
        assertEquals("ab12320240101120000", rsaDecrypt(api, (String) call("getPwdValue", "20240101120000")));
        // getCiphertext2 takes no argument, yet its plaintext also ends with the timestamp given
        // to getPwdValue, and it is encrypted with the core key.
        assertEquals("ab12320240101120000", rsaDecrypt(core, (String) call("getCiphertext2")));
        // With only RSA keys configured, each of these methods hands its callback null.
        for (String gated : new String[] { "getRSAAESCiphertext", "getAESCiphertext", "getSM2Ciphertext",
                "getSM3Ciphertext", "getSM4Ciphertext", "getMD5" }) {
            assertNull(gated, call(gated));
        }
        call("dismiss");
        page.onActivityStop();
        // The screenshot guard is requested after the activity stop and must leave FLAG_SECURE set
        // on the window.
        call("antiPageScreenShot");
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        List<String> events = new ArrayList<>();
        for (WXSDKInstance.Event event : page.getFiredEvents()) {
            events.add(event.ref + " " + event.type + " " + event.data);
        }
        // The expected events are one show, five masked inputs each reported as "*", the hide from
        // dismiss, and an anti-hijack report with isCover=true after the activity stop.
        assertEquals(List.of("pwd setKeyBoardShowAction {isKeyBoardShowing=true}", "pwd synKeyboardInput {key=*}",
                "pwd synKeyboardInput {key=*}", "pwd synKeyboardInput {key=*}", "pwd synKeyboardInput {key=*}",
                "pwd synKeyboardInput {key=*}", "pwd setKeyBoardHideAction {isKeyBoardShowing=false}",
                "pwd onAntiHijackEvent {isCover=true}"), events);
    }

    @Test
    public void reorderOutsideZeroToTwoKeepsEveryKeyInPlace() throws Exception {
        // A reorder value of 3 lies outside 0 to 2.
        PFPassGuardEdit edit = field(Map.of("reorder", 3), Map.of());
        call("show");
        String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "q", "w", "e", "r", "t", "y" };
        int[] order = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            order[i] = edit.getKeyIndex(keys[i]);
        }
        // Each key keeps its layout index: digits 1 to 0 sit at 0 to 9, and q w e r t y sit at 0
        // to 5 of their own row.
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5 }, order);
    }

    /** The page's component "pwd", made as the JS runtime makes it, listening to the field's three events. */
    private PFPassGuardEdit field(Map<String, Object> attrs, Map<String, Object> styles) throws Exception {
        return (PFPassGuardEdit) page.createComponent(new BasicComponentData("pwd", "PFPassGuardEdit", styles, attrs,
                List.of("setKeyBoardShowAction", "setKeyBoardHideAction", "synKeyboardInput"))).getHostView();
    }

    /** Calls the component's JS method with the arguments and a callback last; what the callback got. */
    private Object call(String method, Object... args) throws Exception {
        // answer is read straight after the call returns. Only a callback run before
        // callComponentMethod returns is seen; otherwise null comes back.
        Object[] answer = new Object[1];
        Object[] withCallback = Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = (JSCallback) data -> answer[0] = data;
        // The call is tried first with a trailing callback. If the method has no such parameter
        // and a NoSuchMethodException is thrown, it is retried with the bare arguments and answer
        // stays null.
        try {
            WXSDKEngine.callComponentMethod(page, "pwd", method, withCallback);
        } catch (NoSuchMethodException e) {
            WXSDKEngine.callComponentMethod(page, "pwd", method, args);
        }
        return answer[0];
    }
}
