/*
 * May be started on any thread, but it reposts itself to the main thread before finishing the
 * activity and killing the process.
 */
package com.chat;

import android.os.Looper;
import android.os.Process;

/*
 * exitApp()之后结束应用:等退出数据包发出,在主线程关闭界面,再结束进程。
 */
class ExitTask implements Runnable {

	private final ChatActivity activity;

	ExitTask(ChatActivity activity) {
		this.activity = activity;
	}

	public void run() {
		// A caller on a background thread hands this same task to runOnUiThread and returns, so
		// finish() always runs on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			activity.runOnUiThread(this);
			return;
		}
		if (!activity.isFinishing()) {
			activity.finish();
		}
		Process.killProcess(Process.myPid());
	}
}
