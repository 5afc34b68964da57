/*
 * Dialog button that shuts the application down through exitApp, whichever button index is
 * reported.
 */
package com.chat;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {

	private final ChatActivity activity;

	ExitClickListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.exitApp();
	}
}
