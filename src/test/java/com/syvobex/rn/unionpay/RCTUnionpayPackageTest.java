/*
 * Checks that RCTUnionpayPackage, given a React context built on Robolectric's application,
 * contributes exactly one native module, named RCTUnionpay, and no view managers.
 */
package com.syvobex.rn.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RCTUnionpayPackageTest {

    @Test
    public void thePackageRegistersTheUnionpayModuleAndNoView() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = new RCTUnionpayPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        // getName is the name under which the module is exposed to JavaScript.
        assertEquals("RCTUnionpay", modules.get(0).getName());
        assertTrue(new RCTUnionpayPackage().createViewManagers(context).isEmpty());
    }
}
