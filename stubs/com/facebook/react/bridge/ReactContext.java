package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for React Native's ReactContext (the host, React Native, can't run here): a Context
 * through which native code reaches JavaScript. The only JavaScript module the tree asks for is
 * DeviceEventManagerModule.RCTDeviceEventEmitter; what is emitted through it is kept, in order,
 * for the host (or a test) to read back from getEmittedEvents(), where no JavaScript runs.
 */
public class ReactContext extends ContextWrapper {
    private final BlockingQueue<Event> emittedEvents = new LinkedBlockingQueue<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (eventName, data) -> emittedEvents.add(new Event(eventName, data));

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }

    /** Events emitted so far and not yet taken; emit may be called from any thread. */
    public BlockingQueue<Event> getEmittedEvents() {
        return emittedEvents;
    }

    /** One RCTDeviceEventEmitter.emit: the event's name and its data (a WritableMap, or null). */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }
}
