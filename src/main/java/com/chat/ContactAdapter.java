/*
 * Draws contact rows itself, because its items are Friend objects rather than the maps
 * SimpleAdapter binds on its own.
 */
package com.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

/*
 * 联系人列表:数据是Friend对象,头像和名称绑定到to中的两个视图。
 */
class ContactAdapter extends SimpleAdapter {

	private final Context context;
	private final int[] to;

	ContactAdapter(Context context, ChatActivity activity, List friends, String[] from, int[] to) {
		super(context, friends, R.layout.listitem_contact, from, to);
		this.context = context;
		this.to = to;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses a recycled row when one is given and inflates a new one only when convertView is
		// null.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.listitem_contact, parent, false);
		}
		Friend f = (Friend) getItem(position);
		// to[0] must be an ImageView and to[1] a TextView in listitem_contact.
		ImageView icon = (ImageView) v.findViewById(to[0]);
		// A loaded avatar bitmap comes first. Otherwise number 12345 gets its own picture and
		// every other contact gets the default picture.
		if (f.getAvatar() != null) {
			icon.setImageBitmap(f.getAvatar());
		} else if (f.getNumber().equals("12345")) {
			icon.setImageResource(R.drawable.ic_support_list_picture);
		} else {
			icon.setImageResource(R.drawable.ic_contact_list_picture);
		}
		((TextView) v.findViewById(to[1])).setText(f.getName());
		return v;
	}
}
