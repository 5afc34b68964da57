/*
 * Tracks network state, shows the background notice when the network changes or the screen turns
 * off, and opens a friend's chat from a notification action.
 */
package com.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/*
 * 登录后注册:网络变化、屏幕关闭、解锁,以及通知栏的操作(chat.intent.action.PUBLIC)。
 */
class ScreenReceiverCallback extends BroadcastReceiver {

	private final ChatActivity activity;
	private boolean lost = false; // 网络曾断开

	ScreenReceiverCallback(ChatActivity activity) {
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			activity.networkReady = activity.getNetworkType() != null;
			if (!activity.networkReady) {
				// lost remembers an outage, so the logon and the server address reset run once,
				// when the network comes back.
				lost = true;
			} else if (lost) {
				lost = false;
				activity.logon();
				activity.resetServerIps();
			}
			activity.showBackgroundNotice();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			activity.showBackgroundNotice();
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			// On unlock, notification -1 is cancelled only while the app is in the foreground.
			if (!activity.inBackground) {
				activity.cancelNotification(-1);
			}
		} else if ("chat.intent.action.PUBLIC".equals(action)) {
			activity.bringToFront();
			// The extra carries the friend's number. An unknown number only brings the app
			// forward.
			Friend f = activity.findFriend(intent.getStringExtra("number"));
			if (f != null) {
				activity.showTalk(f);
			}
		}
	}
}
