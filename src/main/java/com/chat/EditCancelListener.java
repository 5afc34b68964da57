/*
 * Cancel button of the edit-contact form; it behaves exactly like CancelAddListener and returns to
 * the contacts.
 */
package com.chat;

class EditCancelListener extends CancelAddListener {

	EditCancelListener(ChatActivity activity) {
		super(activity);
	}
}
