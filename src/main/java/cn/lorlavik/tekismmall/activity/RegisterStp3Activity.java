/*
 * Third registration step: it takes a password typed twice, and RegisterTask sends it
 * Base64-encoded, with the mobile from this screen's intent, to the registration service. The task
 * posts a Message whose what is one of the MessageType codes or the server's raw code 1136 or
 * 1420. messageHandler shows the matching toast or, on success, opens the final step with the tab
 * index and closes this screen.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStp3Activity extends Activity {
	private int tabIndex = DEFAULT_TAB;
	private static final int DEFAULT_TAB = 10;
	private static final String TAG = RegisterStp3Activity.class.getSimpleName();

	/**
	 * Values 1 and 2 do not collide with the raw server codes 1136 and 1420, which reuse the same
	 * what field.
	 */
	class MessageType {
		public static final int registerSuccess = 1;
		public static final int registerFailure = 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.setContentView(R.layout.register_stp3);

		Intent intent = getIntent();
		tabIndex = intent.getIntExtra("tabIndex", DEFAULT_TAB);	
		Log.d(TAG, "登录前选项卡: " + tabIndex);

		//下一步
		Button btnNext = (Button)this.findViewById(R.id.register_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText pwd = (EditText)findViewById(R.id.pwd);
				EditText repwd = (EditText)findViewById(R.id.repwd);

				String password = pwd.getText().toString();
				String repassword = repwd.getText().toString();

				//两次密码为空或不一致时
				if(TextUtils.isEmpty(password) || !TextUtils.equals(password, repassword)){
					Toast.makeText(RegisterStp3Activity.this, "两次输入密码不一致！", Toast.LENGTH_LONG).show();
					return;
				}

				new Thread(new RegisterTask(password)).start();
			}
		});

		//返回按钮
		ImageView img_back = (ImageView)findViewById(R.id.login_back);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	class RegisterTask implements Runnable {
		private String password;

		public RegisterTask(String password) {
			this.password = password;
		}

		@Override
		public void run() {
			// The mobile comes from step 2's intent and is read when the task runs.
			Intent intent = getIntent();
			String mobile = intent.getStringExtra("mobile");

			// Returns without posting a message, so the screen shows no feedback in this case.
			if (TextUtils.isEmpty(password) || TextUtils.isEmpty(mobile)) {
				return;
			}

			// what stays 0 for an empty or unparseable response, which falls to the handler's
			// empty default branch.
			Message msgResult = new Message();
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", mobile);
			// "abc123" encodes to "YWJjMTIz". Base64.DEFAULT also appends a line break, which is
			// sent as part of the value.
			params.put("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
			String data = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=member_register", params, null);
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject object = new JSONObject(data);
					int errCode = object.getInt("errCode");
					if (errCode == 0) {
						msgResult.what = MessageType.registerSuccess;
						Log.d(TAG, "register successfully!");
					} else if(errCode==1136){
						msgResult.what = errCode;
						Log.d(TAG, "密码长度至少六位！");
					} else if(errCode==1420){
						msgResult.what = errCode;
						Log.d(TAG, "该手机号码已被注册！");
					}else{
						msgResult.what = MessageType.registerFailure;
						// what already holds registerFailure, so the server's code travels in the
						// message Bundle.
						msgResult.getData().putInt("errCode", errCode);
						Log.d(TAG, "register failure, errCode:" + errCode);
					}
				} catch (JSONException ex) {
					Log.e(TAG, data);
				}
			}
			messageHandler.sendMessage(msgResult);
		}
	}

	//处理返回的消息
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageType.registerSuccess:
				Intent intent = new Intent(RegisterStp3Activity.this, RegisterStp4Activity.class);
				intent.putExtra("tabIndex", tabIndex);
				startActivity(intent);
				RegisterStp3Activity.this.finish();
				break;
			case MessageType.registerFailure:
				int errCode = msg.getData().getInt("errCode");
				// Shows only the numeric code, not a server message.
				Toast.makeText(RegisterStp3Activity.this,"errCode:" + errCode, Toast.LENGTH_LONG).show();
				break;
			case 1136:
				Toast.makeText(RegisterStp3Activity.this,"密码长度至少六位！", Toast.LENGTH_LONG).show();
				break;
			case 1420:
				Toast.makeText(RegisterStp3Activity.this,"该手机号码已被注册！", Toast.LENGTH_LONG).show();
				break;
			// Reached by the 0 from an empty or unparseable response, and by any other value.
			default:
			}
		}
	};
}
