package tech.belnevex.core.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The status bar of one Activity: the settings are collected and take effect on init().
 */
public final class StatusBarHelper {

    private static final Map<Activity, StatusBarHelper> helpers = new WeakHashMap<>();

    private final Activity activity;
    private boolean navigationBarEnabled;
    private boolean keyboardEnabled;
    private boolean transparent;
    private Boolean fitsSystemWindows;
    private String statusBarColor;
    private Boolean darkFont;
    private float darkFontAlpha;

    private StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    /** The helper of this Activity, the same one until destroy(). */
    public static synchronized StatusBarHelper with(Activity activity) {
        StatusBarHelper helper = helpers.get(activity);
        if (helper == null) {
            helper = new StatusBarHelper(activity);
            helpers.put(activity, helper);
        }
        return helper;
    }

    /** Whether the navigation bar takes the status bar's colour too. */
    public void navigationBarEnable(boolean enable) {
        navigationBarEnabled = enable;
    }

    /** Whether the window shrinks above the soft keyboard. */
    public void keyboardEnable(boolean enable) {
        keyboardEnabled = enable;
    }

    /** The content draws under a transparent status bar. */
    public void transparentStatusBar() {
        transparent = true;
    }

    /** Whether the content is laid out below the status bar. */
    public void fitsSystemWindows(boolean fits) {
        fitsSystemWindows = fits;
    }

    /** An opaque status bar of this colour ("#RRGGBB" or "#AARRGGBB"). */
    public void statusBarColor(String color) {
        transparent = false;
        statusBarColor = color;
    }

    /** The icons' colour: dark for a dark colour, else light. */
    public void statusBarFontColor(String color) {
        darkFont = ColorUtils.calculateLuminance(Color.parseColor(color)) < 0.5;
    }

    /**
     * Dark or light icons. Before Android 6, which has only light icons, dark ones are stood in
     * for by darkening the bar by alpha (0..1).
     */
    public void statusBarDarkFont(boolean dark, float alpha) {
        darkFont = dark;
        darkFontAlpha = alpha;
    }

    public void init() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        int color = window.getStatusBarColor();
        if (transparent) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            color = Color.TRANSPARENT;
        } else if (statusBarColor != null) {
            flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            color = Color.parseColor(statusBarColor);
        }
        if (darkFont != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = darkFont ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else if (darkFont) {
                color = ColorUtils.blendARGB(color, Color.BLACK, darkFontAlpha);
            }
        }
        decor.setSystemUiVisibility(flags);
        window.setStatusBarColor(color);
        if (navigationBarEnabled) {
            window.setNavigationBarColor(color);
        }
        if (keyboardEnabled) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (fitsSystemWindows != null) {
            activity.findViewById(android.R.id.content).setFitsSystemWindows(fitsSystemWindows);
        }
    }

    /** Forgets this Activity's helper. */
    public void destroy() {
        synchronized (StatusBarHelper.class) {
            helpers.remove(activity);
        }
    }
}
