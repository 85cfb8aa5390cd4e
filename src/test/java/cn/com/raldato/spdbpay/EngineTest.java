/*
 * Robolectric tests of Engine's launch flow: a stage string with Plain, Signature and
 * LaunchSPDBBankAPP query parameters becomes an Intent for the pay screen or for the bank app, and
 * the pay screen's encrypted "param" extra is decrypted here to check the request body. setUp
 * gives each test a custom environment, a link and a payResult module that records every host
 * callback in calls. Page calls go through JsInterface, and each answer is read back as the last
 * URL its WebView loaded once the main looper has run. Launch work runs on JobScheduler's serial
 * queue, so launch waits for that queue before it collects the started Intent.
 */
package cn.com.raldato.spdbpay;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.calraria.CustomizedCallBack;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paypage.PayPage;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private static final String REDIRECT = "http://127.0.0.1:8080/mspay-web-epcs/redirect.html";
    private static final String POST = "http://127.0.0.1:8080/mspay-web-epcs/newchannel/SDER";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each host callback appends its arguments joined by spaces, in call order, so tests can
     * compare the whole sequence with one List.of.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // each test has a new Application
        SharedPreferencesUtil.preferences = app.getSharedPreferences("SPDBPAY", Context.MODE_PRIVATE);
        // Runs before setEnvironment and setLink so that the custom choice and the link below are
        // the last ones written.
        Engine.initEnvironment(app, false, null);
        Engine.setEnvironment(Engine.ENVIRONMENT.custom);
        Engine.setLink(REDIRECT, POST);
        // The same instance answers both pay results and permission requests, so calls interleaves
        // the two kinds of entry.
        Engine.registerModule("payResult", new CustomizedCallBack() {
            @Override
            public void run(Context context, String payResult, String plain, String signature) {
                calls.add(payResult + " " + plain + " " + signature);
            }

            @Override
            public void permissionCheck(SpdbPayConstant.PERMISSION permission, String message, boolean must) {
                calls.add(permission + " " + message + " " + must);
            }
        });
    }

    @Test
    public void launchStageOpensThePayScreenUnpaidClosesItPaidReachesTheCallback() throws Exception {
        // Plain arrives percent-encoded; the body check below expects it decoded to
        // "order=1&amount=9.99", while Signature is passed on unchanged.
        Intent intent = launch("main.login?Plain=order%3D1%26amount%3D9.99&Signature=c2ln&LaunchSPDBBankAPP=no");
        assertEquals(XiaoPuPayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(REDIRECT, intent.getStringExtra("redirect_address_custom"));
        assertEquals(POST, intent.getStringExtra("post_address_custom"));
        JSONObject body = request(intent).getJSONObject("ReqBody");
        assertEquals("order=1&amount=9.99", body.getString("Plain"));
        assertEquals("c2ln", body.getString("Signature"));

        // An activity opened with PayPage.open and never paid must finish by itself.
        Activity unpaid = Robolectric.buildActivity(XiaoPuPayActivity.class, intent).setup().get();
        PayPage.open(page(unpaid));
        assertTrue(unpaid.isFinishing());

        Activity paid = Robolectric.buildActivity(XiaoPuPayActivity.class, intent).setup().get();
        // The page's JSON names the JavaScript function to answer ("payDone") and carries the
        // result; the activity answers '1', finishes, hands Plain and Signature to the module and
        // stores PayResult in the session under payResultData.
        page(paid).paySuccessCallBack("{\"callBack\":\"payDone\",\"params\":"
                + "{\"Plain\":\"order=1&amount=9.99\",\"Signature\":\"c2ln\",\"PayResult\":\"00\"}}");
        assertEquals("javascript:payDone('1')", answer(paid));
        assertTrue(paid.isFinishing());
        assertEquals(List.of("00 order=1&amount=9.99 c2ln"), calls);
        assertEquals("00", Engine.sessionGetString("payResultData"));
    }

    @Test
    public void parametersAreReadInAnyOrderUpToTheNextAmpersand() throws Exception {
        // The parameters come in reverse order. Plain "a%20b" is decoded to "a b", but Signature
        // "s%2B1" keeps its escape, so only Plain is URL-decoded.
        JSONObject body = request(launch("main.login?LaunchSPDBBankAPP=no&Signature=s%2B1&Plain=a%20b"))
                .getJSONObject("ReqBody");
        assertEquals("a b", body.getString("Plain"));
        assertEquals("s%2B1", body.getString("Signature"));
    }

    @Test
    public void bankAppOpensOnlyWhenNewerThan10_2_0AndAskedFor() throws Exception {
        // With no package installed the bank app counts as absent.
        assertFalse(Engine.hasInstalledApk());
        for (String version : new String[] { "9.9.0", "10.2.0", "10.10.0", "11" }) {
            PackageInfo bankApp = new PackageInfo();
            bankApp.packageName = "cn.com.raldato.mobilebank.per";
            bankApp.versionName = version;
            shadowOf(app.getPackageManager()).installPackage(bankApp);
            // Only 10.10.0 and 11 count. 10.10.0 beats 10.2.0 only when the parts are compared as
            // numbers, because as text "10.1" sorts before "10.2". The one-part "11" must also
            // compare as newer.
            assertEquals(version, version.equals("10.10.0") || version.equals("11"), Engine.hasInstalledApk());
        }
        // With a qualifying bank app installed and the flag "yes", the Intent opens the bank app's
        // own scheme with the stage's query appended unchanged.
        Intent bank = launch("main.login?Plain=p&Signature=s&LaunchSPDBBankAPP=yes");
        assertEquals("spdbbank://wap.raldato.com.cn/xiaopuPay?Plain=p&Signature=s&LaunchSPDBBankAPP=yes",
                bank.getDataString());
        // Without a LaunchSPDBBankAPP parameter the flow goes to the pay screen, the same as with
        // "no".
        Intent pay = launch("main.login?Plain=p&Signature=s");
        assertEquals(XiaoPuPayActivity.class.getName(), pay.getComponent().getClassName());
    }

    @Test
    public void namedEnvironmentsOverrideTheLinkAndSwitchingClearsTheToken() throws Exception {
        // With a null activity and WebView, setToken still stores the token; only the answer to
        // the page needs them.
        JsInterface page = new JsInterface(null, null);
        page.setToken("{\"params\":{\"token\":\"t\"}}");
        // Switching to a named environment empties the stored token and replaces the addresses
        // given to setLink with that environment's own pair.
        Engine.setEnvironment(Engine.ENVIRONMENT.release);
        assertEquals("", JsInterface.getToken());
        Intent intent = launch("main.login?Plain=p&Signature=s&LaunchSPDBBankAPP=no");
        assertEquals("https://pay-prod.example/mspay-web-epcs/redirect.html",
                intent.getStringExtra("redirect_address_custom"));
        assertEquals("https://pay-prod.example/mspay-web-epcs/newchannel/SDER",
                intent.getStringExtra("post_address_custom"));
    }

    @Test
    public void tokenSetByThePageIsAnsweredAndSentAsLoginId() throws Exception {
        WebView webView = webViewOnScreen();
        JsInterface page = new JsInterface((Activity) webView.getContext(), webView);
        // With no token stored, getToken answers nothing: no URL is loaded, so answer returns
        // null.
        page.getToken("{\"callBack\":\"empty\"}");
        assertEquals(null, answer(webView));
        page.setToken("{\"callBack\":\"set\",\"params\":{\"token\":\"tk-42\"}}");
        assertEquals("javascript:set('1')", answer(webView));
        page.getToken("{\"callBack\":\"get\"}");
        assertEquals("javascript:get('tk-42')", answer(webView));
        // A token stored by the page is sent as LoginId in the request body of the next launch.
        JSONObject body = request(launch("main.login?Plain=p&Signature=s&LaunchSPDBBankAPP=no"))
                .getJSONObject("ReqBody");
        assertEquals("tk-42", body.getString("LoginId"));
    }

    @Test
    public void ipLookupAnswerReachesThePageAsOneStringLiteral() throws Exception {
        // Polls for up to 200 × 50 ms = 10 s until initEnvironment's background lookup has stored
        // OutNetIp, so that its write cannot replace the value set next.
        for (int i = 0; i < 200 && Engine.sessionGetString("OutNetIp").isEmpty(); i++) {
            Thread.sleep(50); // initEnvironment's own lookup writes last
        }
        SharedPreferencesUtil.setEncryptInfoToShared("OutNetIp", "can't locate 100%");
        WebView webView = webViewOnScreen();
        new JsInterface((Activity) webView.getContext(), webView).getIP("{\"callBack\":\"ip\"}");
        // The value is passed as one double-quoted literal, so the apostrophe needs no escape, and
        // the percent sign is written as %25.
        assertEquals("javascript:ip(\"can't locate 100%25\")", answer(webView));
    }

    @Test
    public void permissionCheckAsksTheHostForWhatIsMissing() {
        WebView webView = webViewOnScreen();
        JsInterface page = new JsInterface((Activity) webView.getContext(), webView);
        String camera = "{\"callBack\":\"cam\",\"permission\":\"camera\",\"message\":\"scan\",\"must\":\"1\"}";
        // camera is missing, so the page gets '0' and the host is asked with must "1" passed as
        // true.
        page.getHavePermission(camera);
        assertEquals("javascript:cam('0')", answer(webView));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        page.getHavePermission(camera);
        assertEquals("javascript:cam('1')", answer(webView));
        // Coarse location alone still answers '0' for "address"; with no "must" key the host gets
        // false.
        page.getHavePermission("{\"callBack\":\"loc\",\"permission\":\"address\",\"message\":\"city\"}");
        assertEquals("javascript:loc('0')", answer(webView));
        // bluetooth answers '0' without a host call, which is why calls holds only two entries.
        page.getHavePermission("{\"callBack\":\"bt\",\"permission\":\"bluetooth\"}");
        assertEquals("javascript:bt('0')", answer(webView));
        assertEquals(List.of("camera scan true", "address city false"), calls);
    }

    private Intent launch(String stage) throws Exception {
        Engine.launchStage(stage);
        // A job queued behind launchStage's work on the serial queue counts down only after that
        // work has run; idling the main looper then delivers any startActivity it posted.
        CountDownLatch done = new CountDownLatch(1);
        JobScheduler.get().serialJob(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertFalse(intent == null);
        return intent;
    }

    private static WebView webViewOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        return webView;
    }

    private static JsInterface page(Activity payScreen) {
        WebView webView = payScreen.findViewById(R.id.pay_view);
        // The pay screen's WebView exposes its JsInterface under JS_NAME, so tests call the page's
        // bridge methods directly.
        return (JsInterface) shadowOf(webView).getJavascriptInterface(XiaoPuPayActivity.JS_NAME);
    }

    private static String answer(Activity payScreen) {
        return answer((WebView) payScreen.findViewById(R.id.pay_view));
    }

    private static String answer(WebView webView) {
        // Answers to the page are posted to the main thread, so the looper must run before the
        // last loaded URL shows them; it is null if nothing was loaded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Decrypts "RSA(key-iv)|AES-CBC(json)|RSA(sha256 hex)" with the private key of the made certificate. */
    private static JSONObject request(Intent intent) throws Exception {
        // The pipe is escaped because split takes a regular expression; the MIME decoder below
        // also skips any line breaks inside the Base64 parts.
        String[] parts = intent.getStringExtra("param").split("\\|");
        Base64.Decoder base64 = Base64.getMimeDecoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey());
        // The RSA part holds the AES key and IV as hex text joined by "-".
        String[] keyIv = new String(rsa.doFinal(base64.decode(parts[0])), UTF_8).split("-");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(keyIv[0]), "AES"),
                new IvParameterSpec(HexFormat.of().parseHex(keyIv[1])));
        String json = new String(aes.doFinal(base64.decode(parts[1])), UTF_8);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(UTF_8));
        // The third part must decrypt, with the same private key, to the lowercase hex SHA-256 of
        // the decrypted JSON.
        assertEquals(HexFormat.of().formatHex(digest), new String(rsa.doFinal(base64.decode(parts[2])), UTF_8));
        return new JSONObject(json);
    }

    private static PrivateKey privateKey() throws Exception {
        try (InputStream in = EngineTest.class.getResourceAsStream("en_spdb_mb_xiaopu.key")) {
            // The regex strips the PEM BEGIN and END lines; the MIME decoder then skips the
            // remaining line breaks.
            String pem = new String(in.readAllBytes(), UTF_8).replaceAll("-----[A-Z ]+-----", "");
            byte[] der = Base64.getMimeDecoder().decode(pem);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }
}
