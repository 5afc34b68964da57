/*
 * Handles the positive button of confirm dialogs by dispatching on the command string given at
 * construction. The commands exit the app, delete or clear chat messages, delete or clear server
 * notices, or accept a voice chat invitation. Each deletion is written to the database through
 * dbHelper. The in-memory list and its adapter are then refreshed, so the screen matches what is
 * stored.
 */
package com.chat;

import android.content.DialogInterface;

import com.chat.service.AudioService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Map;

class ActionConfirmListener implements DialogInterface.OnClickListener {

	private final ChatActivity activity;
	private final String command;

	ActionConfirmListener(ChatActivity activity, String command) {
		this.activity = activity;
		this.command = command;
	}

	public void onClick(DialogInterface dialog, int which) {
		ChatActivity a = activity;
		if (command.equals("exit")) {
			a.exitApp();
		} else if (command.equals("deleteSelectedTalkMsg")) {
			// The item is removed first because its map supplies the msgNumber for the delete.
			// selectedTalkIndex must still point at the held item.
			Map map = (Map) a.talkItems.remove(a.selectedTalkIndex);
			a.dbHelper.exec("delete from talkrecord where myNumber=cast(? as integer) and number=?",
					new Object[] { a.myNumber, map.get("msgNumber") });
			a.talkAdapter.notifyDataSetChanged();
		} else if (command.equals("clearTalkMsg")) {
			String number = a.currentFriend.getNumber();
			a.dbHelper.exec("delete from talkrecord where myNumber=cast(? as integer)"
					+ " and (sender=cast(? as integer) or receiver=cast(? as integer))",
					new Object[] { a.myNumber, number, number });
			a.talkItems.clear();
			a.talkAdapter.notifyDataSetChanged();
		} else if (command.equals("deleteSelectedServerNotify")) {
			// Uses the position saved by ServerNotifyLongClickListener. The list is then reloaded
			// from the database rather than edited in memory.
			Map map = (Map) a.serverNotifies.get(ServerNotifyLongClickListener.selected);
			a.dbHelper.exec("delete from serverNotify where id=?", new Object[] { map.get("id") });
			a.loadServerNotify();
		} else if (command.equals("clearServerNotify")) {
			a.dbHelper.exec("delete from serverNotify where myNumber=cast(? as integer)",
					new Object[] { a.myNumber });
			a.loadServerNotify();
		} else if (command.equals("audioRequest")) {
			// 接受邀请:从新的语音套接字回答好友,好友由此得知语音地址
			Friend f = a.audioFriend;
			AudioService as = a.createAudioService();
			// If createAudioService returns null, nothing is sent and no call starts.
			if (f != null && as != null) {
				// The reply has four NUL-separated fields: the command, the result, our own number
				// and the friend's token.
				byte[] data = ("audioCallResult" + '\0' + "ok" + '\0' + a.myNumber + '\0'
						+ f.getToken()).getBytes();
				try {
					as.getSocket().send(new DatagramPacket(data, data.length,
							InetAddress.getByName(f.getAddress()), f.getPort()));
					a.startCallThread(as.getSocket());
					// The invitation notification id is the friend's number plus 10000000, the
					// same offset MessageHandler.endAudio cancels; e.g. number 12345 gives id
					// 10012345.
					a.cancelNotification(Integer.parseInt(f.getNumber()) + 10000000);
					a.addTalkItem("你接受了Ta的语音聊天邀请,正在语音聊天.", f.getNumber());
				} catch (IOException e) {
					a.showToast("网络错误,无法语音聊天");
				}
			}
		}
	}
}
