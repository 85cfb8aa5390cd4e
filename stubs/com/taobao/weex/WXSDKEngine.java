// Stand-in for Weex's engine (Weex, a renderer with a JS runtime, is not served). It records
// initialisation and the registered modules and components, so that they can be looked up by
// name, and calls a module's or a page's component's @JSMethod by name on a page instance as the
// JS runtime would.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKEngine {

    private static final Map<String, Class<? extends WXModule>> MODULES = new ConcurrentHashMap<>();
    private static final Map<String, Class<?>> COMPONENTS = new ConcurrentHashMap<>();
    private static volatile Application application;

    public static void initialize(Application app) {
        application = app;
    }

    public static boolean isInitialized() {
        return application != null;
    }

    public static boolean registerModule(String name, Class<? extends WXModule> moduleClass) {
        MODULES.put(name, moduleClass);
        return true;
    }

    public static boolean registerComponent(String type, Class<?> componentClass) {
        COMPONENTS.put(type, componentClass);
        return true;
    }

    public static Class<? extends WXModule> getModuleClass(String name) {
        return MODULES.get(name);
    }

    public static Class<?> getComponentClass(String type) {
        return COMPONENTS.get(type);
    }

    /** Calls the module's @JSMethod of that name and argument count on the instance's module object. */
    public static Object callModuleMethod(WXSDKInstance instance, String module, String method, Object... args) throws Exception {
        return callJSMethod(instance.module(module), module, method, args);
    }

    /** Calls the @JSMethod of that name and argument count on the instance's component of that ref. */
    public static Object callComponentMethod(WXSDKInstance instance, String ref, String method, Object... args) throws Exception {
        return callJSMethod(instance.getComponent(ref), ref, method, args);
    }

    private static Object callJSMethod(Object target, String name, String method, Object... args) throws Exception {
        if (target != null) {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.isAnnotationPresent(JSMethod.class) && m.getParameterTypes().length == args.length) {
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }
}
