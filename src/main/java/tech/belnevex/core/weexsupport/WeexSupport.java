package tech.belnevex.core.weexsupport;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;

import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.component.PFPassGuardEditComponent;

/**
 * Brings up Weex for the containers.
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
        WXSDKEngine.registerComponent("PFPassGuardEdit", PFPassGuardEditComponent.class);
        MADPLogger.d("WeexSupport::init::initialized:" + WXSDKEngine.isInitialized());
    }
}
