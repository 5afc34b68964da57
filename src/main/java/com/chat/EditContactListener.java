/*
 * AddContactListener in edit mode: setting friend makes onClick update that contact instead of
 * inserting a new one.
 */
package com.chat;

import android.widget.TextView;

class EditContactListener extends AddContactListener {

	EditContactListener(ChatActivity activity, TextView nameInput, TextView numberInput,
			Friend friend) {
		super(activity, nameInput, numberInput);
		this.friend = friend;
	}
}
