/*
 * Converts the press point on the contact ListView into a list position. It returns false, so
 * scrolling, clicks and long presses still proceed.
 */
package com.chat;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/*
 * 按下时记下按住的联系人,菜单由此得知是哪一位。
 */
class ContactTouchListener implements View.OnTouchListener {

	private final ChatActivity activity;

	ContactTouchListener(ChatActivity activity) {
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// pointToPosition returns ListView.INVALID_POSITION (-1) when the press lands on no
			// row.
			activity.selectedIndex = ((ListView) v).pointToPosition((int) event.getX(),
					(int) event.getY());
		}
		return false;
	}
}
