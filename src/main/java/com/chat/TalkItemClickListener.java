/*
 * A plain click stores the row position in selectedTalkIndex and then opens that row's context
 * menu, so the menu builder reads the clicked row.
 */
package com.chat;

import android.view.View;
import android.widget.AdapterView;

/*
 * 点一行聊天记录也打开它的菜单。
 */
class TalkItemClickListener implements AdapterView.OnItemClickListener {

	private final ChatActivity activity;

	TalkItemClickListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		activity.selectedTalkIndex = position;
		parent.showContextMenuForChild(view);
	}
}
