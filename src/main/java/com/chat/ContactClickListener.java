/*
 * Opens the chat with the tapped contact. The position indexes activity.friends directly, so the
 * adapter must show that list in the same order.
 */
package com.chat;

import android.view.View;
import android.widget.AdapterView;

class ContactClickListener implements AdapterView.OnItemClickListener {

	private final ChatActivity activity;

	ContactClickListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		activity.showTalk((Friend) activity.friends.get(position));
	}
}
