// Stand-in for Weex's render container (Weex, a renderer, is not served; see WXSDKInstance):
// the view group a page's view is put into.
package com.taobao.weex;

import android.content.Context;
import android.widget.FrameLayout;

public class RenderContainer extends FrameLayout {

    public RenderContainer(Context context) {
        super(context);
    }
}
