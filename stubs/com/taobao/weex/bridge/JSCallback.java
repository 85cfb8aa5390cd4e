// Stand-in for Weex's callback into the page (see WXSDKEngine.callModuleMethod).
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
