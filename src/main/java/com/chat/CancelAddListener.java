/*
 * Cancels adding a contact by returning to the contact list without saving anything.
 */
package com.chat;

import android.view.View;

class CancelAddListener implements View.OnClickListener {

	private final ChatActivity activity;

	CancelAddListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.showContacts();
	}
}
