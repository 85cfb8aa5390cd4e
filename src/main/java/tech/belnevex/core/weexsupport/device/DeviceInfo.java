/*
 * Reads device facts from system services and Build fields, each in its own static method with no
 * shared state. Methods that need a service, a permission or a connection fall back to "", "NONE"
 * or false instead of failing. getExternalIp alone may use the network: it asks the service named
 * by a system property, then falls back to ranking the device's own interface addresses.
 */
package tech.belnevex.core.weexsupport.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import tech.belnevex.core.AppUtils;
import tech.belnevex.core.weexsupport.utils.ScreenUtils;

/**
 * Device facts for the worker's environment and for pages (WXDeviceInfoModule). Each is "" when
 * the system does not give it (no permission, no telephony, no Wi-Fi).
 */
public final class DeviceInfo {

    /** The system property that names the address service getExternalIp asks. */
    public static final String EXTERNAL_IP_URL = "belnevex.externalIpUrl";

    private DeviceInfo() {
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        // Without READ_PHONE_STATE the TelephonyManager calls would throw a SecurityException, so
        // the permission is checked first.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            // A missing telephony service gives a NullPointerException on the next line, which the
            // catch also turns into "".
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From Android 8 getImei is used; before it getDeviceId, which gives the IMEI on GSM
            // phones and the MEID on CDMA ones.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephony.getImei() : telephony.getDeviceId();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            // from API 29 on only privileged apps may read it
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getMac(Context context) {
        // Asked through the application Context, since a WifiManager taken from an Activity
        // Context can keep that Activity alive.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    /** The mobile operator's MCC+MNC of the SIM, e.g. "46000". */
    public static String getOperatorNumber(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives "" rather than a failure.
        String operator = telephony == null ? null : telephony.getSimOperator();
        return operator == null ? "" : operator;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** "Android PAD" on a large or extra-large screen, else "Android Phone". */
    public static String getDeviceType() {
        int screenLayout = Resources.getSystem().getConfiguration().screenLayout;
        // The mask keeps the size class, which rises from SMALL to XLARGE and is 0 when undefined.
        // An XLARGE screen is at least LARGE and gives "Android PAD"; an undefined size gives
        // "Android Phone".
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                ? "Android PAD" : "Android Phone";
    }

    public static String getAppVersion(Context context) {
        return AppUtils.getVersionName(context);
    }

    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The screen's real size in pixels, as "width*height". */
    public static String getScreenSize(Context context) {
        // E.g. a width of 1080 and a height of 2340 give "1080*2340".
        return ScreenUtils.getScreenRealWidth(context) + "*" + ScreenUtils.getScreenRealHeight(context);
    }

    /** The active network: "WIFI", "2G", "3G", "4G", "5G", "MOBILE" (another mobile kind), "OTHER" or "NONE". */
    public static String getCommType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as "NONE".
        if (network == null || !network.isConnected()) {
            return "NONE";
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (network.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "OTHER";
        }
        // Mobile subtypes are grouped by generation: HSPAP gives "3G", IWLAN is counted with LTE
        // as "4G", and an unlisted subtype, as an unknown one, gives "MOBILE".
        switch (network.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (location == null) {
            return false;
        }
        // From Android 9 a single switch covers location. Before that, location counts as on when
        // either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return location.isLocationEnabled();
        }
        return location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Opens the system's location settings. */
    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(context instanceof Activity)) {
            // A Context that is not an Activity can start an Activity only in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The IP address with which this device is seen outside. When the system property
     * EXTERNAL_IP_URL names an address service (one that answers a GET with the caller's address as
     * text), that service is asked, up to 1 + retries times; else, or when it gives no answer, the
     * device's own address: a global one before a private one, IPv4 before IPv6. "" when it has none.
     */
    public static String getExternalIp(int retries) {
        String service = System.getProperty(EXTERNAL_IP_URL, "");
        // Runs only while a service is named. With retries 2 it tries three times; with a negative
        // count it does not try at all. A blank answer is retried like a failure.
        for (int attempt = 0; !service.isEmpty() && attempt <= retries; attempt++) {
            try {
                // trim drops surrounding whitespace such as a closing line break, so an answer of
                // only whitespace counts as empty.
                String answer = get(service).trim();
                if (!answer.isEmpty()) {
                    return answer;
                }
            } catch (IOException e) {
                // try again, then fall back to the device's own address
            }
        }
        String best = "";
        int bestRank = 0;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback cannot carry outside traffic, so they are
                // skipped.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Loopback, link-local and wildcard addresses are never seen from outside, so
                    // none of them is ranked.
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
                        continue;
                    }
                    // Rank: private IPv6 1, private IPv4 2, global IPv6 3, global IPv4 4. An
                    // interface with a private IPv4 (2) and a global IPv6 (3) yields the IPv6 one.
                    // The strict comparison keeps the first address met among those of equal rank.
                    int rank = (address.isSiteLocalAddress() ? 1 : 3) + (address instanceof Inet4Address ? 1 : 0);
                    if (rank > bestRank) {
                        bestRank = rank;
                        best = address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            // Any failure while listing drops even an address already found.
            return "";
        }
        return best;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each attempt waits at most 5 s to connect and 5 s on each read, so a slow service delays
        // the fallback by that much per attempt.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // For a status of 400 or above, getInputStream throws an IOException, which the caller
        // counts as a failed attempt.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Disconnected in finally so that the connection is released on failure as well.
            connection.disconnect();
        }
    }
}
