package tech.belnevex.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Tasks a container runs later on the main thread (postDelayed), all of which it can drop at
 * once when it is released (removeCallbacksAndMessages(null)).
 */
public class DelayedTaskQueue extends Handler {

    public DelayedTaskQueue() {
        super(Looper.getMainLooper());
    }
}
