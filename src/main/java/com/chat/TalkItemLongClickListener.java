/*
 * A long press only records the row position; returning false leaves the event unconsumed, so the
 * list still opens its context menu.
 */
package com.chat;

import android.view.View;
import android.widget.AdapterView;

class TalkItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private final ChatActivity activity;

	TalkItemLongClickListener(ChatActivity activity) {
		this.activity = activity;
	}

	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		activity.selectedTalkIndex = position;
		return false;
	}
}
