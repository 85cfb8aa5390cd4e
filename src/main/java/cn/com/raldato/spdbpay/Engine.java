/*
 * Entry point of the payment SDK. The host app first calls initEnvironment, optionally
 * registerModule, setEnvironment or setLink, and then launchStage with a push-data string for each
 * payment. launchStage pulls Plain, Signature and a launch flag out of that string into static
 * fields, prepares the IV string and RSA key in EncryptUtil, and hands off to jumpPay. jumpPay
 * either opens the bank app through a deep link or, in a queued job, picks the server addresses
 * for the chosen environment, builds the encrypted parameter with EncryptUtil.paramEncrypt and
 * starts XiaoPuPayActivity with it. All fields are static and shared with EncryptUtil,
 * SharedPreferencesUtil and LogSPDB, so application must be set before anything touches
 * preferences.
 */
package cn.com.raldato.spdbpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;

public class Engine {
    /**
     * Set by getLaunchFlag; any value other than no lets jumpPay try the bank app.
     */
    private static String LaunchSPDBBankAPP = "no";
    /**
     * URL-encoded Plain value from the push data, decoded later in EncryptUtil.paramEncrypt.
     */
    public static String Plain = "";
    public static String Signature = "";
    public static Application application;
    public static boolean log_open = false;
    /**
     * Selects the address pair in jumpPay; custom keeps whatever setLink stored.
     */
    private static ENVIRONMENT environment = ENVIRONMENT.release;
    /**
     * Written by the queued job in jumpPay and read by the UI job that passes them to
     * XiaoPuPayActivity.
     */
    private static String redirect_address = "";
    private static String post_address = "";
    public static Class<? extends Activity> resultActivity = null;
    public static String format = "";
    public static Router.RouterCallback routerCallback = null;


    private static String redirect_address_debug = "http://pay-test.example/mspay-web-epcs/redirect.html";
    private static String post_address_debug = "http://pay-test.example/mspay-web-epcs/newchannel/SDER";

    private static String redirect_address_epcs = "http://pay-test.example/dbmspay-web-epcs/redirect.html";
    private static String post_address_epcs = "http://pay-test.example/dbmspay-web-epcs/newchannel/SDER";

    private static String redirect_address_release = "https://pay-prod.example/mspay-web-epcs/redirect.html";
    private static String post_address_release = "https://pay-prod.example/mspay-web-epcs/newchannel/SDER";
    private static String redirect_address_rel = "https://pay-test.example/mspay-web-epcs/redirect.html";
    private static String post_address_rel = "https://pay-test.example/mspay-web-epcs/newchannel/SDER";

    public enum ENVIRONMENT {
        debug, release, epcs, rel, custom

    }

    ;

    private Engine() {
    }


    public static void initEnvironment(Application application, boolean isLog,
                                       InitEnvCallback callback) {
        // Stored first because SharedPreferencesUtil opens preferences through this application on
        // first use.
        Engine.application = application;
        log_open = isLog;
        // The callback runs synchronously, before the IP entry is cleared and the network thread
        // starts.
        if (callback != null) {
            callback.doInitFinish();
        }
        SharedPreferencesUtil.setEncryptInfoToShared("OutNetIp", "");

        // writeIPtoSP runs on a new thread on each call, so initEnvironment does not wait for it.
        new Thread(networkTask).start();
    }

    public interface InitEnvCallback {
        void doInitFinish();
    }

    private static void getPlain(String jPushData) {
        // Takes the text after Plain= up to the next & or the end of the string. For
        // a?Plain=abc&Signature=d, index + 6 skips the six characters of Plain= and the result is
        // abc. The data must contain Plain=, unlike in getLaunchFlag, which handles a missing key.
        int index = jPushData.indexOf("Plain=");
        int index2 = jPushData.indexOf("&", index);
        if (index2 == -1) {
            Plain = jPushData.substring(index + 6);
        } else {
            Plain = jPushData.substring(index + 6, index2);
        }
    }

    private static void getSignature(String jPushData) {
        // Same extraction as getPlain; 10 is the length of Signature=.
        int index = jPushData.indexOf("Signature=");
        int index2 = jPushData.indexOf("&", index);
        if (index2 == -1) {
            Signature = jPushData.substring(index + 10);
        } else {
            Signature = jPushData.substring(index + 10, index2);
        }
    }

    private static void getLaunchFlag(String jPushData) {
        int index = jPushData.indexOf("LaunchSPDBBankAPP=");
        int index2 = jPushData.indexOf("&", index);
        // A missing key falls back to no, which keeps jumpPay on the in-SDK payment page; 18 is
        // the length of LaunchSPDBBankAPP=.
        if (index == -1) {
            LaunchSPDBBankAPP = "no";
        } else if (index2 == -1) {
            LaunchSPDBBankAPP = jPushData.substring(index + 18);
        } else {
            LaunchSPDBBankAPP = jPushData.substring(index + 18, index2);
        }
    }


    /**
     * Both overloads set format. This one also sets resultActivity and leaves routerCallback
     * unchanged; the other does the reverse.
     */
    public static void registerModule(String defaultFormat, Class<? extends Activity> resultClass) {
        format = defaultFormat;
        resultActivity = resultClass;
    }

    public static void registerModule(String defaultFormat, Router.RouterCallback callback ) {
        format = defaultFormat;
       routerCallback = callback;
    }


    public static void setEnvironment(ENVIRONMENT environment) {
        // Switching to a different environment clears the stored token; setting the same one keeps
        // it.
        if (Engine.environment != environment) {
            clearCache();
        }
        Engine.environment = environment;
    }

    public static void clearCache() {
        SharedPreferencesUtil.setEncryptInfoToShared("token", "");
    }

    /**
     * Only takes effect with the custom environment; for the other values jumpPay overwrites both
     * addresses.
     */
    public static void setLink(String link_redirect_address, String link_post_address) {
        redirect_address = link_redirect_address;
        post_address = link_post_address;
    }


    /**
     * Returns the Base64-decoded preference value, or an empty string when the key is absent.
     */
    public static String sessionGetString(String key) {
        return SharedPreferencesUtil.getDecryptInfoFromShared(key, "");
    }


    @SuppressLint("WrongConstant")
    public static void launchStage(String jPushData) {
        // Opens the same SPDBPAY file that SharedPreferencesUtil would open lazily; application
        // must already be set by initEnvironment.
        SharedPreferencesUtil.preferences = application.getSharedPreferences(
                "SPDBPAY", Context.MODE_PRIVATE);

        getPlain(jPushData);
        getSignature(jPushData);
        getLaunchFlag(jPushData);
        // A new IV string for each launch, then the public key. Both must be in place before
        // jumpPay calls paramEncrypt, and getRsaPubKey re-reads the certificate every time.
        EncryptUtil.randomString = EncryptUtil.getRandomString();

        EncryptUtil.publicKey = EncryptUtil.getRsaPubKey(application);


        LogSPDB.log("IP：" + SharedPreferencesUtil.getDecryptInfoFromShared("OutNetIp", ""));
        SharedPreferencesUtil.setEncryptInfoToShared("payResultData", "");


        jumpPay(jPushData);
    }

    private static void jumpPay(final String jPushData) {


        // The bank-app path needs both an installed version above 10.2.0 and a launch flag other
        // than no; otherwise payment continues inside this SDK.
        if (hasInstalledApk() && !"no".equals(LaunchSPDBBankAPP)) {
            Intent intent = new Intent();
            // Reuses the push data as a deep link by swapping main.login for the bank app's scheme
            // and path, keeping the rest of the string.
            intent.setData(Uri.parse(jPushData.replace("main.login",
                    "spdbbank://wap.raldato.com.cn/xiaopuPay")));
            // NEW_TASK is needed because the start comes from the application context, not from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                application.startActivity(intent);

            } catch (Exception e) {
                LogSPDB.log("跳转失败");
            }
        } else {
            JobScheduler.get().serialJob(new Runnable() {
                public void run() {
                    // Chooses the server pair; custom leaves the values from setLink untouched.
                    switch (environment) {
                        case debug:
                            redirect_address = redirect_address_debug;
                            post_address = post_address_debug;
                            break;
                        case release:
                            redirect_address = redirect_address_release;
                            post_address = post_address_release;
                            break;
                        case epcs:
                            redirect_address = redirect_address_epcs;
                            post_address = post_address_epcs;
                            break;
                        case rel:
                            redirect_address = redirect_address_rel;
                            post_address = post_address_rel;
                            break;
                        case custom:
                            break;
                    }

                    // currentThreadTimeMillis counts this thread's CPU time, so the logged figure
                    // leaves out time spent waiting.
                    long startTime = SystemClock.currentThreadTimeMillis();
                    final String encrypt_param = EncryptUtil.paramEncrypt();
                    long endTime = SystemClock.currentThreadTimeMillis();
                    LogSPDB.log(endTime - startTime + " EncryptUtil.paramEncrypt(stageid)  ");

                    // The activity start is queued through uiJob after encryption finishes;
                    // encrypt_param is final so the inner Runnable can capture it.
                    JobScheduler.get().uiJob(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(application, XiaoPuPayActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            Bundle bundle = new Bundle();
                            bundle.putString("param", encrypt_param);
                            // Addresses go under the _custom keys whichever environment chose
                            // them.
                            bundle.putString("redirect_address_custom", redirect_address);
                            bundle.putString("post_address_custom", post_address);
                            intent.putExtras(bundle);

                            application.startActivities(new Intent[]{intent});
                        }
                    });
                }
            });
        }
    }

    private static Runnable networkTask = new Runnable() {
        public void run() {
            JsInterface.writeIPtoSP();
        }
    };

    public static boolean hasInstalledApk() {
        boolean found = false;
        // getInstalledPackages sits outside the try, so its exceptions reach the caller; errors
        // inside the loop make the result false.
        List<PackageInfo> pinfo = application.getPackageManager()
                .getInstalledPackages(0);
        try {
            for (int i = 0; i < pinfo.size(); i++) {
                PackageInfo pi = pinfo.get(i);
                String packageName = pi.packageName;
                if (packageName.equals("cn.com.raldato.mobilebank.per")) {
                    // True only when the installed version is strictly above 10.2.0: 10.3 passes
                    // (2 < 3), while 10.2 and 10.2.0 compare equal and fail. A non-numeric
                    // versionName throws NumberFormatException, which is caught as not found.
                    if (compareVersion("10.2.0", pi.versionName) < 0) {
                        LogSPDB.log("版本号大于10.2.0");
                        found = true;
                    } else {
                        LogSPDB.log("版本号小于10.2.0");
                        found = false;
                    }
                    // Stops at the first package with the matching name.
                    break;
                }
            }
        } catch (Exception e) {
            found = false;
        }
        return found;
    }

    /** Compares dotted versions part by part as numbers, a missing part counting as 0. */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Parts compare as numbers, so 1.10 ranks above 1.9, where a string comparison would
            // order them the other way.
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public static String getVersion() {

        // Sent as Version in the request header built by EncryptUtil.paramEncrypt.
        return "1.0.8";
    }
}
