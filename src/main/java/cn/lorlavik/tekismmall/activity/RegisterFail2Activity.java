/*
 * Tells the user that the mobile number passed in the intent is already registered and offers
 * either to log in or to go back.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;

/**
 * Shown by RegisterStp1Activity when the mobile in the "mobile" extra is already registered.
 */
public class RegisterFail2Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_fail2);

		// The number is placed unchanged into the "is registered" message.
		String mobile = getIntent().getStringExtra("mobile");
		((TextView) findViewById(R.id.tv_registered)).setText("手机号 " + mobile + " 已注册");

		//去登录
		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterFail2Activity.this, LoginActivity.class));
				// Finishing after starting LoginActivity means going back from the login screen
				// does not return here.
				finish();
			}
		});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
