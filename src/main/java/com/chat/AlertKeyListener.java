/*
 * Consumes Back and Search key presses so they do nothing; every other key gets normal handling.
 */
package com.chat;

import android.content.DialogInterface;
import android.view.KeyEvent;

/*
 * 按键不关闭对话框,只能用对话框的按钮。
 */
class AlertKeyListener implements DialogInterface.OnKeyListener {

	AlertKeyListener(ChatActivity activity) {
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
	}
}
