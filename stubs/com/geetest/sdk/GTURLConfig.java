// Stand-in for the GeeTest captcha SDK's address settings (GeeTest's SDK is not served; see
// GT3GeetestUtils): the captcha service's get, ajax and static page addresses for one verification.
// The stand-in asks no captcha service, so it takes them and uses none.
package com.geetest.sdk;

public class GTURLConfig {

    public void setGet(String get) {
    }

    public void setAjax(String ajax) {
    }

    public void setStaticUrl(String staticUrl) {
    }
}
