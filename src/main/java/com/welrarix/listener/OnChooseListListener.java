/*
 * Callback that receives the type of list the user chose.
 */
package com.welrarix.listener;

/**
 * 列表选择的回调函数
 */
public interface OnChooseListListener {
	public void onChooseList(int type);
}
