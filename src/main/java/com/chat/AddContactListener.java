/*
 * Validates the typed name and number, then either inserts a new friend row or updates the friend
 * being edited. It then moves the Friend into the activity's friendMap and its sorted friends
 * list. The picked avatar is stored through saveIcon. The string from pinyin() is saved with the
 * row, so the list position is found by counting rows that sort before it.
 */
package com.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * 添加联系人;friend不为null时是编辑这位联系人(EditContactListener)。
 */
class AddContactListener implements View.OnClickListener {

	final ChatActivity activity;
	private final TextView nameInput;
	private final TextView numberInput;
	Friend friend = null;

	AddContactListener(ChatActivity activity, TextView nameInput, TextView numberInput) {
		this.activity = activity;
		this.nameInput = nameInput;
		this.numberInput = numberInput;
	}

	public void onClick(View v) {
		String name = nameInput.getText().toString().trim();
		String number = numberInput.getText().toString().trim();
		String error = null;
		if (name.equals("")) {
			error = "请输入联系人名称";
		} else if (number.equals("")) {
			error = "请输入联系人号码";
		} else if (!number.matches("[0-9]+")) {
			error = "号码只能是数字";
		} else if (number.equals(activity.myNumber)) {
			error = "不能添加自己为联系人";
		} else if (activity.findFriend(number) != null && activity.findFriend(number) != friend) {
			error = "该号码已在联系人中";
		}
		if (error != null) {
			activity.showToast(error);
			return;
		}

		// In edit mode the existing object is changed in place, so other references to it see the
		// new values.
		Friend f = friend == null ? new Friend() : friend;
		String pinyin = pinyin(name);
		ContentValues cv = new ContentValues();
		cv.put("icon", saveIcon(f.getIcon()));
		cv.put("name", name);
		cv.put("pinyin", pinyin);
		cv.put("number", number);
		SQLiteDatabase db = activity.dbHelper.getWritableDatabase();
		try {
			if (friend == null) {
				cv.put("myNumber", activity.myNumber);
				f.setId((int) db.insert("friend", null, cv));
			} else {
				db.update("friend", cv, "id=?", new String[] { String.valueOf(f.getId()) });
			}
			// The entry is removed under the old number before setNumber changes it, so an edited
			// number leaves no stale key behind.
			activity.friendMap.remove(f.getNumber());
			activity.friends.remove(f);
			f.setIcon(cv.getAsString("icon"));
			f.setAvatar(activity.pickedBitmap);
			f.setName(name);
			f.setNumber(number);
			activity.friendMap.put(number, f);

			// 按拼音排在列表中的位置
			Cursor c = db.rawQuery("select count(*) from friend where myNumber=cast(? as integer)"
					+ " and pinyin<?", new String[] { activity.myNumber, pinyin });
			c.moveToNext();
			// The count of rows whose pinyin sorts lower becomes the insert index, capped at the
			// list size; e.g. three smaller rows put the friend at index 3.
			activity.friends.add(Math.min(c.getInt(0), activity.friends.size()), f);
			c.close();
		} finally {
			// The database is closed in finally even if the insert, update or count query throws.
			db.close();
		}
		activity.showContacts();
	}

	/*
	 * 选中的头像:未变时仍用原文件,清除后为"",新选的另存为PNG。
	 */
	private String saveIcon(String icon) {
		Bitmap b = activity.pickedBitmap;
		if (b == null) {
			return "";
		} else if (b == activity.avatarBitmap) {
			return icon;
		}
		File file = activity.createMediaFile();
		try {
			FileOutputStream out = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getPath();
		} catch (IOException e) {
			activity.showToast("头像保存失败");
			return "";
		}
	}

	/*
	 * 排序用的拼音:汉字取第一个读音(不带声调),其他字符小写。
	 */
	static String pinyin(String name) {
		// Tones are dropped so that readings compare as plain letters.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] p = null;
			try {
				p = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// 不会发生:不带声调总是可用
			}
			// A character with no reading, such as a digit or Latin letter, is kept but
			// lowercased; e.g. "Li" gives "li".
			sb.append(p != null && p.length > 0 ? p[0] : String.valueOf(Character.toLowerCase(c)));
		}
		return sb.toString();
	}
}
