package tech.belnevex.core.crash;

/**
 * What CrashHandler reports to the app.
 */
public abstract class CrashCallback {

    /** An exception ended a thread other than the main thread; the app goes on. */
    protected abstract void onUncaughtExceptionHappened(Thread thread, Throwable throwable);

    /** An exception on the main thread was caught while in safe mode; the app goes on. */
    protected abstract void onBandageExceptionHappened(Throwable throwable);

    /** The main thread had an uncaught exception and from now on runs its loop under the guard. */
    protected abstract void onEnterSafeMode();

    /** The main thread's exception came out of an Activity's lifecycle, so its screen may stay black. */
    protected abstract void onMayBeBlackScreen(Throwable e);
}
