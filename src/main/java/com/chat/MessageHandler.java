/*
 * Runs on the main thread and turns background events into UI and database changes. Packets with
 * what=1 go through handlePacket. handlePacket looks up the sending friend by the field at index
 * arg1 and dispatches on the command in field 0. Server notices are handled before that lookup
 * because they name no friend. Delivery results update both the talkrecord row and the matching
 * chat item through markState. Ending a voice chat always goes through endAudio, which resets the
 * notification, button, call state, socket and call thread together.
 */
package com.chat;

import android.app.Notification;
import android.os.Handler;
import android.os.Message;

import com.chat.util.TimeUtil;

import java.util.HashMap;
import java.util.Iterator;

/*
 * 主线程的Handler: what=1 UdpService收到的数据包(obj为各项,arg1为好友号码所在项),
 * 11 重新登录, 12 在线检查结束(obj为Friend), 13 重发消息, 14 消息未送达(obj为TalkMessage)。
 */
class MessageHandler extends Handler {

	private final ChatActivity activity;

	MessageHandler(ChatActivity activity) {
		this.activity = activity;
	}

	public void handleMessage(Message m) {
		ChatActivity a = activity;
		if (m.what == 11) {
			a.logon();
		} else if (m.what == 12) {
			Friend f = (Friend) m.obj;
			// A port still at -1 means OnlineThread stopped waiting without an address, so a
			// failure line is added to the chat.
			if (f.getPort() == -1) {
				a.addTalkItem("无法与 " + f.getName() + " 建立连接,请稍后再试.", f.getNumber());
			} else if (a.currentFriend == f) {
				a.showTalk(f);
			}
		} else if (m.what == 13) {
			a.resendMessage((TalkMessage) m.obj);
		} else if (m.what == 14) {
			markState(((TalkMessage) m.obj).getMsgNumber(), "0");
		} else if (m.what == 1) {
			handlePacket((String[]) m.obj, m.arg1);
		}
	}

	private void handlePacket(String[] fields, int n) {
		ChatActivity a = activity;
		String cmd = fields[0];
		if (cmd.equals("notify")) {
			a.dbHelper.exec("insert into serverNotify(myNumber,atTime,title,content)"
					+ "values(cast(? as integer),?,?,?)", new Object[] { a.myNumber, TimeUtil.now(),
					fields[1], fields[2] });
			// Every server notice uses the fixed notification id -3, so a new one replaces the one
			// shown before.
			a.showNotification(-3, fields[1], fields[2], fields[1], R.drawable.ic_stat_logo,
					Notification.FLAG_AUTO_CANCEL);
			// The notice list is reloaded only when the notice screen is open.
			if (a.currentView == a.serverNotifyView) {
				a.loadServerNotify();
			}
			return;
		}
		Friend f = a.findFriend(fields[n]);
		String number = f.getNumber();
		if (cmd.equals("call")) {
			// A call packet reopens the chat only when this friend is current and the send button
			// is disabled.
			if (a.currentFriend == f && !a.sendButton.isEnabled()) {
				a.showTalk(f);
			}
		} else if (cmd.equals("talk")) {
			// In a talk packet, field 3 is the message number and field 4 is the text. The map
			// keys match the ones TalkAdapter and markState read.
			HashMap map = new HashMap();
			map.put("sender", number);
			map.put("receiver", a.myNumber);
			map.put("time", TimeUtil.now());
			map.put("content", fields[4]);
			map.put("msgNumber", fields[3]);
			// Nothing is shown when saveTalkRecord returns false.
			if (a.saveTalkRecord((String) map.get("time"), number, a.myNumber, fields[4], fields[3])) {
				if (a.currentView == a.talkView && a.currentFriend == f) {
					a.talkItems.add(map);
					a.talkAdapter.notifyDataSetChanged();
				} else {
					// Otherwise the message counts as unread, and a notification is posted whose
					// id is the sender's number, so each friend has one notification.
					f.addHistory();
					a.showActionNotification(Integer.parseInt(number), f.getName() + "(" + number
							+ ")", fields[4], f.getName() + ": " + fields[4], R.drawable.ic_stat_logo,
							Notification.FLAG_AUTO_CANCEL, "talk");
					a.playSound((Integer) a.soundIds.get(1));
				}
			}
		} else if (cmd.equals("talkAck")) {
			// Field 3 of talkAck names the message that was delivered.
			markState(fields[3], "1");
		} else if (cmd.equals("friendExit")) {
			a.addTalkItem(f.getName() + " 已离线.", number);
			if (a.currentFriend == f) {
				a.audioButton.setEnabled(false);
				a.msgInput.setEnabled(false);
				a.sendButton.setEnabled(false);
			}
		} else if (cmd.equals("audioCall")) {
			// The accept dialog appears only when this friend's chat is open in the foreground.
			// Otherwise a notification that can't be cleared carries the audioRequest action.
			if (a.currentView == a.talkView && a.currentFriend == f && !a.inBackground) {
				a.audioButton.setImageResource(R.raw.audio_red);
				a.showChoice("确认", f.getName() + " 邀请你语音聊天", "接受", "拒绝", "audioRequest");
			} else {
				a.showActionNotification(Integer.parseInt(number), f.getName() + "(" + number + ")",
						"邀请你语音聊天", null, R.raw.audio_red, Notification.FLAG_NO_CLEAR,
						"audioRequest");
			}
		} else if (a.audioFriend == f) {
			// On ok, the call thread starts on the socket the invitation was sent from.
			if (cmd.equals("audioCallResult") && fields[1].equals("ok")) {
				a.startCallThread(a.audioService.getSocket());
				a.addTalkItem(f.getName() + " 接受了邀请,正在语音聊天.", number);
			} else if (cmd.equals("audioCallResult")) {
				a.addTalkItem(f.getName() + " 拒绝了你的语音聊天邀请.", number);
				endAudio(f);
			} else if (cmd.equals("cancelAudioCall")) {
				a.addTalkItem(f.getName() + " 取消了语音聊天邀请.", number);
				if (a.requestDialog != null) {
					a.requestDialog.dismiss();
				}
				endAudio(f);
			} else if (cmd.equals("closeAudioCall")) {
				a.addTalkItem(f.getName() + " 中断了语音聊天.", number);
				endAudio(f);
			}
		}
	}

	private void endAudio(Friend f) {
		ChatActivity a = activity;
		// Uses the same id offset as accepting an invitation, number plus 10000000; e.g. 12345
		// gives 10012345.
		a.cancelNotification(Integer.parseInt(f.getNumber()) + 10000000);
		if (a.currentFriend == f) {
			a.audioButton.setImageResource(R.raw.audio_gray);
		}
		f.setCallState(-1);
		a.audioFriend = null;
		// The service and the thread may each already be null, so each is checked before it is
		// closed.
		if (a.audioService != null) {
			a.audioService.close();
			a.audioService = null;
		}
		if (a.callThread != null) {
			a.callThread.halt();
			a.callThread = null;
		}
	}

	/*
	 * 消息的送达状态: "1" 已送达, "0" 未送达。
	 */
	private void markState(String msgNumber, String state) {
		ChatActivity a = activity;
		a.dbHelper.exec("update talkrecord set state=? where myNumber=cast(? as integer)"
				+ " and number=?", new Object[] { state, a.myNumber, msgNumber });
		// Every item is scanned rather than stopping at the first match, and the adapter is
		// refreshed for each match.
		Iterator it = a.talkItems.iterator();
		while (it.hasNext()) {
			HashMap map = (HashMap) it.next();
			if (msgNumber.equals(map.get("msgNumber"))) {
				map.put("state", state);
				a.talkAdapter.notifyDataSetChanged();
			}
		}
	}
}
