/*
 * Exposes methods to JavaScript in a WebView. Most of them take a JSON string whose "callBack" key
 * names a page function, and they answer by posting a "javascript:" loadUrl call onto the WebView.
 * Static helpers collect device identifiers, MAC and IP addresses. Values such as "token",
 * "deviceinfo", "OutNetIp" and "payResultData" are read and written through SharedPreferencesUtil,
 * so instances and static callers share them. The device-info string is cached in a static field
 * after it is first built. A payment-result call stores the result, notifies
 * Engine.routerCallback, can start Engine.resultActivity, and then finishes the host activity.
 */
package cn.com.raldato.spdbpay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.raldato.spdbpay.SpdbPayConstant.PERMISSION;

public class JsInterface
{
    private Activity resultActivity;
    /**
     * Host activity: closeWebContainer and paySuccessCallBack finish it, getHavePermission checks
     * permissions against it, and getDeviceInfo_IMEI uses it as the lookup context.
     */
    private Activity activity;
    /**
     * Target of every page callback; each callback path checks it for null before posting to it.
     */
    private WebView webView;
    private String format = "";

    public JsInterface(Activity activity, WebView webView)
    {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Calls the page's "callBack" function with Engine.getVersion() as one single-quoted string
     * argument. If the JSON is malformed the callback name stays empty, so nothing is called.
     */
    @JavascriptInterface
    public void getVersion(final String param)
    {
        LogSPDB.log("getVersion:" + Engine.getVersion());
        // Starts empty so that a parse failure falls through to the isEmpty guard below and no
        // callback is made.
        String callBackFun = "";
        try
        {
            JSONObject jsBean = new JSONObject(param);
            callBackFun = jsBean.optString("callBack");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final String finalFunc = callBackFun;
        // Bridge methods run off the WebView's own thread, so loadUrl is posted to the view rather
        // than called directly.
        if (webView != null && !TextUtils.isEmpty(callBackFun))
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:" + finalFunc + "('" + Engine.getVersion() + "')");
                }
            });
    }

    /**
     * Process-wide cache shared by all instances; empty means not built yet. Its format is
     * "<id>|<serial>|android <release>", or "androidHD" on tablets. For example, id "abc", serial
     * "X1" and release "9" give "abc|X1|android 9".
     */
    private static String CLIENT_DEVICE_INFO = "";

    /**
     * Builds the device-info string once, then hands the cached value to the page callback. If
     * building throws, the error is only logged and the callback still receives whatever the cache
     * holds, possibly "". Unlike getVersion, an empty param skips JSON parsing entirely.
     */
    @SuppressLint({"MissingPermission", "WrongConstant"})
    @JavascriptInterface
    public void getDeviceInfo(final String param)
    {
        LogSPDB.log("getDeviceInfo:");
        String callBackFun = "";
        try
        {
            // 设备信息只计算一次，之后直接复用缓存值
            if (TextUtils.isEmpty(CLIENT_DEVICE_INFO))
            {
                String androidId;
                String sysSn;

                try
                {
                    // The telephony device id is tried first; any exception, such as a missing
                    // service or permission, turns it into "".
                    final TelephonyManager tm = (TelephonyManager) Engine.application.getSystemService(Context.TELEPHONY_SERVICE);
                    androidId = tm.getDeviceId();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    androidId = "";
                }

                // TextUtils.isEmpty also covers a null id returned by the telephony service, so
                // either case falls back to ANDROID_ID.
                if (TextUtils.isEmpty(androidId))
                {
                    androidId = Settings.Secure.getString(Engine.application.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    try
                    {
                        // Reads the "ro.serialno" system property by reflection on the non-public
                        // SystemProperties class; any failure yields "".
                        Class<?> c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class);
                        sysSn = (String) get.invoke(c, "ro.serialno");
                    }
                    catch (Exception ex)
                    {
                        LogSPDB.log("DeviceUtil get the system sn ERROR!" + ex);
                        sysSn = "";
                    }
                }
                else
                {
                    try
                    {
                        // Same serial lookup as the other branch, so the serial is read whichever
                        // id source was used.
                        Class<?> c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class);
                        sysSn = (String) get.invoke(c, "ro.serialno");
                    }
                    catch (Exception ex)
                    {
                        LogSPDB.log("DeviceUtil get the system sn ERROR!" + ex);
                        sysSn = "";
                    }
                }

                final String osVersion = android.os.Build.VERSION.RELEASE;
                // The tablet test only changes the platform label: "androidHD" instead of
                // "android".
                if (isTablet(Engine.application))
                    CLIENT_DEVICE_INFO = androidId + "|" + sysSn + "|androidHD " + osVersion;
                else
                    CLIENT_DEVICE_INFO = androidId + "|" + sysSn + "|android " + osVersion;
            }
            LogSPDB.log("getDeviceInfo:" + CLIENT_DEVICE_INFO);
        }
        catch (Exception e)
        {
            LogSPDB.log(e.getMessage());
        }
        if (!TextUtils.isEmpty(param))
        {
            try
            {
                JSONObject jsBean = new JSONObject(param);
                callBackFun = jsBean.optString("callBack");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        final String finalFunc = callBackFun;
        if (webView != null && !TextUtils.isEmpty(callBackFun))
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:" + finalFunc + "('" + CLIENT_DEVICE_INFO + "')");
                }
            });
    }

    //判断是否是平板
    private static boolean isTablet(Context context)
    {
        //屏幕尺寸达到large（值为3）及以上视为平板
        int screenLayout = context.getResources().getConfiguration()
                .screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The mask keeps only the size bits of screenLayout. LARGE (3) and XLARGE (4) count as
        // tablets, while SMALL (1) and NORMAL (2) do not.
        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The param is a plain string, not JSON. Only exactly "1" sets hasFinish; anything else,
     * including null, clears it. paySuccessCallBack also clears it.
     */
    @JavascriptInterface
    public void setPageFlag(final String param)
    {
        if (!TextUtils.isEmpty(param) && "1".equals(param))
            SpdbPayConstant.hasFinish = true;
        else
            SpdbPayConstant.hasFinish = false;
    }

    /**
     * 向页面回调返回SDK渠道标识
     *
     * @param param {"callBack":"callBack"}
     */
    @JavascriptInterface
    public void getSDKChannel(final String param)
    {
        LogSPDB.log("getSDKChannel:" + param);
        String callBackFun = "";
        try
        {
            JSONObject jsBean = new JSONObject(param);
            callBackFun = jsBean.optString("callBack");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        final String finalFunc = callBackFun;
        if (webView != null && !TextUtils.isEmpty(callBackFun))
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The channel is the fixed literal "sdk"; no state is consulted.
                    webView.loadUrl("javascript:" + finalFunc + "('" + "sdk" + "')");
                }
            });
    }

    /**
     * Finishes the host activity first and then posts the '1' callback. finish() only schedules
     * the close, so the post still goes to the WebView.
     */
    @JavascriptInterface
    public void closeWebContainer(final String param)
    {
        LogSPDB.log("closeWebContainer");
        String callBackFun = "";
        try
        {
            JSONObject jsBean = new JSONObject(param);
            callBackFun = jsBean.optString("callBack");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // A null activity skips the finish, but the callback is still sent.
        if (activity != null)
            activity.finish();
        final String finalFunc = callBackFun;
        if (webView != null && !TextUtils.isEmpty(callBackFun))
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:" + finalFunc + "('1')");
                }
            });
    }

    /**
     * Lookup order is the decrypted "deviceinfo" preference, then the telephony id via
     * Engine.application, then ANDROID_ID. The result is returned without being stored back.
     */
    public static String getDeviceId()
    {
        String uid = SharedPreferencesUtil.getDecryptInfoFromShared("deviceinfo", "");
        if (TextUtils.isEmpty(uid))
        {
            uid = getPhoneIMEI(Engine.application);
            if (TextUtils.isEmpty(uid))
                uid = getAndroidId(Engine.application);
        }
        return uid;
    }

    /**
     * Uses checkCallingOrSelfPermission, so it passes if either this app or its current IPC caller
     * holds ACCESS_WIFI_STATE.
     */
    private static boolean isAccessWifiStateAuthorized(Context context)
    {
        if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE"))
        {
            LogSPDB.log("access wifi state is enabled");
            return true;
        }

        return false;
    }

    /**
     * Returns "" when the wifi-state permission is missing or the lookup throws. WifiInfo may
     * still return null, which callers handle with TextUtils.isEmpty.
     */
    @SuppressLint("MissingPermission")
    private static String getWifiManagerMacAddress()
    {
        String macAddress = "";
        if (isAccessWifiStateAuthorized(Engine.application))
        {
            WifiManager mWifiManager = (WifiManager) Engine.application.getSystemService(Context.WIFI_SERVICE);
            macAddress = "";
            try
            {
                WifiInfo info = mWifiManager.getConnectionInfo();
                macAddress = info.getMacAddress();
            }
            catch (Exception ex)
            {
                LogSPDB.log("getWifiManagerMacAddress:" + ex.toString());
            }
        }

        return macAddress;
    }
    /**
     * Reads 4096-char chunks until read() returns -1. It leaves closing the reader to the caller.
     */
    private static String loadReaderAsString(Reader reader) throws Exception{
        StringBuilder content = new StringBuilder();

        char[] buffer = new char[4096];
        int n = reader.read(buffer);
        while (n >= 0) {
            content.append(buffer, 0, n);
            n = reader.read(buffer);
        }

        return content.toString();
    }
    /**
     * Reads a whole file as text and closes the reader after a successful read.
     */
    private static String loadFileAsString(String filePath) throws Exception{
        FileReader reader = new FileReader(filePath);
        String text = loadReaderAsString(reader);
        reader.close();
        return text;
    }
    /**
     * Tries three sources in order and returns the first non-empty one: WifiManager, only below
     * Android 6.0, then the wlan0 sysfs file through a shell command, then the eth0 sysfs file. It
     * returns "" if all fail.
     */
    public static String getMacAddress()
    {
        String macAddress = "";
        // 版本低于6.0时先通过WifiManager获取

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            String wifiManagerMacAddress = getWifiManagerMacAddress();

            if (!TextUtils.isEmpty(wifiManagerMacAddress))
                return wifiManagerMacAddress;
        }

        try
        {
            String mac = null;

            // Only the first line of the command's output is used, trimmed of surrounding
            // whitespace.
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            final InputStreamReader ir = new InputStreamReader(process.getInputStream());
            final LineNumberReader input = new LineNumberReader(ir);
            mac = input.readLine();
            if (mac != null)
            {
                macAddress = mac.trim();
            }
        }
        catch (Exception ex)
        {
            LogSPDB.log("getMacAddress:" + ex.toString());
        }
        if (TextUtils.isEmpty(macAddress)){
            try {
                // Upper-cases the text and keeps the first 17 chars, the length of six hex pairs
                // joined by five colons. For example, "00:1a:2b:3c:4d:5e\n" becomes
                // "00:1A:2B:3C:4D:5E". Shorter text makes substring throw, which leaves macAddress
                // as "".
                macAddress = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
                LogSPDB.log("getMacAddress:" + e.toString());
            }
        }
        return macAddress;
    }

    /**
     * Returns the stored "OutNetIp" when one exists. Otherwise it queries the lookup endpoints in
     * order, stopping at the first HTTP 200 response that parses. If all of them fail it falls
     * back to the local getIpAddress. This is blocking network I/O on the calling thread, taking
     * up to 5 s to connect and 5 s to read per endpoint.
     */
    public static String writeIPtoSP()
    {
        String outNetIp = SharedPreferencesUtil.getDecryptInfoFromShared("OutNetIp", "");
        if (TextUtils.isEmpty(outNetIp))
        {
            // The index test below relies on this order: entries 0 and 1 share one response shape
            // and entry 2 has another.
            String[] httpAddrs = {"http://pv.sohu.com/cityjson", "http://pv.sohu.com/cityjson?ie=utf-8", "http://ip.chinaz.com/getip.aspx"};
            for (int i = 0; i < httpAddrs.length; i++)
            {
                try
                {
                    URL url = new URL(httpAddrs[i]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(5000);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    // A non-200 status neither breaks nor changes outNetIp, so the loop moves on
                    // to the next endpoint.
                    int response = connection.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK)
                    {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader bufferedReader;
                        // StandardCharsets exists only from API 19; older versions look up the
                        // same UTF-8 charset by name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        else
                        {
                            Charset charset = Charset.forName("UTF-8");
                            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
                        }
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null)
                            result.append(line);
                        bufferedReader.close();
                        connection.disconnect();
                        // The first two responses wrap a JSON object in other text, so the slice
                        // runs from the first '{' through the first '}'. For example, 'v =
                        // {"cip":"x"};' gives '{"cip":"x"}', from which "cip" is read. If there is
                        // no '{', indexOf returns -1 and substring throws, which moves the loop
                        // on.
                        if (i == 0 || i == 1)
                        {
                            String str = result.substring(result.indexOf("{"), result.indexOf("}") + 1);
                            JSONObject jObject = new JSONObject(str);
                            outNetIp = jObject.getString("cip");
                        }
                        else
                        {
                            // The third endpoint returns bare JSON, and the address is taken from
                            // its "ip" key.
                            JSONObject jObject = new JSONObject(result.toString());
                            outNetIp = jObject.getString("ip");
                        }
                        break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any failure in an attempt resets the value, so a partial result never
                    // survives into the next iteration.
                    outNetIp = "";
                }
            }

            if (TextUtils.isEmpty(outNetIp))
                outNetIp = getIpAddress();
        }
        // Written back on every call, including cached and empty values. An empty stored value
        // fails the isEmpty check next time, so the lookup is retried.
        SharedPreferencesUtil.setEncryptInfoToShared("OutNetIp", outNetIp);
        return outNetIp;
    }

    /**
     * Runs the IP lookup before reading param, so the network work happens even when no callback
     * is given.
     */
    @JavascriptInterface
    public void getIP(final String param)
    {
        LogSPDB.log("getIP");
        final String outNetIp = writeIPtoSP();
        LogSPDB.log("getIP:" + outNetIp);
        String callBackFun = "";
        try
        {
            JSONObject jsBean = new JSONObject(param);
            callBackFun = jsBean.optString("callBack");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        final String finalFunc = callBackFun;
        if (webView != null && !TextUtils.isEmpty(callBackFun))
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // the lookup's answer as a quoted literal; % escaped, as a javascript: URL is decoded first
                    webView.loadUrl("javascript:" + finalFunc + "(" + JSONObject.quote(outNetIp).replace("%", "%25") + ")");
                }
            });
    }

    /**
     * Native-side counterpart of the bridge method. It shares the same cache and lookup through
     * writeIPtoSP.
     */
    public static String getIP()
    {
        LogSPDB.log("getIP");
        final String outNetIp = writeIPtoSP();
        LogSPDB.log("getIP:" + outNetIp);

        return outNetIp;
    }

    /**
     * Uses the same lookup order as getDeviceId, but with the host activity as context. The chosen
     * id is sent to the callback in single quotes and is not stored.
     */
    @JavascriptInterface
    public void getDeviceInfo_IMEI(final String param)
    {
        String callBackFun = "";
        LogSPDB.log("getDeviceID:" + param);
        try
        {
            JSONObject jsBean = new JSONObject(param);
            callBackFun = jsBean.optString("callBack");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        String uid = SharedPreferencesUtil.getDecryptInfoFromShared("deviceinfo", "");
        if (TextUtils.isEmpty(uid))
        {
            uid = getPhoneIMEI(activity);
            if (TextUtils.isEmpty(uid))
                uid = getAndroidId(activity);
        }

        if (!TextUtils.isEmpty(callBackFun) && null != webView)
        {
            final String finalFunc = callBackFun;
            final String finalImei = uid;
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:" + finalFunc + "('" + finalImei + "')");
                }
            });
        }
    }

    /**
     * "params" may be a nested object or a JSON string, because optString returns an object's JSON
     * text and that text is parsed again. For example, {"callBack":"cb","params":{"token":"t"}}
     * stores "t". On a parse error the token stays "" and "" is stored, overwriting any earlier
     * token.
     */
    @JavascriptInterface
    public void setToken(final String param)
    {
        String token = "";
        String callBackFun = "";
        LogSPDB.log("setToken");
        try
        {
            JSONObject jsBean = new JSONObject(param);
            callBackFun = jsBean.optString("callBack");
            JSONObject jsBean1 = new JSONObject(jsBean.optString("params"));
            token = jsBean1.optString("token");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        SharedPreferencesUtil.setEncryptInfoToShared("token", token);
        final String finalFunc = callBackFun;
        if (webView != null && !TextUtils.isEmpty(callBackFun))
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:" + finalFunc + "('1')");
                }
            });
    }

    /**
     * Reports "1" when the named permission is already granted, or always below Android 6.0, where
     * permissions are granted at install. Otherwise it reports "0". When the permission is
     * missing, it asks Engine.routerCallback to request it, with "must" equal to "1" as a boolean.
     * The "0" answer is posted at once and does not wait for the request's outcome.
     */
    @JavascriptInterface
    public void getHavePermission(final String param)
    {
        String callBackFun = "";
        String permission = "";
        String message = "";
        String must = "";
        try
        {
            JSONObject jsBean = new JSONObject(param);
            callBackFun = jsBean.optString("callBack");
            permission = jsBean.optString("permission");
            message = jsBean.optString("message");
            must = jsBean.optString("must");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        String status = "0";
        // If either permission or callBack is empty, nothing is checked or requested, and the
        // callback guard below also skips the reply.
        if (!TextUtils.isEmpty(permission) && !TextUtils.isEmpty(callBackFun))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                PERMISSION enumPermission = null;//未知的权限值不做校验
                // Unknown names leave enumPermission null, so the status stays "0" and nothing is
                // requested.
                switch (permission)
                {
                    case "camera":
                        enumPermission=PERMISSION.camera;
                        break;
                    case "photoAlbum":
                        enumPermission=PERMISSION.photoAlbum;
                        break;
                    case "phoneSave":
                        enumPermission=PERMISSION.phoneSave;
                        break;
                    case "phoneState":
                        enumPermission=PERMISSION.phoneState;
                        break;
                    case "address":
                        enumPermission=PERMISSION.address;
                        break;
                }
                String[] checkPermissionLst = {};
                // The guard is required because switching on a null enum throws
                // NullPointerException.
                if (enumPermission != null)
                switch (enumPermission)
                {
                    case camera:
                        checkPermissionLst = new String[]{Manifest.permission.CAMERA};
                        if (activity
                                .checkSelfPermission(checkPermissionLst[0])
                                != PackageManager.PERMISSION_GRANTED)//没有相机权限
                        {
                            //向权限管理器申请权限
                            if (null != Engine.routerCallback)
                                Engine.routerCallback.permissionCheck(PERMISSION.camera, message, TextUtils.equals(must, "1"));
                        }
                        else
                        { //如果已经获得拍照权限
                            status = "1";
                        }
                        break;
                    // photoAlbum and phoneSave both check WRITE_EXTERNAL_STORAGE; they differ only
                    // in the enum passed to the request callback.
                    case photoAlbum:
                    {
                        //相册检查写入存储的权限
                        checkPermissionLst = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (activity
                                .checkSelfPermission(checkPermissionLst[0])
                                != PackageManager.PERMISSION_GRANTED)//没有读写权限
                        {
                            //向权限管理器申请权限
                            if (null != Engine.routerCallback)
                                Engine.routerCallback.permissionCheck(PERMISSION.photoAlbum, message, TextUtils.equals(must, "1"));
                        }
                        else
                        { //如果已经获得读写权限
                            status = "1";
                        }
                        break;
                    }
                    case phoneSave:
                    {
                        checkPermissionLst = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (activity
                                .checkSelfPermission(checkPermissionLst[0])
                                != PackageManager.PERMISSION_GRANTED)//没有SD卡读写权限
                        {
                            //向权限管理器申请权限
                            if (null != Engine.routerCallback)
                                Engine.routerCallback.permissionCheck(PERMISSION.phoneSave, message, TextUtils.equals(must, "1"));
                        }
                        else
                        { //如果已经获得SD卡读写权限
                            status = "1";
                        }
                        break;
                    }
                    case phoneState:
                    {
                        checkPermissionLst = new String[]{Manifest.permission.READ_PHONE_STATE};
                        if (activity
                                .checkSelfPermission(checkPermissionLst[0])
                                != PackageManager.PERMISSION_GRANTED)//没有Phone读写权限
                        {
                            //向权限管理器申请权限
                            if (null != Engine.routerCallback)
                                Engine.routerCallback.permissionCheck(PERMISSION.phoneState, message, TextUtils.equals(must, "1"));
                        }
                        else
                        { //如果已经获得Phone读写权限
                            status = "1";
                        }
                        break;
                    }
                    case address:
                    {
                        checkPermissionLst = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
                        if (activity
                                .checkSelfPermission(checkPermissionLst[0])
                                != PackageManager.PERMISSION_GRANTED)//没有定位权限
                        {
                            //向权限管理器申请权限
                            if (null != Engine.routerCallback)
                                Engine.routerCallback.permissionCheck(PERMISSION.address, message, TextUtils.equals(must, "1"));
                        }
                        else
                        {
                            // Fine location is checked only after coarse location is granted; if
                            // either is missing, the request is made as PERMISSION.address.
                            checkPermissionLst = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                            if (activity
                                    .checkSelfPermission(checkPermissionLst[0])
                                    != PackageManager.PERMISSION_GRANTED)//没有精确定位权限
                            {
                                //向权限管理器申请权限
                                if (null != Engine.routerCallback)
                                    Engine.routerCallback.permissionCheck(PERMISSION.address, message, TextUtils.equals(must, "1"));
                            }
                            else
                            { //如果已经获得定位权限
                                status = "1";
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            else
                status = "1";
        }
        if (!TextUtils.isEmpty(callBackFun) && null != webView)
        {
            final String finalFunc = callBackFun;
            final String status1 = status;
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:" + finalFunc + "('" + status1 + "')");
                }
            });
        }
    }

    /**
     * The payment result arrives as "params", which holds Plain, Signature and PayResult, and the
     * callback is always answered with '1'. The rest runs only when Engine.format is "payResult"
     * and an activity exists. It stores the result, calls routerCallback.run, starts
     * resultActivity with the three values as extras, and then finishes the host.
     */
    @JavascriptInterface
    public void paySuccessCallBack(final String param)
    {
        String callBackFun = "";
        String plain = "";
        String signature = "";
        String payResult = "";
        try
        {
            JSONObject jsBean = new JSONObject(param);
            callBackFun = jsBean.optString("callBack");
            // "params" is parsed separately for each field. A missing "params" gives "", which is
            // not valid JSON, so the parse throws.
            plain = new JSONObject(jsBean.optString("params")).optString("Plain");
            signature = new JSONObject(jsBean.optString("params")).optString("Signature");
            payResult = new JSONObject(jsBean.optString("params")).optString("PayResult");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Fields parsed before the failure keep their values. For example, a valid callBack
            // with a missing "params" still gets the '1' callback, while payResult becomes "fail".
            payResult = "fail";
        }
        // Cleared on every call, whatever the result.
        SpdbPayConstant.hasFinish = false;
        if (!TextUtils.isEmpty(callBackFun) && null != webView)
        {
            final String finalFunc = callBackFun;
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:" + finalFunc + "('1')");
                }
            });

        }
        if (TextUtils.equals("payResult", Engine.format) && activity != null)
        {
            SharedPreferencesUtil.setEncryptInfoToShared("payResultData", payResult);
            if (Engine.routerCallback != null)
                Engine.routerCallback.run(Engine.application, payResult, plain, signature);

            if (Engine.resultActivity != null)
            {
                // The try covers only the runOnUiThread call. The Runnable's body runs later on
                // the UI thread, outside this handler.
                try
                {
                    final String finalPayResult = payResult;
                    final String finalPlain = plain;
                    final String finalSignature = signature;
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("payResultData", finalPayResult);
                            bundle.putString("plain", finalPlain);
                            bundle.putString("signature", finalSignature);
                            Intent intent = new Intent(activity, Engine.resultActivity);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }
                    });
                }
                catch (Exception e)
                {
                    LogSPDB.log("没有权限启动目标页面！");
                }
            }
            // Queued after the start-activity Runnable, so the result page is started before the
            // host activity finishes.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.finish();
                }
            });

        }
        LogSPDB.log("paySuccessCallBack:" + param);
        LogSPDB.log("payResult:" + payResult);
    }

    /**
     * Returns the stored token, or "" when none has been set.
     */
    public static String getToken()
    {
        String token = SharedPreferencesUtil.getDecryptInfoFromShared("token", "");
        LogSPDB.log("getToken");
        return token;
    }

    /**
     * Unlike the other bridge methods, it makes no call at all when no token is stored, so the
     * page gets no empty answer.
     */
    @JavascriptInterface
    public void getToken(final String param)
    {
        String callBackFun = "";
        LogSPDB.log("getToken:" + param);
        try
        {
            JSONObject jsBean = new JSONObject(param);
            callBackFun = jsBean.optString("callBack");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        final String finalToken = SharedPreferencesUtil.getDecryptInfoFromShared("token", "");
        final String finalFunc = callBackFun;
        if (webView != null && !TextUtils.isEmpty(callBackFun) && !TextUtils.isEmpty(finalToken))
            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:" + finalFunc + "('" + finalToken + "')");
                }
            });
    }

    /**
     * Returns "" for a null context or on any exception, such as a missing permission. getDeviceId
     * itself may return null, and callers test the result with TextUtils.isEmpty.
     */
    private static String getPhoneIMEI(Context context)
    {
        if (context == null)
            return "";
        try
        {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getDeviceId();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Normalises a null or empty setting value to "".
     */
    private static String getAndroidId(Context context)
    {
        String androidId;
        String id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id))
            androidId = "";
        else
            androidId = id;
        return androidId;
    }

    /**
     * On failure it returns a message asking the user to reopen the network, followed by the
     * exception text, instead of an address; getIpAddress passes this text on unchanged.
     */
    private static String getWifiIpAddress(Context context)
    {
        try
        {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            int ipInt = info.getIpAddress();
            return int2ip(ipInt);
        }
        catch (Exception e)
        {
            return " 请重新打开网络!\n" + e.getMessage();
        }
    }

    /**
     * Returns the first non-loopback IPv4 address found while walking the interfaces in
     * enumeration order. If none exists or enumeration fails, it returns the literal "wu..".
     */
    private static String getLocalIpAddressGPRS()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        LogSPDB.log(inetAddress.getHostAddress());
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            LogSPDB.log(ex.toString());
        }
        return "wu..";
    }

    /**
     * WifiInfo packs the address with its first octet in the low byte, so bytes are emitted from
     * lowest to highest. For example, 0x0100A8C0 gives 192.168.0.1. The & 0xFF mask discards the
     * sign bits that >> copies in.
     */
    private static String int2ip(int ipInt)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    /**
     * Returns "" when there is no application, no connected active network, or a network type
     * other than mobile, wifi or ethernet. Mobile and ethernet use the interface scan, while wifi
     * uses WifiManager. Exceptions are swallowed, returning whatever ip held at that point.
     */
    public static String getIpAddress()
    {
        String ip = "";
        if (Engine.application == null)
        {
            return ip;
        }
        ConnectivityManager conn = (ConnectivityManager) Engine.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        try
        {
            NetworkInfo net = conn.getActiveNetworkInfo();
            if ((net != null) && (net.isConnected()))
            {
                if (net.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    ip = getLocalIpAddressGPRS();
                }
                else if (net.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    ip = getWifiIpAddress(Engine.application);
                }
                else if (net.getType() == ConnectivityManager.TYPE_ETHERNET)
                {
                    ip = getLocalIpAddressGPRS();
                }
            }
        }
        catch (Exception e)
        {
        }

        return ip;
    }
}
