/*
 * Starts the chat activity against the stub server and checks three start-up outcomes: a logon
 * screen filled from stored config, the update dialog for an old version, and the alert when
 * nothing answers.
 */
package com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.chat.stub.ChatServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends ChatTestBase {

	@Test
	public void startShowsTheLogonScreenFilledFromConfig() {
		new DatabaseHelper(RuntimeEnvironment.getApplication()).exec(
				"update config set number='20001',pass='pw',rememberPassword=1", new Object[0]);
		ChatActivity a = start();
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals("20001", a.numberInput.getText().toString());
		assertEquals("pw", a.passwordInput.getText().toString());
		assertTrue(a.rememberCheck.isChecked());
	}

	@Test
	public void anOldVersionGetsTheUpdateDialog() throws Exception {
		server.close();
		// A lowest accepted version of 2.5 makes the server answer needUpdate to this build's
		// checkVersion.
		server = new ChatServer(9000, "2.5");
		server.start();
		start();
		assertEquals("亲信版本升级", title());
		press(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> started.get(0).isFinishing());
	}

	@Test
	public void noServerGivesTheNetworkAlertWhoseOkEndsTheApp() throws Exception {
		// With the server closed the version check gets no answer, and the alert's OK button must
		// finish the activity.
		server.close();
		ChatActivity a = start();
		assertEquals("检查亲信是否有新版本需要升级没有完成。", message());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(a::isFinishing);
	}
}
