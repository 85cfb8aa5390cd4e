package tech.belnevex.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import worker.ServiceWorker;

/**
 * Keeps AppManagerDelegate's Activity stack in step with the Activities the app creates and
 * destroys. The stack needs no worker: the one Engine hands over is not kept.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public LifecycleCallbacks(ServiceWorker serviceWorker) {
    }

    public void setServiceWorker(ServiceWorker serviceWorker) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppManagerDelegate.getInstance().addActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppManagerDelegate.getInstance().removeActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
