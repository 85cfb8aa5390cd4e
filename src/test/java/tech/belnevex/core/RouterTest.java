/*
 * Checks Router.sharedRouter against a Robolectric application. A module mapped to an activity
 * class opens as a new-task intent that carries the caller's extras. Remapping the same module to
 * a callback replaces the activity, so the callback gets the very bundle and nothing starts. An
 * unmapped module returns false. The shared router keeps its mappings between calls, so the three
 * steps depend on their order.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    @Test
    public void aModuleOpensItsActivityOrItsCallbackAndAnUnmappedOneNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Router router = Router.sharedRouter();
        // Started activities are read back from this application's shadow below, so the router is
        // given this application as its context.
        router.setContext(app);
        Bundle extras = new Bundle();
        extras.putString("__ContextID", "c1");

        router.map("page", TranslucentActivity.class);
        assertTrue(router.open("page", extras));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TranslucentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("c1", started.getStringExtra("__ContextID"));
        // Starting an activity from an application context rather than from an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        final Bundle[] handed = new Bundle[1];
        router.map("page", (context, bundle) -> handed[0] = bundle);
        assertTrue(router.open("page", extras));
        assertSame(extras, handed[0]);
        // The callback mapping took the place of the activity mapping for "page", so no activity
        // is recorded this time.
        assertNull(shadowOf(app).getNextStartedActivity());

        assertFalse(router.open("unmapped", extras));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
