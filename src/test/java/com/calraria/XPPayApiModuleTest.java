/*
 * Checks that XPPayApiModule.doPay starts XiaoPuPayActivity and that no event is emitted until the
 * page calls back. It then checks that JsInterface.paySuccessCallBack results reach the context as
 * onPayFinish events. A parsed "00" result gives code 0, with the plain text URL-decoded. A reply
 * that can't be parsed gives code 1, with "fail" and empty Plain and Signature. Engine is pointed
 * at loopback links before the module is made.
 */
package com.calraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.com.raldato.spdbpay.Engine;
import cn.com.raldato.spdbpay.JsInterface;
import cn.com.raldato.spdbpay.R;
import cn.com.raldato.spdbpay.XiaoPuPayActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XPPayApiModuleTest {

    @Test
    public void doPayOpensThePayScreenAndAPaidResultComesBackAsOnPayFinish() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Engine.initEnvironment(app, false, null);
        Engine.setEnvironment(Engine.ENVIRONMENT.custom);
        Engine.setLink("http://127.0.0.1:8080/redirect.html", "http://127.0.0.1:8080/newchannel/SDER");
        ReactApplicationContext context = new ReactApplicationContext(app);
        // The package's list has the XPPayApi module first.
        XPPayApiModule module = (XPPayApiModule) new XPPayApiPackage().createNativeModules(context).get(0);
        assertEquals("XPPayApi", module.getName());

        // "order%3D1" arrives in the event decoded as "order=1".
        module.doPay("order%3D1", "c2ln");
        Intent started = null;
        // The activity may be started from another thread, so the loop polls up to 600 × 50 ms =
        // 30 s and runs the main looper each turn.
        for (int i = 0; i < 600 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(XiaoPuPayActivity.class.getName(), started.getComponent().getClassName());
        Activity payScreen = Robolectric.buildActivity(XiaoPuPayActivity.class, started).setup().get();
        // Opening the pay screen alone emits nothing.
        assertNull(context.getEmittedEvents().poll());

        WebView webView = payScreen.findViewById(R.id.pay_view);
        JsInterface page = (JsInterface) shadowOf(webView).getJavascriptInterface(XiaoPuPayActivity.JS_NAME);
        page.paySuccessCallBack(
                "{\"callBack\":\"done\",\"params\":{\"Plain\":\"order=1\",\"Signature\":\"c2ln\",\"PayResult\":\"00\"}}");
        ReactContext.Event event = context.getEmittedEvents().poll();
        assertEquals("onPayFinish", event.name);
        assertEquals("{\"code\":0,\"msg\":\"支付成功\",\"data\":"
                + "{\"payResultStr\":\"00\",\"Plain\":\"order=1\",\"Signature\":\"c2ln\"}}", event.data.toString());
        // One callback gives exactly one event.
        assertNull(context.getEmittedEvents().poll());

        // a result the SDK can't read reaches the callback as "fail"
        page.paySuccessCallBack("{\"callBack\":\"done\",\"params\":");
        assertEquals("{\"code\":1,\"msg\":\"支付失败\",\"data\":"
                + "{\"payResultStr\":\"fail\",\"Plain\":\"\",\"Signature\":\"\"}}",
                context.getEmittedEvents().poll().data.toString());
    }
}
