/*
 * Checks server notices end to end. Two notices are stored and raise notification -3. Opening the
 * notice list cancels that notification and shows the newest first, and a tap opens the notice in
 * a dialog. Confirmed deletions from the context menu then empty the table.
 */
package com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class ServerNotifyTest extends ChatTestBase {

	@Test
	public void noticesAreStoredListedShownAndDeleted() throws Exception {
		String me = user("pw");
		ChatActivity a = loggedOn(me, "pw");
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		server.notify(me, "T1", "first");
		server.notify(me, "T2", "second");
		waitFor(() -> count(a, "select * from serverNotify") == 2);
		assertTrue(shadowOf(nm).getNotification(-3) != null);

		menu(a, 5);
		assertEquals(null, shadowOf(nm).getNotification(-3));
		ListView list = a.findViewById(R.id.listview_servernotify);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("T2", ((TextView) row.findViewById(R.id.tTitle_servernotify)).getText());
		assertEquals("second", ((TextView) row.findViewById(R.id.tContent_servernotify)).getText());
		list.performItemClick(row, 0, 0);
		assertEquals("T2", title());
		assertTrue(message().endsWith("\nsecond"));

		// Deleting with context item 0 and confirming leaves one notice.
		longPress(list, 0);
		contextItem(a, list, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, a.serverNotifies.size());
		server.notify(me, "T3", "third");
		waitFor(() -> a.serverNotifies.size() == 2);
		// With two notices listed, context item 1, once confirmed, leaves no rows in the table.
		contextItem(a, list, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count(a, "select * from serverNotify"));
		// After menu items 3 and 5, a toast reports the list as empty.
		menu(a, 3);
		menu(a, 5);
		assertEquals("当前系统消息列表为空", toast());
	}
}
