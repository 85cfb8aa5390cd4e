/*
 * Lets Weex scripts ask whether the app runs under a hook framework or in an emulator. Each method
 * calls RunningEnvCheckUtil synchronously, logs the boolean it returns and, if a callback was
 * supplied, invokes that callback once with it. With a null callback, the check still runs but its
 * result goes only to the log, or nowhere for the emulator check.
 */
package tech.belnevex.core.weexsupport.module;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.utils.detection.EmulatorCheckCallback;
import tech.belnevex.core.utils.detection.RunningEnvCheckUtil;

public class RunningEnvCheckModule extends WXModule {

  @JSMethod
  public void checkIsXposedExist(JSCallback callBack) {
    boolean xposedExists = RunningEnvCheckUtil.checkIsXposedExist();
    MADPLogger.d("RunningEnvCheckModule::checkIsHookFrameworkExist::检测当前运行环境是否存在xp框架:" + xposedExists);

    if (null != callBack) {
      callBack.invoke(xposedExists);
    }
  }

  @JSMethod
  public void checkIsHookFrameworkExist(String hookFramework, JSCallback callBack) {
    boolean hookFrameworkExists = RunningEnvCheckUtil.checkIsHookFrameworkExist(hookFramework);
    MADPLogger.d("RunningEnvCheckModule::checkIsHookFrameworkExist::检测当前运行环境是否存在hook框架:" + hookFrameworkExists);

    if (null != callBack) {
      callBack.invoke(hookFrameworkExists);
    }
  }

  @JSMethod
  public void checkIsRunningInEmulator(JSCallback callBack) {
    // This listener only logs whatever emulator details the detector reports. The true or false
    // verdict comes from the return value.
    final EmulatorCheckCallback cb = new EmulatorCheckCallback() {
      @Override
      public void findEmulator(String emulatorInfo) {
        MADPLogger.d("RunningEnvCheckModule::checkIsRunningInEmulator::模拟器信息:" + emulatorInfo);
      }
    };
    boolean isRunningInEmulator = RunningEnvCheckUtil.checkIsRunningInEmulator(mWXSDKInstance.getContext(), cb);

    // Unlike the other two checks, the result is logged only when a callback exists.
    if (null != callBack) {
      MADPLogger.d("RunningEnvCheckModule::checkIsRunningInEmulator::检测模拟器:" + isRunningInEmulator);
      callBack.invoke(isRunningInEmulator);
    }
  }

}
