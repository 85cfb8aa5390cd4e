// Stand-in for Weex's nested page container (Weex, a renderer, is not served; see WXSDKInstance).
package com.taobao.weex.ui.component;

public interface NestedContainer {
}
