/*
 * Exposes the screen's real width and height, as measured by ScreenUtils for this page's context,
 * to Weex JS.
 */
package tech.belnevex.core.weexsupport.module;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import tech.belnevex.core.weexsupport.utils.ScreenUtils;

/**
 * 向JS提供屏幕实际尺寸
 */
public class WXScreenMetricsModule extends WXModule {

    /**
     * 屏幕实际宽度
     */
    @JSMethod(uiThread = false)
    public int getScreenRealWidth() {
        // With uiThread false the method runs off the UI thread, and the int is returned directly
        // to JS.
        return ScreenUtils.getScreenRealWidth(mWXSDKInstance.getContext());
    }

    /**
     * 屏幕实际高度
     */
    @JSMethod(uiThread = false)
    public int getScreenRealHeight() {
        return ScreenUtils.getScreenRealHeight(mWXSDKInstance.getContext());
    }

}
