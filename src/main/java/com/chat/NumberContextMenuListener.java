/*
 * Fills the number field's menu with the logon numbers used before, newest first by rowid.
 */
package com.chat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.View;

/*
 * 号码输入框的菜单:登录过的号码(组3),最后一项删除全部。
 */
class NumberContextMenuListener implements View.OnCreateContextMenuListener {

	private final ChatActivity activity;

	NumberContextMenuListener(ChatActivity activity) {
		this.activity = activity;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		menu.setHeaderTitle("登录过的号码");
		SQLiteDatabase db = activity.dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select number from logonNumber order by rowid desc", null);
		int i = 0;
		while (c.moveToNext()) {
			// Item id i is the row's place in the query, so a selection maps back to the same
			// order.
			menu.add(3, i, i, c.getString(0));
			i++;
		}
		c.close();
		db.close();
		// The delete-all item takes the next id, which equals the row count; with no saved numbers
		// it gets id 0.
		menu.add(3, i, i, "删除以上所有号码");
	}
}
