package tech.belnevex.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Not a test (surefire's default includes don't match the name): the README's start command runs
 * this main, which starts the app in a Robolectric sandbox (DefaultApplication from the manifest,
 * then DefaultActivity), waits for the worker to open the entry stage and prints what opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DefaultApplication.class)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Activity launcher = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launched: " + launcher.getClass().getName());
        Intent opened = nextStartedActivity();
        if (opened == null) {
            throw new AssertionError("the worker opened no stage");
        }
        System.out.println("opened: " + opened.getComponent().getClassName());
        Bundle extras = opened.getExtras();
        for (String key : extras.keySet()) {
            System.out.println("  extra " + key + " = " + extras.get(key));
        }
        Activity page = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened).setup().get();
        idle(1000);
        dump(page.getWindow().getDecorView(), "  ");
    }

    /** Starts the engine again with a new worker that reads its settings from centralUrl ("": the shipped ones). */
    public static void restartWorker(String centralUrl) throws Exception {
        Field worker = Engine.class.getDeclaredField("serviceWorker");
        worker.setAccessible(true);
        for (int i = 0; i < 1000 && worker.get(null) == null; i++) {
            Thread.sleep(10); // a start still under way would set it after us
        }
        worker.set(null, null);
        Engine.initEnvironment(RuntimeEnvironment.getApplication(), false, centralUrl, null);
    }

    /** The next Activity the app started, waiting up to 10 s for the worker's thread. */
    public static Intent nextStartedActivity() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            idle(50);
        }
        return null;
    }

    /** Runs the main thread's due tasks while background threads work for the given time. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dump(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
