/*
 * Handles the negative button of a confirm dialog. Only the audioRequest command does anything: it
 * rejects the pending voice chat invitation.
 */
package com.chat;

import android.content.DialogInterface;

class ActionCancelListener implements DialogInterface.OnClickListener {

	private final ChatActivity activity;
	private final String command;

	ActionCancelListener(ChatActivity activity, String command) {
		this.activity = activity;
		this.command = command;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (command.equals("audioRequest")) {
			activity.rejectAudioRequest();
		}
	}
}
