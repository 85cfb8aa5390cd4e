/*
 * Checks that WXPayEntryActivity is exported and that creating it hands its intent to
 * WeChatModule, which records it in handledIntents, and then finishes.
 */
package com.calraria.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.theweflex.react.WeChatModule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void weChatsAnswerIsHandedToTheWeChatModuleAndTheScreenFinishes() throws Exception {
        ComponentName screen = new ComponentName(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class);
        // The flag comes from the manifest, read through the package manager.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(screen, 0).exported);

        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent().setComponent(screen).putExtra("answer", "paid?")).create().get();
        List<Intent> handled = WeChatModule.handledIntents();
        // The newest handled intent is the one passed in, recognised by its extra.
        assertEquals("paid?", handled.get(handled.size() - 1).getStringExtra("answer"));
        assertTrue(activity.isFinishing());
    }
}
