/*
 * Checks that AppManagerDelegate, fed by LifecycleCallbacks on the application, tracks live
 * activities as a stack: the newest created is current, destroying it makes the previous one
 * current, finishOtherActivity finishes all but the given one, and finishActivity finishes the
 * current one.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppManagerDelegateTest {

    @Test
    public void theStackFollowsTheActivitiesCreatedAndDestroyed() {
        // Registered before any activity is built, so each create and destroy below reaches the
        // stack.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new LifecycleCallbacks(null));
        AppManagerDelegate stack = AppManagerDelegate.getInstance();
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), stack.currentActivity());

        second.pause().stop().destroy();
        assertSame(first, stack.currentActivity());

        Activity third = Robolectric.buildActivity(Activity.class).setup().get();
        stack.finishOtherActivity(third);
        assertTrue(first.isFinishing());
        assertFalse(third.isFinishing());
        assertSame(third, stack.currentActivity());

        stack.finishActivity();
        assertTrue(third.isFinishing());
    }
}
