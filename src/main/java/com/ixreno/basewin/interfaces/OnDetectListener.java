package com.ixreno.basewin.interfaces;

/**
 * 获取卡片的结果回调
 */
public interface OnDetectListener {

	/**
	 * 成功操作返回的状态
	 * @param state 状态码
	 */
	void onSuccess(int state);

	/**
	 * 操作失败返回状态
	 * @param error 错误代号
	 * @param msg 错误描述
	 */
	void onError(int error, String msg);
}
