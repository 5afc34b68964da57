/*
 * Adds nothing to RegBackListener beyond passing the activity to its constructor.
 */
package com.chat;

class UpdatePasswordBackListener extends RegBackListener {

	UpdatePasswordBackListener(ChatActivity activity) {
		super(activity);
	}
}
