// Stand-in for Weex's native component base (Weex, a renderer with a JS runtime, is not served).
// A page instance makes a registered component (WXSDKInstance.createComponent): the host view
// from initComponentHostView, then the page's events (addEvent), then its attrs (bindData). A prop
// is set by name through the component's @WXComponentProp setter (setProperty), its value turned
// into the setter's type, as the JS runtime does. The page instance passes on the activity's
// resume and stop.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class WXComponent<T extends View> {

    private final WXSDKInstance instance;
    private final BasicComponentData data;
    private T hostView;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this.instance = instance;
        this.data = basicComponentData;
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    /** Makes the host view; the page instance calls it once, before the events and attrs. */
    public void createView() {
        hostView = initComponentHostView(getContext());
    }

    /** Applies the component's attrs, each through setProperty. */
    public void bindData(WXComponent component) {
        Map<String, Object> attrs = component.getAttrs();
        for (String key : attrs.keySet()) {
            setProperty(key, attrs.get(key));
        }
    }

    /** Calls the @WXComponentProp setter of that name; false when the component has none. */
    public boolean setProperty(String key, Object param) {
        for (Method method : getClass().getMethods()) {
            WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
            if (prop != null && prop.name().equals(key) && method.getParameterTypes().length == 1) {
                try {
                    method.invoke(this, toType(method.getParameterTypes()[0], param));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("prop " + key, e);
                }
                return true;
            }
        }
        return false;
    }

    private static Object toType(Class<?> type, Object value) {
        if (type == boolean.class) {
            return value instanceof Boolean ? value : Boolean.parseBoolean(String.valueOf(value));
        }
        if (type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
        }
        return value == null ? null : String.valueOf(value);
    }

    public void addEvent(String type) {
    }

    public T getHostView() {
        return hostView;
    }

    public Map<String, Object> getStyles() {
        return data.styles;
    }

    public Map<String, Object> getAttrs() {
        return data.attrs;
    }

    public String getRef() {
        return data.ref;
    }

    public WXSDKInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public void onActivityResume() {
    }

    public void onActivityStop() {
    }
}
