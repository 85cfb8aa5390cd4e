// Stand-in for the GeeTest captcha SDK's settings of one verification (see GT3GeetestUtils).
package com.geetest.sdk;

import org.json.JSONObject;

public class GT3ConfigBean {

    int pattern;
    boolean canceledOnTouchOutside = true;
    boolean debug;
    String lang;
    int timeout = 10000;
    int webviewTimeout = 8000;
    GTURLConfig gturlConfig;
    GT3Listener listener;
    JSONObject api1Json;

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setWebviewTimeout(int webviewTimeout) {
        this.webviewTimeout = webviewTimeout;
    }

    public void setGturlConfig(GTURLConfig gturlConfig) {
        this.gturlConfig = gturlConfig;
    }

    public void setListener(GT3Listener listener) {
        this.listener = listener;
    }

    public void setApi1Json(JSONObject api1Json) {
        this.api1Json = api1Json;
    }
}
