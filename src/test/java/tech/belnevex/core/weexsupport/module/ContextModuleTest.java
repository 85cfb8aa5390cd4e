/*
 * Calls the "context" Weex module two ways and checks what each call returns. The first page is
 * opened on a worker stage and reads that stage's params, secure storage, stage lookup and URL
 * mapping. The second is a bare instance with no stage context, where each call falls back to a
 * fixed default.
 */
package tech.belnevex.core.weexsupport.module;

import static com.taobao.weex.WXSDKEngine.callModuleMethod;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taobao.weex.WXSDKInstance;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.belnevex.core.weexsupport.WeexCalls;
import tech.belnevex.core.weexsupport.WeexSupport;
import worker.Worker;

@RunWith(RobolectricTestRunner.class)
public class ContextModuleTest {

    @Test
    public void aPageReachesItsStagesWorkerContext() throws Exception {
        // openStage returns an activity controller, and instanceOf gets the Weex instance that the
        // opened activity holds.
        WXSDKInstance page = WeexCalls.instanceOf(WeexCalls.openStage(Worker.newEnviron(), "home").get());
        assertEquals("yes", callModuleMethod(page, "context", "getParam", "x-statusBarDarkFont"));
        // A secure write and read under the same page round-trip the value "v".
        callModuleMethod(page, "context", "secureSetString", "k", "v");
        assertEquals("v", callModuleMethod(page, "context", "secureGetString", "k"));
        // Numeric answers come back boxed as Long, here 1L for a stage that is available.
        assertEquals(1L, callModuleMethod(page, "context", "isStageAvailable", "home"));
        // The cast makes varargs pass one null argument instead of a null array.
        assertEquals("http://localhost:8080/", callModuleMethod(page, "context", "getMappedUrl", (Object) null));
    }

    @Test
    public void withoutAContextStringsAreEmptyNumbersMinusOneAndGrayZero() throws Exception {
        // WeexSupport is initialized by hand here because no stage is opened to do the setup.
        WeexSupport.getInstance(RuntimeEnvironment.getApplication()).init();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance page = new WXSDKInstance(activity);
        assertEquals("", callModuleMethod(page, "context", "getParam", "x-statusBarDarkFont"));
        assertEquals("", callModuleMethod(page, "context", "getMappedUrl", (Object) null));
        // Both token calls answer -1 when no context exists, whatever token is given.
        assertEquals(-1L, callModuleMethod(page, "context", "checkToken"));
        assertEquals(-1L, callModuleMethod(page, "context", "setToken", "a.b.c"));
        assertEquals(0L, callModuleMethod(page, "context", "handleGray", "file:///gray.json"));
        // finish and statusBarDarkFont return nothing. The test only requires that they do not
        // throw without a context.
        callModuleMethod(page, "context", "finish");
        callModuleMethod(page, "context", "statusBarDarkFont", "no");
        // getDeviceInfo still answers with a map holding status_bar_height.
        assertTrue(((Map<?, ?>) callModuleMethod(page, "context", "getDeviceInfo")).containsKey("status_bar_height"));
    }
}
