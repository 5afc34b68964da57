/*
 * Gives the chat tests shared Robolectric machinery. It tracks every activity in started and
 * provides helpers that act on views, menus, dialogs and the database, then drain the main looper
 * so posted work has run. Replies come from background threads through the handler, so tests poll
 * with waitFor. After each test, activities with friends and a UDP service exit, the server closes
 * and the static serviceIntent is cleared.
 */
package com.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.chat.stub.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/* Starts the stub chat server on port 9000 for each test and ChatActivity as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {

	ChatServer server;
	final List<ChatActivity> started = new ArrayList<>();

	ChatActivity a;
	ChatActivity b;
	String na;
	String nb;

	/**
	 * a and b are the activities and na and nb their numbers; each user gets a paid period and
	 * holds the other as a contact.
	 */
	void twoUsers() throws Exception {
		na = user("pw");
		nb = user("pw");
		a = loggedOn(na, "pw");
		b = loggedOn(nb, "pw");
		addContact(a, "Bob", nb);
		addContact(b, "Ann", na);
	}

	static void talk(ChatActivity a, String number) {
		// Clicks the friend's row by its index in friends with a null view, as a tap on that
		// contact would.
		a.contactList.performItemClick(null, a.friends.indexOf(a.findFriend(number)), 0);
		idle();
	}

	static void send(ChatActivity a, String text) {
		a.msgInput.setText(text);
		click(a.sendButton);
	}

	static List<String> lines(ChatActivity a) {
		List<String> lines = new ArrayList<>();
		for (Object item : a.talkItems) {
			lines.add((String) ((Map) item).get("content"));
		}
		return lines;
	}

	static String state(ChatActivity a, String content) {
		// Reads the state of the first row whose content matches; if the content is absent,
		// indexOf gives -1 and get throws.
		return (String) ((Map) a.talkItems.get(lines(a).indexOf(content))).get("state");
	}

	@Before
	public void startServer() throws Exception {
		server = new ChatServer(9000, "2.01");
		server.start();
	}

	@After
	public void stopAll() throws Exception {
		for (ChatActivity a : started) {
			if (a.friends != null && a.udpService != null) {
				a.exitApp();
			}
		}
		server.close();
		// A static value set by one test would otherwise carry into the next one.
		ChatActivity.serviceIntent = null;
	}

	ChatActivity start() {
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
		started.add(a);
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails after 15 seconds; it checks every 20 ms and idles the main looper each time, so
		// messages posted by other threads are handled.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/* Sends one request to the stub as a plain client and returns the answer's fields. */
	static String[] ask(String... fields) throws Exception {
		try (DatagramSocket ds = new DatagramSocket()) {
			// Fields are joined with NUL in UTF-8, so x and y become "x\0y". The reply must arrive
			// within 5 seconds, is read into at most 512 bytes and is split the same way.
			byte[] data = String.join("\0", fields).getBytes("UTF-8");
			ds.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9000));
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			ds.setSoTimeout(5000);
			ds.receive(p);
			return new String(p.getData(), 0, p.getLength(), "UTF-8").split("\0", -1);
		}
	}

	/* A registered number with a paid period. */
	String user(String password) throws Exception {
		// Field 1 of the registration reply is the new number; the stub then grants it 30 days.
		String number = ask("reg", "a@b.c", password)[1];
		server.grant(number, 30);
		return number;
	}

	/* Logs on through the logon screen, then tells the app that the network is up. */
	void logon(ChatActivity a, String number, String password) {
		ChatActivity.serviceIntent = null; // each activity stands for a device of its own
		a.numberInput.setText(number);
		a.passwordInput.setText(password);
		click(a.findViewById(R.id.bLogon));
		network(true);
	}

	/* The system's connectivity broadcast, with a connected Wi-Fi network or none. */
	void network(boolean up) {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // not set by the shadow
		// Every started activity gets the same network state before the single broadcast.
		for (ChatActivity a : started) {
			shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(up ? wifi : null);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	ChatActivity loggedOn(String number, String password) {
		ChatActivity a = start();
		logon(a, number, password);
		return a;
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	static void menu(ChatActivity a, int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	/* Builds the view's context menu as Android does and selects its item at index. */
	static void contextItem(ChatActivity a, View v, int index) {
		// performItemAction returns false when the item's own click listener does not consume it;
		// only then is the activity's handler called directly.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		v.createContextMenu(menu);
		MenuItem item = menu.getItem(index);
		if (!menu.performItemAction(item, 0)) {
			a.onContextItemSelected(item);
		}
		idle();
	}

	static void addContact(ChatActivity a, String name, String number) {
		// Menu item 1 leads to the add-contact form, whose fields are then filled and confirmed.
		menu(a, 1);
		a.<android.widget.EditText>findViewById(R.id.tName_addcontact).setText(name);
		a.<android.widget.EditText>findViewById(R.id.tNumber_addcontact).setText(number);
		click(a.findViewById(R.id.bOK_addcontact));
	}

	static void longPress(android.widget.ListView list, int position) {
		// Calls the list's long-click listener directly, with a null view and an id equal to the
		// position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	static int count(ChatActivity a, String sql, String... args) {
		// Counts rows matching the query in the activity's own database.
		android.database.Cursor c = a.dbHelper.getReadableDatabase().rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(int button) {
		// Presses a button of the latest dialog, such as BUTTON_POSITIVE, then drains the looper.
		dialog().getButton(button).performClick();
		idle();
	}
}
