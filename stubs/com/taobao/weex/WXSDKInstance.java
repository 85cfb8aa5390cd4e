// Stand-in for Weex's page instance (Weex, a renderer with a JS runtime, is not served). It does
// not run the bundle's script: renderByUrl reads the bundle at the URL (file:///android_asset/...,
// or a file: or http(s): URL; a relative file: path starts at the working directory) on a
// background thread and gives the listener a plain view showing its text, or reports
// wx_create_instance_error when it can't be read. The page's modules (made on first call, see
// WXSDKEngine) hear the activity's create and destroy. A registered component is made on the page
// by createComponent (the JS runtime's part) and hears the activity's resume and stop; the events
// it fires to the page are kept, in order, in getFiredEvents().
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.NestedContainer;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class WXSDKInstance {

    public interface NestedInstanceInterceptor {
        void onCreateNestInstance(WXSDKInstance instance, NestedContainer container);
    }

    /** An event a component fired to the page. */
    public static final class Event {
        public final String ref;
        public final String type;
        public final Map<String, Object> data;

        Event(String ref, String type, Map<String, Object> data) {
            this.ref = ref;
            this.type = type;
            this.data = data;
        }
    }

    private static final String ASSET_PREFIX = "file:///android_asset/";
    /** The width a page lays itself out in (Weex's default viewport), whatever the screen's width. */
    private static final int VIEWPORT_WIDTH = 750;

    private final Context context;
    private final Map<String, WXModule> modules = new ConcurrentHashMap<>();
    private final Map<String, WXComponent> components = new ConcurrentHashMap<>();
    private final BlockingQueue<Event> firedEvents = new LinkedBlockingQueue<>();
    private RenderContainer renderContainer;
    private volatile IWXRenderListener renderListener;
    private volatile boolean destroyed;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setRenderContainer(RenderContainer container) {
        renderContainer = container;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    /** The stand-in makes no nested pages. */
    public void setNestedInstanceInterceptor(NestedInstanceInterceptor interceptor) {
    }

    /** The stand-in reads the bundle at the URL that renderByUrl is given. */
    public void setBundleUrl(String url) {
    }

    /** The stand-in keeps no record of component performance. */
    public void setTrackComponent(boolean track) {
    }

    public void renderByUrl(String pageName, final String url, Map<String, Object> options, String jsonInitData,
                            WXRenderStrategy strategy) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String text = read(url);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            showPage(text);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            IWXRenderListener listener = renderListener;
                            if (!destroyed && listener != null) {
                                listener.onException(WXSDKInstance.this, "wx_create_instance_error",
                                        "wx_create_instance_error: " + url + ": " + e);
                            }
                        }
                    });
                }
            }
        }, "weex-render").start();
    }

    private void showPage(String text) {
        IWXRenderListener listener = renderListener;
        if (destroyed || listener == null) {
            return;
        }
        TextView view = new TextView(context);
        view.setText(text);
        if (renderContainer != null) {
            renderContainer.addView(view);
        }
        listener.onViewCreated(this, view);
        listener.onRenderSuccess(this, view.getWidth(), view.getHeight());
    }

    private String read(String url) throws Exception {
        try (InputStream input = url.startsWith(ASSET_PREFIX) ? context.getAssets().open(url.substring(ASSET_PREFIX.length()))
                : new URL(url).openStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page's module object of that registered name, made on first use. */
    WXModule module(String name) throws Exception {
        WXModule module = modules.get(name);
        if (module == null) {
            Class<? extends WXModule> moduleClass = WXSDKEngine.getModuleClass(name);
            if (moduleClass == null) {
                throw new ClassNotFoundException("no module " + name);
            }
            module = moduleClass.getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = this;
            modules.put(name, module);
        }
        return module;
    }

    /**
     * Makes the page's component of the registered type (see WXSDKEngine.registerComponent): its
     * host view, put into the render container, then its events and then its attrs.
     */
    public WXComponent createComponent(BasicComponentData data) throws Exception {
        Class<?> componentClass = WXSDKEngine.getComponentClass(data.type);
        if (componentClass == null) {
            throw new ClassNotFoundException("no component " + data.type);
        }
        WXComponent component = (WXComponent) componentClass
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(this, null, data);
        component.createView();
        if (renderContainer != null) {
            renderContainer.addView(component.getHostView());
        }
        for (String event : data.events) {
            component.addEvent(event);
        }
        component.bindData(component);
        components.put(data.ref, component);
        return component;
    }

    public WXComponent getComponent(String ref) {
        return components.get(ref);
    }

    public int getInstanceViewPortWidth() {
        return VIEWPORT_WIDTH;
    }

    public void fireEvent(String ref, String type, Map<String, Object> data) {
        firedEvents.add(new Event(ref, type, data));
    }

    public BlockingQueue<Event> getFiredEvents() {
        return firedEvents;
    }

    public void onActivityCreate() {
        for (WXModule module : modules.values()) {
            module.onActivityCreate();
        }
    }

    public void onActivityResume() {
        for (WXComponent component : components.values()) {
            component.onActivityResume();
        }
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
        for (WXComponent component : components.values()) {
            component.onActivityStop();
        }
    }

    public void onActivityDestroy() {
        for (WXModule module : modules.values()) {
            module.onActivityDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The stand-in runs no page script, so no page takes the back key. */
    public boolean onBackPressed() {
        return false;
    }

    public void destroy() {
        destroyed = true;
        modules.clear();
        components.clear();
    }
}
