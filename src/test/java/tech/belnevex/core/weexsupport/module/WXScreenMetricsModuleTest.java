/*
 * Checks, under Robolectric with a fixed screen configuration, that the screenMetrics module,
 * called through the Weex engine from a page, answers the screen's real width and height in
 * pixels.
 */
package tech.belnevex.core.weexsupport.module;

import static com.taobao.weex.WXSDKEngine.callModuleMethod;
import static org.junit.Assert.assertEquals;

import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tech.belnevex.core.weexsupport.WeexSupport;

@RunWith(RobolectricTestRunner.class)
public class WXScreenMetricsModuleTest {

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void thePageGetsTheScreensRealSizeInPixels() throws Exception {
        WeexSupport.getInstance(RuntimeEnvironment.getApplication()).init();
        WXSDKInstance page = new WXSDKInstance(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // xxhdpi is a density of 3, so 411 dp wide gives 411 × 3 = 1233 pixels and 891 dp high
        // gives 2673.
        assertEquals(1233, callModuleMethod(page, "screenMetrics", "getScreenRealWidth"));
        assertEquals(2673, callModuleMethod(page, "screenMetrics", "getScreenRealHeight"));
    }
}
