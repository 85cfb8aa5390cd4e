/*
 * Keeps one process-wide map from context-ID strings to MADContext wrappers around worker.Context
 * objects. put registers a raw context under an ID. Activities carry that ID in their intent
 * extras under "__ContextID", and the get and getReferenceContext lookups resolve it.
 * get(Activity) also binds the Activity, through a weak reference, and its extras Bundle to the
 * wrapper, so later calls can read those values and finish that screen. remove(Activity) clears
 * those bindings and drops the entry, while release drops an entry by ID alone.
 */
package tech.belnevex.core;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import tech.belnevex.core.utils.MADPLogger;

import worker.Context;
import worker.CustomEncryptioner;

/**
 * 上下文池
 */
public class ContextPool {
    //单例模式
    private static ContextPool _pool = new ContextPool();
    /**
     * Static and unsynchronized, so every caller shares one map; IDs are unique keys.
     */
    private static final Map<String, MADContext> _pools = new HashMap<>();

    public static ContextPool sharedPool(){
        return _pool;
    }

    /**
     * Returns the live map itself, so changes made through it affect every lookup.
     */
    public Map<String, MADContext> getPools() {
        return _pools;
    }

    /**
     * 存入上下文
     */
    public void put(String contextID, Context rawContext) {
        // A fresh wrapper replaces any entry already held under the same ID, so earlier Activity
        // and Bundle bindings for that ID are lost.
        MADContext madContext = new MADContext(rawContext);
        _pools.put(contextID, madContext);
    }

    /**
     * Wraps a raw context and adds the Activity and Bundle bound by ContextPool.get; nearly every
     * method forwards unchanged to rawContext.
     */
    public class MADContext {
        public Context rawContext;
        public WeakReference<? extends Activity> mActivity;
        public Bundle mBundle;
        public MADContext() { }
        /**
         * Lookups only ever return wrappers built here by put, so rawContext is set for them.
         */
        public MADContext(Context context)
        {
            rawContext = context;
        }

        public String getPath()
        {
            // Returns "" only when no Bundle is bound; a bound Bundle without "__Path" gives null.
            if (mBundle != null)
            {
                return mBundle.getString("__Path");
            }
            return "";
        }

        public String getParam(String key)
        {
            // A value in the bound Bundle takes precedence. If the Bundle maps "id" to "7",
            // getParam("id") returns "7" and rawContext is not asked.
            if (mBundle != null)
            {
                String value = mBundle.getString(key);
                if (value != null)
                {
                    return value;
                }
            }
            return rawContext.getParam(key);
        }

        public String getExtra()
        {
            return rawContext.getExtra();
        }

        public void next()
        {
            rawContext.next();
        }

        public void finish()
        {
            // The raw context is finished before the bound Activity.
            rawContext.finish();
            // The weak reference is cleared once the Activity has been collected; there is then
            // nothing left to finish.
            Activity activity = mActivity == null ? null : mActivity.get();
            if (activity != null)
            {
                activity.finish();
            }
        }

        public void launchStage(String action)
        {
            rawContext.launchStage(action);
        }

        public void replaceStage(String action)
        {
            rawContext.replaceStage(action);
        }

        public String secureGetString(String key)
        {
            return rawContext.secureGetString(key);
        }

        public void secureSetString(String key, String value)
        {
            rawContext.secureSetString(key, value);
        }

        public String sessionGetString(String key)
        {
            return rawContext.sessionGetString(key);
        }

        public void sessionSetString(String key, String value)
        {
            rawContext.sessionSetString(key, value);
        }

        public long setToken(String token)
        {
            return rawContext.setToken(token);
        }

        public void clearToken()
        {
            rawContext.clearToken();
        }

        public long checkToken()
        {
            return rawContext.checkToken();
        }

        public String getTokenClaimString(String key)
        {
            return rawContext.getTokenClaimString(key);
        }

        public String getTokenClaimKeys()
        {
            return rawContext.getTokenClaimKeys();
        }

        public String getTimestamp()
        {
            return rawContext.getTimestamp();
        }

        public void setTimestamp(String timestamp)
        {
            rawContext.setTimestamp(timestamp);
        }

        public String envGet(String key)
        {
            return rawContext.envGet(key);
        }

        public String hashSHA256(String message)
        {
            return rawContext.hashSHA256(message);
        }

        public String getMappedFileUrl(String fileurl)
        {
            return rawContext.getMappedFileUrl(fileurl);
        }

        public long handleQRCode(String qrcode)
        {
            return rawContext.handleQRCode(qrcode);
        }

        public void shutdown()
        {
            rawContext.shutdown();
        }

        public String deviceSignature()
        {
            return rawContext.deviceSignature();
        }

        public long refreshRepo(String repoId)
        {
            return rawContext.refreshRepo(repoId);
        }

        public long refreshCentral()
        {
            return rawContext.refreshCentral();
        }

        public long isStageAvailable(String stage)
        {
            return rawContext.isStageAvailable(stage);
        }

        public String getMappedUrl(String url)
        {
            return rawContext.getMappedUrl(url);
        }

        public String getRegistryString(String registryName)
        {
            return rawContext.getRegistryString(registryName);
        }

        public String getEnvKeys()
        {
            return rawContext.getEnvKeys();
        }

        public void switchEnv(String environmentId)
        {
            rawContext.switchEnv(environmentId);
        }

        public String proxyGetAddress()
        {
            return rawContext.proxyGetAddress();
        }

        public String proxyGetHost()
        {
            return rawContext.proxyGetHost();
        }

        public long proxyGetPort()
        {
            return rawContext.proxyGetPort();
        }

        public void recordEvent(String eventName, String eventAttributes)
        {
            rawContext.recordEvent(eventName, eventAttributes);
        }

        public long handleGray(String pullURL)
        {
            return rawContext.handleGray(pullURL);
        }

        public long registryCustomEncryption(CustomEncryptioner customEncryptioner)
        {
            // A null encryptioner returns 0 without reaching rawContext.
            if (customEncryptioner == null)
            {
                return 0;
            }
            return rawContext.registryCustomEncryption(customEncryptioner);
        }

        public long cancelCustomEncryption()
        {
            return rawContext.cancelCustomEncryption();
        }

        public void finishWithReturnValue(String value)
        {
            rawContext.finishWithReturnValue(value);
        }

        public String getReturnValue()
        {
            return rawContext.getReturnValue();
        }
    }

    /**
     * 根据Bundle中的上下文ID获取对应的上下文对象
     */
    public MADContext get(Bundle intent) {
        // Binds the Bundle but not an Activity; a missing ID or an unknown ID both yield null.
        if (intent == null) {
            return null;
        }
        String contextID = intent.getString("__ContextID");
        if (contextID != null) {
            MADContext context = _pools.get(contextID);
            if (context == null) {
                return null;
            }
            context.mBundle = intent;
            return context;
        }
        return null;
    }

    /**
     * 获取Activity对应的上下文（不绑定Activity）
     */
    public MADContext getReferenceContext(Activity activity) {
        if (activity == null) {
            return null;
        }
        // Unlike get(Activity), this leaves the wrapper's Activity and Bundle bindings untouched.
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle == null) {
            return null;
        }
        String contextID = bundle.getString("__ContextID");
        if (contextID == null) {
            return null;
        }
        return _pools.get(contextID);
    }

    public MADContext get(Activity activity) {
        if (activity == null) {
            return null;
        }
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle == null) {
            return null;
        }
        String contextId = bundle.getString("__ContextID");
        if (contextId == null) {
            return null;
        }
        MADContext context = _pools.get(contextId);
        if (context == null) {
            return null;
        }
        // Rebinding replaces any Activity bound before, so one ID follows the latest screen opened
        // with it.
        context.mActivity = new WeakReference<>(activity);
        context.mBundle = bundle;
        return context;
    }

    public void remove(Activity activity) {
        if (activity == null) {
            return;
        }
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        String contextId = bundle.getString("__ContextID");
        if (contextId == null) {
            return;
        }
        MADContext context = _pools.get(contextId);
        // Bindings are cleared before removal so the wrapper stops pointing at this screen even if
        // some caller still holds it.
        if (context != null) {
            context.mActivity = null;
            context.mBundle = null;
        }
        _pools.remove(contextId);
        MADPLogger.d("ContextPool--[remove]--activity:" + activity);
    }

    /**
     * 释放上下文
     */
    public void release(String contextID) {
        // Unlike remove(Activity), this leaves the wrapper's bindings in place.
        _pools.remove(contextID);
    }

    public String findContextIDforActivity(Activity activity) {
        // The Activity must be non-null; a missing extras Bundle or a missing ID gives null.
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle == null) {
            return null;
        } else {
            return bundle.getString("__ContextID");
        }
    }
}
