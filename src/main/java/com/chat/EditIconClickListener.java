/*
 * Starts the image picker with request code 2, so results from the edit form can be told apart
 * from code 1.
 */
package com.chat;

class EditIconClickListener extends IconClickListener {

	EditIconClickListener(ChatActivity activity) {
		super(activity);
		requestCode = 2;
	}
}
