// Stand-in for the GeeTest captcha SDK's error (see GT3GeetestUtils): a code and a description,
// which may be JSON text with "error_msg".
package com.geetest.sdk;

public class GT3ErrorBean {

    public String errorCode;
    public String errorDesc;

    public GT3ErrorBean(String errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    @Override
    public String toString() {
        return "GT3ErrorBean{errorCode=" + errorCode + ", errorDesc=" + errorDesc + "}";
    }
}
