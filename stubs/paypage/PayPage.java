package paypage;

import cn.com.raldato.spdbpay.JsInterface;

/**
 * Stand-in for the bank's pay page, the page that the pay server sends into XiaoPuPayActivity's
 * WebView. It is a billing service and is not rebuilt. The page's JavaScript can't run here
 * (Robolectric's WebView runs none), so open plays its part on the JsInterface that the activity
 * registered: the page answers unpaid, that is, it closes the container. Only code among the
 * tests makes it pay, through JsInterface.paySuccessCallBack.
 */
public final class PayPage {
    private PayPage() {
    }

    public static void open(JsInterface page) {
        page.closeWebContainer("{\"callBack\":\"onCloseWebContainer\"}");
    }
}
