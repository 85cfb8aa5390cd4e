/*
 * Passes the intent that launched this activity to WeChatModule.handleIntent, then finishes at
 * once without showing any UI.
 */
package com.calraria.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.theweflex.react.WeChatModule;

public class WXPayEntryActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        WeChatModule.handleIntent(getIntent());
        this.finish();
    }
}
