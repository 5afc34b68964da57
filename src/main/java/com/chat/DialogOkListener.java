/*
 * Confirm button that first clears confirmDialog through the superclass, then opens a fixed web
 * page through openUrl.
 */
package com.chat;

import android.content.DialogInterface;

class DialogOkListener extends DialogCancelListener {

	DialogOkListener(ChatActivity activity) {
		super(activity);
	}

	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		activity.openUrl("http://chat.example/chongzhi_wap.html");
	}
}
