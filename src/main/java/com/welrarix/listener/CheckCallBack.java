/*
 * Callback that receives an integer result code from a check.
 */
package com.welrarix.listener;

/**
 * 检测结果的回调函数
 */
public interface CheckCallBack {
	public void checkCallBack(int result);
}
