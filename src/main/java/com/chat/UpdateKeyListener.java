/*
 * Adds nothing to AlertKeyListener beyond passing the activity to its constructor.
 */
package com.chat;

class UpdateKeyListener extends AlertKeyListener {

	UpdateKeyListener(ChatActivity activity) {
		super(activity);
	}
}
