/*
 * Records the long-pressed contact's position in selectedIndex, so the menu action that follows
 * knows which friend it applies to.
 */
package com.chat;

import android.view.View;
import android.widget.AdapterView;

class ContactLongClickListener implements AdapterView.OnItemLongClickListener {

	private final ChatActivity activity;

	ContactLongClickListener(ChatActivity activity) {
		this.activity = activity;
	}

	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		activity.selectedIndex = position;
		return false; // 接着显示菜单
	}
}
