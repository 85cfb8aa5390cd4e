/*
 * Runs the engine's path from a stage launch to a screen and back, with settings written to a
 * temporary file. AppLauncher's worker is restarted on these settings. Engine.launchStage emits
 * events that the dispatcher turns into started activities and pooled contexts. Finishing the
 * context with a return value closes the screen and releases its context. The @After step restarts
 * the worker with an empty settings URL so later tests don't keep these settings.
 */
package tech.belnevex.core.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tech.belnevex.core.AppLauncher;
import tech.belnevex.core.ContextPool;
import tech.belnevex.core.DefaultApplication;
import tech.belnevex.core.Engine;
import tech.belnevex.core.WebActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = DefaultApplication.class)
public class EventDispatcherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void shippedSettingsAgain() throws Exception {
        AppLauncher.restartWorker("");
    }

    @Test
    public void aStageOpensItsModulesScreenWithTheContextAndClosesIt() throws Exception {
        File settings = folder.newFile("settings.json");
        // Two stages: page maps to the web module, and odd names a module that no route is mapped
        // for.
        Files.write(settings.toPath(), ("{\"fileUrl\":\"file:///pages/\",\"stages\":{"
                + "\"page\":{\"module\":\"web\",\"path\":\"p.html\",\"params\":{\"x-secure\":\"yes\"}},"
                + "\"odd\":{\"module\":\"nowhere\",\"path\":\"o.html\"}}}").getBytes(StandardCharsets.UTF_8));
        AppLauncher.restartWorker(settings.toURI().toString());
        // The pool's size beforehand, so the counts below are relative to whatever is already
        // pooled.
        int pooled = ContextPool.sharedPool().getPools().size();

        Engine.launchStage("odd");
        Engine.launchStage("page");
        // Only page's screen is started; the check below shows that odd's event opens nothing.
        Intent opened = AppLauncher.nextStartedActivity();
        AppLauncher.idle(300);
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("page", opened.getStringExtra("__Name"));
        assertEquals("file:///pages/p.html", opened.getStringExtra("__Path"));
        assertNull("the unmapped module opens nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Only page's context stays in the pool, one more than before.
        assertEquals("and its context is not kept", pooled + 1, ContextPool.sharedPool().getPools().size());
        ContextPool.MADContext context = ContextPool.sharedPool().get(opened.getExtras());
        assertEquals("yes", context.getParam("x-secure"));

        WebActivity page = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
        // Finishing the context with a return value closes its screen once the looper runs, and
        // the pool returns to its earlier size.
        context.finishWithReturnValue("done");
        AppLauncher.idle(300);
        assertTrue(page.isFinishing());
        assertEquals(pooled, ContextPool.sharedPool().getPools().size());
    }
}
