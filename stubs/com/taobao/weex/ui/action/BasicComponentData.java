// Stand-in for what Weex's JS runtime gives to make a component (Weex is not served; see
// WXSDKInstance.createComponent): its ref, its registered type, its styles, attrs and events.
package com.taobao.weex.ui.action;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BasicComponentData {

    public final String ref;
    public final String type;
    public final Map<String, Object> styles;
    public final Map<String, Object> attrs;
    public final Set<String> events;

    public BasicComponentData(String ref, String type, Map<String, Object> styles, Map<String, Object> attrs,
                              Collection<String> events) {
        this.ref = ref;
        this.type = type;
        this.styles = new HashMap<>(styles);
        this.attrs = new HashMap<>(attrs);
        this.events = new LinkedHashSet<>(events);
    }
}
