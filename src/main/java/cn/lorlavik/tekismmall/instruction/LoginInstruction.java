/*
 * Opens the login screen unless the user is already logged in, in which case a toast says so.
 */
package cn.lorlavik.tekismmall.instruction;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

/**
 * 登陆指令
 */
public class LoginInstruction extends ClientInstruction {

	public void execute(Context context) throws InstructionException {
		String[] parts = this.getParts();
		// Any path segment makes the instruction invalid; only the bare login authority is
		// accepted.
		if (parts.length > 0) {
			throw new InstructionException(this, "无效登录指令");
		}

		boolean isLogin = LoginStatusUtils.getInstance().isLogin();
		if (isLogin) {
			Toast.makeText(context, "你已经登录系统，无需重复登录", Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent loginIntent = new Intent(context, LoginActivity.class);
			context.startActivity(loginIntent);
		}

	}

}
