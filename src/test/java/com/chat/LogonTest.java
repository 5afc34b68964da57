/*
 * Covers the logon screen against the stub server. Registering shows the new number, and the
 * expiry dialog appears until a period is granted. Each logon answer gets its own message, and
 * remembered credentials and number history carry over to a new activity. A changed password logs
 * on, the help buttons open pages, and heartbeat, network loss and screen lock each trigger their
 * handling.
 */
package com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.chat.service.XinTiaoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

public class LogonTest extends ChatTestBase {

	@Test
	public void registerThenLogonGetsTheExpiryConfirmUntilAPeriodIsGiven() throws Exception {
		ChatActivity a = start();
		click(a.findViewById(R.id.bReg));
		a.<EditText>findViewById(R.id.tEmail_reg).setText("me@example.com");
		a.<EditText>findViewById(R.id.tPassword_reg).setText("secret");
		a.<EditText>findViewById(R.id.tPassword2_reg).setText("secret");
		click(a.findViewById(R.id.bSubmit_reg));
		// Registration writes the new number into the logon field, and the dialog text must show
		// it.
		String number = a.numberInput.getText().toString();
		assertEquals("你的新号码是: " + number, message());
		assertTrue(a.currentView.findViewById(R.id.bLogon) != null);

		logon(a, number, "secret");
		assertEquals("亲信服务已到期", title());
		// An expired account gets no contact list, so friends stays null.
		assertEquals(null, a.friends);
		press(DialogInterface.BUTTON_NEUTRAL);

		// After a 30-day grant, the same logon button reaches the contact view with one contact.
		server.grant(number, 30);
		click(a.findViewById(R.id.bLogon));
		assertEquals(a.contactView, a.currentView);
		assertEquals("显示 1 位联系人", a.getTitle().toString());
		// After menu items 5 and 6, the latest dialog gives today as the start and today plus 30
		// days as the end.
		menu(a, 5);
		menu(a, 6);
		assertEquals("开通日期：" + LocalDate.now() + "\n截止日期：" + LocalDate.now().plusDays(30),
				message());
	}

	@Test
	public void logonAnswersEachGiveTheirMessage() throws Exception {
		String number = user("right");
		ChatActivity a = start();
		logon(a, "", "x");
		assertEquals("请输入你的号码", toast());
		logon(a, "99999", "x");
		assertEquals("号码不存在", toast());
		// Three wrong passwords in a row each get the wrong-password toast; after them even the
		// right one is refused with the lockout toast.
		for (int i = 0; i < 3; i++) {
			logon(a, number, "wrong");
			assertEquals("密码错误", toast());
		}
		logon(a, number, "right");
		assertEquals("密码连续3次输入错误,请3分钟后再试", toast());

		// A number granted only 5 days logs on with the will-expire dialog.
		String soon = ask("reg", "a@b.c", "pw")[1];
		server.grant(soon, 5);
		logon(a, soon, "pw");
		assertEquals("亲信服务将到期", title());
	}

	@Test
	public void rememberedPasswordAndNumberHistory() throws Exception {
		String number = user("pw");
		ChatActivity a = start();
		// With remember checked, the next activity starts with the number and password filled in.
		a.rememberCheck.setChecked(true);
		logon(a, number, "pw");
		a.exitApp();
		waitFor(a::isFinishing);

		ChatActivity b = start();
		assertEquals(number, b.numberInput.getText().toString());
		assertEquals("pw", b.passwordInput.getText().toString());
		b.numberInput.setText("");
		// Item 1 deletes with a toast, item 0 still fills the number, and the logonNumber table
		// ends with no rows.
		contextItem(b, b.numberInput, 0);
		assertEquals(number, b.numberInput.getText().toString());
		contextItem(b, b.numberInput, 1);
		assertEquals("已删除", toast());
		contextItem(b, b.numberInput, 0);
		assertEquals(number, b.numberInput.getText().toString());
		assertEquals(0, b.dbHelper.getReadableDatabase().rawQuery("select * from logonNumber", null)
				.getCount());
	}

	@Test
	public void changedPasswordLogsOn() throws Exception {
		String number = user("old");
		ChatActivity a = start();
		// Menu item 4 leads to the password-change form; a mismatched confirmation is refused
		// before the matching one succeeds.
		menu(a, 4);
		a.<EditText>findViewById(R.id.tNumber_updatepassword).setText(number);
		a.<EditText>findViewById(R.id.tOldPassword_updatepassword).setText("old");
		a.<EditText>findViewById(R.id.tNewPassword_updatepassword).setText("new");
		a.<EditText>findViewById(R.id.tNewPassword2_updatepassword).setText("other");
		click(a.findViewById(R.id.bSubmit_updatepassword));
		assertEquals("两次输入的新密码不一致", toast());
		a.<EditText>findViewById(R.id.tNewPassword2_updatepassword).setText("new");
		click(a.findViewById(R.id.bSubmit_updatepassword));
		assertEquals("密码已修改", toast());
		logon(a, number, "new");
		assertEquals(a.contactView, a.currentView);
	}

	@Test
	public void findPasswordAndHelpOpenTheirPages() {
		ChatActivity a = start();
		click(a.findViewById(R.id.bFindPassword));
		assertEquals("http://chat.example/wangjimima_wap.html",
				shadowOf(a).getNextStartedActivity().getDataString());
		menu(a, 2);
		assertEquals("http://chat.example/help_wap.html",
				shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void heartbeatAndNetworkReturnLogOnAgain() throws Exception {
		String number = user("pw");
		ChatActivity a = loggedOn(number, "pw");
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		// Logon schedules a repeating alarm every 50000 ms.
		assertEquals(50000L, shadowOf(am).getNextScheduledAlarm().getIntervalMs());

		String token = a.myToken;
		// Once the server forgets the number, starting the service by hand sends the online
		// packet, and the logon that follows changes myToken.
		server.forget(number);
		Robolectric.buildService(XinTiaoService.class).create().startCommand(0, 1);
		waitFor(() -> !token.equals(a.myToken));
		assertEquals("你已恢复到在线状态", toast());

		String token2 = a.myToken;
		// Losing the network clears networkReady; its return sets it again and logs on with a new
		// token.
		network(false);
		assertEquals(false, a.networkReady);
		network(true);
		assertTrue(a.networkReady);
		assertNotEquals(token2, a.myToken);

		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
		// Screen off while the keyguard restricts input posts notification -1, and user present
		// removes it.
		shadowOf(km).setinRestrictedInputMode(true);
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals("正在运行中,按这里将其显示.", shadowOf(nm).getNotification(-1).extras
				.getCharSequence(Notification.EXTRA_TEXT));
		shadowOf(km).setinRestrictedInputMode(false);
		a.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals(null, shadowOf(nm).getNotification(-1));
	}
}
