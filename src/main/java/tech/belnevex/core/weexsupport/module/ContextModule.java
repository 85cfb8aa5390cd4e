/*
 * Exposes the native page context of the current Weex page to JavaScript. Every method except
 * getDeviceInfo casts the instance's context to an Activity, looks up that Activity's
 * ContextPool.MADContext and forwards the call to it. When no context is registered for the
 * Activity, string methods return "", handleGray returns 0, the other numeric methods return -1,
 * and void methods do nothing but write a debug log, except statusBarDarkFont, which returns
 * silently. The class declares no fields of its own, and each call repeats the pool lookup, so
 * every result reflects what the pool holds at that moment.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;
import android.content.res.Resources;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

import tech.belnevex.core.ContextPool;
import tech.belnevex.core.statusbar.StatusBarHelper;
import tech.belnevex.core.utils.MADPLogger;

/**
 * mWXSDKInstance is inherited from WXModule and belongs to the page that calls in. The casts below
 * require its context to be an Activity, or each lookup throws ClassCastException.
 */
public class ContextModule extends WXModule {
  /**
   * uiThread = false makes Weex run the method on its JS thread and hand the return value straight
   * back to the calling script. The same holds for every method marked this way below.
   */
  @JSMethod(uiThread = false)
  public String getParam(String key) {
    // The pool is queried once to test for null and again to make the call. With no entry, the
    // script receives an empty string rather than null.
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getParam(key);
  }

  /**
   * The missing-context fallback here is 0, not the -1 that the other numeric methods return.
   */
  @JSMethod(uiThread = false)
  public long handleGray(String script) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? 0 :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).handleGray(script);
  }


  /**
   * Flow control is left wholly to the context. Without one, the call only reaches the debug log
   * and the script gets no return value to signal that nothing happened.
   */
  @JSMethod(uiThread = false)
  public void next() {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).next();
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行next()操作");
    }
  }

  /**
   * Same pattern as next(): it is forwarded when a context exists and otherwise only logged.
   */
  @JSMethod(uiThread = false)
  public void finish() {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).finish();
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行finish()操作");
    }
  }

  /**
   * The stage name is logged before the lookup, so it appears in the log even when the call is
   * then dropped for lack of a context.
   */
  @JSMethod(uiThread = false)
  public void launchStage(String stage) {
    MADPLogger.d(ContextModule.class.getSimpleName(), "ContextModule stage:" + stage);
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).launchStage(stage);
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行launchStage操作");
    }
  }

  /**
   * Like launchStage, this logs the stage first and forwards it only when a context exists.
   */
  @JSMethod(uiThread = false)
  public void replaceStage(String stage) {
    MADPLogger.d(ContextModule.class.getSimpleName(), "ContextModule replaceStage stage:" + stage);
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).replaceStage(stage);
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行replaceStage操作");
    }

  }

  @JSMethod(uiThread = false)
  public String secureGetString(String key) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).secureGetString(key);
  }


  /**
   * This is void, so the script cannot learn whether the value was stored. Without a context, only
   * the debug log records the dropped key and value.
   */
  @JSMethod(uiThread = false)
  public void secureSetString(String key, String value) {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext())
              .secureSetString(key, value);
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行secureSetString(key:" + key + " ,value:" + value + ")操作");
    }
  }

  @JSMethod(uiThread = false)
  public String sessionGetString(String key) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" : ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).sessionGetString(key);
  }


  /**
   * This pairs with sessionGetString. A value written while no context exists is lost, and a later
   * read with no context returns "".
   */
  @JSMethod(uiThread = false)
  public void sessionSetString(String key, String value) {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext())
              .sessionSetString(key, value);
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行sessionSetString(key:" + key + " ,value:" + value + ")操作");

    }
  }

  /**
   * This returns the context's result. With no context, it returns -1 after logging, matching
   * checkToken's fallback.
   */
  @JSMethod(uiThread = false)
  public long setToken(String token) {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).setToken(token);
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行setToken(token:" + token + "操作");
      return -1;
    }
  }


  @JSMethod(uiThread = false)
  public void clearToken() {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).clearToken();
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行clearToken操作");
    }
  }

  /**
   * The fallback is -1, the same value setToken returns when no context exists.
   */
  @JSMethod(uiThread = false)
  public long checkToken() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? -1 : ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).checkToken();

  }

  /**
   * Returns the named claim as the context supplies it, or "" when there is no context.
   */
  @JSMethod(uiThread = false)
  public String getTokenClaimString(String name) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getTokenClaimString(name);

  }

  @JSMethod(uiThread = false)
  public String getTokenClaimKeys() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getTokenClaimKeys();

  }

  @JSMethod(uiThread = false)
  public String getTimestamp() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getTimestamp();

  }


  /**
   * This pairs with getTimestamp, which returns "" while no context is registered.
   */
  @JSMethod(uiThread = false)
  public void setTimestamp(String timestamp) {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).setTimestamp(timestamp);
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行setTimestamp操作");
    }
  }

  @JSMethod(uiThread = false)
  public String envGet(String key) {

    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).envGet(key);
  }

  @JSMethod(uiThread = false)
  public String hashSHA256(String str) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).hashSHA256(str);
  }

  @JSMethod(uiThread = false)
  public String getMappedFileUrl(String fileUrl) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getMappedFileUrl(fileUrl);
  }

  /**
   * This and the refresh and stage checks below all fall back to -1 when no context exists.
   */
  @JSMethod(uiThread = false)
  public long handleQRCode(String qrCodeUrl) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? -1 :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).handleQRCode(qrCodeUrl);
  }

  @JSMethod(uiThread = false)
  public long refreshRepo(String bundleUrl) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? -1 :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).refreshRepo(bundleUrl);
  }

  @JSMethod(uiThread = false)
  public long refreshCentral() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? -1 :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).refreshCentral();
  }

  @JSMethod(uiThread = false)
  public long isStageAvailable(String stage) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? -1 :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).isStageAvailable(stage);
  }

  /**
   * Forwards shutdown only when a context exists for this Activity; otherwise it only logs.
   */
  @JSMethod(uiThread = false)
  public void shutdown() {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).shutdown();
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行shutdown操作");
    }
  }

  @JSMethod(uiThread = false)
  public String deviceSignature() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).deviceSignature();
  }

  @JSMethod(uiThread = false)
  public String getMappedUrl(String url) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getMappedUrl(url);
  }

  @JSMethod(uiThread = false)
  public String getRegistryString(String keyPath) {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getRegistryString(keyPath);
  }

  @JSMethod(uiThread = false)
  public String getEnvKeys() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getEnvKeys();
  }

  /**
   * The environment id is passed through unchanged. Without a context, it appears only in the
   * debug log.
   */
  @JSMethod(uiThread = false)
  public void switchEnv(String environmentId) {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).switchEnv(environmentId);
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行switchEnv param:" + environmentId + "操作");
    }
  }

  @JSMethod(uiThread = false)
  public String proxyGetAddress() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).proxyGetAddress();
  }

  @JSMethod(uiThread = false)
  public String proxyGetHost() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).proxyGetHost();
  }

  /**
   * With no context, the port comes back as -1, while the address and host getters above return
   * "".
   */
  @JSMethod(uiThread = false)
  public long proxyGetPort() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? -1 :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).proxyGetPort();
  }

  /**
   * This pairs with getReturnValue, which reads the stored value back, or gives "" when no context
   * exists.
   */
  @JSMethod(uiThread = false)
  public void finishWithReturnValue(String returnValue) {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).finishWithReturnValue(returnValue);
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行finishWithReturnValue(" + returnValue + ")操作");
    }
  }

  @JSMethod(uiThread = false)
  public String getReturnValue() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getReturnValue();
  }

  @JSMethod(uiThread = false)
  public String getExtra() {
    return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) == null ? "" :
            ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).getExtra();
  }

  /**
   * This method is declared without uiThread = false, so Weex runs it on the UI thread, where the
   * window changes made through StatusBarHelper take place. It returns without the debug log that
   * the other void methods write.
   */
  @JSMethod
  public void statusBarDarkFont(String textColor) {
    ContextPool.MADContext context = ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext());
    if (null == context) {
      return;
    }
    // One helper is built for the Activity, and the calls that follow configure it.
    StatusBarHelper statusBarHelper = StatusBarHelper.with((Activity) mWXSDKInstance.getContext());
    statusBarHelper.fitsSystemWindows(false);
    // The page's launch parameter x-fullscreen sets the bar background. Exactly "yes" gives a
    // transparent bar, while any other value, including a missing one, gives a white #ffffff bar.
    if ("yes".equals(context.getParam("x-fullscreen"))) {
      statusBarHelper.transparentStatusBar();
      statusBarHelper.statusBarDarkFont(false, 0.2F);
    } else {
      statusBarHelper.statusBarColor("#ffffff");
      statusBarHelper.statusBarDarkFont(true, 0.2F);
    }
    // This runs after the fullscreen branch, so the text colour chosen here always overrides the
    // statusBarDarkFont call above. Only the exact string "no" gives light text. Any other value,
    // including null, gives dark text.
    if ("no".equals(textColor)) {
      statusBarHelper.statusBarFontColor("#ffffff");
      statusBarHelper.statusBarDarkFont(false, 0.2F);
    } else {
      statusBarHelper.statusBarFontColor("#000000");
      statusBarHelper.statusBarDarkFont(true, 0.2F);
    }
    // The settings above are only collected; nothing changes until init() runs, so it must stay
    // last.
    statusBarHelper.init();

  }

  /**
   * This never touches the context pool, so it works with no MADContext registered. It needs only
   * a non-null Context, not an Activity, and returns an empty map when there is none.
   */
  @JSMethod(uiThread = false)
  public Map<String, Object> getDeviceInfo() {
    Map<String, Object> info = new HashMap<>();
    if (mWXSDKInstance.getContext() != null) {
      Resources res = mWXSDKInstance.getContext().getResources();
      // getIdentifier returns 0 when the platform defines no such dimension, and the key is then
      // left out. For example, a 24dp bar at density 3.0 gives 72 pixels.
      int statusBarHeightResId = res.getIdentifier("status_bar_height", "dimen", "android");
      if (statusBarHeightResId > 0) {
        int statusBarHeight = res.getDimensionPixelSize(statusBarHeightResId);
        info.put("status_bar_height", statusBarHeight);
      }
    }
    return info;
  }

  /**
   * Both strings are forwarded unchanged. With no context, the event is dropped and only logged.
   */
  @JSMethod(uiThread = false)
  public void recordEvent(String event, String params) {
    if (ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()) != null) {
      ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).recordEvent(event, params);
    } else {
      MADPLogger.d(ContextModule.class.getSimpleName(), "MadContext nil,无法执行recordEvent操作");
    }
  }
}
