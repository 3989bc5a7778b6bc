/*
 * Callback with no arguments, called when the user confirms.
 */
package com.welrarix.listener;

/**
 * 确认回调接口
 */
public interface OnLegalConfirmListener {
	public void onLegalConfirm();
}
