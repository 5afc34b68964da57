/*
 * Clears the activity's confirmDialog reference when the cancel button is pressed; subclasses add
 * their own actions after this.
 */
package com.chat;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {

	final ChatActivity activity;

	DialogCancelListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.confirmDialog = null;
	}
}
