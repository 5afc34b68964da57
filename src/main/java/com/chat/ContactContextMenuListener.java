/*
 * Builds the contact long-press menu in group 1. Item ids 0 to 3 are edit, delete, send message
 * and add contact.
 */
package com.chat;

import android.view.ContextMenu;
import android.view.View;

class ContactContextMenuListener implements View.OnCreateContextMenuListener {

	ContactContextMenuListener(ChatActivity activity) {
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		menu.add(1, 0, 0, "编辑联系人");
		menu.add(1, 1, 1, "删除联系人");
		menu.add(1, 2, 2, "发送消息");
		menu.add(1, 3, 3, "添加联系人");
	}
}
