/*
 * Calls each check of the "runningEnvCheck" Weex module and collects every callback answer in call
 * order, asserting that each answer is a Boolean with the expected value.
 */
package tech.belnevex.core.weexsupport.module;

import static com.taobao.weex.WXSDKEngine.callModuleMethod;
import static org.junit.Assert.assertEquals;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import tech.belnevex.core.weexsupport.WeexSupport;

@RunWith(RobolectricTestRunner.class)
public class RunningEnvCheckModuleTest {

    @Test
    public void thePageHearsEachCheckAsABoolean() throws Exception {
        WeexSupport.getInstance(RuntimeEnvironment.getApplication()).init();
        WXSDKInstance page = new WXSDKInstance(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        List<Object> heard = new ArrayList<>();
        // heard::add records each answer in the order the callbacks arrive.
        JSCallback callback = heard::add;
        callModuleMethod(page, "runningEnvCheck", "checkIsXposedExist", callback);
        // The class name is one that is present on the test classpath, so the hook-framework check
        // reports true.
        callModuleMethod(page, "runningEnvCheck", "checkIsHookFrameworkExist", "org.junit.Test", callback);
        callModuleMethod(page, "runningEnvCheck", "checkIsRunningInEmulator", callback);
        // Setting the build hardware to "ranchu" flips the emulator check from false to true.
        ShadowBuild.setHardware("ranchu");
        callModuleMethod(page, "runningEnvCheck", "checkIsRunningInEmulator", callback);
        assertEquals(List.of(false, true, false, true), heard);
    }
}
