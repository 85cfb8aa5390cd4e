/*
 * Runs the "geeTest" module's customVerity flow against a local BankServer. Each test opens the
 * "home" stage on a fresh environ whose ServerUrl points at the bank, and verify calls the module
 * with api1 and api2 paths and token params, queuing JSON answers in heard. dialog and next poll
 * by idling the app launcher in 50 ms steps. assertError reads errorCode and apiName from the next
 * answer.
 */
package tech.belnevex.core.weexsupport.module;

import static com.taobao.weex.WXSDKEngine.callModuleMethod;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bankserver.BankServer;
import tech.belnevex.core.AppLauncher;
import tech.belnevex.core.ContextPool;
import tech.belnevex.core.weexsupport.WeexCalls;
import worker.Environ;
import worker.Worker;

@RunWith(RobolectricTestRunner.class)
public class WXGeeTestModuleTest {

    /**
     * Token parameters for the flow. Tests swap tokenUrl to make the token step fail.
     */
    private static final String TOKEN_PARAMS = "{\"tokenUrl\":\"/geetest/token\",\"MobileNo\":\"13800000000\"}";

    /**
     * A thread-safe queue holds answers that arrive after the module call returns, and next drains
     * it.
     */
    private final LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private BankServer bank;
    private Environ env;
    private ActivityController<?> page;
    private WXSDKInstance instance;

    @Before
    public void openPageOnTheBank() throws Exception {
        bank = BankServer.start(0);
        env = Worker.newEnviron();
        env.setEnv("ServerUrl", bank.baseUrl());
        // ServerUrl is set before the stage opens, so the page's requests go to this bank.
        page = WeexCalls.openStage(env, "home");
        instance = WeexCalls.instanceOf((android.app.Activity) page.get());
    }

    @After
    public void stopBank() {
        bank.stop();
    }

    @Test
    public void aSolvedCaptchaIsValidatedByTheBankAndItsAnswerGoesToThePage() throws Exception {
        verify("/geetest/api1");
        // Pressing the positive button stands for a solved captcha. The bank then validates it,
        // and its reply goes to the page with a success toast.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject answer = new JSONObject((String) next());
        assertEquals("AAAAAAA", answer.getJSONObject("RspHeader").getString("ResultCode"));
        assertEquals(0, answer.getJSONObject("RspBody").getInt("status"));
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresReachThePageWithTheirCodeAndStep() throws Exception {
        verify("/geetest/api1");
        // Cancelling the captcha reports -111 from the listener's onClosed step.
        dialog().cancel();
        assertError("-111", "GT3BaseListener-->onClosed");

        // An unknown api1 path fails at API1 with the HTTP status 404.
        verify("/geetest/none");
        assertError("404", "API1");

        // Using the token path as api1 fails at API1 with an empty code. Pointing tokenUrl at api2
        // fails at token1.
        verify("/geetest/token");
        assertError("", "API1");
        verify("/geetest/api1", TOKEN_PARAMS.replace("/geetest/token", "/geetest/api2"));
        assertError("", "token1");

        verify("/geetest/api1");
        AlertDialog captcha = dialog();
        // This server answers every request with ResultCode EGT0001. ServerUrl is switched to it
        // after the captcha is showing, so only the request made by the click reaches it, and that
        // failure is reported as token2.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] reply = "{\"RspHeader\":{\"ResultCode\":\"EGT0001\"},\"RspBody\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        env.setEnv("ServerUrl", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertError("", "token2");
        assertEquals("验证失败", ShadowToast.getTextOfLatestToast());
        refusing.stop(0);
        env.setEnv("ServerUrl", bank.baseUrl());

        // With the bank stopped, the connection failure is reported at token1 with code -1, not at
        // API1, which shows the token request is made first.
        bank.stop();
        verify("/geetest/api1");
        assertError("-1", "token1");
    }

    @Test
    public void withoutItsContextThePageStampsRequestsByTheDeviceClock() throws Exception {
        verify("/geetest/api1");
        // After the page's activity is removed from the shared context pool, the flow must still
        // reach a showing captcha.
        ContextPool.sharedPool().remove((android.app.Activity) page.get());
        AppLauncher.idle(1000);
        assertTrue("the captcha shows", dialog().isShowing());
    }

    @Test
    public void aPageThatNeverVerifiedCloses() throws Exception {
        try {
            // A bare verify call is expected to throw, but the page's module is still created.
            // Finishing the page and idling must then raise nothing.
            callModuleMethod(instance, "geeTest", "verify");
        } catch (NoSuchMethodException expected) {
            // the page's module is made all the same
        }
        ((android.app.Activity) page.get()).finish();
        AppLauncher.idle(100);
    }

    private void verify(String api1) throws Exception {
        verify(api1, TOKEN_PARAMS);
    }

    private void verify(String api1, String tokenParams) throws Exception {
        // customVerity takes the api paths as one JSON string, then the token params, then the
        // callback.
        callModuleMethod(instance, "geeTest", "customVerity",
                "{\"api1\":\"" + api1 + "\",\"api2\":\"/geetest/api2\"}", tokenParams, (JSCallback) heard::add);
    }

    private AlertDialog dialog() throws Exception {
        // Waits up to 200 steps of 50 ms, 10 s of idled time, for a showing dialog, and fails with
        // an AssertionError otherwise.
        for (int i = 0; i < 200; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            AppLauncher.idle(50);
        }
        throw new AssertionError("no captcha dialog");
    }

    private Object next() throws Exception {
        // Stops idling as soon as an answer is queued. If none arrives, poll returns null and the
        // JSON parse in the caller fails.
        for (int i = 0; i < 200 && heard.isEmpty(); i++) {
            AppLauncher.idle(50);
        }
        return heard.poll();
    }

    private void assertError(String code, String apiName) throws Exception {
        // Error answers carry the code under "errorCode" and the failing step under "apiName".
        JSONObject error = new JSONObject((String) next());
        assertEquals(code, error.getString("errorCode"));
        assertEquals(apiName, error.getString("apiName"));
    }
}
