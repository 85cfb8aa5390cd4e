package tech.belnevex.core.utils.detection;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks of the environment the app runs in: hook frameworks loaded into the process and signs of
 * an emulator.
 */
public final class RunningEnvCheckUtil {

    private static final String XPOSED_BRIDGE = "de.robv.android.xposed.XposedBridge";
    private static final String[] EMULATOR_FILES = {"/dev/qemu_pipe", "/dev/socket/qemud", "/dev/goldfish_pipe",
            "/system/lib/libc_malloc_debug_qemu.so", "/system/bin/qemu-props"};

    private RunningEnvCheckUtil() {
    }

    /** Whether Xposed is in the process. */
    public static boolean checkIsXposedExist() {
        return checkIsHookFrameworkExist(XPOSED_BRIDGE);
    }

    /**
     * Whether the hook framework of that name is in the process: a class of that name loads, a
     * frame of the current stack belongs to it, or a library mapped into the process bears the name.
     */
    public static boolean checkIsHookFrameworkExist(String hookFramework) {
        if (hookFramework == null || hookFramework.trim().isEmpty()) {
            return false;
        }
        String name = hookFramework.trim();
        try {
            Class.forName(name, false, RunningEnvCheckUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            // not loadable: look further
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().toLowerCase(Locale.ROOT).contains(lowerName)) {
                return true;
            }
        }
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            for (String line; (line = maps.readLine()) != null; ) {
                int path = line.indexOf('/');
                if (path >= 0 && line.substring(path).toLowerCase(Locale.ROOT).contains(lowerName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // no maps to read
        }
        return false;
    }

    /** Whether the device is an emulator; the callback hears its signs when it is one. */
    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        List<String> signs = new ArrayList<>();
        String hardware = lower(Build.HARDWARE);
        if (hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.contains("vbox")) {
            signs.add("hardware=" + Build.HARDWARE);
        }
        String fingerprint = lower(Build.FINGERPRINT);
        if (fingerprint.startsWith("generic") || fingerprint.contains("emulator") || fingerprint.contains("vbox")) {
            signs.add("fingerprint=" + Build.FINGERPRINT);
        }
        String model = lower(Build.MODEL);
        if (model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for")) {
            signs.add("model=" + Build.MODEL);
        }
        String product = lower(Build.PRODUCT);
        if (product.equals("sdk") || product.equals("google_sdk") || product.startsWith("sdk_") || product.contains("vbox")) {
            signs.add("product=" + Build.PRODUCT);
        }
        if (lower(Build.MANUFACTURER).contains("genymotion")) {
            signs.add("manufacturer=" + Build.MANUFACTURER);
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && "android".equals(lower(telephony.getNetworkOperatorName()))) {
            signs.add("operator=" + telephony.getNetworkOperatorName());
        }
        for (String file : EMULATOR_FILES) {
            if (new File(file).exists()) {
                signs.add("file=" + file);
            }
        }
        if (signs.isEmpty()) {
            return false;
        }
        callback.findEmulator(String.join(", ", signs));
        return true;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
