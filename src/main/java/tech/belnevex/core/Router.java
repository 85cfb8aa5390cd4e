package tech.belnevex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tech.belnevex.core.utils.MADPLogger;

/**
 * Maps a stage's module name to the Activity that shows it, or to a callback that the host
 * registered for it (Engine.registerModule), and opens it.
 */
public final class Router {

    /** What the host runs instead of an Activity for a module it registered. */
    public interface RouterCallback {
        void run(Context context, Bundle extras);
    }

    private static final Router sharedRouter = new Router();

    private final Map<String, Class<? extends Activity>> activities = new ConcurrentHashMap<>();
    private final Map<String, RouterCallback> callbacks = new ConcurrentHashMap<>();
    private Context context;

    private Router() {
    }

    public static Router sharedRouter() {
        return sharedRouter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void map(String module, Class<? extends Activity> activityClass) {
        callbacks.remove(module);
        activities.put(module, activityClass);
    }

    public void map(String module, RouterCallback callback) {
        activities.remove(module);
        callbacks.put(module, callback);
    }

    /**
     * Starts the Activity mapped to the module with the extras, or runs its callback.
     *
     * @return false when nothing is mapped to the module
     */
    public boolean open(String module, Bundle extras) {
        Class<? extends Activity> activityClass = activities.get(module);
        if (activityClass != null) {
            Intent intent = new Intent(context, activityClass);
            intent.putExtras(extras);
            // the Router holds the application context, which has no task of its own
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        RouterCallback callback = callbacks.get(module);
        if (callback != null) {
            callback.run(context, extras);
            return true;
        }
        MADPLogger.e("Router::open::no route for module " + module);
        return false;
    }
}
