package tech.belnevex.core.event;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.ContextPool;
import tech.belnevex.core.Router;
import tech.belnevex.core.utils.MADPLogger;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

/**
 * Turns the worker's events into screens. Events arrive on the worker thread and are handled on
 * the main thread, where ContextPool and the Activities live: "open" puts the stage's context
 * into ContextPool and has the Router open the module's screen with the extras __ContextID,
 * __Path and __Name; "close" finishes the screen of a context; "shutdown" finishes them all.
 */
public final class EventDispatcher {

    private static final EventDispatcher instance = new EventDispatcher();

    private volatile int eventCount;
    private Handler mainHandler;

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void init() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public void dispatch(Application app, ServiceWorker serviceWorker, final Event event, Environ env) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handle(event);
            }
        });
    }

    private void handle(Event event) {
        String command = event.getCommand();
        if ("open".equals(command)) {
            String contextID = UUID.randomUUID().toString();
            ContextPool.sharedPool().put(contextID, event.getContext());
            Bundle extras = new Bundle();
            extras.putString("__ContextID", contextID);
            extras.putString("__Path", event.getPath());
            extras.putString("__Name", event.getName());
            if (!Router.sharedRouter().open(event.getModule(), extras)) {
                ContextPool.sharedPool().release(contextID);
            }
        } else if ("close".equals(command)) {
            for (Map.Entry<String, ContextPool.MADContext> entry : ContextPool.sharedPool().getPools().entrySet()) {
                ContextPool.MADContext context = entry.getValue();
                if (context.rawContext == event.getContext()) {
                    Activity activity = context.mActivity == null ? null : context.mActivity.get();
                    if (activity != null) {
                        activity.finish();
                    } else {
                        ContextPool.sharedPool().release(entry.getKey());
                    }
                    return;
                }
            }
        } else if ("shutdown".equals(command)) {
            AppManagerDelegate.getInstance().finishAllActivity();
        } else {
            MADPLogger.e("EventDispatcher::unknown command " + command);
        }
    }
}
