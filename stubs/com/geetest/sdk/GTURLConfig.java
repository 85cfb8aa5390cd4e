// Stand-in for the GeeTest captcha SDK's address settings (GeeTest's SDK is not served; see
// GT3GeetestUtils): the captcha service's get, ajax and static page addresses for one verification.
package com.geetest.sdk;

public class GTURLConfig {

    String get;
    String ajax;
    String staticUrl;

    public void setGet(String get) {
        this.get = get;
    }

    public void setAjax(String ajax) {
        this.ajax = ajax;
    }

    public void setStaticUrl(String staticUrl) {
        this.staticUrl = staticUrl;
    }
}
