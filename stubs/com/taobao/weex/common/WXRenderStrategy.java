// Stand-in for Weex's render strategy (Weex, a renderer, is not served; see WXSDKInstance).
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
