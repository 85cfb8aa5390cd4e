// Stand-in for Weex's colour parsing (Weex is not served): a CSS colour to an Android colour.
package com.taobao.weex.utils;

import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WXResourceUtils {

    private static final Pattern RGB = Pattern.compile(
            "rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)");

    /** "#rgb", "#rrggbb", "#aarrggbb", a colour name, "rgb(r,g,b)" or "rgba(r,g,b,a)"; Integer.MIN_VALUE when absent or unreadable. */
    public static int getColor(String color) {
        String css = color == null ? "" : color.trim().toLowerCase();
        if (css.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        Matcher rgb = RGB.matcher(css);
        if (rgb.matches()) {
            float alpha = rgb.group(4) == null ? 1 : Float.parseFloat(rgb.group(4));
            return Color.argb(Math.round(alpha * 255), Integer.parseInt(rgb.group(1)),
                    Integer.parseInt(rgb.group(2)), Integer.parseInt(rgb.group(3)));
        }
        if (css.matches("#[0-9a-f]{3}")) {
            css = "#" + css.charAt(1) + css.charAt(1) + css.charAt(2) + css.charAt(2) + css.charAt(3) + css.charAt(3);
        }
        try {
            return Color.parseColor(css);
        } catch (IllegalArgumentException e) {
            return Integer.MIN_VALUE;
        }
    }
}
