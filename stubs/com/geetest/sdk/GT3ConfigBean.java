// Stand-in for the GeeTest captcha SDK's settings of one verification (see GT3GeetestUtils). Its
// dialog shows at once and asks no captcha service, so the pattern, debug flag, language, timeouts
// and addresses are taken and not used.
package com.geetest.sdk;

import org.json.JSONObject;

public class GT3ConfigBean {

    boolean canceledOnTouchOutside = true;
    GT3Listener listener;
    JSONObject api1Json;

    public void setPattern(int pattern) {
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setDebug(boolean debug) {
    }

    public void setLang(String lang) {
    }

    public void setTimeout(int timeout) {
    }

    public void setWebviewTimeout(int webviewTimeout) {
    }

    public void setGturlConfig(GTURLConfig gturlConfig) {
    }

    public void setListener(GT3Listener listener) {
        this.listener = listener;
    }

    public void setApi1Json(JSONObject api1Json) {
        this.api1Json = api1Json;
    }
}
