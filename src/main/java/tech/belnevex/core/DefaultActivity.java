/*
 * Sets up a basic screen: on creation it paints the window white, configures a light status bar
 * with dark icons, then starts the engine. The status-bar work comes first so the styling is in
 * place before startup runs. On destroy it releases the status-bar helper kept for this screen.
 */
package tech.belnevex.core;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tech.belnevex.core.statusbar.StatusBarHelper;
import tech.belnevex.core.utils.MADPLogger;

public class DefaultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //白色窗口背景
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        //状态栏处理
        setupStatusBar();

        // Runs each time the Activity is created, including re-creation after a configuration
        // change.
        Engine.startup();
    }

    private void setupStatusBar() {
        StatusBarHelper helper = StatusBarHelper.with(this);
        helper.init();
        helper.statusBarColor("#ffffff");
        helper.fitsSystemWindows(true);
        helper.statusBarDarkFont(true, 0.2f);
        helper.init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MADPLogger.d(getClass().getSimpleName(), "DefaultActivity 被销毁了");
        StatusBarHelper.with(this).destroy();
    }
}
