package com.ixreno.basewin.services;

import android.app.Application;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.ixreno.basewin.base.application.BaseService;
import com.ixreno.pos.sdk.blereader.BLEReader;

/******************************************
 * ServiceManager - Manager 建立类
 * 
 ******************************************/
public class ServiceManager extends BaseService {
    /**
     * 日志标签
     */
    private static final String TAG = "ServiceManager";

    /**
     * SDK包版本号
     */
    public static final String SDK_VERSION = "1.0.10.20210207.1";

    /**
     * SP版本号
     */
    public static final String SP_VERSION = "";

    /**
     * 获取设备信息的类
     */
    private DeviceInfoBinder deviceinfo = null;

    /**
     * 获取设备Beeper的类
     */
    private BeeperBinder beep = null;

    /**
     * 获取CPU卡的类
     */
    private CardBinder card = null;

    /**
     * The lazy getInstence is not synchronized, so calls from two threads at once could create two
     * instances.
     */
    private static ServiceManager instence = null;

    /**
     * 获取 ServiceManager 单例
     *
     */
    @JavascriptInterface
    public static ServiceManager getInstence() {
        if (instence == null)
            instence = new ServiceManager();

        return instence;
    }

    /**
     * init must be called before the first get* call, because each binder copies androidContext
     * when it is built and keeps that value afterwards.
     * It also hands the application to BLEReader, which scans, connects and talks to the reader with it.
     */
    @JavascriptInterface
    public void init(Context context) {
        this.androidContext = context;
        BLEReader.getInstance().setApplication((Application) context.getApplicationContext());
    }

    /**
     * 获取beeper的实现类代理
     *
     * @return Beeper操作的 Service
     */
    @JavascriptInterface
    public BeeperBinder getBeeper() throws Exception {
        // Each binder is created once and then reused, so a later init does not change the context
        // of an existing binder.
        if (beep != null) {
            return beep;
        }
        beep = new BeeperBinder(androidContext);
        return beep;
    }

    /**
     * 获取卡片的实现类代理
     *
     * @return Card操作的 Service
     */
    @JavascriptInterface
    public CardBinder getCard() throws Exception {
        if (card != null) {
            return card;
        }
        card = new CardBinder(androidContext);
        return card;
    }

    /**
     * 获取DeviceInfo的实现类代理
     *
     * @return 获取DeviceInfo的 Service
     */
    @JavascriptInterface
    public DeviceInfoBinder getDeviceinfo() throws Exception {
        if (deviceinfo != null) {
            return deviceinfo;
        }
        deviceinfo = new DeviceInfoBinder(androidContext);
        return deviceinfo;
    }
}
