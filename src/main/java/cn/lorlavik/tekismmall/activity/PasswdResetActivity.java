/*
 * Resets a password for the username passed in the intent. The click listener checks the two
 * entries locally, then a worker thread posts the new password, the typed code and the intent's
 * authtoken, and folds the reply into a single result code that mHandler acts on.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PasswdResetActivity extends Activity {

	/**
	 * Message code shared by postData and mHandler.
	 */
	private static final int PWD_RESETED = 0x14;
	private static final String TAG = "PasswdResetActivity";
	
	private EditText et_first;
	private EditText et_second;
	private Button btn_next;
	private ImageView iv_back;
	private EditText et_mailtoken;

	/**
	 * Both come from the starting intent and are sent unchanged as "mobile" and "authcode".
	 */
	private String username;
	private String authtoken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passwd_reset);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_first = (EditText) findViewById(R.id.et_first);
		et_second = (EditText) findViewById(R.id.et_second);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(onClickListener);
		et_mailtoken = (EditText) findViewById(R.id.et_mailtoken);
		
		Intent intent = getIntent();
		
		username = intent.getStringExtra("username");
		authtoken = intent.getStringExtra("authtoken");
		
		
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String password1 = et_first.getText().toString().trim();
			String password2 = et_second.getText().toString().trim();
			// Inputs are already trimmed, so whitespace-only entries count as empty.
			if ("".equals(password1.trim())
					|| "".equals(password2.trim())) {
				Toast.makeText(PasswdResetActivity.this, "请输入新密码", Toast.LENGTH_SHORT)
						.show();
				return;
			} 
			if (!password1.equals(password2)){
				Toast.makeText(PasswdResetActivity.this, "两次输入密码不一致", Toast.LENGTH_SHORT)
				.show();
				return;
			}
			// Length is checked after trimming: "  abc123 " becomes six characters and passes.
			if (password2.length()<6||password2.length()>20) {
				Toast.makeText(PasswdResetActivity.this, "请确保密码长度在6到20之间", Toast.LENGTH_SHORT)
				.show();
				return;
			}
			//提交新密码
			new Thread(postData).start();
		}
	};
	
	private Runnable postData = new Runnable() {

		@Override
		public void run() {
			// 拼接参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", username);
			// The thread reads the text fields again rather than reusing the values checked on
			// click. The trimmed password is Base64-encoded with DEFAULT, which adds line
			// terminators to the encoded text.
			params.put("password", Base64.encodeToString(et_second.getText().toString().trim().getBytes(), Base64.DEFAULT));
			params.put("code", et_mailtoken.getText().toString());
			params.put("authcode", authtoken);
			
			// 具体请求
			String url = "https://api.mall.example/mall_v105/gateway.do?service=reset_passwd";
			String responseData = HttpUtils.post(url, params, null);
			// Every outcome becomes one int: 1 for a null or empty reply, -1 when parsing fails,
			// otherwise the server's errCode.
			int resultCode;
			
			//状态改变响应Handler
			Message msg = mHandler.obtainMessage(PWD_RESETED);
			
			try {
				if (responseData == null||"".equals(responseData)) {// 服务器数据异常
					resultCode = 1;
				} else {
					JSONObject jsonObject = new JSONObject(responseData);
					resultCode = jsonObject.getInt("errCode");
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultCode = -1;
			}
			
			msg.arg1 = resultCode;
			mHandler.sendMessage(msg);
		}
	};
	
	//处理界面
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PWD_RESETED:
				// 0 sets result 33 and closes; 1223 keeps the screen so the code can be retyped;
				// any other code restarts this activity with the same intent, which clears the
				// fields but keeps username and authtoken.
				if (msg.arg1 == 0) {
					Toast.makeText(PasswdResetActivity.this, "找回密码成功，请重新登录", Toast.LENGTH_SHORT).show();
					PasswdResetActivity.this.setResult(33);
					PasswdResetActivity.this.finish();
				}else if (msg.arg1==1223) {
					Toast.makeText(PasswdResetActivity.this, "短信验证码错误", Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(PasswdResetActivity.this, "重置密码失败", Toast.LENGTH_SHORT).show();
					startActivity(getIntent());
					PasswdResetActivity.this.finish();
				}

				break;

			default:
				break;
			}
		}
	};
}
