/*
 * Returns from the registration form to the logon screen without sending anything.
 */
package com.chat;

import android.view.View;

class RegBackListener implements View.OnClickListener {

	private final ChatActivity activity;

	RegBackListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.showLogon();
	}
}
