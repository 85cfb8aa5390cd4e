/*
 * Reads the display's full pixel size through the WindowManager's default display with
 * getRealMetrics, which, unlike getMetrics, keeps the areas taken by system bars; each getter
 * builds a fresh DisplayMetrics on every call, so the values follow rotation.
 */
package tech.belnevex.core.weexsupport.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The screen's real size in pixels, system bars included.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenRealWidth(Context context) {
        return realMetrics(context).widthPixels;
    }

    public static int getScreenRealHeight(Context context) {
        return realMetrics(context).heightPixels;
    }

    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
