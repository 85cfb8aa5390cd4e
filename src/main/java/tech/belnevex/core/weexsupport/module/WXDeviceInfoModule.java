/*
 * Exposes device and app facts to Weex JavaScript pages as module methods that answer through a
 * JSCallback rather than a return value. Most methods read one value from DeviceInfo, usually with
 * the Weex instance's context, and pass it straight to the callback, skipping it when the page
 * gave none. getIMEI first runs a READ_PHONE_STATE permission request and answers an empty string
 * on each denial path it handles. openThirdApp validates its arguments, checks the installed
 * package list, then launches an explicit activity and reports the outcome as a JSON string with
 * errCode and errMsg. getLocalInetAddress does its lookup on a separate thread.
 */
package tech.belnevex.core.weexsupport.module;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.List;

import tech.belnevex.core.permission.AlertDialog;
import tech.belnevex.core.permission.AndPermission;
import tech.belnevex.core.permission.PermissionListener;
import tech.belnevex.core.permission.Rationale;
import tech.belnevex.core.permission.RationaleListener;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.device.DeviceInfo;

/**
 * Every method that needs a context takes it from mWXSDKInstance, inherited from WXModule, so the
 * module must be attached to a Weex instance before a page calls it.
 */
public class WXDeviceInfoModule extends WXModule {

    /**
     * 获取设备IMEI信息
     */
    @JSMethod
    public void getIMEI(final JSCallback callback) {
        MADPLogger.d( "WXDeviceInfoModule::start::人脸识别::开始检查权限");
        // Request code 10081 is handed back to both listener methods, but neither reads it.
        // Nothing is requested until start() at the end of the chain; the calls before it only
        // configure the request.
        AndPermission.with(mWXSDKInstance.getContext())
                .requestCode(10081)
                .permission(Manifest.permission.READ_PHONE_STATE)
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        MADPLogger.d( "WXDeviceInfoModule::getMAC::获取IMEI::获得权限");
                        // The IMEI is read only inside onSucceed, after READ_PHONE_STATE has been
                        // granted, because Android requires that permission for this read.
                        String imei = DeviceInfo.getImei(mWXSDKInstance.getContext());
                        MADPLogger.d( "WXDeviceInfoModule::getMAC::获取IMEI::" + imei);
                        if (callback != null) {
                            callback.invoke(imei);
                        }
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // Splits denials. When the user has chosen never to be asked again, a
                        // dialog points them to the settings page and either button answers the
                        // page with an empty string. Otherwise the empty string is sent at once.
                        if (AndPermission.hasAlwaysDeniedPermission(mWXSDKInstance.getContext(), deniedPermissions)) {
                            // setCancelable(false) stops the dialog from being dismissed without
                            // pressing one of its buttons, so one of the two handlers below always
                            // runs and the page is not left waiting.
                            AlertDialog.newBuilder(mWXSDKInstance.getContext())
                                    .setCancelable(false)
                                    .setTitle("权限申请失败")
                                    .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (callback != null) {
                                                MADPLogger.d( "WXDeviceInfoModule::onActivityResult::权限过程中用户点击了拒绝");
                                                callback.invoke("");
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (callback != null) {
                                                MADPLogger.d( "WXDeviceInfoModule::onActivityResult::权限过程中用户点击了拒绝");
                                                callback.invoke("");
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            if (callback != null) {
                                MADPLogger.d( "WXDeviceInfoModule::onActivityResult::权限过程中用户点击了拒绝");
                                callback.invoke("");
                            }
                        }
                    }
                })
                // rationale作用是：用户拒绝一次权限，再次申请时先征求用户同意，而不是再次弹出系统对话框。
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        // Runs when a permission the user refused before is requested again. Only
                        // the negative button is configured here. Pressing it answers the page
                        // with an empty string before cancelling the rationale.
                        AndPermission.rationaleDialog(mWXSDKInstance.getContext(), rationale)
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int i) {
                                        if (callback != null) {
                                            MADPLogger.d( "WXDeviceInfoModule::onActivityResult::权限过程中用户点击了拒绝");
                                            callback.invoke("");
                                        }
                                        // 取消按钮，停止继续询问
                                        rationale.cancel();
                                    }
                                })
                                .show();
                    }
                })
                .start();
    }

    /**
     * 获取设备Mac地址
     */
    @JSMethod
    public void getMAC(final JSCallback callback) {
        // Unlike getDeviceType and the getters after it, the MAC is read even when no callback was
        // passed.
        String mac = DeviceInfo.getMac(mWXSDKInstance.getContext());
        if (callback != null) {
            callback.invoke(mac);
        }
    }

    /**
     * 获取设备品牌
     */
    @JSMethod
    public void getBrand(JSCallback callback) {
        // Brand and model need no context, unlike the IMEI, MAC, app version, screen size and
        // network type lookups.
        String deviceBrand = DeviceInfo.getBrand();
        if (callback != null) {
            MADPLogger.d( "WXDeviceInfoModule::getBrand::获取厂商信息");
            callback.invoke(deviceBrand);
        }
    }

    /**
     * 获取设备型号
     */
    @JSMethod
    public void getModel(JSCallback callback) {
        String model = DeviceInfo.getModel();
        if (callback != null) {
            MADPLogger.d( "WXDeviceInfoModule::getModel::获取设备型号");
            callback.invoke(model);
        }
    }

    /**
     * 获取设备类型
     */
    @JSMethod
    public void getDeviceType(JSCallback callback) {
        // The DeviceInfo call sits inside the null check, so nothing is read when the page passes
        // no callback. The same pattern is used in the four getters that follow.
        if (callback != null) {
            MADPLogger.d( "WXDeviceInfoModule::getDeviceType::获取设备类型");
            callback.invoke(DeviceInfo.getDeviceType());
        }
    }

    /**
     * 获取app版本
     */
    @JSMethod
    public void getClientVersion(JSCallback callback) {
        // The app version is looked up through the Weex instance's context, so it belongs to the
        // app hosting this module.
        if (callback != null) {
            MADPLogger.d( "WXDeviceInfoModule::getClientVersion::获取app版本");
            callback.invoke(DeviceInfo.getAppVersion(mWXSDKInstance.getContext()));
        }
    }

    /**
     * 获取设备系统版本
     */
    @JSMethod
    public void getDeviceVersion(JSCallback callback) {
        if (callback != null) {
            callback.invoke(DeviceInfo.getDeviceVersion());
        }
    }

    /**
     * 获取屏幕尺寸
     */
    @JSMethod
    public void getScreenSize(JSCallback callback) {
        if (callback != null) {
            callback.invoke(DeviceInfo.getScreenSize(mWXSDKInstance.getContext()));
        }
    }

    /**
     * 获取网络类型
     */
    @JSMethod
    public void getCommType(JSCallback callback) {
        if (callback != null) {
            callback.invoke(DeviceInfo.getCommType(mWXSDKInstance.getContext()));
        }
    }

    /**
     * 检查定位服务是否已开启
     */
    @JSMethod
    public void checkLocationService(JSCallback callback) {
        // The boolean is passed to invoke as it is, so the page receives true or false rather than
        // a string.
        boolean isLocationEnable = DeviceInfo.isLocationServiceEnabled(mWXSDKInstance.getContext());
        MADPLogger.d( "WXDeviceInfoModule::checkLocationService::定位服务是否开启：" + isLocationEnable);
        if (callback != null) {
            callback.invoke(isLocationEnable);
        }
    }

    /**
     * 跳转到定位服务系统设置页
     */
    @JSMethod
    public void gotoLocServiceSetting() {
        // Takes no callback, so the page is never told whether the settings screen opened.
        DeviceInfo.openLocationSettings(mWXSDKInstance.getContext());
    }

    @JSMethod
    public void getLocalInetAddress(final JSCallback callback) {
        // The lookup runs on a new plain Thread, so the calling thread is not held while it
        // completes. The callback is therefore invoked from that background thread. Each call
        // starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = DeviceInfo.getExternalIp(0);
                MADPLogger.d( "WXDeviceInfoModule::getLocalInetAddress::外网IP" + ip);
                if (callback != null) {
                    callback.invoke(ip);
                }
            }
        }).start();
    }

    /**
     * 打开第三方App
     */
    @JSMethod
    public void openThirdApp(String packageName, String mainClassPath, JSCallback jsCallback) {
        MADPLogger.d("packageNmae = [" + packageName + "], mainClassPath = [" + mainClassPath + "], jsCallback = [" + jsCallback + "]");
        // One JSONObject carries the result for every exit path. It is sent with toJSONString, so
        // the page receives a string and must parse it.
        JSONObject res = new JSONObject();
        // Rejects an empty package or class name. It also rejects this app's own package, so a
        // caller cannot relaunch the host through this path. The packageName.equals call is safe
        // here because isEmpty has already ruled out null.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(mainClassPath)
                || packageName.equals(mWXSDKInstance.getContext().getPackageName())) {
            // For example, packageName "com.example.app" with an empty mainClassPath gives errCode
            // 001, and errMsg echoes both arguments so the page can see what it sent.
            res.put("errCode", "001");
            res.put("errMsg", "参数错误,请检测方法参数是否正确:packageNmae = [" + packageName + "], mainClassPath = [" + mainClassPath + "]");
            if (jsCallback != null) {
                jsCallback.invoke(res.toJSONString());
                MADPLogger.d(res.toJSONString());
            }
            return;
        }

        // Runs only after validation, so packageName is non-null here. A package that is not in
        // the installed list answers 002 and no launch is attempted.
        boolean installed = checkInstallThirdApp(mWXSDKInstance.getContext(), packageName);
        if (!installed) {
            res.put("errCode", "002");
            res.put("errMsg", "当前设备未安装该应用");
            if (jsCallback != null) {
                jsCallback.invoke(res.toJSONString());
                MADPLogger.d(res.toJSONString());
            }
            return;
        }

        // An explicit component together with MAIN/LAUNCHER targets the given class directly. If
        // mainClassPath is not an exported activity of that package, startActivity throws and the
        // caller gets code 001, as for any other bad argument.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // ComponentName pairs the package with the class name exactly as given, so mainClassPath
        // has to be the activity's full class name.
        ComponentName cn = new ComponentName(packageName, mainClassPath);
        intent.setComponent(cn);
        try {
            mWXSDKInstance.getContext().startActivity(intent);
            // 000 is set only after startActivity returns without throwing.
            res.put("errCode", "000");
            res.put("errMsg", "成功");
        } catch (ActivityNotFoundException | SecurityException e) {
            // Only ActivityNotFoundException and SecurityException are caught. Any other exception
            // from startActivity leaves the method before the callback is reached.
            res.put("errCode", "001");
            res.put("errMsg", "参数错误,该应用无法打开此页面:mainClassPath = [" + mainClassPath + "]");
        }
        // Reached after both launch outcomes, so success and a failed launch share this single
        // reply.
        if (jsCallback != null) {
            jsCallback.invoke(res.toJSONString());
            MADPLogger.d(res.toJSONString());
        }
    }

    /**
     * 判断用户是否安装该第三方应用
     */
    private boolean checkInstallThirdApp(Context context, String packageName) {
        // Collects the package names of all apps the PackageManager reports and checks for an
        // exact, case-sensitive match. From Android 11 on, the manifest's QUERY_ALL_PACKAGES lets
        // it see every installed app.
        PackageManager manager = context.getPackageManager();
        // Flag 0 asks for basic package info only, which is all the name comparison needs.
        List<PackageInfo> packageInfoList = manager.getInstalledPackages(0);//所有应用
        List<String> packageNames = new ArrayList<>();
        // A null list is treated as empty, so the method answers false instead of throwing.
        if (packageInfoList != null) {
            for (int i = 0; i < packageInfoList.size(); i++) {
                packageNames.add(packageInfoList.get(i).packageName);
            }
        }
        // List.contains compares with equals, so the check scans every collected name and the cost
        // grows with the number of installed packages.
        return packageNames.contains(packageName);
    }
}
