/*
 * Beeper entry point exposed to WebView JavaScript; it stores a Context, and beep returns without
 * doing anything.
 */
package com.ixreno.basewin.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.ixreno.basewin.base.application.BaseService;

/******************************************
 * BeeperBinder - Beeper 的 Binder 实现类
 * 
 ******************************************/
public class BeeperBinder extends BaseService {

    /**
     * BeeperBinder 构造函数
     *
     * @param context 上下文对象
     */
    public BeeperBinder(Context context) {
        // BaseService declares no constructor, so this reaches its implicit no-argument one.
        super();
        
        // Keeps whatever context the caller passes; ServiceManager passes its own androidContext,
        // which is null if init has not run.
        this.androidContext = context;
    }

    /**
     * 蜂鸣（空实现）
     */
    @JavascriptInterface
    public void beep(int frequency, int intervalMs, int times) throws Exception{
    	
    };
}
