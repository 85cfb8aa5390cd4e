package tech.belnevex.core.utils;

import android.app.Application;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Sets up what the core's own HTTP requests (CSIIHttpUtils) share: one cookie store, so that a
 * session cookie the server sets on one request goes with the next.
 */
public final class CoreInitializer {

    private CoreInitializer() {
    }

    public static void init(Application app) {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
