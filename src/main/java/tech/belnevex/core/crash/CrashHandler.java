package tech.belnevex.core.crash;

import android.content.Context;
import android.os.Looper;

/**
 * Crash guard. An uncaught exception on another thread ends only that thread. One on the main
 * thread puts the main thread into safe mode: it runs its message loop again and catches each
 * later exception there, so the app keeps running. Either way the callback hears of it.
 */
public final class CrashHandler {

    private static CrashCallback callback;

    private CrashHandler() {
    }

    public static synchronized void install(Context context, final CrashCallback crashCallback) {
        if (callback != null) {
            return;
        }
        callback = crashCallback;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if (thread != Looper.getMainLooper().getThread()) {
                    callback.onUncaughtExceptionHappened(thread, throwable);
                    return;
                }
                callback.onEnterSafeMode();
                report(throwable);
                while (true) {
                    try {
                        Looper.loop();
                    } catch (Throwable e) {
                        report(e);
                    }
                }
            }
        });
    }

    private static void report(Throwable throwable) {
        for (StackTraceElement element : throwable.getStackTrace()) {
            // every Activity lifecycle call goes through Instrumentation.callActivityOn...
            if ("android.app.Instrumentation".equals(element.getClassName())) {
                callback.onMayBeBlackScreen(throwable);
                return;
            }
        }
        callback.onBandageExceptionHappened(throwable);
    }
}
