/*
 * Callback that receives an integer result code from an update.
 */
package com.welrarix.listener;

/**
 * 更新结果的回调函数
 */
public interface UpdateCallBack {
	public void updateCallBack(int result);
}
