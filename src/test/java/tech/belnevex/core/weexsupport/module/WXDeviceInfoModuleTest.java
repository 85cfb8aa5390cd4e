/*
 * Exercises the "deviceInfo" Weex module from a fresh page. Each test initializes WeexSupport and
 * opens a page on a Robolectric activity, and module answers reach the shared callback, which
 * appends them to heard. The first test fakes Wi-Fi and an installed app. The second points the
 * external-address setting at a local BankServer. The third walks the phone-permission flow
 * through PermissionActivity and its dialogs. Helpers answer the permission request, press dialog
 * buttons and read errCode from JSON answers.
 */
package tech.belnevex.core.weexsupport.module;

import static com.taobao.weex.WXSDKEngine.callModuleMethod;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import bankserver.BankServer;
import tech.belnevex.core.permission.PermissionActivity;
import tech.belnevex.core.weexsupport.WeexSupport;
import tech.belnevex.core.weexsupport.device.DeviceInfo;

/**
 * 360x640 dp at xhdpi (density 2) is 720x1280 pixels, which getScreenSize reports as "720*1280".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WXDeviceInfoModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> heard = new ArrayList<>();
    /**
     * Assertions read answers by their index in heard, so call order matters.
     */
    private final JSCallback callback = heard::add;
    private WXSDKInstance page;

    @Before
    public void openPage() {
        WeexSupport.getInstance(app).init();
        page = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void thePageHearsTheDevicesFacts() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // A fake package declaring one activity, so openThirdApp has a real target to resolve.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        ActivityInfo main = new ActivityInfo();
        main.packageName = other.packageName;
        main.name = "com.example.other.Main";
        other.activities = new ActivityInfo[]{main};
        shadowOf(app.getPackageManager()).installPackage(other);
        // Starting an activity that no installed package declares now fails, so the "None" class
        // on com.example.other cannot open.
        shadowOf(app).checkActivities(true);
        for (String method : new String[]{"getBrand", "getScreenSize", "getCommType", "getDeviceType"}) {
            callModuleMethod(page, "deviceInfo", method, callback);
        }
        // The four openThirdApp answers land at heard indices 4 to 7, after the four fact answers.
        callModuleMethod(page, "deviceInfo", "openThirdApp", "", "x.Main", callback);
        callModuleMethod(page, "deviceInfo", "openThirdApp", "com.example.none", "x.Main", callback);
        callModuleMethod(page, "deviceInfo", "openThirdApp", "com.example.other", "com.example.other.Main", callback);
        callModuleMethod(page, "deviceInfo", "openThirdApp", "com.example.other", "com.example.other.None", callback);
        assertEquals(List.of(Build.BRAND, "720*1280", "WIFI", "Android Phone"), heard.subList(0, 4));
        // The codes are: empty package name "001", unknown package "002", declared activity "000",
        // and undeclared class on an installed package "001".
        assertEquals(List.of("001", "002", "000", "001"), List.of(code(4), code(5), code(6), code(7)));
        // The next started activity is the one from the successful call.
        assertEquals("com.example.other.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theExternalAddressComesFromTheServiceTheSettingNames() throws Exception {
        BankServer service = BankServer.start(0);
        // The system property named by EXTERNAL_IP_URL sends the lookup to the local service's
        // "ip" path. The finally block clears the property and stops the service, so other tests
        // keep the default.
        System.setProperty(DeviceInfo.EXTERNAL_IP_URL, service.baseUrl() + "ip");
        try {
            LinkedBlockingQueue<Object> answer = new LinkedBlockingQueue<>();
            callModuleMethod(page, "deviceInfo", "getLocalInetAddress", (JSCallback) answer::add);
            // The answer may come after callModuleMethod returns, so the test waits up to ten
            // seconds. A timeout yields null and fails the assertion.
            assertEquals("127.0.0.1", answer.poll(10, TimeUnit.SECONDS));
        } finally {
            System.clearProperty(DeviceInfo.EXTERNAL_IP_URL);
            service.stop();
        }
    }

    @Test
    public void theImeiNeedsThePhonePermissionAndARefusalGivesEmpty() throws Exception {
        // The IMEI is set but READ_PHONE_STATE is not granted, so the first call starts
        // PermissionActivity instead of answering.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("861234567890123");
        callModuleMethod(page, "deviceInfo", "getIMEI", callback);
        // Denying the request and then pressing the negative button of the dialog that follows
        // answers with an empty string.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("refused", List.of(""), heard);

        // With the rationale flag set, the second request shows its dialog directly, and
        // cancelling it answers "" at index 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        callModuleMethod(page, "deviceInfo", "getIMEI", callback);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("asked again and cancelled (Weex hands JS the first answer)", "", heard.get(1));

        heard.clear();
        // Once the permission is granted, the IMEI is answered with no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        callModuleMethod(page, "deviceInfo", "getIMEI", callback);
        assertEquals(List.of("861234567890123"), heard);
    }

    private void answerPermissionRequest(int result) {
        Intent asking = shadowOf(app).getNextStartedActivity();
        // PermissionActivity is built from the intent the module started, so it sees the same
        // extras.
        Activity permissionActivity = Robolectric.buildActivity(PermissionActivity.class, asking).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissionActivity).getLastRequestedPermission();
        // Delivers the given result for every requested permission in one array entry, as if the
        // system prompt had answered. The array has length one, so it matches a single requested
        // permission.
        permissionActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Running the main looper lets work posted by the click finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String code(int index) {
        // Answers arrive as JSON strings, and fastjson pulls errCode out of them.
        return com.alibaba.fastjson.JSON.parseObject((String) heard.get(index)).getString("errCode");
    }
}
