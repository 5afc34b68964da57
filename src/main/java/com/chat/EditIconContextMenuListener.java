/*
 * Avatar menu for the edit form, with the same clear and pick items.
 */
package com.chat;

class EditIconContextMenuListener extends IconContextMenuListener {

	EditIconContextMenuListener(ChatActivity activity) {
		super(activity);
	}
}
