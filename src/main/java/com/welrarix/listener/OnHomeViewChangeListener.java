/*
 * Callback that is told the index of the home page now showing.
 */
package com.welrarix.listener;

/**
 * 主界面页面切换的回调函数
 */
public interface OnHomeViewChangeListener {
	public void onHomeViewChange(int nowPosition);
}
