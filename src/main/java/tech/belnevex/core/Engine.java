/*
 * Connects an Android app to a worker runtime through static state and methods. initEnvironment
 * runs its full setup only in the app's main process. It sets logging, routes, activity lifecycle
 * tracking, event dispatch and Weex, then fills a worker Environ with directories, build values
 * and device values. Finally it starts a background task that creates the ServiceWorker, settles a
 * device id, and loops dispatching the worker's events. The other public methods all go through
 * the shared serviceWorker field: startup and launchStage poll it every 500 ms on their own
 * threads, the storage and refresh calls fall back to defaults while it is null, and the proxy
 * getters need it already set.
 */
package tech.belnevex.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import tech.belnevex.core.crash.CrashCallback;
import tech.belnevex.core.crash.CrashHandler;
import tech.belnevex.core.event.EventDispatcher;
import tech.belnevex.core.utils.CoreInitializer;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.WeexSupport;
import tech.belnevex.core.weexsupport.device.DeviceInfo;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;
import worker.Worker;

public final class Engine {

    /**
     * Application context, stored before the main-process check, so it is set in every process
     * that calls initEnvironment.
     */
    private static Context context;
    // Set on the engine's background thread and polled by startup() and launchStage() threads.
    private static volatile ServiceWorker serviceWorker;
    /**
     * Environ built in initEnvironment, finished with the device id by initWorkerEnv, and passed
     * along with every dispatched event.
     */
    private static Environ env;
    /**
     * Set only by the one-argument startBurialPointWithHost.
     */
    private static String contlyServer;
    //默认的日志开关状态
    private static boolean openLog = false;
    /**
     * The single lifecycle listener; it is registered in initEnvironment and only receives the
     * service worker once initWorkerEnv has created it.
     */
    private static final LifecycleCallbacks mCallbacks = new LifecycleCallbacks(null);

    /**
     * Called on the thread that runs initEnvironment, after routes and Weex are set up but before
     * the Environ is filled and before the service worker exists.
     */
    public interface InitEnvCallback {
        public void doInitFinish();
    }


    private Engine() {
    }

    /**
     * 触发环境初始化(调试模型)
     *
     * @param app 调用该方法传入HostApplication的实例即可
     */
    public static void initEnvironment(final Application app) {
        // Defaults: logging on, crash capture on, empty central URL, no callback.
        initEnvironment(app, true, null);
    }

    /**
     * 触发环境初始化(调试模型)
     *
     * @param app            调用该方法传入HostApplication的实例即可
     * @param callbackFinish 执行完回调
     */
    public static void initEnvironment(final Application app, final InitEnvCallback callbackFinish) {
        // Same defaults as above, with a completion callback.
        initEnvironment(app, true, callbackFinish);
    }

    /**
     * 触发环境初始化
     *
     * @param app       调用该方法传入HostApplication的实例即可
     * @param isOpenLog 是否打印工程中的日志
     */
    public static void initEnvironment(Application app, boolean isOpenLog, InitEnvCallback callbackFinish) {
        // Crash capture stays on and the central URL is empty.
        initEnvironment(app, isOpenLog, "", callbackFinish);
    }

    public static void initEnvironment(Application app, boolean isOpenLog, String centralUrl, InitEnvCallback callbackFinish) {
        initEnvironment(app, isOpenLog, true, centralUrl, callbackFinish);
    }

    /**
     * 触发环境初始化
     *
     * @param app          调用该方法传入HostApplication的实例即可
     * @param isOpenLog    是否打印工程中的日志
     * @param isOpenCrash 是否开启崩溃捕获[默认true(开启)]
     */
    public static void initEnvironment(Application app, boolean isOpenLog, boolean isOpenCrash, final InitEnvCallback callbackFinish) {
        // Empty central URL with a caller-chosen crash setting.
        initEnvironment(app, isOpenLog, isOpenCrash, "", callbackFinish);
    }

    /**
     * Performs every setup step; each overload ends here. The order matters: the callback fires
     * before the Environ is filled, and the worker is created only later on a pool thread.
     */
    public static void initEnvironment(final Application app, final boolean isOpenLog, final boolean isOpenCrash, final String centralUrl, final InitEnvCallback callbackFinish) {
        MADPLogger.i("Engine::getPackageName:" + app.getPackageName());

        //获取当前进程名
        String clientProcessName = AppUtils.getProcessName(app, android.os.Process.myPid());

        MADPLogger.i("Engine::clientProcessName:" + clientProcessName);

        //保存基础的环境参数
        context = app.getApplicationContext();
        // Both statics are set even in secondary processes, so secureGetString and the others can
        // be called there but find no worker.
        openLog = isOpenLog;

        //保证只有在主进程中执行该代码
        if (!app.getPackageName().equals(clientProcessName)) {
            // A process whose name differs from the package name, such as a separate service
            // process, stops here with no routes, worker or crash handler.
            return;
        }

        //设置日志开关状态
        MADPLogger.setIsDebug(isOpenLog);

        //获取MADP编译版本号
        getSDKBuildVersion(app);

        //初始化路由
        Router.sharedRouter().setContext(app.getApplicationContext());

        //监听页面生命周期
        app.registerActivityLifecycleCallbacks(mCallbacks);

        //初始化事件分发器
        EventDispatcher.getInstance().init();

        //初始化weex环境
        WeexSupport.getInstance(app).init();

        //初始化映射关系[weex]
        Router.sharedRouter().map("weex", WeexActivity.class);

        //初始化映射关系[半透明]
        Router.sharedRouter().map("translucent", TranslucentActivity.class);

        //初始化映射关系[半透明]
        Router.sharedRouter().map("heightScale", TranslucentWithHeightActivity.class);

        //初始化映射关系[web宿主Activity]
        Router.sharedRouter().map("web", WebActivity.class);

        // Callers must not expect the service worker or the Environ here; use startup or
        // launchStage, which wait for the worker.
        if (null != callbackFinish) {
            callbackFinish.doInitFinish();
        }


        //初始化worker环境(异步启动)
        String dataDir = app.getApplicationContext().getFilesDir().toString();
        String cacheDir = app.getApplicationContext().getCacheDir().toString();
        // The temp directory shares the cache directory.
        String tmpDir = app.getApplicationContext().getCacheDir().toString();

        //初始化Environ
        env = Worker.newEnviron();
        env.setEnv("DataDir", dataDir);
        env.setEnv("CacheDir", cacheDir);
        env.setEnv("TmpDir", tmpDir);
        env.setEnv("versionName", AppUtils.getVersionName(context));
        env.setEnv("versionCode", AppUtils.getVersionCode(context));
        env.setEnv("OSType", "android");
        env.setEnv("Brand", Build.BRAND);
        env.setEnv("OSVersion", Build.VERSION.RELEASE);
        env.setEnv("OSVersionCode", Build.VERSION.SDK);
        env.setEnv("DeviceModel", Build.MODEL);

        int screenLayout = context.getResources().getConfiguration().screenLayout;

        // Large and extra-large screens are reported as a pad.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            env.setEnv("DeviceType", "Android PAD");
        } else {
            env.setEnv("DeviceType", "Android Phone");
        }

        env.setEnv("IMEI1", DeviceInfo.getImei(context));
        env.setEnv("MAC1", DeviceInfo.getMac(context));
        env.setEnv("OperatorNumber", DeviceInfo.getOperatorNumber(context));
        env.setEnv("OpenLog", isOpenLog == true ? "true" : "false");
        env.setEnv("ApplicationID", app.getApplicationContext().getPackageName());
        env.setEnv("PackageName", app.getApplicationContext().getPackageName());

        // A null central URL becomes empty, so httpProxy is always set.
        String proxyAddress = centralUrl == null ? "" : centralUrl;

        env.setEnv("httpProxy", proxyAddress);

        //加载Crash
        if (isOpenCrash) {
            // The crash handler is installed before the background task starts, so the worker
            // thread is covered too.
            initCockroach(app);
        }

        CoreInitializer.init(app);

        //异步线程池启动
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MADPLogger.d("Engine::AsyncTask::doInBackground::params = [" + params + "]");
                //初始化service worker环境变量
                initWorkerEnv(env, app, isOpenLog);

                //循环接受事件
                loopWorkerEvent(app);

                return null;
            }
        };

        // Runs on the shared pool because the task does not finish while serviceWorker stays
        // non-null, and it keeps one pool thread.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 从配置文件中获取版本号
     *
     * @param context
     */
    private static void getSDKBuildVersion(Context context) {
        // Only reports build.number from the raw resource; a missing key or a load failure is
        // logged and setup carries on.
        Properties properties = new Properties();
        try {
            properties.load(context.getResources().openRawResource(R.raw.madpversion));
            if (properties.containsKey("build.number")) {
                System.out.println("SDK Build Number: " + properties.getProperty("build.number"));
            } else {
                MADPLogger.d("Engine::BuildVersion::无版本标识(版本号自359开始添加)");
            }

        } catch (Exception e) {
            MADPLogger.d("Engine::BuildVersion::异常(版本号自359开始添加)::ex:" + e.getMessage());
        }
    }

    /**
     * 接受由Worker派发的通用事件
     */
    private static void loopWorkerEvent(Application app) {
        // Handles one worker event per pass; the counter is raised before dispatch, so it counts
        // events received, not events finished.
        while (true) {
            Event event = Engine.serviceWorker.eventGet();

            //新增事物处理
            EventDispatcher.getInstance().setEventCount(EventDispatcher.getInstance().getEventCount() + 1);

            MADPLogger.i("New Event: ", event.getCommand());
            MADPLogger.i("Command Module: ", event.getModule());
            MADPLogger.i("Command Name: ", event.getName());
            MADPLogger.i("Command Path: ", event.getPath());

            // The worker and Environ go with each event so handlers can reply or read settings.
            EventDispatcher.getInstance().dispatch(app, Engine.serviceWorker, event, env);

            // The loop ends only if serviceWorker is null after a dispatch.
            if (serviceWorker != null) {
                continue;
            } else {
                break;
            }
        }//while
    }


    /**
     * 初始化service worker环境参数
     */
    private static void initWorkerEnv(Environ env, Application app, boolean isOpenLog) {

        // This volatile write releases threads waiting in startup and launchStage, which can run
        // before DeviceID is written below.
        serviceWorker = Worker.newServiceWorker(env);

        // Gives the lifecycle listener the worker, which it lacked until now.
        mCallbacks.setServiceWorker(serviceWorker);

        //获取DeviceID
        final String androidDeviceID = Settings.Secure.getString(app.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        //排除已知的重复ANDROID_ID以及过短的值
        String deviceId = null;
        // A null ANDROID_ID, one equal to the listed shared value, or one under 15 characters is
        // not used; an id kept in the worker's secure store takes its place.
        if (androidDeviceID == null || androidDeviceID.equals("9774d56d682e549c") || androidDeviceID.length() < 15) {

            //利用secure存储器来保存uuid
            deviceId = serviceWorker.secureGetString("__DeviceID");
            // A stored id is reused only if it has at least 15 characters; otherwise a new one is
            // made and saved.
            if (deviceId == null || deviceId.length() < 15) {
                SecureRandom random = new SecureRandom();
                //生成设备识别码
                deviceId = new BigInteger(64, random).toString(16);
                serviceWorker.secureSetString("__DeviceID", deviceId);
            }
        } else {
            deviceId = androidDeviceID;
        }

        // The same id is published under DeviceID, IDFA and UniqueID.
        env.setEnv("DeviceID", deviceId);
        env.setEnv("IDFA", deviceId);

        env.setEnv("UniqueID", deviceId);
    }

    /**
     * 启动引擎
     */
    public static void startup() {
        // Each call starts a thread that sleeps in 500 ms steps until initWorkerEnv sets
        // serviceWorker, so startup may be called before or right after initEnvironment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (serviceWorker != null) {
                        break;
                    } else {
                        try {
                            MADPLogger.d("Engine::startup::waiting ServiceWorker newServiceWorker");
                            Thread.sleep(500);
                        } catch (Exception e) {
                            MADPLogger.d("Engine::startup::error:" + e.getMessage());
                        }
                    }
                }

                serviceWorker.startup();
                // Reads the app_info central string once the worker has started; its fields feed
                // the four-argument startBurialPointWithHost.
                final String centralString = serviceWorker.getCentralString("app_info");
                if (!TextUtils.isEmpty(centralString)) {
                    MADPLogger.d("central appInfo =  " + serviceWorker.getCentralString("app_info"));
                    try {
                        JSONObject appInfo = new JSONObject(centralString);
                        // optString returns "" for a missing key, so absent fields reach the call
                        // as empty strings.
                        final String client_id = appInfo.optString("client_id");
                        final String app_id = appInfo.optString("app_id");
                        final String url = appInfo.optString("behavior_url");
                        final String app_secret = appInfo.optString("app_secretkey");

                        Engine.startBurialPointWithHost(url, client_id, app_id, app_secret);

                        // The secret is logged as *** when present and as empty otherwise.
                        MADPLogger.d("url = " + url + " appid = " + app_id + " clientId = " + client_id + " appSecret = " + (TextUtils.isEmpty(app_secret) ? "" : "***"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Missing or empty app_info passes four empty strings instead of leaving
                    // earlier values.
                    MADPLogger.e("central appInfo is null");
                    //复位参数
                    Engine.startBurialPointWithHost("", "", "", "");
                }
            }
        }).start();
    }

    public static void initCQBConfig(Application application, String cqbConfigName, String cqbConfigAppId) {
    }

    public static void startBurialPointWithHost(String cqbUrl, String clientId, String appid, String clientSecret) {
    }

    /**
     * 保存埋点服务Host
     *
     * @param host 配置Host
     */
    public static void startBurialPointWithHost(String host) {
        // Only stores and logs the host.
        contlyServer = host;
        MADPLogger.d("Magician--[Engine:startBurialPointWithHost]--host: = " + host);
    }

    private static void initCockroach(Application app) {
        MADPLogger.d("Engine::initCockroach");
        // The handler in place before install is captured, so onMayBeBlackScreen can still hand a
        // crash to it.
        final Thread.UncaughtExceptionHandler sysExcepHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler.install(app.getApplicationContext(), new CrashCallback() {
            @Override
            protected void onUncaughtExceptionHappened(Thread thread, Throwable throwable) {
                MADPLogger.e("Engine::onUncaughtExceptionHappened");
                throwable.printStackTrace();
            }

            @Override
            protected void onBandageExceptionHappened(Throwable throwable) {
                MADPLogger.e("Engine::onBandageExceptionHappened");
                throwable.printStackTrace();//print exception info
            }

            @Override
            protected void onEnterSafeMode() {
            }

            @Override
            protected void onMayBeBlackScreen(Throwable e) {
                MADPLogger.d("Engine::onMayBeBlackScreen");

                Thread thread = Looper.getMainLooper().getThread();
                // A made-up exception on the main thread goes to the earlier handler, so a
                // possible black screen is treated as a main-thread crash instead of being kept
                // alive.
                sysExcepHandler.uncaughtException(thread, new RuntimeException("black screen"));
            }
        });
    }

    /**
     * Before the worker exists, this returns "", not null.
     */
    public static String secureGetString(String key) {
        if (Engine.serviceWorker != null) {
            return Engine.serviceWorker.secureGetString(key);
        } else {
            return "";
        }
    }

    /**
     * Before the worker exists, the write is dropped without notice.
     */
    public static void secureSetString(String key, String value) {
        if (Engine.serviceWorker != null) {
            Engine.serviceWorker.secureSetString(key, value);
        }
    }

    /**
     * Same fallback as secureGetString, using the session store.
     */
    public static String sessionGetString(String key) {
        if (Engine.serviceWorker != null) {
            return Engine.serviceWorker.sessionGetString(key);
        } else {
            return "";
        }
    }

    /**
     * Same as secureSetString: the write is dropped while there is no worker.
     */
    public static void sessionSetString(String key, String value) {
        if (Engine.serviceWorker != null) {
            Engine.serviceWorker.sessionSetString(key, value);
        }
    }

    /**
     * Unlike the storage calls there is no null check, so calling this or the other two proxy
     * getters before the worker exists throws.
     */
    public static String proxyGetAddress() {
        return Engine.serviceWorker.proxyGetAddress();
    }

    public static String proxyGetHost() {
        return Engine.serviceWorker.proxyGetHost();
    }

    public static int proxyGetPort() {
        // The worker's port is a long and is cast to int; port numbers fit.
        return (int) Engine.serviceWorker.proxyGetPort();
    }

    /**
     * 获取用户身份验证的Token存储
     */
    public static String getAuthToken() {
        // The token stays empty until the worker exists, and the log only shows whether it is set.
        String authToken = "";
        if (Engine.serviceWorker != null) {
            authToken = Engine.serviceWorker.getAuthToken();
        }
        MADPLogger.d("Engine::authToken=" + (TextUtils.isEmpty(authToken) ? "" : "***"));
        return authToken;
    }

    /**
     * 注册模块
     */
    public static void registerModule(String moduleName, Class<? extends Activity> cl) {
        // Maps a module name to an Activity in the shared router, as initEnvironment does for weex
        // and web.
        Router.sharedRouter().map(moduleName, cl);
    }

    /**
     * 注册模块
     */
    public static void registerModule(String moduleName, Router.RouterCallback callback) {
        // Maps the name to a callback instead of an Activity.
        Router.sharedRouter().map(moduleName, callback);
    }

    /**
     * 尝试更新配置信息
     */
    public static long refreshCentral() {
        // Returns 1, the failure code, when there is no worker; otherwise returns the worker's own
        // result.
        if (Engine.serviceWorker != null) {
            return Engine.serviceWorker.refreshCentral();
        } else {
            return 1;//更新失败
        }
    }

    /**
     * 尝试从仓库中更新资源
     */
    public static long refreshRepo(String repoName) {
        // Stays 1 (failure) if there is no worker.
        long ret = 1;//更新失败

        if (Engine.serviceWorker != null) {
            // A null repo name is passed as an empty string.
            String prefabName = repoName == null ? "" : repoName;
            ret = Engine.serviceWorker.refreshRepo(prefabName);
        }
        return ret;
    }

    /**
     * 加载应用包资源
     *
     * @param stageid
     */
    public static void launchStage(final String stageid) {
        // Each call waits on its own thread in 500 ms steps, so a stage requested before the
        // worker exists still launches once it does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {

                    if (serviceWorker != null) {
                        break;
                    } else {
                        try {
                            MADPLogger.d("Engine::launchStage::waiting ServiceWorker newServiceWorker");
                            Thread.sleep(500);
                        } catch (Exception e) {
                            MADPLogger.d("Engine::launchStage::error:" + e.getMessage());
                        }
                    }

                }
                Engine.serviceWorker.launchStage(stageid);
            }
        }).start();
    }


}
