/*
 * Binds each server notice map to a listitem_servernotify row using the given from keys and to
 * views.
 */
package com.chat;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;

class ServerNotifyAdapter extends SimpleAdapter {

	ServerNotifyAdapter(Context context, ChatActivity activity, List serverNotifies,
			String[] from, int[] to) {
		super(context, serverNotifies, R.layout.listitem_servernotify, from, to);
	}
}
