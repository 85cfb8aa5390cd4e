// Stand-in for Weex's constant names (Weex is not served): the style names a page's CSS uses.
package com.taobao.weex.common;

public class Constants {

    public interface Name {
        String COLOR = "color";
        String FONT_SIZE = "fontSize";
        String TEXT_ALIGN = "textAlign";
        String PLACEHOLDER_COLOR = "placeholderColor";
    }
}
