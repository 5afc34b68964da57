/*
 * A daemon loop wakes every 500 ms while udpService is set and scans sentMessages under its lock.
 * A message with no acknowledgment WAIT ms after sending is marked resent and passed to the
 * handler as message 13. One still unacknowledged WAIT ms after the resend is removed and passed
 * on as 14.
 */
package com.chat;

import java.util.Iterator;

/*
 * 重发没有收到送达回应的消息,重发后仍没有回应的标为未送达。
 */
class TalkLoadThread extends Thread {

	static final long WAIT = 4000; // 等待送达回应的毫秒数

	private final ChatActivity activity;

	TalkLoadThread(ChatActivity activity) {
		this.activity = activity;
		setDaemon(true);
	}

	public void run() {
		while (activity.udpService != null) {
			try {
				sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			synchronized (activity.sentMessages) {
				Iterator it = activity.sentMessages.iterator();
				while (it.hasNext()) {
					TalkMessage tm = (TalkMessage) it.next();
					if (tm.resentAt > 0 && now - tm.resentAt > WAIT) {
						it.remove();
						activity.getHandler().obtainMessage(14, tm).sendToTarget();
					} else if (tm.resentAt == 0 && tm.sentAt > 0 && now - tm.sentAt > WAIT) {
						tm.markResent();
						activity.getHandler().obtainMessage(13, tm).sendToTarget();
					}
				}
			}
		}
	}
}
