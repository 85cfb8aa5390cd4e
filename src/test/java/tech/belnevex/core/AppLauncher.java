package tech.belnevex.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Not a test (surefire's default includes don't match the name): the README's start command runs
 * this main, which starts the app in a Robolectric sandbox (DefaultApplication from the manifest,
 * then DefaultActivity), waits for the worker to open the entry stage and prints what opened; given
 * a settings file and stages (one argument), it then opens those stages from that file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DefaultApplication.class)
public class AppLauncher {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("launch.args", args[0]);
        }
        run(AppLauncher.class);
    }

    /** Runs the class's test in its Robolectric sandbox, prints its failures and exits with its outcome. */
    public static void run(Class<?> sandboxed) {
        Result result = JUnitCore.runClasses(sandboxed);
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
        show(opened);
        // launch.args: a settings file and the stages to open from it, e.g. "src/test/resources/worker/screens.json sheet"
        String[] more = System.getProperty("launch.args", "").trim().split("\\s+");
        if (!more[0].isEmpty()) {
            restartWorker(new File(more[0]).toURI().toString());
            for (int i = 1; i < more.length; i++) {
                Engine.launchStage(more[i]);
                show(nextStartedActivity());
            }
        }
    }

    private static void show(Intent opened) throws Exception {
        System.out.println("opened: " + opened.getComponent().getClassName());
        Bundle extras = opened.getExtras();
        for (String key : extras.keySet()) {
            System.out.println("  extra " + key + " = " + extras.get(key));
        }
        ActivityController<? extends Activity> page = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened).create();
        System.out.println(" created (laid out on the screen):");
        dump(layOut(page.get()), "  ");
        page.start().resume().visible();
        idle(1000);
        System.out.println(" a second on:");
        dump(page.get().getWindow().getDecorView(), "  ");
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

    /** Runs the main thread's tasks, its clock going along, while background threads work for the given time. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the Activity's window out on the screen before it is shown; gives its decor view. */
    public static View layOut(Activity activity) {
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return decor;
    }

    private static void dump(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable()
                : view.getBackground() instanceof BitmapDrawable ? view.getBackground() : null;
        text += image == null ? "" : " image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight();
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + " at " + view.getLeft() + "," + view.getTop() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
