/*
 * Drives two or three logged-on activities through the stub server over real UDP sockets, covering
 * delivery and acknowledgement, duplicates, address changes, offline and unknown friends, exit,
 * and the history menu. A message state of 1 means the friend's talkAck arrived, and 0 means the
 * sender gave up.
 */
package com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;

import com.chat.util.TimeUtil;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

public class TalkTest extends ChatTestBase {

	@Test
	public void messagesGoBothWaysSavedOnceAndDelivered() throws Exception {
		twoUsers();
		talk(a, nb);
		waitFor(() -> lines(a).contains("Bob 在线."));
		send(a, "hi 1");
		send(a, "hi 2");
		waitFor(() -> "1".equals(state(a, "hi 1")) && "1".equals(state(a, "hi 2")));
		assertEquals(2, b.findFriend(na).getHistoryCount());
		NotificationManager nm = (NotificationManager) b.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each started activity reports ChatActivity as its top task, and the notification is
		// looked up by the sender's number as its id.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(b, ChatActivity.class);
		for (ChatActivity x : started) {
			shadowOf((ActivityManager) x.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		}
		shadowOf(nm).getNotification(Integer.parseInt(na)).contentIntent.send();
		idle();
		assertEquals(b.findFriend(na), b.currentFriend);
		assertTrue(lines(b).containsAll(List.of("hi 1", "hi 2", "Ann 在线.")));
		send(b, "yo 1");
		send(b, "yo 2");
		waitFor(() -> lines(a).contains("yo 2") && "1".equals(state(b, "yo 2")));
		// Each side holds four rows: its two sent and two received lines.
		assertEquals(4, count(a, "select * from talkrecord where myNumber=?", na));
		assertEquals(4, count(b, "select * from talkrecord where myNumber=?", nb));

		// a message that comes twice (resent) is answered twice and saved once
		byte[] data = new TalkMessage(nb, "again", null, 0, na, b.findFriend(na).getToken()).getData();
		// The same packet with the pair's token goes out twice by hand; each copy must get its own
		// talkAck naming the receiver, yet the row count only rises from four to five.
		try (DatagramSocket ds = new DatagramSocket()) {
			ds.setSoTimeout(5000);
			for (int i = 0; i < 2; i++) {
				ds.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
						b.udpService.getSocket().getLocalPort()));
				DatagramPacket ack = new DatagramPacket(new byte[256], 256);
				ds.receive(ack);
				assertTrue(new String(ack.getData(), 0, ack.getLength()).startsWith("talkAck\0" + nb));
			}
		}
		waitFor(() -> lines(b).contains("again"));
		idle();
		assertEquals(5, count(b, "select * from talkrecord where myNumber=?", nb));

		// both come back on new sockets: each learns the other's new address
		network(false);
		network(true);
		// Dropping and restoring the network gives both sides new sockets, and each friend's
		// stored port must follow the other's new local port.
		waitFor(() -> a.findFriend(nb).getPort() == b.udpService.getSocket().getLocalPort()
				&& b.findFriend(na).getPort() == a.udpService.getSocket().getLocalPort());
		send(a, "moved");
		waitFor(() -> lines(b).contains("moved"));

		// no delivery answer: resent, then marked as not delivered
		b.udpService.close();
		// With the receiver's socket closed no talkAck comes, so after the resends the line is
		// stored with state 0.
		send(a, "lost");
		waitFor(() -> "0".equals(state(a, "lost")));
		assertEquals(1, count(a, "select * from talkrecord where content='lost' and state='0'"));
	}

	@Test
	public void offlineUnknownFriendExitAndExitConfirm() throws Exception {
		twoUsers();
		String nc = user("pw");
		addContact(a, "Cee", nc);
		addContact(a, "Nobody", "29999");
		// Cee is registered but not logged on, while 29999 was never registered, so the server
		// answers numberError.
		talk(a, nc);
		assertTrue(lines(a).contains("Cee 不在线."));
		menu(a, 3);
		talk(a, "29999");
		assertTrue(lines(a).contains("号码: 29999 不存在."));
		menu(a, 3);
		talk(a, nb);
		waitFor(() -> lines(a).contains("Bob 在线."));

		// The token is read first because the server clears the session on exit, after which an
		// online check with it answers offline.
		String token = b.myToken;
		menu(b, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> lines(a).contains("Bob 已离线."));
		assertFalse(a.sendButton.isEnabled());
		assertEquals("offline", ask("online", nb, token)[0]);
		waitFor(b::isFinishing);
	}

	@Test
	public void talkLinesMenuAndHistoryCount() throws Exception {
		String me = user("pw");
		ChatActivity a = loggedOn(me, "pw");
		for (int i = 1; i <= 8; i++) {
			a.saveTalkRecord(TimeUtil.now(), "12345", me, "line " + i + " www.example.com/" + i, "m" + i);
		}
		talk(a, "12345");
		assertEquals("line 4 www.example.com/4", lines(a).get(0));
		menu(a, 7);
		// Item 6 shows the whole history, and the choice holds across reopening the talk until
		// item 0 sets five again.
		shadowOf(dialog()).clickOnItem(6); // 全部
		assertEquals("line 1 www.example.com/1", lines(a).get(0));
		menu(a, 3);
		talk(a, "12345");
		assertEquals("line 1 www.example.com/1", lines(a).get(0));
		menu(a, 7);
		shadowOf(dialog()).clickOnItem(0); // 5
		menu(a, 3);
		talk(a, "12345");
		assertEquals("line 4 www.example.com/4", lines(a).get(0));

		longPress(a.talkList, 0);
		contextItem(a, a.talkList, 0);
		assertEquals("line 4 www.example.com/4",
				((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		contextItem(a, a.talkList, 3);
		assertEquals("http://www.example.com/4", shadowOf(a).getNextStartedActivity().getDataString());
		contextItem(a, a.talkList, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("line 5 www.example.com/5", lines(a).get(0));
		assertEquals(7, count(a, "select * from talkrecord"));
		contextItem(a, a.talkList, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count(a, "select * from talkrecord"));
	}
}
