package cn.com.raldato.spdbpay;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** serialJob runs jobs one after another on one background thread; uiJob runs a job on the main thread. */
class JobScheduler {
    private static final JobScheduler INSTANCE = new JobScheduler();

    private final ExecutorService serial = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "spdbpay-serial");
        thread.setDaemon(true);
        return thread;
    });

    static JobScheduler get() {
        return INSTANCE;
    }

    void serialJob(Runnable job) {
        serial.execute(job);
    }

    void uiJob(Runnable job) {
        new Handler(Looper.getMainLooper()).post(job);
    }
}
