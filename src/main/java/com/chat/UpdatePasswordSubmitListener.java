/*
 * Handles the password-change submit button. It checks the inputs in order, sends one
 * updatePassword request through RegSubmitListener.ask and turns the first answer field into a
 * toast. On ok it updates the stored password only in config rows that remember it, and refreshes
 * the logon password field when remember is checked and that screen shows the same number. It then
 * returns to the logon view.
 */
package com.chat;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/*
 * 修改密码: updatePassword, 号码, 原密码, 新密码 -> ok | passwordError |
 * passwordErrorTimesTooMany | noNumber | serverError
 */
class UpdatePasswordSubmitListener implements View.OnClickListener {

	private final ChatActivity activity;
	private final EditText numberInput;
	private final EditText oldInput;
	private final EditText newInput;
	private final EditText newInput2;
	private final Button button;

	UpdatePasswordSubmitListener(ChatActivity activity, EditText numberInput, EditText oldInput,
			EditText newInput, EditText newInput2, Button button) {
		this.activity = activity;
		this.numberInput = numberInput;
		this.oldInput = oldInput;
		this.newInput = newInput;
		this.newInput2 = newInput2;
		this.button = button;
	}

	public void onClick(View v) {
		String number = numberInput.getText().toString().trim();
		String old = oldInput.getText().toString().trim();
		String password = newInput.getText().toString().trim();
		// Checks stop at the first failure and focus the field at fault; inputs are trimmed first,
		// so a field holding only spaces counts as empty.
		if (number.equals("")) {
			activity.showToast("请输入你的号码");
			numberInput.requestFocus();
		} else if (old.equals("")) {
			activity.showToast("请输入原密码");
			oldInput.requestFocus();
		} else if (password.equals("")) {
			activity.showToast("请输入新密码");
			newInput.requestFocus();
		} else if (password.getBytes().length > 15) {
			activity.showToast("密码长度不能超过15位");
			newInput.requestFocus();
		} else if (!password.equals(newInput2.getText().toString().trim())) {
			activity.showToast("两次输入的新密码不一致");
			newInput2.requestFocus();
		} else {
			// The button stays disabled while ask runs and is enabled again before the answer is
			// examined.
			button.setEnabled(false);
			String[] res = RegSubmitListener.ask(activity, "updatePassword" + '\0' + number + '\0'
					+ old + '\0' + password);
			button.setEnabled(true);
			if (res == null) {
				return;
			} else if (res[0].equals("ok")) {
				// Rows with rememberPassword other than 1 keep no password and are left untouched.
				activity.dbHelper.exec("update config set pass=? where number=?"
						+ " and rememberPassword=1", new Object[] { password, number });
				if (activity.rememberCheck.isChecked()
						&& number.equals(activity.numberInput.getText().toString().trim())) {
					activity.passwordInput.setText(password);
				}
				activity.showLogon();
				activity.showToast("密码已修改");
			} else if (res[0].equals("passwordError")) {
				activity.showToast("原密码错误");
			} else if (res[0].equals("passwordErrorTimesTooMany")) {
				activity.showToast("密码连续3次输入错误,请3分钟后再试");
			} else if (res[0].equals("noNumber")) {
				activity.showToast("号码不存在");
			} else {
				activity.showToast("服务器错误,请稍后重试");
			}
		}
	}
}
