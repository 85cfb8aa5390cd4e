package tech.belnevex.core.weexsupport;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;

import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.component.PFPassGuardEditComponent;
import tech.belnevex.core.weexsupport.module.ContextModule;
import tech.belnevex.core.weexsupport.module.RunningEnvCheckModule;
import tech.belnevex.core.weexsupport.module.WXDeviceInfoModule;
import tech.belnevex.core.weexsupport.module.WXGeeTestModule;
import tech.belnevex.core.weexsupport.module.WXScreenMetricsModule;

/**
 * Brings up Weex for the containers and registers the pages' modules. A module's name is its class
 * name without "WX" and "Module", starting in lower case; the web bridge's name "context" for
 * ContextModule is one of them.
 */
public final class WeexSupport {

    private static WeexSupport instance;

    private final Application app;

    private WeexSupport(Application app) {
        this.app = app;
    }

    public static synchronized WeexSupport getInstance(Application app) {
        if (instance == null || instance.app != app) {
            instance = new WeexSupport(app);
        }
        return instance;
    }

    public void init() {
        WXSDKEngine.initialize(app);
        WXSDKEngine.registerModule("context", ContextModule.class);
        WXSDKEngine.registerModule("runningEnvCheck", RunningEnvCheckModule.class);
        WXSDKEngine.registerModule("deviceInfo", WXDeviceInfoModule.class);
        WXSDKEngine.registerModule("geeTest", WXGeeTestModule.class);
        WXSDKEngine.registerModule("screenMetrics", WXScreenMetricsModule.class);
        WXSDKEngine.registerComponent("PFPassGuardEdit", PFPassGuardEditComponent.class);
        MADPLogger.d("WeexSupport::init::initialized:" + WXSDKEngine.isInitialized());
    }
}
