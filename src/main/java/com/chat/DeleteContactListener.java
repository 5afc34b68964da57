/*
 * Confirms deleting a contact. It removes the friend's row by id, drops the friend from the
 * friends list and the number-keyed friendMap, then redraws the contact list.
 */
package com.chat;

import android.content.DialogInterface;

class DeleteContactListener implements DialogInterface.OnClickListener {

	private final ChatActivity activity;
	private final Friend friend;

	DeleteContactListener(ChatActivity activity, Friend friend) {
		this.activity = activity;
		this.friend = friend;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.dbHelper.exec("delete from friend where id=?", new Object[] { friend.getId() });
		activity.friends.remove(friend);
		activity.friendMap.remove(friend.getNumber());
		activity.showContacts();
	}
}
