/*
 * Stores the long-pressed notice position in a static field that ActionConfirmListener reads when
 * deleting. Returning false lets the menu open.
 */
package com.chat;

import android.view.View;
import android.widget.AdapterView;

class ServerNotifyLongClickListener implements AdapterView.OnItemLongClickListener {

	static int selected = -1; // 按住的系统消息

	ServerNotifyLongClickListener(ChatActivity activity) {
	}

	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		selected = position;
		return false;
	}
}
