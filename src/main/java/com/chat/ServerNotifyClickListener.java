/*
 * Shows the tapped server notice in a dialog. The dialog's title is the notice title, and its body
 * is the time, a newline, then the content.
 */
package com.chat;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class ServerNotifyClickListener implements AdapterView.OnItemClickListener {

	private final ChatActivity activity;

	ServerNotifyClickListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Map map = (Map) activity.serverNotifies.get(position);
		activity.showError((String) map.get("title"), map.get("time") + "\n" + map.get("content"));
	}
}
