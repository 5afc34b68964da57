/*
 * Click handler that opens a fixed web page through the activity's openUrl.
 */
package com.chat;

import android.view.View;

class LoveNumberListener implements View.OnClickListener {

	private final ChatActivity activity;

	LoveNumberListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.openUrl("http://chat.example/lianghao_wap.html");
	}
}
