// Stand-in for Weex's module base class (Weex is not served; see WXSDKEngine): a module is made
// per page instance when the page first calls it, and hears the page's activity lifecycle.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }
}
