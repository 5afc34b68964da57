/*
 * Builds the chat-history context menu for the row whose index the item listeners stored in
 * selectedTalkIndex. It adds three fixed items in group 2, then one item with id 3 for each string
 * extractUrls finds in that row's content. Clicking one of those items stores its title in
 * selectedContent.
 */
package com.chat;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;

/*
 * 聊天记录的菜单(组2);每个链接一项(3),选中时记在selectedContent中。
 */
class TalkContextMenuListener implements View.OnCreateContextMenuListener,
		MenuItem.OnMenuItemClickListener {

	private final ChatActivity activity;

	TalkContextMenuListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		// A negative index means no row was picked, so the menu stays empty.
		if (activity.selectedTalkIndex < 0) {
			return;
		}
		menu.add(2, 0, 0, "复制");
		menu.add(2, 1, 1, "删除此行");
		menu.add(2, 2, 2, "清除全部记录");
		HashMap map = (HashMap) activity.talkItems.get(activity.selectedTalkIndex);
		Iterator it = ChatActivity.extractUrls((String) map.get("content")).iterator();
		while (it.hasNext()) {
			menu.add(2, 3, 3, (String) it.next()).setOnMenuItemClickListener(this);
		}
	}

	public boolean onMenuItemClick(MenuItem item) {
		activity.selectedContent = item.getTitle().toString();
		return false; // 再由onContextItemSelected打开
	}
}
