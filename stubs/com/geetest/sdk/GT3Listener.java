// Stand-in for the GeeTest captcha SDK's listener (see GT3GeetestUtils): what the app hears of one
// verification in the custom flow.
package com.geetest.sdk;

public abstract class GT3Listener {

    /** The api1 parameters the dialog works from, as JSON text. */
    public abstract void onApi1Result(String result);

    /** The dialog shows; duration: milliseconds since getGeetest. */
    public abstract void onDialogReady(String duration);

    /** The user passed the captcha: JSON with geetest_challenge, geetest_validate, geetest_seccode. */
    public abstract void onDialogResult(String result);

    public abstract void onApi2Result(String result);

    public abstract void onStatistics(String result);

    /** The user closed the dialog. */
    public abstract void onClosed(int num);

    public abstract void onSuccess(String result);

    public abstract void onFailed(GT3ErrorBean errorBean);

    /** The custom flow starts: the app sets its api1 JSON and calls getGeetest. */
    public abstract void onButtonClick();
}
