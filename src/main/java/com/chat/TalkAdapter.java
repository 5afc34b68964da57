/*
 * Lets SimpleAdapter bind each chat map, then overwrites two views: the sender label and the
 * delivery state.
 */
package com.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/*
 * 聊天记录:谁说的(我、好友或提示)、时间、送达状态、内容。
 */
class TalkAdapter extends SimpleAdapter {

	private final ChatActivity activity;
	private final int[] to;

	TalkAdapter(Context context, ChatActivity activity, List talkItems, String[] from, int[] to) {
		super(context, talkItems, R.layout.listitem_talk, from, to);
		this.activity = activity;
		this.to = to;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		Map map = (Map) getItem(position);
		String sender = (String) map.get("sender");
		Friend f = activity.findFriend(sender);
		String name = "提示";
		String state = "";
		// Our own messages show the "me" label and a state from the map: "1" means delivered, "0"
		// means not delivered, and any other value leaves the state blank.
		if (sender.equals(activity.myNumber)) {
			name = "我";
			if ("1".equals(map.get("state"))) {
				state = "已送达";
			} else if ("0".equals(map.get("state"))) {
				state = "未送达";
			}
		} else if (f != null) {
			name = f.getName();
		}
		((TextView) v.findViewById(to[0])).setText(name);
		((TextView) v.findViewById(to[2])).setText(state);
		return v;
	}
}
