/*
 * Checks RunningEnvCheckUtil's detections under Robolectric. A hook framework name is matched
 * against loadable classes and against the frames of the running stack. The emulator check reads
 * Build values and reports what it finds only through a callback.
 */
package tech.belnevex.core.utils.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RunningEnvCheckUtilTest {

    @Test
    public void aHookFrameworkIsFoundByItsClassOrItsFramesAndNothingByNoName() {
        // A name with spaces around it still matches org.junit.Test, while an empty name and null
        // match nothing.
        assertTrue(RunningEnvCheckUtil.checkIsHookFrameworkExist(" org.junit.Test "));
        // junit.runners names no class, but it occurs in the frames of the running test's stack.
        assertTrue("a frame of the stack", RunningEnvCheckUtil.checkIsHookFrameworkExist("junit.runners"));
        assertFalse(RunningEnvCheckUtil.checkIsHookFrameworkExist("com.example.NoSuchHook"));
        assertFalse(RunningEnvCheckUtil.checkIsHookFrameworkExist(""));
        assertFalse(RunningEnvCheckUtil.checkIsHookFrameworkExist(null));
    }

    @Test
    public void anEmulatorIsToldByItsSignsWhichOnlyTheCallbackHears() {
        List<String> found = new ArrayList<>();
        // Robolectric's default Build values are not taken for an emulator, and found stays empty.
        assertFalse(RunningEnvCheckUtil.checkIsRunningInEmulator(RuntimeEnvironment.getApplication(), found::add));
        // With an emulator-like fingerprint and model the check returns true, and one line naming
        // both values reaches the callback.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        ShadowBuild.setModel("Android SDK built for x86");
        assertTrue(RunningEnvCheckUtil.checkIsRunningInEmulator(RuntimeEnvironment.getApplication(), found::add));
        assertEquals(List.of("fingerprint=generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys, "
                + "model=Android SDK built for x86"), found);
    }
}
