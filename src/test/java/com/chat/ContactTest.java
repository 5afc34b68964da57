/*
 * Takes one account's contacts through add, edit, delete and a restart. The test checks names, the
 * title, stored rows and avatar files. A new account starts with one built-in contact, and the
 * expected order puts the newest addition first. Invalid additions each get their own toast.
 */
package com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactTest extends ChatTestBase {

	static List<String> names(ChatActivity a) {
		List<String> names = new ArrayList<>();
		for (Object f : a.friends) {
			names.add(((Friend) f).getName());
		}
		return names;
	}

	/**
	 * Clicks the icon button, then answers the activity it started with RESULT_OK and a 48 by 48
	 * bitmap in the data extra.
	 */
	static void pickAvatar(ChatActivity a) {
		click(a.findViewById(R.id.bIcon_addcontact));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void addEditDeleteAndRestart() throws Exception {
		String me = user("pw");
		ChatActivity a = loggedOn(me, "pw");
		assertEquals(List.of("亲信客服"), names(a));

		addContact(a, "张三", "20100");
		menu(a, 1);
		a.<EditText>findViewById(R.id.tName_addcontact).setText("Bob");
		a.<EditText>findViewById(R.id.tNumber_addcontact).setText("20101");
		pickAvatar(a);
		click(a.findViewById(R.id.bOK_addcontact));
		assertEquals(List.of("Bob", "张三", "亲信客服"), names(a));
		assertEquals("显示 3 位联系人", a.getTitle().toString());
		Friend bob = a.findFriend("20101");
		assertTrue(bob.getAvatar() != null && new File(bob.getIcon()).isFile());

		addContact(a, "", "20102");
		assertEquals("请输入联系人名称", toast());
		addContact(a, "Again", "20100");
		assertEquals("该号码已在联系人中", toast());
		addContact(a, "Me", me);
		assertEquals("不能添加自己为联系人", toast());
		click(a.findViewById(R.id.bCancel_addcontact));

		// After a long press on row 0, context item 0 opens the form with the name field for Bob.
		longPress(a.contactList, 0);
		contextItem(a, a.contactList, 0);
		a.<EditText>findViewById(R.id.tName_addcontact).setText("阿B");
		pickAvatar(a);
		assertTrue(!bob.getAvatar().isRecycled());
		// Context item 0 of the icon button removes the avatar: afterwards the avatar is null and
		// the icon path empty.
		contextItem(a, a.findViewById(R.id.bIcon_addcontact), 0);
		click(a.findViewById(R.id.bOK_addcontact));
		assertEquals(List.of("阿B", "张三", "亲信客服"), names(a));
		assertTrue(bob.getAvatar() == null && bob.getIcon().isEmpty());

		longPress(a.contactList, 1);
		contextItem(a, a.contactList, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("阿B", "亲信客服"), names(a));
		// The renamed contact's stored icon is empty, and two friend rows remain for this user.
		assertEquals(1, count(a, "select * from friend where myNumber=? and name='阿B' and icon=''", me));
		assertEquals(2, count(a, "select * from friend where myNumber=?", me));

		a.exitApp();
		assertEquals(List.of("阿B", "亲信客服"), names(loggedOn(me, "pw")));
	}
}
