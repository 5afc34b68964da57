/*
 * Dialog button handler that opens the fixed download page through the activity's openUrl; the
 * which value is ignored.
 */
package com.chat;

import android.content.DialogInterface;

class DownloadClickListener implements DialogInterface.OnClickListener {

	private final ChatActivity activity;

	DownloadClickListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.openUrl("http://chat.example/download_wap.html");
	}
}
