/*
 * Reports device details to WebView JavaScript: the Android build serial, the reader firmware
 * version read through BLEReader, and the SDK version constant held by ServiceManager.
 */
package com.ixreno.basewin.services;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.ixreno.basewin.base.application.BaseService;
import com.ixreno.pos.sdk.blereader.BLEReader;

/******************************************
 * DeviceInfoBinder - 获取设备信息的 Binder 实现类
 * 
 ******************************************/
public class DeviceInfoBinder extends BaseService {
	
    /**
     * DeviceInfoBinder 构造函数
     *
     * @param context 上下文对象
     */
    public DeviceInfoBinder(Context context) {

        // The implicit super() call runs before this assignment.
        this.androidContext = context;
    }

    /**
     * 获取设备SN
     *
     * @return 终端的SN号
     */
    @JavascriptInterface
    public String getSN() throws Exception {
        return Build.SERIAL;
    }

    /**
     * 获取sp版本号
     *
     * @return SP 版本号
     */
    @JavascriptInterface
    public String getSPVerson() throws Exception {
    	// A positive version becomes its decimal string, so 105 gives "105". Zero or a negative
    	// value gives an empty string.
    	int version = BLEReader.getInstance().getFirmwareVersion();
    	
    	String spversion = "";
    	if(version>0){
    		spversion += version;	
    	}
    	
        return spversion;
    }
    
    /**
     * 获取SDK版本号
     *
     * @return SDK版本号
     */
    @JavascriptInterface
    public String getSDKVersion() throws Exception {
        // Returns the constant defined in ServiceManager, so both classes always report the same
        // value.
        return ServiceManager.SDK_VERSION;
    }
}
