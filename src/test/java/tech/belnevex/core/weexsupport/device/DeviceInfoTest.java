/*
 * Checks DeviceInfo.getCommType against Robolectric's shadow connectivity manager, swapping the
 * active NetworkInfo between calls. A connected mobile LTE network reports "4G" and UMTS reports
 * "3G". A disconnected network and no active network both report "NONE".
 */
package tech.belnevex.core.weexsupport.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void theCommTypeIsTheActiveNetworksKindOrNone() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ShadowNetworkInfo.newInstance takes the detailed state, network type, subtype,
        // availability and connected flag. Here the subtype is what separates 4G from 3G.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true));
        assertEquals("4G", DeviceInfo.getCommType(context));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, true));
        assertEquals("3G", DeviceInfo.getCommType(context));
        // The type is Wi-Fi but the network is disconnected, and the answer is still "NONE". So
        // the connection state is consulted, not only the type.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, false));
        assertEquals("NONE", DeviceInfo.getCommType(context));
        // With no active network at all, getCommType returns "NONE" instead of failing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("NONE", DeviceInfo.getCommType(context));
    }
}
