package tech.belnevex.core.weexsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bankserver.BankServer;
import tech.belnevex.core.AppLauncher;
import tech.belnevex.core.DefaultActivity;
import tech.belnevex.core.DefaultApplication;
import tech.belnevex.core.Engine;
import tech.belnevex.core.Router;
import tech.belnevex.core.TranslucentActivity;
import tech.belnevex.core.TranslucentWithHeightActivity;
import tech.belnevex.core.WeexActivity;
import tech.belnevex.core.event.EventDispatcher;
import tech.belnevex.core.permission.PermissionActivity;
import tech.belnevex.core.weexsupport.device.DeviceInfo;
import worker.Environ;
import worker.ServiceWorker;
import worker.Worker;

/**
 * Not a test (surefire's default includes don't match the name): a main() that plays the Weex JS
 * runtime's part. It starts the app as the start command does (DefaultApplication, DefaultActivity,
 * the entry stage's page), then calls registered modules' @JSMethod methods by name on that page's
 * Weex instance, on the UI thread or, for uiThread = false, on a JS thread of its own, and prints
 * what they return and what their callbacks get. Arguments are JSON values for the parameters that
 * are not callbacks, in order (missing ones are null, as in JS); every JSCallback parameter gets a
 * callback that prints. It plays the user too: activities a call starts are opened, permissions
 * asked for are granted when named in -Dweex.grant (comma-separated) and refused otherwise, and each
 * dialog that shows is answered with its -Dweex.dialog button (positive, the default, negative or
 * cancel). The bank back end's stand-in runs on a free loopback port: the worker's ServerUrl and
 * DeviceInfo's address service point at it. Arguments: calls module.method(arg, ...), separated by ';'.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DefaultApplication.class)
public class WeexCalls {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*?)\\)\\s*(;|$)");
    /** A call is over when it has returned and nothing has come for this long. */
    private static final long QUIET_MILLIS = 1500;

    private final LinkedBlockingQueue<String> news = new LinkedBlockingQueue<>();
    private Dialog answeredDialog;
    private int toastsSeen;

    public static void main(String[] args) {
        // the test below runs in Robolectric's class loader: hand the calls on as a property
        System.setProperty("weex.calls", String.join(" ", args));
        AppLauncher.run(WeexCalls.class);
    }

    @Test
    public void run() throws Exception {
        BankServer bank = BankServer.start(0);
        if (System.getProperty(DeviceInfo.EXTERNAL_IP_URL) == null) {
            System.setProperty(DeviceInfo.EXTERNAL_IP_URL, bank.baseUrl() + "ip");
        }
        Robolectric.buildActivity(DefaultActivity.class).setup();
        Intent opened = AppLauncher.nextStartedActivity();
        ActivityController<? extends Activity> page = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
        AppLauncher.idle(300);
        environ().setEnv("ServerUrl", bank.baseUrl());
        System.out.println("page: " + page.get().getClass().getSimpleName() + " of stage "
                + opened.getStringExtra("__Name") + "; bank back end at " + bank.baseUrl());
        WXSDKInstance instance = instanceOf(page.get());
        ExecutorService jsThread = Executors.newSingleThreadExecutor();
        Matcher call = CALL.matcher(System.getProperty("weex.calls", ""));
        while (call.find()) {
            System.out.println("> " + call.group(1) + "." + call.group(2) + "(" + call.group(3) + ")");
            try {
                call(instance, call.group(1), call.group(2), new JSONArray("[" + call.group(3) + "]"), jsThread);
            } catch (Exception e) {
                System.out.println("  threw " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        jsThread.shutdown();
        page.get().finish();
        AppLauncher.idle(300);
        System.out.println("page closed");
        bank.stop();
    }

    /** For tests under a plain Application: opens the stage's Weex page (see stageIntent). */
    public static ActivityController<? extends Activity> openStage(Environ env, String stage) throws Exception {
        return Robolectric.buildActivity(WeexActivity.class, stageIntent(env, stage)).setup();
    }

    /**
     * For tests under a plain Application: the intent that opens the stage's screen as Engine joins it
     * (Weex with the modules, the router's Weex routes, the dispatcher), with a worker of its own on env
     * and no event thread.
     */
    public static Intent stageIntent(Environ env, String stage) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeexSupport.getInstance(app).init();
        Router.sharedRouter().setContext(app);
        Router.sharedRouter().map("weex", WeexActivity.class);
        Router.sharedRouter().map("translucent", TranslucentActivity.class);
        Router.sharedRouter().map("heightScale", TranslucentWithHeightActivity.class);
        EventDispatcher.getInstance().init();
        env.setEnv("DataDir", app.getFilesDir().getPath());
        ServiceWorker worker = Worker.newServiceWorker(env);
        worker.launchStage(stage);
        EventDispatcher.getInstance().dispatch(app, worker, worker.eventGet(), env);
        return AppLauncher.nextStartedActivity();
    }

    /** The Weex instance that renders the page (the container's field of that type). */
    public static WXSDKInstance instanceOf(Activity page) throws IllegalAccessException {
        for (Field field : page.getClass().getDeclaredFields()) {
            if (field.getType() == WXSDKInstance.class) {
                field.setAccessible(true);
                return (WXSDKInstance) field.get(page);
            }
        }
        throw new IllegalArgumentException(page + " has no Weex instance");
    }

    /** The worker's environment that Engine made. */
    public static Environ environ() throws ReflectiveOperationException {
        Field env = Engine.class.getDeclaredField("env");
        env.setAccessible(true);
        return (Environ) env.get(null);
    }

    private void call(WXSDKInstance instance, String module, String name, JSONArray jsArgs, ExecutorService jsThread)
            throws Exception {
        Class<?> moduleClass = WXSDKEngine.getModuleClass(module);
        if (moduleClass == null) {
            throw new ClassNotFoundException("no module " + module);
        }
        Method method = null;
        for (Method m : moduleClass.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(module + "." + name);
        }
        Class<?>[] types = method.getParameterTypes();
        final Object[] args = new Object[types.length];
        for (int i = 0, given = 0; i < types.length; i++) {
            if (types[i] == JSCallback.class) {
                AtomicBoolean invoked = new AtomicBoolean();
                // Weex hands JS a callback's first answer only (invoke, not invokeAndKeepAlive)
                args[i] = (JSCallback) data -> news.add(invoked.getAndSet(true)
                        ? "  callback again, which Weex drops: " + data : "  callback: " + data);
            } else {
                args[i] = given < jsArgs.length() ? fromJs(jsArgs.get(given++), types[i]) : null;
            }
        }
        // Weex runs a method on the UI thread unless it says uiThread = false
        Future<Object> done = method.getAnnotation(JSMethod.class).uiThread()
                ? CompletableFuture.completedFuture(WXSDKEngine.callModuleMethod(instance, module, name, args))
                : jsThread.submit(() -> WXSDKEngine.callModuleMethod(instance, module, name, args));
        settle(done);
        Object returned = done.get();
        if (method.getReturnType() != void.class) {
            System.out.println("  returned: " + returned);
        }
    }

    private static Object fromJs(Object value, Class<?> type) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == long.class || type == double.class) {
            Number number = (Number) value;
            return type == int.class ? number.intValue() : type == long.class ? number.longValue() : number.doubleValue();
        }
        return value;
    }

    /** Runs the main thread and plays the user until the call is done and all is quiet. */
    private void settle(Future<?> call) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long lastNews = System.currentTimeMillis();
        while (!call.isDone() || System.currentTimeMillis() - lastNews < QUIET_MILLIS) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean heard = false;
            Intent started = shadowOf(app).getNextStartedActivity();
            // the system's own prompt (Robolectric records it as started) is answered in open()
            if (started != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                open(started);
                heard = true;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != answeredDialog && dialog.isShowing()) {
                answer(dialog);
                heard = true;
            }
            List<Toast> toasts = shadowOf(app).getShownToasts();
            if (toasts.size() > toastsSeen) {
                toastsSeen = toasts.size();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                heard = true;
            }
            String line = news.poll(20, TimeUnit.MILLISECONDS);
            for (; line != null; line = news.poll()) {
                System.out.println(line);
                heard = true;
            }
            if (heard) {
                lastNews = System.currentTimeMillis();
            }
        }
    }

    private void open(Intent intent) {
        System.out.println("  started " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()));
        if (intent.getComponent() == null || !PermissionActivity.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        Activity asking = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        List<String> granted = Arrays.asList(System.getProperty("weex.grant", "").split(","));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (granted.contains(permission)) {
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
            results[i] = granted.contains(permission) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            System.out.println("  permission " + permission + (granted.contains(permission) ? " granted" : " refused"));
        }
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void answer(Dialog dialog) {
        answeredDialog = dialog;
        String button = System.getProperty("weex.dialog", "positive");
        String text = dialog instanceof AlertDialog
                ? shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage() : "";
        System.out.println("  dialog " + text + " -> " + button);
        if (button.equals("cancel")) {
            dialog.cancel();
        } else {
            ((AlertDialog) dialog).getButton(button.equals("negative")
                    ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }
}
