/*
 * Opens the image picker for the add-contact avatar. requestCode is 1 here; EditIconClickListener
 * changes it to 2.
 */
package com.chat;

import android.view.View;

class IconClickListener implements View.OnClickListener {

	private final ChatActivity activity;
	int requestCode = 1;

	IconClickListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.startImagePick(requestCode);
	}
}
