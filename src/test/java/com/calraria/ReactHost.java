package com.calraria;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import cn.com.raldato.spdbpay.Engine;
import cn.com.raldato.spdbpay.JsInterface;
import cn.com.raldato.spdbpay.R;
import cn.com.raldato.spdbpay.XiaoPuPayActivity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.jallalix.BlueToothPackage;
import com.syvobex.rn.unionpay.RCTUnionpayPackage;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tech.belnevex.core.AppLauncher;
import tech.belnevex.core.DefaultApplication;

import cardreader.BleCardReader;
import gascard.EncryptorService;
import gascard.SimulatedGasCard;
import paypage.PayPage;

/**
 * Not a test (surefire's default includes don't match the name): a main() that plays the React
 * Native host, which can't run here, over the app that the manifest names, started under
 * Robolectric. It creates the modules of the packages below, calls their @ReactMethod methods by
 * name with the arguments as JSON values, as JavaScript's NativeModules.Module.method(...) would,
 * on a thread of their own, and prints the events that the modules emit. Android's part: the
 * activities that a call starts are created; the pay screen's page is PayPage's stand-in.
 * Arguments: calls Module.method(arg, ...), separated by ';'. With rn.gascard=serial,userNo,balance
 * (hex, hex, decimal) a BLE card reader stand-in holding that gas card is in range, and the encryptor
 * service stand-in runs on a free loopback port, unless rn.encryptor=off (then nothing answers there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DefaultApplication.class)
public class ReactHost {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*?)\\)\\s*(;|$)");
    /** A call is over when it has returned and nothing has come for this long. */
    private static final long QUIET_MILLIS = 5000;

    public static void main(String[] args) {
        // the test below runs in Robolectric's class loader: hand the calls on as a property
        System.setProperty("rn.calls", String.join(" ", args));
        AppLauncher.run(ReactHost.class);
    }

    @Test
    public void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Engine.setEnvironment(Engine.ENVIRONMENT.custom);
        Engine.setLink("http://127.0.0.1:8080/mspay-web-epcs/redirect.html",
                "http://127.0.0.1:8080/mspay-web-epcs/newchannel/SDER");
        if (!System.getProperty("rn.gascard", "").isEmpty()) {
            installGasCardReader(app, System.getProperty("rn.gascard").split(","));
        }
        ReactApplicationContext context = new ReactApplicationContext(app);
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage reactPackage : List.of(new XPPayApiPackage(), new RCTUnionpayPackage(), new BlueToothPackage())) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        System.out.println("modules: " + modules.keySet());
        ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor();
        Matcher call = CALL.matcher(System.getProperty("rn.calls"));
        while (call.find()) {
            System.out.println("> " + call.group(1) + "." + call.group(2) + "(" + call.group(3) + ")");
            NativeModule module = modules.get(call.group(1));
            JSONArray jsArgs = new JSONArray("[" + call.group(3) + "]");
            Method method = reactMethod(module, call.group(2), jsArgs.length());
            Object[] args = new Object[jsArgs.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = fromJs(jsArgs.get(i), method.getParameterTypes()[i]);
            }
            Future<?> done = nativeModulesThread.submit(() -> method.invoke(module, args));
            settle(app, context, done);
            done.get();
        }
        nativeModulesThread.shutdown();
    }

    /** The device and service a gas card job reaches: a reader in range with the card in it, and the encryptor. */
    private static void installGasCardReader(Application app, String[] card) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new BleCardReader("00:11:22:33:44:55").insert(new SimulatedGasCard(card[0], card[1], Integer.parseInt(card[2])));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        boolean encryptorOn = !"off".equals(System.getProperty("rn.encryptor"));
        if (encryptorOn) {
            EncryptorService.start(port);
        }
        System.setProperty("xf.encryptor.base", "http://127.0.0.1:" + port);
        System.out.println("gas card " + String.join(",", card) + " in reader 00:11:22:33:44:55, encryptor at http://127.0.0.1:"
                + port + (encryptorOn ? "" : " (off)"));
    }

    private static Method reactMethod(NativeModule module, String name, int argCount) {
        for (Method method : module.getClass().getMethods()) {
            if (method.isAnnotationPresent(ReactMethod.class) && method.getName().equals(name)
                    && method.getParameterCount() == argCount) {
                return method;
            }
        }
        throw new IllegalArgumentException(module.getName() + " has no @ReactMethod " + name + "/" + argCount);
    }

    private static Object fromJs(Object value, Class<?> type) {
        if (type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class) {
            return ((Number) value).doubleValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Runs the main thread, its clock 50 ms on each turn (a reader advertises every 100 ms), opens the
     * activities started and prints the events, until all is quiet.
     */
    private static void settle(Application app, ReactContext context, Future<?> call) throws Exception {
        boolean emitted = false;
        long lastNews = System.currentTimeMillis();
        while (!call.isDone() || System.currentTimeMillis() - lastNews < QUIET_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                open(started);
                lastNews = System.currentTimeMillis();
            }
            ReactContext.Event event = context.getEmittedEvents().poll(50, MILLISECONDS);
            if (event != null) {
                System.out.println("event " + event);
                emitted = true;
                lastNews = System.currentTimeMillis();
            }
        }
        if (!emitted) {
            System.out.println("no event");
        }
    }

    private static void open(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            // a system screen, such as the enable-Bluetooth request: not in this app
            System.out.println("started " + intent.getAction());
            return;
        }
        System.out.println("started " + intent.getComponent().getClassName()
                + " " + new ArrayList<>(intent.getExtras().keySet()));
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        WebView payView = activity.findViewById(R.id.pay_view);
        if (payView != null) {
            PayPage.open((JsInterface) shadowOf(payView).getJavascriptInterface(XiaoPuPayActivity.JS_NAME));
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " finished" : " shown"));
    }
}
