/*
 * Runs a UDP chat client inside one Android activity. The activity switches between a logon
 * screen, registration, password change, the contact list, an add/edit contact form, a
 * conversation and a system-message list by calling setContentView, and it tracks the view on
 * screen in currentView. onCreate asks the server on port 9000 whether the client needs an
 * upgrade, then fills the logon form from the local config table. A successful logon stores the
 * session token, schedules the heartbeat service with an alarm, starts the receiving UdpService
 * and shows the contacts. Requests are NUL-separated strings sent over datagram sockets,
 * conversation rows go through SQLite via dbHelper, and voice chat state is shared through
 * audioFriend, audioService and callThread.
 */
package com.chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.service.XinTiaoService;
import com.chat.service.AudioService;
import com.chat.service.CallThread;
import com.chat.service.UdpService;
import com.chat.util.HashUtil;
import com.chat.util.SqlUtil;
import com.chat.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so the heartbeat wiring set up by the first logon outlives this instance and a later
	 * logon skips it; stopServices cancels the alarm and nulls all three together.
	 */
	public static Intent serviceIntent;
	public static AlarmManager alarmManager;
	public static PendingIntent alarmIntent;

	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	/**
	 * Incremented for each action notification and used as its PendingIntent request code, so each
	 * broadcast intent stays distinct and FLAG_UPDATE_CURRENT cannot overwrite another
	 * notification's extras.
	 */
	private static int notifyId = 0;

	/**
	 * Posts a notification that reopens this activity's launch intent when tapped. With
	 * FLAG_ONGOING_EVENT the timestamp is set to zero and no sound plays; any other flag plays the
	 * default sound. The flag is ORed into the notification flags, and posting again with an id
	 * already in use replaces the earlier notification.
	 */
	final void showNotification(int id, String title, String info, String ticker, int icon,
			int flag) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pi = PendingIntent.getActivity(this, 0, getIntent(), 0);
		Notification notification = new Notification();
		notification.icon = icon;
		notification.tickerText = ticker;
		if (flag != Notification.FLAG_ONGOING_EVENT) {
			notification.defaults = Notification.DEFAULT_SOUND;
		} else {
			notification.when = 0;
		}
		notification.contentIntent = pi;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, info);
		notification.flags |= flag;
		nm.notify(id, notification);
	}

	/**
	 * Tapping sends a "chat.intent.action.PUBLIC" broadcast carrying cmd and the friend number;
	 * the receiver registered at logon filters for that action. For "audioRequest" the id is
	 * shifted by 10000000 and no sound is set, so the invitation sits beside the friend's message
	 * notification (id = number) instead of replacing it. For example, number 8001 gives id
	 * 10008001, while the "number" extra keeps the unshifted 8001.
	 */
	final void showActionNotification(int id, String title, String info, String ticker, int icon,
			int flag, String cmd) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent("chat.intent.action.PUBLIC");
		intent.putExtra("cmd", cmd);
		intent.putExtra("number", String.valueOf(id));
		PendingIntent pi = PendingIntent.getBroadcast(this, notifyId++, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification();
		notification.icon = icon;
		notification.tickerText = ticker;
		if (cmd.equals("audioRequest")) {
			id = 10000000 + id;
		} else {
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		notification.contentIntent = pi;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, info);
		notification.flags |= flag;
		nm.notify(id, notification);
	}

	/**
	 * Status notifications share id -1, so each call replaces the previous status line, and
	 * onStart cancels it.
	 */
	void showStatusNotification(String title, String info, String ticker, int flag) {
		showNotification(-1, title, info, ticker, R.drawable.ic_stat_logo, flag);
	}

	/**
	 * Cancels all notifications. If the contact list was ever loaded (friends non-null), it tells
	 * the server, and each friend whose port is not -1, that this user is leaving, then stops the
	 * services. The notices go out on the UdpService socket, which is why they run before
	 * stopServices closes it. An IOException ends the remaining notices but not the shutdown, and
	 * ExitTask starts on its own thread either way.
	 */
	final synchronized void exitApp() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		if (friends != null) {
			if (udpService != null) {
				DatagramSocket ds = udpService.getSocket();
				if (ds != null) {
					try {
						byte[] data = ("exit" + '\0' + myNumber + '\0' + myToken).getBytes();
						DatagramPacket dp = new DatagramPacket(data, data.length, serverAddress,
								9000);
						ds.send(dp);

						// Each friend gets its own token in the "friendExit" packet, the same
						// per-friend token used for calls and voice requests.
						Iterator it = friends.iterator();
						while (it.hasNext()) {
							Friend f = (Friend) it.next();
							if (f.getPort() != -1) {
								data = ("friendExit" + '\0' + myNumber + '\0' + f.getToken())
										.getBytes();
								dp = new DatagramPacket(data, data.length, InetAddress
										.getByName(f.getAddress()), f.getPort());
								ds.send(dp);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			stopServices();
		}
		new Thread(new ExitTask(this)).start();
	}

	/**
	 * Acts only when the activity is stopped or the keyguard is up, and only after logon. An
	 * expired service takes precedence. Next, a running call (audioFriend with a live callThread)
	 * replaces the invitation notification with an "in voice chat" status. Otherwise the status
	 * reflects networkReady, and any pending invitation adds an action notification. Going by the
	 * texts, callState -1 means this user sent the invitation and any other state means the friend
	 * sent it.
	 */
	final void showBackgroundNotice() {
		if (inBackground || keyguardManager.inKeyguardRestrictedInputMode()) {
			if (friends != null) {
				if (serviceExpired) {
					showNotification(-1, getResources().getString(R.string.app_name) + "服务到期",
							"你的亲信已离线,请尽快充值以恢复正常使用.", "亲信:你已离线,请尽快充值恢复正常使用.",
							R.drawable.ic_stat_logo, Notification.FLAG_ONGOING_EVENT);
				} else if (audioFriend != null && callThread != null) {
					// Invitation notifications use id number + 10000000, matching the shift in
					// showActionNotification.
					cancelNotification(Integer.parseInt(audioFriend.getNumber()) + 10000000);
					showNotification(-1, getResources().getString(R.string.app_name), "正与 "
							+ audioFriend.getName() + " 语音聊天中.", "正与 "
							+ audioFriend.getName() + " 语音聊天中.", R.raw.audio_red,
							Notification.FLAG_ONGOING_EVENT);
				} else {
					showNotification(-1, getResources().getString(R.string.app_name),
							networkReady ? "正在运行中,按这里将其显示." : "网络已断开,你已离线.", null,
							R.drawable.ic_stat_logo, Notification.FLAG_ONGOING_EVENT);
					if (audioFriend != null) {
						if (audioFriend.getCallState() == -1) {
							showActionNotification(Integer.parseInt(audioFriend.getNumber()),
									audioFriend.getName() + "(" + audioFriend.getNumber() + ")",
									"你正邀请Ta语音聊天", null, R.raw.audio_red,
									Notification.FLAG_NO_CLEAR, "audioRequest");
						} else {
							showActionNotification(Integer.parseInt(audioFriend.getNumber()),
									audioFriend.getName() + "(" + audioFriend.getNumber() + ")",
									"邀请你语音聊天", null, R.raw.audio_red,
									Notification.FLAG_NO_CLEAR, "audioRequest");
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the resolved server address; serverAddress is set in onCreate and stays null if the
	 * name lookup threw.
	 */
	public final String getLocalAddress() {
		return serverAddress.getHostAddress();
	}

	ListView talkList;
	SimpleAdapter talkAdapter;
	ImageButton audioButton;
	EditText msgInput;
	Button sendButton;

	/**
	 * currentFriend is the friend whose conversation is shown and is null on the contact list;
	 * audioFriend is the friend in the current voice invitation or call, if any.
	 */
	Friend currentFriend;
	Friend audioFriend;

	/**
	 * Opens the conversation with f. The first call lazily creates the talk list, its adapter, the
	 * listeners and the input widgets, and starts TalkLoadThread; later calls reuse them. Every
	 * call reloads the rows through loadTalkRecords. A friend with port -1 gets disabled inputs
	 * and, when the network is up and the service valid, an online check through callFriend. A
	 * friend with a port gets enabled inputs and a status line matching audioFriend's invitation
	 * or call state.
	 */
	void showTalk(Friend f) {
		currentFriend = f;

		if (currentView != talkView) {
			talkView.setAnimation(AnimationUtils.makeInAnimation(this, true));
			setContentView(talkView);
			currentView = talkView;
		}

		setTitleText(currentFriend.getName() + "(" + currentFriend.getNumber() + ")");

		// Records that the widgets were just built, so the list is scrolled to the newest row only
		// on this first opening.
		boolean first = false;
		if (talkAdapter == null) {
			new TalkLoadThread(this).start();
			// Activity-level findViewById works here because talkView was made the content view
			// just above or earlier.
			talkList = (ListView) findViewById(R.id.listview_talk);

			talkAdapter = new TalkAdapter(this, this, talkItems, new String[] { "name", "time",
					"state", "content" }, new int[] { R.id.tName_listview_talk,
					R.id.tTime_listview_talk, R.id.tState_listview_talk,
					R.id.tContent_listview_talk });

			talkList.setAdapter(talkAdapter);
			talkList.setOnItemLongClickListener(new TalkItemLongClickListener(this));
			talkList.setOnItemClickListener(new TalkItemClickListener(this));
			talkList.setOnCreateContextMenuListener(new TalkContextMenuListener(this));

			audioButton = (ImageButton) findViewById(R.id.bAudio_talk);
			audioButton.setOnClickListener(this);
			msgInput = (EditText) findViewById(R.id.tMsg_talk);
			sendButton = (Button) findViewById(R.id.bSend_talk);
			sendButton.setOnClickListener(this);

			first = true;
		}

		// Must follow the widget setup, because loadTalkRecords notifies talkAdapter.
		loadTalkRecords();

		if (currentFriend.getPort() == -1) {
			// Clears both this friend's message notification (id = number) and invitation
			// notification (id = number + 10000000).
			cancelNotification(Integer.parseInt(currentFriend.getNumber()));
			cancelNotification(Integer.parseInt(currentFriend.getNumber()) + 10000000);
			audioButton.setImageResource(R.raw.audio_gray);
			audioButton.setEnabled(false);
			msgInput.setEnabled(false);
			sendButton.setEnabled(false);
			msgInput.setFocusableInTouchMode(false);
			msgInput.clearFocus();
			if (serviceExpired) {
				showConfirm("亲信服务已到期", "您的亲信服务已到期，请尽快充值以恢复正常使用。", "我要充值", "取消");
			} else if (networkReady) {
				addTalkItem("正在检查 " + f.getName() + " 是否在线,请稍等...", f.getNumber());
				// Runs synchronously on the calling thread and can block for about 10 seconds when
				// both 5 second waits time out.
				callFriend(f, 1);
			} else {
				addTalkItem("当前网络已断开,无法与Ta联系.", f.getNumber());
			}
		} else {
			cancelNotification(Integer.parseInt(currentFriend.getNumber()));
			cancelNotification(Integer.parseInt(currentFriend.getNumber()) + 10000000);
			if (audioFriend == currentFriend) {
				if (currentFriend.getCallState() == -1) {
					addTalkItem("你正邀请Ta进行语音聊天,等待对方回应...", currentFriend.getNumber());
				} else {
					if (callThread == null) {
						// requestDialog is set only by the invitation dialog, so this check keeps
						// a second accept/reject dialog from stacking on one already shown.
						if (requestDialog == null || !requestDialog.isShowing()) {
							showChoice("确认", currentFriend.getName() + " 邀请你语音聊天", "接受", "拒绝",
									"audioRequest");
						}
					} else {
						addTalkItem("你正与Ta进行语音聊天.", currentFriend.getNumber());
					}
				}
				audioButton.setImageResource(R.raw.audio_red);
			} else {
				addTalkItem(currentFriend.getName() + " 在线.", currentFriend.getNumber());
				audioButton.setImageResource(R.raw.audio_gray);
			}
			audioButton.setEnabled(true);
			msgInput.setEnabled(true);
			sendButton.setEnabled(true);
			View v = this.getCurrentFocus();
			if (v != null) {
				v.clearFocus();
			}
			msgInput.setFocusableInTouchMode(true);
			msgInput.requestFocus();
		}

		// 客服号码不支持语音聊天
		if (audioButton.isEnabled() && f.getNumber().equals("12345")) {
			audioButton.setEnabled(false);
		}

		msgInput.setText("");
		if (first) {
			// With a single row there is nothing to scroll, so the selection jump happens only for
			// two or more rows on first opening.
			if (talkList.getCount() > 1) {
				talkList.setSelection(talkList.getCount() - 1);
			}
		}
	}

	/**
	 * Asks the server, over a fresh socket with a 5 second timeout, whether f is online. The
	 * packet carries f's number, this user's number and token, and f's token, which makeToken
	 * creates on first use. Replies are compared as whole strings: "friendOnline" starts
	 * OnlineThread, "offline" shows a toast and posts message 11 to the handler, and the error
	 * replies add a status row. Called with attempt 1, a timeout calls again with 2, and a second
	 * timeout adds the network-timeout row. finally closes this call's socket after any nested
	 * attempt returns.
	 */
	private void callFriend(Friend f, int attempt) {
		if (f != null) {
			if (f.getToken().equals("")) {
				f.setToken(makeToken(f.getNumber()));
			}
			DatagramSocket ds = null;
			try {
				ds = new DatagramSocket();
				byte[] data = ("call" + '\0' + f.getNumber() + '\0' + myNumber + '\0' + myToken
						+ '\0' + f.getToken()).getBytes();
				DatagramPacket dp = new DatagramPacket(data, data.length, serverAddress, 9000);
				// Replies longer than 128 bytes are cut to the buffer size; only the received
				// length is decoded, using the platform default charset like the outgoing
				// getBytes.
				byte[] rd = new byte[128];
				DatagramPacket rp = new DatagramPacket(rd, rd.length);
				ds.setSoTimeout(5000);
				ds.send(dp);
				ds.receive(rp);
				String res = new String(rd, 0, rp.getLength());
				if (res.equals("friendOffline")) {
					addTalkItem(f.getName() + " 不在线.", f.getNumber());
				} else if (res.equals("numberError")) {
					addTalkItem("号码: " + f.getNumber() + " 不存在.", f.getNumber());
				} else if (res.equals("serverError")) {
					addTalkItem("服务器出错,请稍后重试.", f.getNumber());
				} else if (res.equals("friendOnline")) {
					new OnlineThread(this, f).start();
				} else if (res.equals("offline")) {
					showToast("你已离线,重新登录中...");
					Message m = new Message();
					m.what = 11;
					handler.sendMessage(m);
				}
			} catch (SocketTimeoutException e) {
				// 超时后最多再试一次
				if (attempt < 2) {
					callFriend(f, attempt + 1);
				} else {
					addTalkItem("网络超时,请稍后联系Ta.", f.getNumber());
				}
			} catch (IOException e) {
				showError("网络错误", e.getMessage());
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
	}

	/**
	 * Sends a "retryCall" request on the shared UdpService socket without waiting for a reply,
	 * creating f's token first if it is empty; nothing is sent when the socket is null.
	 */
	void retryCall(Friend f) {
		if (f.getToken().equals("")) {
			f.setToken(makeToken(f.getNumber()));
		}
		DatagramSocket ds = udpService.getSocket();
		if (ds != null) {
			byte[] data = ("retryCall" + '\0' + f.getNumber() + '\0' + myNumber + '\0' + myToken
					+ '\0' + f.getToken()).getBytes();
			DatagramPacket dp = new DatagramPacket(data, data.length, serverAddress, 9000);
			try {
				ds.send(dp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a stored TalkMessage again to the address and port it was built with, and marks it
	 * resent only if send returns without throwing.
	 */
	void resendMessage(TalkMessage tm) {
		DatagramSocket ds = udpService.getSocket();
		if (ds != null) {
			try {
				ds.send(new DatagramPacket(tm.getData(), tm.getLength(), InetAddress
						.getByName(tm.getIp()), tm.getPort()));
				tm.markResent();
			} catch (IOException e) {
				showToast("发送失败,网络可能已断开");
			}
		}
	}

	/**
	 * Declines the pending invitation by sending "audioCallResult" with "sorry" directly to
	 * currentFriend's address and port. It then resets audioFriend's call state to -1 and clears
	 * audioFriend. The packet goes to currentFriend while the state change applies to audioFriend,
	 * so both must be non-null and are expected to be the same friend.
	 */
	void rejectAudioRequest() {
		DatagramSocket ds = udpService.getSocket();
		if (ds != null) {
			byte[] data = ("audioCallResult" + '\0' + "sorry" + '\0' + myNumber + '\0'
					+ currentFriend.getToken()).getBytes();
			try {
				ds.send(new DatagramPacket(data, data.length,
						InetAddress.getByName(currentFriend.getAddress()),
						currentFriend.getPort()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		addTalkItem("你拒绝了Ta的语音聊天邀请.", audioFriend.getNumber());
		audioButton.setImageResource(R.raw.audio_gray);
		audioFriend.setCallState(-1);
		audioFriend = null;
	}

	/**
	 * Plays the sample with loop count 2, which SoundPool treats as two repeats (three plays), and
	 * stores the stream id under key 1 so stopSound can stop the latest stream; a new call
	 * overwrites the stored id.
	 */
	void playSound(int soundId) {
		streamIds.put(1, soundPool.play(soundId, 1.0f, 1.0f, 1, 2, 1.0f));
	}

	void stopSound() {
		if (streamIds.get(1) != null) {
			soundPool.stop((Integer) streamIds.get(1));
		}
	}

	/**
	 * Checks only the top activity of the most recent running task, and starts this activity with
	 * NEW_TASK and CLEAR_TOP only when something else is on top.
	 */
	void bringToFront() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
		if (!info.topActivity.getClassName().equals(ChatActivity.class.getName())) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Adds a local status line with an empty sender; it is not written to the database. If that
	 * friend's conversation is open, the line shows at once. Otherwise it waits in
	 * pendingMessages, tagged with "other", until loadTalkRecords opens that conversation. Numbers
	 * not in friendMap are dropped.
	 */
	void addTalkItem(String info, String number) {
		Friend f = findFriend(number);
		if (f != null) {
			HashMap map = new HashMap();
			map.put("sender", "");
			map.put("receiver", myNumber);
			map.put("time", TimeUtil.now());
			map.put("content", info);
			map.put("other", number);

			if (currentFriend == f) {
				talkItems.add(map);
				talkAdapter.notifyDataSetChanged();
			} else {
				pendingMessages.add(map);
			}
		}
	}

	private void showPrompt(String title, String info, String command) {
		showChoice(title, info, "确定", "取消", command);
	}

	/**
	 * Holds the last dialog from showChoice only when its command is "audioRequest"; any other
	 * choice dialog resets it to null.
	 */
	AlertDialog requestDialog = null;

	/**
	 * The command string goes to both button listeners, which decide what to do; ok becomes the
	 * positive button and cancel the neutral one.
	 */
	final void showChoice(String title, String info, String ok, String cancel, String command) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(info).setTitle(title).setPositiveButton(ok,
				new ActionConfirmListener(this, command)).setNeutralButton(cancel,
				new ActionCancelListener(this, command));
		AlertDialog ad = builder.create();
		if (command.equals("audioRequest")) {
			requestDialog = ad;
		} else {
			requestDialog = null;
		}
		ad.show();
	}

	final void showError(String title, String error) {
		showAlert(title, error, "");
	}

	/**
	 * Builds a non-cancellable alert whose OK button hands command to AlertOkListener; showError
	 * passes an empty command, while onCreate passes "exit". The key listener is attached as well.
	 */
	private void showAlert(String title, String info, String command) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(info).setTitle(title).setPositiveButton("确定",
				new AlertOkListener(this, command));
		AlertDialog ad = builder.create();
		ad.setCancelable(false);
		ad.setOnKeyListener(new AlertKeyListener(this));
		ad.show();
	}

	static ArrayList extractUrls(String info) {
		ArrayList list = new ArrayList(2);
		Pattern pattern = Pattern.compile(
				"(http[s]?://)?([a-z|0-9|-]+)(\\.[a-z|0-9|-]+)*(\\.[a-z]{2,3})[/]?[\\S]*",
				Pattern.CASE_INSENSITIVE);
		Matcher match = pattern.matcher(info);
		while (match.find()) {
			String s = match.group();
			if (!(s.toLowerCase().startsWith("http://") || s.toLowerCase().startsWith("https://"))) {
				s = "http://" + s;
			}
			list.add(s);
		}
		return list;
	}

	final void openUrl(String info) {
		Uri uri = Uri.parse(info);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

	/**
	 * Hashes the friend number, a SecureRandom double, this user's number and the current time, so
	 * tokens made for the same friend differ between calls.
	 */
	final String makeToken(String number) {
		return HashUtil.digest(number + "-" + new SecureRandom().nextDouble() + "-" + myNumber
				+ "-" + System.currentTimeMillis());
	}

	/**
	 * Stores one message for the logged-on user, keyed by its message number. If a row with the
	 * same myNumber and number already exists, nothing is inserted and false is returned, so a
	 * message seen twice is stored once. An SQL error shows a toast and also returns false. The
	 * cast(? as integer) calls make the string arguments compare as integers.
	 */
	final boolean saveTalkRecord(String time, String sender, String receiver, String content,
			String number) {
		boolean failed = false;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getWritableDatabase();
			c = db.rawQuery("select id from talkrecord where myNumber=cast(? as integer)"
					+ " and number=?", new String[] { myNumber, number });
			if (c.moveToNext()) {
				failed = true;
			} else {
				db.execSQL("insert into talkrecord(myNumber,atTime,sender,receiver,content,number)"
						+ "values(cast(? as integer),?,cast(? as integer),cast(? as integer),?,?)",
						new Object[] { myNumber, time, sender, receiver, content, number });
				failed = false;
			}
		} catch (SQLiteException e) {
			failed = true;
			showToast("SQL错误:聊天内容保存失败");
		} finally {
			closeQuietly(db, c);
		}

		return !failed;
	}

	void cancelNotification(int id) {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public final String getMyNumber() {
		return myNumber;
	}

	public final String getMyToken() {
		return myToken;
	}

	/**
	 * Closes the cursor before the database; either argument may be null.
	 */
	private static void closeQuietly(SQLiteDatabase db, Cursor c) {
		if (c != null) {
			c.close();
		}
		if (db != null) {
			db.close();
		}
	}

	private ListView serverNotifyList;
	SimpleAdapter serverNotifyAdapter;
	/**
	 * soundIds maps key 1 to the loaded sample id, and streamIds maps key 1 to the stream id of
	 * the last play.
	 */
	SoundPool soundPool;
	HashMap soundIds;
	HashMap streamIds;

	ImageButton contactIcon;

	KeyguardManager keyguardManager;

	private View mainView;
	private View regView;
	private View updatePasswordView;
	View contactView;
	View talkView;
	private View addContactView;
	View serverNotifyView;

	EditText numberInput;
	EditText passwordInput;
	CheckBox rememberCheck;
	private Button logonButton;
	private Button regButton;
	private Button findPasswordButton;

	/**
	 * myNumber and myToken identify the session in almost every packet; myToken comes from field 1
	 * of the server's logon reply and is replaced on each relogon.
	 */
	String myNumber;
	private String myPassword;
	String myToken;

	private String startDate;
	private String endDate;

	/**
	 * Receives message what = 11 after the server reports this session as offline, and when
	 * setAuthInfo finds the service expired.
	 */
	private Handler handler;

	/**
	 * udpService is created in onCreate but started only after a successful logon; callThread
	 * exists only while a call runs, and audioService only during an invitation or call.
	 */
	UdpService udpService = null;
	CallThread callThread = null;
	AudioService audioService = null;

	/**
	 * Rebuilt from the current number and token on every successful logon or relogon.
	 */
	public static DatagramPacket onlinePacket; // 在线检查广播所用数据包

	ListView contactList;
	SimpleAdapter contactAdapter;

	InetAddress serverAddress = null;

	/**
	 * friends keeps the list order for the contact adapter, and friendMap indexes the same Friend
	 * objects by number for findFriend. friends stays null until the first showContacts, and
	 * exitApp, showBackgroundNotice, onStart and the menus treat that null as not logged on.
	 */
	ArrayList friends;
	HashMap friendMap;

	/**
	 * Index into friends used by the contact context menu; -1 means no row chosen.
	 */
	int selectedIndex = -1;
	View currentView;

	// 初次读取聊天记录显示条数，-1为当天，1000为全部
	int initReadSize = 5;

	/**
	 * talkItems backs the conversation adapter; each row is a HashMap with keys such as sender,
	 * receiver, time, content and msgNumber.
	 */
	Vector talkItems = new Vector();
	private Vector pendingMessages = new Vector(); // 延时接收的消息

	/**
	 * Read by the conversation context menu: selectedTalkIndex picks the row to copy (-1 means
	 * none), and selectedContent is the link to open.
	 */
	int selectedTalkIndex = -1;
	String selectedContent = "";
	// 未收到“对方已收到”服务器回应的消息列表
	Vector sentMessages = new Vector();

	String pendingText = "";

	private ScreenReceiverCallback screenReceiver;

	public final void setAudioFriend(Friend f) {
		audioFriend = f;
	}

	public final Friend getAudioFriend() {
		return audioFriend;
	}

	/**
	 * customTitle chooses between the custom title bar's TextView and the window title.
	 */
	public final void setTitleText(String info) {
		if (customTitle) {
			((TextView) findViewById(R.id.tTitle_titlebar)).setText(info);
		} else {
			super.setTitle(info);
		}
	}

	/**
	 * Reloads currentFriend's conversation into talkItems, taking rows where this user and the
	 * friend are sender and receiver in either direction. initReadSize picks the window. -1 reads
	 * today's rows, but falls back to the newest getHistoryCount() rows when today has fewer. 1000
	 * reads all rows. Any other value reads the newest max(initReadSize, getHistoryCount()) rows;
	 * for example, 5 with a history count of 12 reads 12. Pending status lines for this friend are
	 * appended afterwards, and the friend is marked read.
	 */
	final void loadTalkRecords() {
		if (talkItems.size() > 0) {
			talkItems.clear();
		}
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getWritableDatabase();
			boolean desc = true;
			// The argument list is myNumber, then (myNumber, friend) for sent rows, then (friend,
			// myNumber) for received rows.
			String query = "select id,atTime,sender,receiver,content,number,state from talkrecord"
					+ " where myNumber=cast(? as integer)"
					+ " and ((sender=cast(? as integer) and receiver=cast(? as integer))"
					+ " or (sender=cast(? as integer) and receiver=cast(? as integer)))";
			String friendNumber = currentFriend.getNumber();
			String[] args = new String[] { myNumber, myNumber, friendNumber, friendNumber,
					myNumber };
			// Today is formatted as yyyy-MM-dd to match SQLite's date(atTime) output.
			if (initReadSize == -1) {
				c = db.rawQuery(query + " and date(atTime)=? order by id", new String[] {
						myNumber, myNumber, friendNumber, friendNumber, myNumber,
						new SimpleDateFormat("yyyy-MM-dd").format(new Date()) });
				desc = false;
				// The fallback reads newest first, so desc is switched back to true and rows are
				// inserted at the front.
				if (c.getCount() < currentFriend.getHistoryCount()) {
					c.close();
					c = db.rawQuery(query + " order by id desc limit 0,"
							+ currentFriend.getHistoryCount(), args);
					desc = true;
				}
			} else if (initReadSize == 1000) {
				c = db.rawQuery(query + " order by id", args);
				desc = false;
			} else {
				if (currentFriend.getHistoryCount() > initReadSize) {
					c = db.rawQuery(query + " order by id desc limit 0,"
							+ currentFriend.getHistoryCount(), args);
				} else {
					c = db.rawQuery(query + " order by id desc limit 0," + initReadSize, args);
				}
				desc = true;
			}

			HashMap map;
			while (c.moveToNext()) {
				map = new HashMap();
				map.put("id", c.getString(c.getColumnIndex("id")));
				map.put("time", c.getString(c.getColumnIndex("atTime")));
				map.put("sender", c.getString(c.getColumnIndex("sender")));
				map.put("receiver", c.getString(c.getColumnIndex("receiver")));
				map.put("content", c.getString(c.getColumnIndex("content")));
				map.put("msgNumber", c.getString(c.getColumnIndex("number")));
				map.put("state", c.getString(c.getColumnIndex("state")));
				// 倒序读取的记录插到前面，保持时间顺序
				if (desc) {
					talkItems.add(0, map);
				} else {
					talkItems.add(map);
				}
			}
		} catch (SQLiteException ex) {
			showError("SQL错误", ex.getMessage());
		} finally {
			closeQuietly(db, c);
		}

		HashMap map;
		// The lock keeps this iterate-and-remove pass from interleaving with other synchronized
		// access to the Vector.
		synchronized (pendingMessages) {
			Iterator it = pendingMessages.iterator();
			while (it.hasNext()) {
				map = (HashMap) it.next();
				if (((String) map.get("other")).equals(currentFriend.getNumber())) {
					talkItems.add(map);
					it.remove();
				}
			}
		}

		// Runs after both the database rows and the pending lines are in place, so the list
		// redraws once.
		talkAdapter.notifyDataSetChanged();
		currentFriend.markRead();
	}

	public final Handler getHandler() {
		return handler;
	}

	/*
	 * 停止语音、心跳和UDP服务。
	 */
	private synchronized void stopServices() {
		// Stops things in this order: call thread, audio socket, then (only if logon set them up)
		// the alarm, heartbeat service and receiver, and finally the UDP socket. Each reference is
		// nulled, so a repeated call does nothing.
		if (callThread != null) {
			callThread.halt();
			callThread = null;
		}
		if (audioService != null) {
			audioService.close();
			audioService = null;
		}
		if (serviceIntent != null) {
			alarmManager.cancel(alarmIntent);
			stopService(serviceIntent);
			unregisterReceiver(screenReceiver);
			alarmManager = null;
			alarmIntent = null;
			serviceIntent = null;
		}
		if (udpService != null) {
			udpService.close();
			udpService = null;
		}
	}

	/**
	 * Returns null for unknown numbers; friendMap exists only after the first showContacts.
	 */
	public final Friend findFriend(String number) {
		return (Friend) friendMap.get(number);
	}

	/**
	 * Removes at most one entry, the first unacknowledged message with this message number.
	 */
	public final void removeSentMessage(String msgNumber) {
		synchronized (sentMessages) {
			Iterator it = sentMessages.iterator();
			while (it.hasNext()) {
				if (((TalkMessage) it.next()).getMsgNumber().equals(msgNumber)) {
					it.remove();
					break;
				}
			}
		}
	}

	ArrayList serverNotifies = new ArrayList();

	/**
	 * Returns the active network's type name when it is connected, and null when there is no
	 * active network or it is not connected; voice invitations send this name to the server.
	 */
	public final String getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if (ni.isConnected()) {
				return ni.getTypeName();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Reloads this user's system messages into serverNotifies, newest first, refreshes the adapter
	 * and scrolls to the top; serverNotifyAdapter and serverNotifyList must already exist, which
	 * showServerNotify ensures.
	 */
	final void loadServerNotify() {
		if (serverNotifies.size() > 0) {
			serverNotifies.clear();
		}
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getWritableDatabase();
			c = db.rawQuery("select id,atTime,title,content from serverNotify"
					+ " where myNumber=cast(? as integer) order by id desc",
					new String[] { myNumber });
			HashMap map;
			while (c.moveToNext()) {
				map = new HashMap();
				map.put("id", c.getString(c.getColumnIndex("id")));
				map.put("time", c.getString(c.getColumnIndex("atTime")));
				map.put("title", c.getString(c.getColumnIndex("title")));
				map.put("content", c.getString(c.getColumnIndex("content")));
				serverNotifies.add(map);
			}
		} catch (SQLiteException ex) {
			showError("SQL错误", ex.getMessage());
		} finally {
			closeQuietly(db, c);
		}
		serverNotifyAdapter.notifyDataSetChanged();
		serverNotifyList.setSelection(0);
	}

	private boolean customTitle = false;

	/**
	 * Stores the service period shown by menu item 6; if the service is already marked expired, it
	 * posts message 11 as the offline paths do.
	 */
	public final void setAuthInfo(String start, String end) {
		startDate = start;
		endDate = end;
		if (serviceExpired) {
			Message m = new Message();
			m.what = 11;
			handler.sendMessage(m);
		}
	}

	/**
	 * audioFriend must be set, since its call address is the voice destination.
	 */
	public final void startCallThread(DatagramSocket ds) {
		callThread = new CallThread(audioFriend.getCallAddress(), ds);
		callThread.start();
	}

	/**
	 * Texts over 10 characters use the long duration.
	 */
	public final void showToast(String info) {
		if (info.length() > 10) {
			Toast.makeText(this, info, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tries up to 100 random names from 0 to 9998 plus ".png" in the private ".media" directory
	 * and returns the first that does not exist yet. It returns null if the directory cannot be
	 * made or all 100 picks exist. The file itself is not created here.
	 */
	public final File createMediaFile() {
		File filesDir = getApplicationContext().getFilesDir();
		File dir = new File(filesDir.getPath() + "/.media/");
		if (dir.isDirectory() || dir.mkdirs()) {
			for (int i = 0; i < 100; i++) {
				File file = new File(dir.getPath() + "/" + (int) (Math.random() * 9999.0)
						+ ".png");
				if (!file.isFile()) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Opens a new datagram socket for voice and stores the service in audioService, replacing any
	 * earlier reference; returns null if the socket cannot be opened.
	 */
	public final AudioService createAudioService() {
		AudioService service = null;
		try {
			DatagramSocket ds = new DatagramSocket();
			audioService = new AudioService(this, ds);
			service = audioService;
		} catch (IOException e) {
			// 无法创建套接字时返回null
		}
		return service;
	}

	public final AudioService getAudioService() {
		return audioService;
	}

	/**
	 * Sends "friendResetIP" with each friend's token to every friend whose port is not -1; the
	 * first IOException stops the rest.
	 */
	public final void resetServerIps() {
		DatagramSocket ds = udpService.getSocket();
		try {
			if (ds != null) {
				Iterator it = friends.iterator();
				while (it.hasNext()) {
					Friend f = (Friend) it.next();
					if (f.getPort() != -1) {
						byte[] data = ("friendResetIP" + '\0' + myNumber + '\0' + f.getToken())
								.getBytes();
						DatagramPacket dp = new DatagramPacket(data, data.length, InetAddress
								.getByName(f.getAddress()), f.getPort());
						ds.send(dp);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs on again with the saved number and password on a fresh UdpService, after closing the
	 * old one. On "ok" the reply supplies the new token and service dates, the online packet is
	 * rebuilt, and the new service starts and becomes udpService; an open conversation then
	 * re-checks its friend. On any other reply or an IOException the new socket is closed and
	 * udpService is left unchanged. "expire" marks the service expired and reports it through
	 * notification -2 in the background, or a dialog otherwise.
	 */
	public final void logon() {
		if (udpService != null) {
			udpService.close();
		}
		UdpService newUdpService = new UdpService(this);
		DatagramSocket ds = newUdpService.getSocket();
		if (ds != null) {
			try {
				byte[] data = ("logon" + '\0' + myNumber + '\0' + myPassword).getBytes();
				DatagramPacket dp = new DatagramPacket(data, data.length, serverAddress, 9000);
				byte[] rd = new byte[128];
				DatagramPacket rp = new DatagramPacket(rd, rd.length);
				ds.setSoTimeout(5000);
				ds.send(dp);
				ds.receive(rp);
				String res = new String(rd, 0, rp.getLength());

				// Splitting with limit -1 keeps trailing empty fields, so "ok\0tok\0\0" still
				// gives four entries and indexes 1 to 3 stay valid.
				String[] fields = res.split("\0", -1);
				if (fields[0].equals("ok")) {
					serviceExpired = false;
					myToken = fields[1];
					startDate = fields[2];
					endDate = fields[3];
					byte[] onlineData = ("online" + '\0' + myNumber + '\0' + myToken).getBytes();
					onlinePacket = new DatagramPacket(onlineData, onlineData.length, serverAddress,
							9000);
					showToast("你已恢复到在线状态");
					showBackgroundNotice();
					newUdpService.start();
					udpService = newUdpService;
					if (currentFriend != null) {
						callFriend(currentFriend, 1);
					}
				} else {
					if (fields[0].equals("expire")) {
						serviceExpired = true;
						if (inBackground || keyguardManager.inKeyguardRestrictedInputMode()) {
							showNotification(-2, getResources().getString(R.string.app_name)
									+ "服务到期", "你的亲信已离线,请尽快充值以恢复正常使用.",
									"亲信:你已离线,请尽快充值恢复正常使用.", R.drawable.ic_stat_logo,
									Notification.FLAG_NO_CLEAR);
						} else {
							showConfirm("亲信服务已到期", "您的亲信服务已到期，请尽快充值以恢复正常使用。", "我要充值", "取消");
						}
					} else {
						serviceExpired = false;
					}
					ds.close();
				}
			} catch (IOException e) {
				ds.close();
			}
		}
	}

	/**
	 * Opens a chooser for an image cropped 1:1 to 48×48 and returned inline as the "data" extra;
	 * the result returns to onActivityResult with requestCode id.
	 */
	void startImagePick(int id) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 48);
		intent.putExtra("outputY", 48);
		intent.putExtra("return-data", true);

		Intent chooseIntent = Intent.createChooser(intent, "选择头像");
		startActivityForResult(chooseIntent, id);
	}

	Bitmap avatarBitmap = null;
	Bitmap pickedBitmap = null;

	/**
	 * Scales decoded images from the 160 dpi baseline to the screen density; loadFriends uses
	 * these options for avatar files.
	 */
	final BitmapFactory.Options getDecodeOptions() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inTargetDensity = metrics.densityDpi;
		options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		return options;
	}

	/**
	 * Handles image picks for request codes 1 and 2 while the contact editor's icon exists. The
	 * previous pick is recycled unless it is the friend's stored avatar (avatarBitmap), which
	 * still belongs to the Friend. The new bitmap is kept unscaled in pickedBitmap, and only the
	 * displayed copy shrinks on screens below 160 dpi. For example, 120 dpi gives scale 0.75, so a
	 * 48×48 pick shows as 36×36.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1 || requestCode == 2) {
				if (data != null) {
					if (contactIcon != null) {
						if (pickedBitmap != null) {
							if (pickedBitmap != avatarBitmap) {
								pickedBitmap.recycle();
							}
							pickedBitmap = null;
						}

						Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						pickedBitmap = bitmap;

						// compute scale
						BitmapFactory.Options options = getDecodeOptions();

						float scale = 1.0f;
						if (options.inTargetDensity < options.inDensity) {
							scale = (float) options.inTargetDensity / options.inDensity;
						}

						if (scale < 1.0f) {
							bitmap = Bitmap.createScaledBitmap(bitmap,
									(int) (scale * pickedBitmap.getWidth()), (int) (scale * pickedBitmap
											.getHeight()), true);
							contactIcon.setImageBitmap(bitmap);
						} else {
							contactIcon.setImageBitmap(pickedBitmap);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles clicks for the logon, register, forgot-password, voice and send buttons, matching
	 * each button by identity against the stored widget fields.
	 */
	public void onClick(View v) {
		if (v == logonButton) { // 登录
			// Both limits count encoded bytes, so a multi-byte character uses more than one of the
			// 8 or 15 allowed.
			String number = numberInput.getText().toString().trim();
			String password = passwordInput.getText().toString().trim();
			if (number.equals("")) {
				showToast("请输入你的号码");
				numberInput.requestFocus();
			} else if (number.getBytes().length > 8) {
				showToast("号码不能超过8位");
				numberInput.requestFocus();
			} else if (password.equals("")) {
				showToast("请输入你的密码");
				passwordInput.requestFocus();
			} else if (password.getBytes().length > 15) {
				showToast("密码长度不能超过15位");
				passwordInput.requestFocus();
			} else {
				// Disabled while the blocking exchange of up to 5 seconds runs, then enabled again
				// once the reply or error is handled.
				logonButton.setEnabled(false);

				DatagramSocket ds = udpService.getSocket();
				if (ds != null) {
					try {
						byte[] data = ("logon" + '\0' + number + '\0' + password).getBytes();
						DatagramPacket dp = new DatagramPacket(data, data.length, serverAddress,
								9000);
						byte[] rd = new byte[128];
						DatagramPacket rp = new DatagramPacket(rd, rd.length);
						ds.setSoTimeout(5000);
						ds.send(dp);
						ds.receive(rp);
						String res = new String(rd, 0, rp.getLength());

						String[] fields = res.split("\0", -1);
						if (fields[0].equals("ok")) {
							// A fifth field carries the days left before expiry and triggers the
							// renewal reminder.
							if (fields.length == 5) {
								showConfirm("亲信服务将到期",
										"您的亲信服务将在" + Integer.parseInt(fields[4])
												+ "天后到期，如需继续使用亲信，建议您尽快充值。",
										"我要充值", "知道了");
							}
							myPassword = password;
							SQLiteDatabase db = null;
							try {
								db = dbHelper.getWritableDatabase();
								if (rememberCheck.isChecked()) {
									// The config row keeps the password only when "remember" is
									// checked; otherwise the password is blanked and the flag set
									// to 0.
									db.execSQL("update config set number=" + SqlUtil.quote(number)
											+ ",pass=" + SqlUtil.quote(password)
											+ ",rememberPassword=1");
								} else {
									db.execSQL("update config set number=" + SqlUtil.quote(number)
											+ ",pass='',rememberPassword=0");
								}
								// Deleting before inserting keeps a single row per number in the
								// logon history.
								db.execSQL("delete from logonNumber where number=cast(? as integer)",
										new Object[] { number });
								db.execSQL("insert into logonNumber (number)values(cast(? as integer))",
										new Object[] { number });
							} catch (SQLiteException ex) {
								showError("SQL错误", ex.getMessage());
							} finally {
								closeQuietly(db, null);
							}
							myNumber = number;
							myToken = fields[1];
							startDate = fields[2];
							endDate = fields[3];
							// Runs only while serviceIntent is null, i.e. once until stopServices
							// clears it. It builds the online packet, registers one receiver for
							// notification actions, screen, call-state and connectivity
							// broadcasts, and schedules XinTiaoService to start 30 seconds from
							// now and every 50 seconds after, waking the device.
							if (serviceIntent == null) {
								System.out.println("init startXinTiaoService...");

								byte[] onlineData = ("online" + '\0' + myNumber + '\0' + myToken)
										.getBytes();
								onlinePacket = new DatagramPacket(onlineData, onlineData.length,
										serverAddress, 9000);
								serviceIntent = new Intent(this, XinTiaoService.class);

								screenReceiver = new ScreenReceiverCallback(this);
								IntentFilter screenReceiveFilter = new IntentFilter();
								screenReceiveFilter.addAction("chat.intent.action.PUBLIC");
								screenReceiveFilter.addAction(Intent.ACTION_SCREEN_OFF);
								screenReceiveFilter.addAction(Intent.ACTION_USER_PRESENT);
								screenReceiveFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
								screenReceiveFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
								registerReceiver(screenReceiver, screenReceiveFilter);

								alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
								alarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
								alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
										System.currentTimeMillis() + 30000L, 50000L, alarmIntent);
							}

							// 启动UDP接收
							udpService.start();

							showContacts();
						} else if (fields[0].equals("passwordError")) {
							showToast("密码错误");
							passwordInput.requestFocus();
						} else if (fields[0].equals("passwordErrorTimesTooMany")) {
							showToast("密码连续3次输入错误,请3分钟后再试");
							passwordInput.requestFocus();
						} else if (fields[0].equals("noNumber")) {
							showToast("号码不存在");
							numberInput.requestFocus();
						} else if (fields[0].equals("serverError")) {
							showToast("服务器错误,请稍后重试");
						} else if (fields[0].equals("expire")) {
							showConfirm("亲信服务已到期", "您的亲信服务已到期，请尽快充值以恢复正常使用。", "我要充值", "取消");
						}
					} catch (SocketTimeoutException e) {
						showError("网络错误", "网络超时,请重试.");
					} catch (IOException e) {
						showError("网络错误", "请确认WLAN、3G至少一项可以使用。");
					}
					logonButton.setEnabled(true);
				}
			}
		} else if (v == regButton) { // 申请新号码
			// The registration view is inflated once and reused, and its fields are cleared each
			// time it opens.
			setTitleText(getResources().getString(R.string.app_name) + " - 申请新号码 ");
			if (regView == null) {
				regView = LayoutInflater.from(this).inflate(R.layout.reg, null);

				TextView emailInput = (TextView) regView.findViewById(R.id.tEmail_reg);

				EditText passwordInput1 = (EditText) regView.findViewById(R.id.tPassword_reg);
				EditText passwordInput2 = (EditText) regView.findViewById(R.id.tPassword2_reg);

				Button submitButton = (Button) regView.findViewById(R.id.bSubmit_reg);
				submitButton.setOnClickListener(new RegSubmitListener(this, emailInput,
						passwordInput1, passwordInput2, submitButton));
				
				Button loveNumberButton = (Button) regView.findViewById(R.id.bLoveNumber_reg);
				loveNumberButton.setVisibility(View.GONE);
				loveNumberButton.setOnClickListener(new LoveNumberListener(this));

				Button backButton = (Button) regView.findViewById(R.id.bBack_reg);
				backButton.setOnClickListener(new RegBackListener(this));
			}
			regView.setAnimation(AnimationUtils.makeInAnimation(this, true));
			setContentView(regView);
			currentView = regView;

			TextView emailInput = (TextView) regView.findViewById(R.id.tEmail_reg);

			EditText passwordInput1 = (EditText) regView.findViewById(R.id.tPassword_reg);
			EditText passwordInput2 = (EditText) regView.findViewById(R.id.tPassword2_reg);
			emailInput.setText("");
			passwordInput1.setText("");
			passwordInput2.setText("");
			View focused = getCurrentFocus();
			if (focused != null) {
				focused.clearFocus();
			}
			emailInput.requestFocus();
		} else if (v == findPasswordButton) {
			openUrl("http://chat.example/wangjimima_wap.html");
		} else if (v == audioButton) {
			// No invitation or call is active, so this starts one; it requires an idle phone line,
			// an unexpired service and networkReady. audioFriend is set before the request. The
			// invite is sent from the new audio socket rather than the shared one, and only an
			// "ok" reply keeps the invitation open. Any other reply, a timeout or an IOException
			// resets the icon, closes the audio socket and clears audioFriend.
			if (audioFriend == null) {
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					if (serviceExpired) {
						showConfirm("亲信服务已到期", "您的亲信服务已到期，请尽快充值以恢复正常使用。", "我要充值", "取消");
					} else {
						if (networkReady) {
							audioFriend = currentFriend;
							audioButton.setImageResource(R.raw.audio_red);
							Friend f = currentFriend;
							String type = getNetworkType();
							if (type == null) {
								showToast("网络错误:当前没有活动网络!");
								audioButton.setImageResource(R.raw.audio_gray);
								audioFriend = null;
							} else {
								AudioService as = createAudioService();
								if (as != null) {
									DatagramSocket audioSocket = as.getSocket();
									try {
										addTalkItem("邀请  " + f.getName() + " 语音聊天,等待对方回应...", f
												.getNumber());
										byte[] data = ("audioCall" + '\0' + f.getNumber() + '\0'
												+ f.getToken() + '\0' + myNumber + '\0' + type + '\0' + myToken)
												.getBytes();
										DatagramPacket dp = new DatagramPacket(data, data.length,
												serverAddress, 9000);
										byte[] rd = new byte[128];
										DatagramPacket rp = new DatagramPacket(rd, rd.length);
										audioSocket.setSoTimeout(5000);
										audioSocket.send(dp);
										audioSocket.receive(rp);

										String res = new String(rd, 0, rp.getLength());
										if (!res.equals("ok")) {
											if (res.equals("friendOffline")) {
												addTalkItem(f.getName() + " 不在线.", f.getNumber());
											} else if (res.equals("offline")) {
												showToast("你已离线,重新登录中...");
												Message m = new Message();
												m.what = 11;
												handler.sendMessage(m);
											}
											audioButton.setImageResource(R.raw.audio_gray);
											as.close();
											audioFriend = null;
										}
									} catch (SocketTimeoutException e1) {
										addTalkItem("语音聊天邀请已发出,但没有收到服务器的回应,请重试.", currentFriend
												.getNumber());
										audioButton.setImageResource(R.raw.audio_gray);
										as.close();
										audioFriend = null;
									} catch (IOException e) {
										showError("网络错误", "因网络错误无法与Ta进行语音聊天:\n"
												+ e.getMessage());
										audioButton.setImageResource(R.raw.audio_gray);
										as.close();
										audioFriend = null;
									}
								}
							}
						} else {
							addTalkItem("当前网络已断开,无法与Ta联系.", currentFriend.getNumber());
						}
					}
				} else {
					showToast("电话正在使用,无法发起语音聊天邀请.");
				}
			} else {
				// An invitation or call is active. For the friend on screen, callState -1 means
				// this user's outgoing invitation, which the press cancels. Otherwise a pending
				// incoming invitation reopens the accept dialog, and a running call is ended by
				// sending "closeAudioCall" and tearing down the audio socket and thread.
				if (audioFriend == currentFriend) {
					if (audioFriend.getCallState() == -1) {
						audioButton.setImageResource(R.raw.audio_gray);
						addTalkItem("你取消了对Ta的语音聊天邀请.", audioFriend.getNumber());
						DatagramSocket ds = udpService.getSocket();
						if (ds != null) {
							byte[] data = ("cancelAudioCall" + '\0' + myNumber + '\0'
									+ currentFriend.getToken()).getBytes();
							try {
								ds.send(new DatagramPacket(data, data.length,
										InetAddress.getByName(currentFriend.getAddress()),
										currentFriend.getPort()));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						audioFriend = null;
						if (audioService != null) {
							audioService.close();
							audioService = null;
						}
					} else {
						if (callThread == null) {
							showChoice("确认", currentFriend.getName() + " 邀请你语音聊天", "接受", "拒绝",
									"audioRequest");
						} else {
							DatagramSocket ds = udpService.getSocket();
							if (ds != null) {
								byte[] data = ("closeAudioCall" + '\0' + myNumber + '\0'
										+ currentFriend.getToken()).getBytes();
								try {
									ds.send(new DatagramPacket(data, data.length,
											InetAddress.getByName(currentFriend.getAddress()),
											currentFriend.getPort()));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							audioButton.setImageResource(R.raw.audio_gray);
							addTalkItem("你中断了与Ta的语音聊天.", audioFriend.getNumber());
							audioFriend.setCallState(-1);
							audioFriend = null;
							if (audioService != null) {
								audioService.close();
								audioService = null;
							}
							if (callThread != null) {
								callThread.halt();
								callThread = null;
							}
						}
					}
				} else {
					// The busy friend is someone else, so only an explanatory line is added to the
					// current conversation.
					if (audioFriend.getCallState() == -1) {
						addTalkItem("你正邀请 " + audioFriend.getName()
								+ " 语音聊天,请先停止对Ta的语音聊天邀请.", currentFriend.getNumber());
					} else {
						if (callThread == null) {
							addTalkItem(audioFriend.getName()
									+ " 正邀请你语音聊天,请先拒绝Ta对你的语音聊天邀请.", currentFriend
									.getNumber());
						} else {
							addTalkItem("你正与 " + audioFriend.getName()
									+ " 进行语音聊天,请先停止与Ta的语音聊天.", currentFriend.getNumber());
						}
					}
				}
			}
		} else if (v == sendButton) {
			// Empty text is rejected, and the 300 limit counts bytes in the platform charset.
			String msg = msgInput.getText().toString().trim();
			if (msg.equals("")) {
				showToast("请输入消息内容");
				msgInput.requestFocus();
			} else {
				if (msg.getBytes().length > 300) {
					showToast("消息内容的长度不能超过150个汉字或300个字符");
					msgInput.requestFocus();
				} else {
					DatagramSocket ds = udpService.getSocket();
					if (ds != null) {
						String token = currentFriend.getToken();
						// A null token is reported as an ended session.
						if (token != null) {
							// Sends the message directly to the friend's last known address and
							// port and queues it in sentMessages for later removal by
							// removeSentMessage. It then shows the message, clears the input and
							// saves it under its message number; on IOException only the toast
							// appears.
							TalkMessage tm = new TalkMessage(currentFriend.getNumber(), msg,
									currentFriend.getAddress(), currentFriend.getPort(), myNumber,
									token);
							try {
								ds.send(new DatagramPacket(tm.getData(), tm.getLength(), InetAddress
										.getByName(tm.getIp()), tm.getPort()));
								sentMessages.add(tm);
								HashMap map = new HashMap();
								map.put("sender", myNumber);
								map.put("receiver", currentFriend.getNumber());
								map.put("time", TimeUtil.now());
								map.put("content", msg);
								map.put("msgNumber", tm.getMsgNumber());
								talkItems.add(map);
								talkAdapter.notifyDataSetChanged();
								msgInput.setText("");
								saveTalkRecord((String) map.get("time"), (String) map.get("sender"),
										(String) map.get("receiver"), (String) map.get("content"),
										(String) map.get("msgNumber"));
							} catch (IOException e) {
								showToast("发送失败,网络可能已断开");
							}
							tm.markSent();
						} else {
							showToast("会话已结束");
						}
					} else {
						showToast("你已离线,不能发送消息");
					}
				}
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Inflates the main, contact and talk views up front and wires the logon form. It creates the
	 * UDP service (not yet started), the database helper and the handler. It then blocks on the
	 * version check with the server and finally restores the logon settings from config.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		LayoutInflater li = LayoutInflater.from(this);
		mainView = li.inflate(R.layout.main, null);
		contactView = li.inflate(R.layout.contact, null);
		talkView = li.inflate(R.layout.talk, null);

		setContentView(mainView);
		currentView = mainView;

		// Allows up to 4 simultaneous streams on the system stream; the one sample is stored under
		// key 1.
		soundPool = new SoundPool(4, AudioManager.STREAM_SYSTEM, 0);
		soundIds = new HashMap();
		soundIds.put(1, soundPool.load(this, R.raw.audio_ogg, 1));
		streamIds = new HashMap();

		udpService = new UdpService(this);
		dbHelper = new DatabaseHelper(this);

		handler = new MessageHandler(this);

		numberInput = (EditText) findViewById(R.id.tNumber);
		numberInput.setOnCreateContextMenuListener(new NumberContextMenuListener(this));

		passwordInput = (EditText) findViewById(R.id.tPassword);
		rememberCheck = (CheckBox) findViewById(R.id.cRememberPassword);

		logonButton = (Button) findViewById(R.id.bLogon);
		logonButton.setOnClickListener(this);

		regButton = (Button) findViewById(R.id.bReg);
		regButton.setOnClickListener(this);

		findPasswordButton = (Button) findViewById(R.id.bFindPassword);
		findPasswordButton.setOnClickListener(this);

		DatagramSocket ds = null;
		int attempts = 0;
		try {
			// Resolves the server and sends the version request up to three times, waiting 3
			// seconds each. Any reply ends the loop, and only "needUpdate" shows the
			// non-cancellable upgrade dialog. A third timeout shows an alert carrying the "exit"
			// command. Replies here are decoded as GBK.
			serverAddress = InetAddress.getByName("chat.example");
			ds = new DatagramSocket();
			byte[] data = ("checkVersion" + '\0' + "2.01").getBytes();
			DatagramPacket dp = new DatagramPacket(data, data.length, serverAddress, 9000);
			byte[] rd = new byte[128];
			DatagramPacket rp = new DatagramPacket(rd, rd.length);
			ds.setSoTimeout(3000);
			while (true) {
				try {
					ds.send(dp);
					ds.receive(rp);

					String res = new String(rd, 0, rp.getLength(), "gbk");
					if (res.equals("needUpdate")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("您目前使用的亲信版本过低，需升级后才能正常使用。").setTitle("亲信版本升级")
								.setPositiveButton("下载新版本", new DownloadClickListener(this))
								.setNegativeButton("退出", new ExitClickListener(this));
						AlertDialog ad = builder.create();
						ad.setCancelable(false);
						ad.setOnKeyListener(new UpdateKeyListener(this));
						ad.show();
					}
					break;
				} catch (SocketTimeoutException e) {
					// attempts counts timeouts only, so giving up takes about 9 seconds of
					// blocking.
					attempts++;
					if (attempts == 3) {
						showAlert("网络错误", "检查亲信是否有新版本需要升级没有完成。", "exit");
						break;
					}
				}
			}
		} catch (IOException e) {
			showAlert("网络错误", "请确认WLAN、3G至少一项可以使用。", "exit");
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = dbHelper.getReadableDatabase();
			// Only the first config row is read; it also supplies initReadSize for loading
			// conversations.
			c = db.rawQuery(
							"select number,pass,rememberPassword,initReadTalkRecordSize,initShortCut from config",
							null);
			if (c.moveToNext()) {
				String number = c.getString(c.getColumnIndex("number"));
				String password = c.getString(c.getColumnIndex("pass"));
				int remember = c.getInt(c.getColumnIndex("rememberPassword"));
				initReadSize = c.getInt(c.getColumnIndex("initReadTalkRecordSize"));
				int initShortCut = c.getInt(c.getColumnIndex("initShortCut"));
				// initShortCut 0 means no launcher shortcut has been requested yet; after the
				// install broadcast the flag becomes 1. If hasShortcut finds one, the flag stays 0
				// and the check runs again on the next start.
				if (initShortCut == 0) {
					if (!hasShortcut(this)) {
						Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
						shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						shortcutIntent.setClass(this, ChatActivity.class);
	
						Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
						intent.putExtra("duplicate", false);
						intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
						intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
						sendBroadcast(intent);
						db.execSQL("update [config] set initShortCut=1");
					}
				}
				numberInput.setText(number);
				if (remember == 1) {
					passwordInput.setText(password);
					rememberCheck.setChecked(true);
				} else {
					rememberCheck.setChecked(false);
				}
				// Focus goes to the password field only when a number is filled in and the
				// password is empty.
				if (number.equals("")) {
					numberInput.requestFocus();
				} else if (password.equals("")) {
					passwordInput.requestFocus();
				} else {
					numberInput.requestFocus();
				}
			}
		} catch (SQLiteException ex) {
			showError("SQL错误", ex.getMessage());
		} finally {
			closeQuietly(db, c);
		}
	}
	
	/**
	 * Queries the launcher's favorites for an entry titled with the app name. A query
	 * SQLiteException counts as present, so no shortcut is installed, while a null cursor counts
	 * as absent.
	 */
	private static boolean hasShortcut(Context context) {
	    boolean result = false;

	    Cursor cursor = null;
	    try {
	        cursor = context.getContentResolver().query(
	        		Uri.parse("content://com.android.launcher2.settings/favorites?notify=true"),
	        		null, "title=?", new String[]{context.getString(R.string.app_name)}, null);
	        if (cursor != null && cursor.getCount() > 0) {
	            result = true;
	        }
	    } catch (SQLiteException e) {
	        // 无法查询桌面时按已有快捷方式处理
	    	result = true;
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }

	    return result;
	}

	/**
	 * serviceExpired is set from logon replies and blocks calls, voice invitations and the online
	 * check; networkReady gates outgoing checks and invitations and the status text.
	 */
	boolean serviceExpired = false; // 服务到期
	boolean networkReady = false;

	DatabaseHelper dbHelper = null;

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	AlertDialog confirmDialog = null;

	/**
	 * Later calls do nothing while confirmDialog is still set, so repeated expiry checks do not
	 * stack dialogs.
	 */
	final void showConfirm(String title, String info, String ok, String cancel) {
		if (confirmDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(info).setTitle(title).setPositiveButton(ok,
					new DialogOkListener(this)).setNeutralButton(cancel,
					new DialogCancelListener(this));
			confirmDialog = builder.create();
			confirmDialog.show();
		}
	}

	/**
	 * Destroying the activity also runs the full exit sequence of notices, service shutdown and
	 * ExitTask.
	 */
	public void onDestroy() {
		super.onDestroy();
		exitApp();
	}

	/**
	 * Back moves between the app's own views without finishing. From the contact list after logon
	 * it opens the home screen, leaving this activity alive. Before logon it falls through to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (currentView == talkView) {
				showContacts();
				return false;
			} else if (currentView == addContactView) {
				showContacts();
				return false;
			} else if (currentView == regView) {
				showLogon();
				return false;
			} else if (currentView == updatePasswordView) {
				showLogon();
				return false;
			} else if (currentView == serverNotifyView) {
				showContacts();
				return false;
			} else {
				if (friends != null) {
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addCategory(Intent.CATEGORY_HOME);
					startActivity(i);
					return false;
				}
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns to the logon view, focusing the number field unless a number is filled in and the
	 * password is empty.
	 */
	final void showLogon() {
		setTitleText(getResources().getString(R.string.app_name));
		mainView.setAnimation(AnimationUtils.makeInAnimation(this, true));
		setContentView(mainView);
		View focused = getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
		}
		String number = numberInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		if (number.equals("")) {
			numberInput.requestFocus();
		} else if (password.equals("")) {
			passwordInput.requestFocus();
		} else {
			numberInput.requestFocus();
		}
		currentView = mainView;
	}

	/**
	 * The system-message view is built once with its adapter and listeners, then reloaded every
	 * time; notification -3 is cleared on entry.
	 */
	final void showServerNotify() {
		setTitleText(getResources().getString(R.string.app_name) + " - 系统消息");
		cancelNotification(-3);

		if (serverNotifyView == null) {
			LayoutInflater li = LayoutInflater.from(this);
			serverNotifyView = li.inflate(R.layout.servernotify, null);
			// setContentView has to come before the activity-level findViewById, which searches
			// only the current content view.
			serverNotifyView.setAnimation(AnimationUtils.makeInAnimation(this, true));
			setContentView(serverNotifyView);

			serverNotifyList = (ListView) findViewById(R.id.listview_servernotify);
			serverNotifyAdapter = new ServerNotifyAdapter(this, this, serverNotifies, new String[] {
					"title", "time", "content" }, new int[] { R.id.tTitle_servernotify,
					R.id.tTime_servernotify, R.id.tContent_servernotify });

			serverNotifyList.setAdapter(serverNotifyAdapter);
			serverNotifyList.setOnItemLongClickListener(new ServerNotifyLongClickListener(this));
			serverNotifyList.setOnItemClickListener(new ServerNotifyClickListener(this));
			serverNotifyList.setOnCreateContextMenuListener(new ServerNotifyContextMenuListener(
					this));
		} else {
			serverNotifyView.setAnimation(AnimationUtils.makeInAnimation(this, true));
			setContentView(serverNotifyView);
		}
		currentView = serverNotifyView;
		loadServerNotify();
		if (serverNotifies.size() == 0) {
			showToast("当前系统消息列表为空");
		}
	}

	/**
	 * Resets the shared add/edit form for a new contact; avatarBitmap null means there is no
	 * stored avatar to keep from being recycled.
	 */
	private void showAddContact() {
		avatarBitmap = null;
		pickedBitmap = null;
		setTitleText(getResources().getString(R.string.app_name) + " - 添加联系人");

		if (addContactView == null) {
			LayoutInflater li = LayoutInflater.from(this);
			addContactView = li.inflate(R.layout.addcontact, null);
		}
		addContactView.setAnimation(AnimationUtils.makeInAnimation(this, true));
		setContentView(addContactView);
		currentView = addContactView;

		TextView tName = (TextView) addContactView.findViewById(R.id.tName_addcontact);
		tName.setText("");

		TextView tNumber = (TextView) addContactView.findViewById(R.id.tNumber_addcontact);
		tNumber.setText("");
		tNumber.setEnabled(true);

		contactIcon = (ImageButton) addContactView.findViewById(R.id.bIcon_addcontact);
		contactIcon.setImageResource(R.drawable.ic_contact_list_picture);
		contactIcon.setEnabled(true);
		contactIcon.setOnCreateContextMenuListener(new IconContextMenuListener(this));
		contactIcon.setOnClickListener(new IconClickListener(this));

		Button okButton = (Button) addContactView.findViewById(R.id.bOK_addcontact);
		Button cancelButton = (Button) addContactView.findViewById(R.id.bCancel_addcontact);

		okButton.setOnClickListener(new AddContactListener(this, tName, tNumber));

		cancelButton.setOnClickListener(new CancelAddListener(this));

		View focused = getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
		}
		tName.requestFocus();
	}

	/**
	 * Shows the contacts and clears currentFriend, so addTalkItem queues lines instead of touching
	 * the talk list. The first call builds the list and loads the friends from the database; later
	 * calls only refresh it. A list that is empty, or holds only the built-in number 12345,
	 * prompts the user to add contacts.
	 */
	final void showContacts() {
		currentFriend = null;

		contactView.setAnimation(AnimationUtils.makeInAnimation(this, true));
		setContentView(contactView);
		currentView = contactView;

		if (friends == null) {
			friends = new ArrayList();
			friendMap = new HashMap();
			contactList = (ListView) findViewById(R.id.listview_contact);
			contactAdapter = new ContactAdapter(this, this, friends, new String[] { "icon", "name" },
					new int[] { R.id.iIcon, R.id.tName });
			contactList.setAdapter(contactAdapter);
			contactList.setOnTouchListener(new ContactTouchListener(this));
			contactList.setOnItemLongClickListener(new ContactLongClickListener(this));
			contactList.setOnItemClickListener(new ContactClickListener(this));
			contactList.setOnCreateContextMenuListener(new ContactContextMenuListener(this));
			loadFriends();
		} else {
			contactAdapter.notifyDataSetChanged();
		}
		setTitleText("显示 " + friends.size() + " 位联系人");

		if (friends.size() == 1) {
			Friend f = (Friend) friends.get(0);
			if (f.getNumber().equals("12345")) {
				showToast("点击菜单键,添加联系人");
			}
		} else if (friends.size() == 0) {
			showToast("点击菜单键,添加联系人");
		}
	}

	/**
	 * Loads this user's contacts, ordered by pinyin, into friends and friendMap. An empty table
	 * first gets the built-in entry for 12345, whose pinyin "zzzzz" sorts it last, and is then
	 * queried again. Avatar files are decoded with density scaling, and a file that fails to
	 * decode leaves the avatar unset.
	 */
	private void loadFriends() {
		SQLiteDatabase db = null;
		Cursor c = null;
		BitmapFactory.Options o = getDecodeOptions();
		try {
			db = dbHelper.getWritableDatabase();
			c = db.rawQuery("select id,icon,name,pinyin,number from friend"
					+ " where myNumber=cast(? as integer) order by pinyin",
					new String[] { myNumber });

			// 没有联系人时加入客服号码
			if (c.getCount() == 0) {
				c.close();
				db
						.execSQL("insert into friend(icon,myNumber,name,pinyin,number)"
								+ "values('',cast(? as integer),'亲信客服','zzzzz',12345)",
								new Object[] { myNumber });
				c = db.rawQuery(
						"select id,icon,name,pinyin,number from friend"
								+ " where myNumber=cast(? as integer) order by pinyin",
						new String[] { myNumber });
			}
			Friend f;
			while (c.moveToNext()) {
				f = new Friend();
				f.setId(c.getInt(c.getColumnIndex("id")));
				f.setIcon(c.getString(c.getColumnIndex("icon")));
				f.setName(c.getString(c.getColumnIndex("name")));
				f.setNumber(c.getString(c.getColumnIndex("number")));
				if (!f.getIcon().equals("")) {
					Bitmap icon = BitmapFactory.decodeFile(f.getIcon(), o);
					if (icon != null) {
						f.setAvatar(icon);
					}
				}
				friends.add(f);
				friendMap.put(f.getNumber(), f);
			}
		} catch (SQLiteException ex) {
			showError("SQL错误", ex.getMessage());
		} finally {
			closeQuietly(db, c);
		}
		contactAdapter.notifyDataSetChanged();
		setTitleText("显示 " + friends.size() + " 位联系人");
	}

	/**
	 * True between onStop and onStart; showBackgroundNotice and logon read it to choose between
	 * notifications and dialogs.
	 */
	boolean inBackground = false;

	/**
	 * Coming back clears the status (-1) and expiry (-2) notifications and, in a conversation,
	 * that friend's notifications. If the friend on screen has a pending incoming invitation with
	 * no call thread, the accept dialog reopens unless it is already showing.
	 */
	public void onStart() {
		super.onStart();
		inBackground = false;
		if (friends != null) {
			cancelNotification(-1);
			cancelNotification(-2);
			if (currentView == talkView) {
				cancelNotification(Integer.parseInt(currentFriend.getNumber()));
				cancelNotification(Integer.parseInt(currentFriend.getNumber()) + 10000000);
				if (audioFriend == currentFriend) {
					if (currentFriend.getCallState() != -1) {
						if (callThread == null) {
							if (requestDialog == null || !requestDialog.isShowing()) {
								showChoice("确认", currentFriend.getName() + " 邀请你语音聊天", "接受", "拒绝",
										"audioRequest");
							}
						}
					}
					audioButton.setImageResource(R.raw.audio_red);
				}
			} else if (currentView == contactView) {
				if (friends.size() == 1) {
					Friend f = (Friend) friends.get(0);
					if (f.getNumber().equals("12345")) {
						showToast("点击菜单键,添加联系人");
					}
				} else if (friends.size() == 0) {
					showToast("点击菜单键,添加联系人");
				}
			}
		}

		if (serviceExpired) {
			showConfirm("亲信服务已到期", "您的亲信服务已到期，请尽快充值以恢复正常使用。", "我要充值", "取消");
		}
	}

	public void onStop() {
		super.onStop();
		inBackground = true;
		showBackgroundNotice();
	}

	/**
	 * Rebuilds the menu from currentView on every opening; the item ids map to
	 * onOptionsItemSelected: 0 exit, 1 add contact, 2 help, 3 back, 4 change password, 5 system
	 * messages, 6 service period, 7 history size.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (currentView == contactView) {
			menu.add(0, 1, 0, "添加联系人");
			menu.add(0, 5, 0, "系统消息");
			menu.add(0, 0, 0, "退出");
		} else if (currentView == regView || currentView == updatePasswordView) {
			menu.add(0, 3, 0, "返回");
			menu.add(0, 0, 0, "退出");
		} else if (currentView == talkView) {
			menu.add(0, 3, 0, "返回");
			menu.add(0, 7, 0, "设置");
			menu.add(0, 0, 0, "退出");
		} else if (currentView == serverNotifyView) {
			menu.add(0, 3, 0, "返回");
			menu.add(0, 6, 0, "服务有效期");
			menu.add(0, 0, 0, "退出");
		} else {
			if (friends == null) {
				menu.add(0, 2, 0, "帮助");
				menu.add(0, 4, 0, "修改密码");
			}
			menu.add(0, 0, 0, "退出");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Preselects the current setting: index 5 or 6 for the two special values, the matching
	 * numeric entry otherwise, and index 0 when the count is not listed. For example, 20 selects
	 * index 2.
	 */
	private void showHistoryCountDialog() {
		String[] choices = new String[] { "5", "10", "20", "30", "50", "当天", "全部" };
		// -1 对应“当天”，1000 对应“全部”
		int checkedItem = 5;
		if (initReadSize == 1000) {
			checkedItem = 6;
		} else if (initReadSize != -1) {
			checkedItem = 0;
			for (int i = 0, len = choices.length; i < len; i++) {
				if (choices[i].equals(String.valueOf(initReadSize))) {
					checkedItem = i;
					break;
				}
			}
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("读取历史聊天记录数");
		b.setSingleChoiceItems(choices, checkedItem, new HistoryCountListener(this, choices));
		b.setNegativeButton("取消", null);
		b.create().show();
	}

	/**
	 * Runs the action for the selected menu id and reports every item as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 6:
			showError("亲信服务有效期", "开通日期：" + startDate + "\n截止日期：" + endDate);
			break;
		case 5:
			showServerNotify();
			break;
		case 4: {
			setTitleText(getResources().getString(R.string.app_name) + " - 修改密码 ");
			if (updatePasswordView == null) {
				updatePasswordView = LayoutInflater.from(this).inflate(R.layout.updatepassword, null);
				EditText tNumber = (EditText) updatePasswordView
						.findViewById(R.id.tNumber_updatepassword);
				tNumber.setOnCreateContextMenuListener(new UpdatePasswordNumberMenuListener(this));
				EditText tOldPassword = (EditText) updatePasswordView
						.findViewById(R.id.tOldPassword_updatepassword);
				EditText tNewPassword = (EditText) updatePasswordView
						.findViewById(R.id.tNewPassword_updatepassword);
				EditText tNewPassword2 = (EditText) updatePasswordView
						.findViewById(R.id.tNewPassword2_updatepassword);
				Button submitButton = (Button) updatePasswordView
						.findViewById(R.id.bSubmit_updatepassword);
				submitButton.setOnClickListener(new UpdatePasswordSubmitListener(this, tNumber,
						tOldPassword, tNewPassword, tNewPassword2, submitButton));
				((Button) updatePasswordView.findViewById(R.id.bBack_updatepassword))
						.setOnClickListener(new UpdatePasswordBackListener(this));
			}
			updatePasswordView.setAnimation(AnimationUtils.makeInAnimation(this, true));
			setContentView(updatePasswordView);
			currentView = updatePasswordView;
			EditText tNumber = (EditText) updatePasswordView
					.findViewById(R.id.tNumber_updatepassword);
			EditText tOldPassword = (EditText) updatePasswordView
					.findViewById(R.id.tOldPassword_updatepassword);
			EditText tNewPassword = (EditText) updatePasswordView
					.findViewById(R.id.tNewPassword_updatepassword);
			EditText tNewPassword2 = (EditText) updatePasswordView
					.findViewById(R.id.tNewPassword2_updatepassword);
			tNumber.setText("");
			tOldPassword.setText("");
			tNewPassword.setText("");
			tNewPassword2.setText("");
			View focused = getCurrentFocus();
			if (focused != null) {
				focused.clearFocus();
			}
			tNumber.requestFocus();
			break;
		}
		case 3:
			// Back leads to the contacts from a conversation or the system messages, and to the
			// logon view from every other view.
			if (currentView == talkView || currentView == serverNotifyView) {
				showContacts();
			} else {
				showLogon();
			}
			break;
		case 2:
			openUrl("http://chat.example/help_wap.html");
			break;
		case 1:
			showAddContact();
			break;
		case 0:
			// Before logon, exit is immediate; afterwards it asks for confirmation first.
			if (friends == null) {
				exitApp();
			} else {
				showPrompt("确认", "确定要退出吗？", "exit");
			}
			break;
		case 7:
			showHistoryCountDialog();
			break;
		}
		return true;
	}

	/**
	 * Context menu groups: 3 is the logon number history, 1 is actions on
	 * friends.get(selectedIndex), 2 is actions on a conversation row, 5 is system messages and 4
	 * is the avatar in the contact editor.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		final int groupId = item.getGroupId();
		final int itemId = item.getItemId();
		if (groupId == 3) {
			// Matched by title, this entry clears the whole logon history; any other group 3 item
			// is a previous number copied into whichever number field is showing.
			if (item.getTitle().equals("删除以上所有号码")) {
				SQLiteDatabase db = null;
				try {
					db = dbHelper.getWritableDatabase();
					db.execSQL("delete from logonNumber");
					showToast("已删除");
				} catch (SQLiteException ex) {
					showError("SQL错误", ex.getMessage());
				} finally {
					closeQuietly(db, null);
				}
				return super.onContextItemSelected(item);
			}
			if (currentView == mainView) {
				numberInput.setText(item.getTitle());
				numberInput.setSelection(numberInput.getText().length());
			} else if (currentView == updatePasswordView) {
				EditText updateNumberInput = (EditText) updatePasswordView
						.findViewById(R.id.tNumber_updatepassword);
				if (updateNumberInput != null) {
					updateNumberInput.setText(item.getTitle());
					updateNumberInput.setSelection(updateNumberInput.getText().length());
				}
			}
		} else if (groupId == 1) {
			if (itemId == 0) {
				final Friend f = (Friend) friends.get(selectedIndex);

				// Editing and deleting are refused only while a call with this friend is running;
				// a pending invitation alone does not block them.
				if (audioFriend != f || callThread == null) {
					// Both bitmaps start as the stored avatar, so onActivityResult and the
					// clear-avatar item skip recycling it.
					avatarBitmap = f.getAvatar();
					pickedBitmap = avatarBitmap;
					setTitleText(getResources().getString(R.string.app_name) + " - 编辑联系人");

					if (addContactView == null) {
						LayoutInflater li = LayoutInflater.from(this);
						addContactView = li.inflate(R.layout.addcontact, null);
					}
					addContactView.setAnimation(AnimationUtils.makeInAnimation(this, true));
					setContentView(addContactView);
					currentView = addContactView;

					EditText tName = (EditText) addContactView.findViewById(R.id.tName_addcontact);
					EditText tNumber = (EditText) addContactView
							.findViewById(R.id.tNumber_addcontact);
					tName.setText(f.getName());
					tNumber.setText(f.getNumber());

					contactIcon = (ImageButton) addContactView.findViewById(R.id.bIcon_addcontact);

					if (avatarBitmap == null) {
						if (f.getNumber().equals("12345")) {
							contactIcon.setImageResource(R.drawable.ic_support_list_picture);
						} else {
							contactIcon.setImageResource(R.drawable.ic_contact_list_picture);
						}
					} else {
						contactIcon.setImageBitmap(avatarBitmap);
					}
					contactIcon.setOnCreateContextMenuListener(new EditIconContextMenuListener(this));
					contactIcon.setOnClickListener(new EditIconClickListener(this));

					// The built-in number 12345 can be renamed, but its number and icon are
					// locked.
					if (f.getNumber().equals("12345")) {
						tNumber.setEnabled(false);
						contactIcon.setEnabled(false);
					} else {
						tNumber.setEnabled(true);
						contactIcon.setEnabled(true);
					}

					Button okButton = (Button) addContactView.findViewById(R.id.bOK_addcontact);
					Button cancelButton = (Button) addContactView
							.findViewById(R.id.bCancel_addcontact);

					okButton.setOnClickListener(new EditContactListener(this, tName, tNumber, f));

					cancelButton.setOnClickListener(new EditCancelListener(this));
					View focused = getCurrentFocus();
					if (focused != null) {
						focused.clearFocus();
					}
					tName.requestFocus();
					tName.setSelection(tName.getText().length());
				} else {
					showToast("你正和Ta语音聊天中,无法编辑Ta的信息");
				}
			} else if (itemId == 1) {
				final Friend f = (Friend) friends.get(selectedIndex);
				if (audioFriend != f || callThread == null) {
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					b.setMessage("确定删除 " + f.getName() + " 吗？").setTitle("确认").setPositiveButton(
							"确定", new DeleteContactListener(this, f)).setNegativeButton("取消",
							null);
					b.create().show();
				} else {
					showToast("你正和Ta语音聊天中,无法删除Ta");
				}
			} else if (itemId == 2) {
				Friend f = (Friend) friends.get(selectedIndex);
				showTalk(f);
			} else if (itemId == 3) {
				showAddContact();
			}
		} else if (groupId == 2) {
			if (itemId == 0) {
				// The copy uses the text-based ClipboardManager and does nothing when no row is
				// selected (-1).
				if (selectedTalkIndex >= 0) {
					HashMap talkItem = (HashMap) talkItems.get(selectedTalkIndex);
					if (talkItem != null) {
						String content = (String) talkItem.get("content");
						ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cm.setText(content);
						showToast("已复制到剪切板");
					}
				}
			} else if (itemId == 1) {
				showPrompt("确认", "确定要删除这一行信息吗？", "deleteSelectedTalkMsg");
			} else if (itemId == 2) {
				showPrompt("确认", "确定要清除与 " + currentFriend.getName() + " 的全部聊天记录吗？",
						"clearTalkMsg");
			} else if (itemId == 3) {
				openUrl(selectedContent);
			}
		} else if (groupId == 5) { // 系统消息
			if (itemId == 0) {
				showPrompt("确认", "确定要删除选中的系统消息吗？", "deleteSelectedServerNotify");
			} else if (itemId == 1) {
				showPrompt("确认", "确定要清除所有的系统消息吗？", "clearServerNotify");
			}
		} else if (groupId == 4) {
			if (itemId == 0) {
				// Recycles only a newly picked bitmap, never the friend's stored avatar, then
				// shows the default picture.
				if (pickedBitmap != null) {
					if (pickedBitmap != avatarBitmap) {
						pickedBitmap.recycle();
					}
					pickedBitmap = null;
				}
				contactIcon.setImageResource(R.drawable.ic_contact_list_picture);
			} else if (itemId == 1) {
				// Request code 1 routes the picked image back through onActivityResult.
				startImagePick(1);
			}
		}
		return super.onContextItemSelected(item);
	}
}
