/*
 * Starts the app under Robolectric and checks the Engine. Launching DefaultActivity makes the
 * worker open a WeexActivity for the home stage, whose rendered text replaces the placeholder. The
 * DeviceID a page's context sees comes from ANDROID_ID when that value is accepted and otherwise
 * from the secure store, which gets a new id when its stored one is rejected. deviceIdWith
 * restarts the worker with the shipped settings for each ANDROID_ID, so each check sees an id
 * chosen afresh.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DefaultApplication.class)
public class EngineTest {

    @Test
    public void startOpensTheEntryStagesPage() throws Exception {
        Robolectric.buildActivity(DefaultActivity.class).setup();
        Intent opened = AppLauncher.nextStartedActivity();
        assertEquals(WeexActivity.class.getName(), opened.getComponent().getClassName());
        // __Name and __Path name the stage and the asset script the page loads.
        assertEquals("home", opened.getStringExtra("__Name"));
        assertEquals("file:///android_asset/pages/home.js", opened.getStringExtra("__Path"));

        WeexActivity page = Robolectric.buildActivity(WeexActivity.class, opened).setup().get();
        // A second of idling lets the worker render home.js into the page.
        AppLauncher.idle(1000);
        ViewGroup content = page.findViewById(android.R.id.content);
        assertEquals("the placeholder is gone", 1, content.getChildCount());
        // The content's only child holds the render container, whose first view is the TextView
        // checked.
        ViewGroup renderContainer = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(((TextView) renderContainer.getChildAt(0)).getText().toString().contains("Belnevex"));
    }

    @Test
    public void aBadAndroidIdGivesWayToTheIdInTheSecureStore() throws Exception {
        assertEquals("0123456789abcdef", deviceIdWith("0123456789abcdef"));
        Engine.secureSetString("__DeviceID", "fedcba9876543210");
        // This value, a 14-character id and null each fall back to the stored id.
        assertEquals("fedcba9876543210", deviceIdWith("9774d56d682e549c"));
        assertEquals("fedcba9876543210", deviceIdWith("01234567890123"));
        assertEquals("fedcba9876543210", deviceIdWith(null));

        Engine.secureSetString("__DeviceID", "0123");
        // With the stored "0123" rejected as well, a new id of up to 16 lowercase hex digits is
        // made and saved to the secure store.
        String made = deviceIdWith(null);
        assertNotEquals("0123", made);
        assertTrue(made, made.matches("[0-9a-f]{1,16}"));
        assertEquals(made, Engine.secureGetString("__DeviceID"));
    }

    private static String deviceIdWith(String androidId) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        AppLauncher.restartWorker("");
        Engine.launchStage("home");
        Intent opened = AppLauncher.nextStartedActivity();
        // The opened page's extras pick its context from the shared pool, whose DeviceID env value
        // is the chosen id.
        return ContextPool.sharedPool().get(opened.getExtras()).envGet("DeviceID");
    }
}
