/*
 * Handles a register instruction that must carry no parts: a user who is already logged in only
 * gets a short toast, anyone else is sent to the first registration screen.
 */
package cn.lorlavik.tekismmall.instruction;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.lorlavik.tekismmall.activity.RegisterStp1Activity;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

public class RegisterInstruction extends ClientInstruction {

	public RegisterInstruction() {
		super();
	}

	@Override
	public void execute(Context currentActivity) throws InstructionException {
		// Any extra part makes the instruction invalid, so it fails before any toast or screen is
		// shown.
		if (getParts().length > 0) {
			throw new InstructionException(this, "无效注册指令");
		}
		if (LoginStatusUtils.getInstance().isLogin()) {
			Toast.makeText(currentActivity, "您已是特科芯会员，无需重复注册",
					Toast.LENGTH_SHORT).show();
		} else {
			currentActivity.startActivity(new Intent(currentActivity,
					RegisterStp1Activity.class));
		}
	}

}
