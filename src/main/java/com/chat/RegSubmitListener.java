/*
 * Checks the registration form, then sends a NUL-separated reg request to the server over UDP and
 * waits for one reply. On ok, the new number is filled into the logon form, the password is
 * cleared and the number is shown to the user. The static ask method performs a single request and
 * reply exchange and reports network errors itself.
 */
package com.chat;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/*
 * 申请新号码: reg, 邮箱, 密码 -> ok, 新号码 | serverError
 */
class RegSubmitListener implements View.OnClickListener {

	private final ChatActivity activity;
	private final TextView emailInput;
	private final EditText passwordInput;
	private final EditText passwordInput2;
	private final Button button;

	RegSubmitListener(ChatActivity activity, TextView emailInput, EditText passwordInput,
			EditText passwordInput2, Button button) {
		this.activity = activity;
		this.emailInput = emailInput;
		this.passwordInput = passwordInput;
		this.passwordInput2 = passwordInput2;
		this.button = button;
	}

	public void onClick(View v) {
		String email = emailInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		if (email.equals("")) {
			activity.showToast("请输入你的邮箱");
			emailInput.requestFocus();
		} else if (password.equals("")) {
			activity.showToast("请输入你的密码");
			passwordInput.requestFocus();
		} else if (password.getBytes().length > 15) {
			activity.showToast("密码长度不能超过15位");
			passwordInput.requestFocus();
		} else if (!password.equals(passwordInput2.getText().toString().trim())) {
			activity.showToast("两次输入的密码不一致");
			passwordInput2.requestFocus();
		} else {
			// The button stays disabled during the blocking exchange, which can wait up to 5
			// seconds on this thread.
			button.setEnabled(false);
			String[] res = ask(activity, "reg" + '\0' + email + '\0' + password);
			button.setEnabled(true);
			if (res != null && res[0].equals("ok")) {
				activity.numberInput.setText(res[1]);
				activity.passwordInput.setText("");
				activity.showLogon();
				activity.showError("申请成功", "你的新号码是: " + res[1]);
			} else if (res != null) {
				activity.showToast("服务器错误,请稍后重试");
			}
		}
	}

	/*
	 * 向服务器发出请求,返回回答的各项;网络出错时提示并返回null。
	 */
	static String[] ask(ChatActivity activity, String request) {
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();
			byte[] data = request.getBytes();
			// Sends from a fresh socket on an ephemeral port to port 9000 of serverAddress; the
			// socket is closed in finally.
			ds.send(new DatagramPacket(data, data.length, activity.serverAddress, 9000));
			// A reply longer than 128 bytes is cut off by this buffer.
			byte[] rd = new byte[128];
			DatagramPacket rp = new DatagramPacket(rd, rd.length);
			ds.setSoTimeout(5000);
			ds.receive(rp);
			// The -1 limit keeps trailing empty fields, so "ok\0" still gives two elements.
			return new String(rd, 0, rp.getLength()).split("\0", -1);
		} catch (IOException e) {
			activity.showError("网络错误", "网络超时,请重试.");
			return null;
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}
}
