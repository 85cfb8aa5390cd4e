package com.ixreno.basewin.aidl;

/**
 * <p>打印状态的回调。</p>
 */
public interface OnPrinterListener {

	/**
	 * 启动打印执行:用户操作打印的输入
	 */
	void onStart();
	
	/**
	 * 打印完成后执行
	 */
	void onFinish();
	
	/**
	 * 打印异常返回
	 * @param error 错误代号
	 * @param msg 错误描述
	 */
	void onError(int error, String msg);
}
