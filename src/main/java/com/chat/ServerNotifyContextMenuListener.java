/*
 * Server notice menu in group 5: item 0 deletes the held notice and item 1 clears all of them.
 */
package com.chat;

import android.view.ContextMenu;
import android.view.View;

class ServerNotifyContextMenuListener implements View.OnCreateContextMenuListener {

	ServerNotifyContextMenuListener(ChatActivity activity) {
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		menu.add(5, 0, 0, "删除");
		menu.add(5, 1, 1, "清除全部");
	}
}
