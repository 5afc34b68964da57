/*
 * Polls the friend's port on a daemon thread. It always reports to the handler with what=12,
 * whether or not an address arrived.
 */
package com.chat;

/*
 * 服务器回答好友在线后,等待好友的地址;没有等到就再请求一次(retryCall),然后在聊天中说明结果。
 */
class OnlineThread extends Thread {

	private final ChatActivity activity;
	private final Friend friend;

	OnlineThread(ChatActivity activity, Friend friend) {
		this.activity = activity;
		this.friend = friend;
		setDaemon(true);
	}

	public void run() {
		if (!waitForAddress()) {
			activity.retryCall(friend);
			waitForAddress();
		}
		activity.getHandler().obtainMessage(12, friend).sendToTarget();
	}

	private boolean waitForAddress() {
		// Each wait is at most 30 sleeps of 100 ms, about 3 seconds; an interrupt ends the wait
		// early.
		for (int i = 0; i < 30 && friend.getPort() == -1; i++) {
			try {
				sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return friend.getPort() != -1;
	}
}
