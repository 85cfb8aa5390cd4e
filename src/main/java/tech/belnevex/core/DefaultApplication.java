/*
 * Initializes both engines when the process starts and shrinks Glide's in-memory image cache when
 * the system reports memory pressure.
 */
package tech.belnevex.core;

import android.app.Application;

import com.bumptech.glide.Glide;

public class DefaultApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Engine.initEnvironment(this, null);
        cn.com.raldato.spdbpay.Engine.initEnvironment(this, false, null);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // When the UI is hidden the whole cache is cleared, then Glide still trims for the given
        // level.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory();
        }
        Glide.get(this).onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }
}
