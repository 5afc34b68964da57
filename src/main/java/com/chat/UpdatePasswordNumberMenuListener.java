/*
 * Adds nothing to NumberContextMenuListener beyond passing the activity to its constructor.
 */
package com.chat;

class UpdatePasswordNumberMenuListener extends NumberContextMenuListener {

	UpdatePasswordNumberMenuListener(ChatActivity activity) {
		super(activity);
	}
}
