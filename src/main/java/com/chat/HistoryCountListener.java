/*
 * Saves the chosen number of chat messages to load at first, writes it to config and reloads the
 * chat records.
 */
package com.chat;

import android.content.DialogInterface;

class HistoryCountListener implements DialogInterface.OnClickListener {

	private final ChatActivity activity;
	private final String[] choices;

	HistoryCountListener(ChatActivity activity, String[] choices) {
		this.activity = activity;
		this.choices = choices;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The labels map to initReadSize as follows: "today" becomes -1, "all" becomes 1000, and
		// numeric choices are parsed directly, e.g. "20" gives 20.
		if (choices[which].equals("当天")) {
			activity.initReadSize = -1;
		} else if (choices[which].equals("全部")) {
			activity.initReadSize = 1000;
		} else {
			activity.initReadSize = Integer.parseInt(choices[which]);
		}
		activity.dbHelper.exec("update config set initReadTalkRecordSize=?",
				new Object[] { activity.initReadSize });
		dialog.dismiss();
		activity.loadTalkRecords();
	}
}
