/*
 * Avatar long-press menu in group 4: item 0 clears the avatar and item 1 picks a new one.
 */
package com.chat;

import android.view.ContextMenu;
import android.view.View;

class IconContextMenuListener implements View.OnCreateContextMenuListener {

	IconContextMenuListener(ChatActivity activity) {
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		menu.add(4, 0, 0, "清除头像");
		menu.add(4, 1, 1, "选择头像");
	}
}
