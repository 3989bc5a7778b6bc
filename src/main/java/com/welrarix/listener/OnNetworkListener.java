/*
 * Callback for a web service call: success or fail, each with the response text and the method
 * name.
 */
package com.welrarix.listener;

/**
 * webservice调用的回调函数，此接口为网络请求后的处理方法
 */
public interface OnNetworkListener {
	
	public void success(String result, String method);
	public void fail(String result, String method);

}
