// Stand-in for Weex's style reading (Weex is not served): the text styles of a component's CSS.
package com.taobao.weex.dom;

import android.content.res.Resources;

import com.taobao.weex.common.Constants;

import java.util.Map;

public class WXStyle {

    /** The font size a page gets when its style names none, in the page's viewport units. */
    private static final int DEFAULT_FONT_SIZE = 32;

    /** The fontSize style (a number, "32" or "32px", in viewport units) in the screen's pixels. */
    public static int getFontSize(Map<String, Object> style, int viewPortWidth) {
        Object value = style == null ? null : style.get(Constants.Name.FONT_SIZE);
        float size = DEFAULT_FONT_SIZE;
        if (value != null) {
            try {
                size = Float.parseFloat(value.toString().replace("px", "").trim());
            } catch (NumberFormatException e) {
                size = DEFAULT_FONT_SIZE;
            }
        }
        return Math.round(size * Resources.getSystem().getDisplayMetrics().widthPixels / viewPortWidth);
    }

    /** The color style as given, or "" when there is none. */
    public static String getTextColor(Map<String, Object> style) {
        Object value = style == null ? null : style.get(Constants.Name.COLOR);
        return value == null ? "" : value.toString();
    }
}
