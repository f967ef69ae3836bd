/*
 * Logs a member in: the button validates the fields and runs MemberAuthTask on a new thread, which
 * posts errCode in arg1 and the token in obj as what 11. On success the name and token are saved
 * and the activity finishes, returning tabIndex as a result when one was passed in. Error 1360
 * brings in a captcha: a long-lived loop fetches an image when getImage is set, posts what 22,
 * then waits on its own runnable until a click, a retry or onDestroy notifies it. A failed reply's
 * sessionId is sent with the next attempt.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.ValidateCode;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * "登录"活动组件
 * 
 */
public class LoginActivity extends Activity {
	/**
	 * Result code passed to setResult when the login was opened for a tab.
	 */
	private static int RESULTCODE = 2000;
	private static final String TAG =LoginActivity.class.getSimpleName();
	/**
	 * 10 means no tab was passed, and it is also the default for a missing extra.
	 */
	private int tabIndex = 10;
	private LoginStatusUtils loginUtils;
	private String name;
	private Runnable getValidateCode;
	private ValidateCode code;
	private EditText login_validateCode;
	private ImageView iv_validateCode;
	private Bitmap validateBitmap;
	private String sessionId;
	private LinearLayout ll_validateCode;
	private TextView login_forgetpwd;
	private boolean getImage;
	/**
	 * Stays null until the first 1360 reply, which is why the handler tests it with
	 * Boolean.TRUE.equals instead of unboxing.
	 */
	private Boolean isRunning;

	/**
	 * 初始化界面，异步请求处理。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		login_validateCode = (EditText) findViewById(R.id.login_validateCode);
		iv_validateCode = (ImageView) findViewById(R.id.iv_validateCode);
		ll_validateCode = (LinearLayout) findViewById(R.id.ll_validateCode);
		login_forgetpwd = (TextView) findViewById(R.id.login_forgetpwd);
		login_forgetpwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this,
						FindPasswordActivity.class);
				startActivity(intent);

			}
		});

		loginUtils = LoginStatusUtils.getInstance();
		tabIndex = getIntent().getIntExtra("tabIndex", 10);// 设置默认的参数值
		Log.d(TAG, "登录前选项卡: " + tabIndex);
		Button loginButton = (Button) findViewById(R.id.login_login);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EditText nameText = (EditText) findViewById(R.id.login_name);
				EditText passwordText = (EditText) findViewById(R.id.login_password);
				String username = nameText.getText().toString();
				String password = passwordText.getText().toString();
				// The account is trimmed before the empty check, but the password is not, so a
				// password of only spaces passes.
				if (username.trim().length() == 0) {
					Toast.makeText(LoginActivity.this, "请输入账号",
							Toast.LENGTH_LONG).show();
					return;
				}
				if (password.length() == 0) {
					Toast.makeText(LoginActivity.this, "请输入密码",
							Toast.LENGTH_LONG).show();
					return;
				}
				String input_code = "";
				// A code is required only while the captcha row is visible, which first happens
				// after a 1360 reply.
				if (ll_validateCode.getVisibility() == View.VISIBLE) {
					input_code = login_validateCode.getText().toString().trim();
					if (input_code.length() < 1) {
						Toast.makeText(LoginActivity.this, "请输入验证码",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				new Thread(new MemberAuthTask(username, password, input_code))
						.start();
			}
		});
		getValidateCode = new Runnable() {

			@Override
			public void run() {
				// The thread is started only after isRunning is set true, so this unboxing never
				// sees null.
				while (isRunning) {
					// The loop fetches only when asked; otherwise a wake just posts 22 again.
					if (getImage) {
						String url = "https://api.mallhost.example/mall_v105/mobile/validate_code.do";
						code = HttpUtils.getValidateCode(url);
						// code is kept so MemberAuthTask can send the token of the image the user
						// is looking at.
						validateBitmap = code.getImage();
					}
					// The handler clears getImage on 22, so the next fetch needs a new request.
					loginHandler.sendMessage(loginHandler
							.obtainMessage(22));
					// The loop waits on the runnable itself, the same object the image click and
					// onDestroy lock and notify.
					synchronized (this) {
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		iv_validateCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// getImage must be set before notifying so the woken loop fetches instead of only
				// reposting 22.
				getImage = true;

				synchronized (getValidateCode) {
					getValidateCode.notify();
				}
			}
		});

		TextView register = (TextView) findViewById(R.id.login_register);
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterStp1Activity.class);
				intent.putExtra("tabIndex", tabIndex);
				startActivity(intent);
			}
		});

		ImageView close_btn = (ImageView) findViewById(R.id.login_back);
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

	}

	/**
	 * 异步请求认证是否已登录。
	 */
	private Handler loginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// 11: 登录认证结果, 22: 验证码图片已刷新
			if (msg.what == 11) {

				if (msg.arg1 == 0) {
					String token = (String) msg.obj;
					// name was set by the worker thread before it sent this message.
					LoginStatusUtils.getInstance().saveLoginInfo(name, token);
					// Ends the captcha loop the next time it wakes.
					isRunning = false;
					// With a tab passed in, the caller gets that tab back with RESULTCODE 2000;
					// otherwise the activity just closes.
					if (tabIndex != 10) {
						Intent intent = new Intent();
						intent.putExtra("tabIndex", tabIndex);
						setResult(RESULTCODE, intent);
						finish();
					}
					else {
						finish();
					}
				} else if (msg.arg1 == 1360) {
					// Error 1360 reveals the captcha row and starts the loop that loads the first
					// image; a later 1360 wakes the running loop for a new one.
					ll_validateCode.setVisibility(View.VISIBLE);
					Toast.makeText(LoginActivity.this, "密码输入错误",
							Toast.LENGTH_SHORT).show();
					if (Boolean.TRUE.equals(isRunning)) {
						// performClick runs the image listener on this thread, setting getImage
						// and waking the waiting loop.
						iv_validateCode.performClick();
					} else {
						isRunning = true;
						getImage = true;
						new Thread(getValidateCode).start();
					}
				} else if (msg.arg1 == 1310) {
					Toast.makeText(LoginActivity.this, "验证码错误",
							Toast.LENGTH_SHORT).show();
					// The field is cleared and a new image fetched, so the next attempt uses a
					// fresh code token.
					login_validateCode.setText(null);
					login_validateCode.setFocusable(true);
					iv_validateCode.performClick();
				} else if (msg.arg1 == 1330) {
					Toast.makeText(LoginActivity.this, "密码输入错误",
							Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == 1340) {
					Toast.makeText(LoginActivity.this, "密码多次输入错误，账号已被锁定\n请15分钟后重试",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this, "登录失败",
							Toast.LENGTH_SHORT).show();
				}

			} else if (msg.what == 22) {
				// Cleared here so a later wake without a request does not refetch.
				getImage = false;
				if (validateBitmap != null) {
					BitmapDrawable drawable = new BitmapDrawable(
							getResources(), validateBitmap);
					iv_validateCode.setBackgroundDrawable(drawable);
					login_validateCode.setText("");
				}
			}
		}
	};

	/**
	 * 远程认证异步内部类。
	 */
	class MemberAuthTask implements Runnable {

		private String username;
		private String password;
		private String validateCode;

		public MemberAuthTask(String username, String password,
				String validateCode) {
			this.username = username;
			this.password = password;
			this.validateCode = validateCode;
		}

		public void run() {
			Map<String, String> param = new HashMap<String, String>();
			param.put("username", username);
			// DEFAULT flags add a trailing line break, for example "abc" becomes "YWJj" followed
			// by a newline, and that exact text is sent.
			String pass = Base64.encodeToString(
					password.getBytes(), android.util.Base64.DEFAULT);
			param.put("password", pass);

			// The typed text is sent with the token of the last fetched captcha.
			param.put("validateCode", validateCode);
			// An empty code means the captcha row was hidden, so code may still be null and no
			// token is added.
			if (!validateCode.equals("")) {
				param.put("code_token", code.getToken());
			}
			param.put("sessionId", sessionId);
			param.put("device", loginUtils.getDevice());

			// *** 请求 ***
			String apiCmd = "https://api.mallhost.example/mall_v105/gateway.do?service=member_login";
			String ret = HttpUtils.post(apiCmd, param, null);
			Message msg = loginHandler
					.obtainMessage(11);

			// *** 处理应答结果 ***
			// 判断是否请求成功
			int error = -1;
			// A null or empty reply leaves error at -1, which the handler shows as a general
			// failure.
			if (ret != null && !"".equals(ret)) {
				try {
					JSONObject retJosn = new JSONObject(ret);
					int errCode = retJosn.getInt("errCode");
					// 判断认证是否通过
					if (errCode == 0) {
						msg.obj = retJosn.getString("token");
						name = username;
					} else {
						// If a failed reply has no sessionId, getString throws before errCode is
						// copied, so the handler sees -1 instead of the server's code.
						sessionId = retJosn.getString("sessionId");
					}
					error = errCode;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			msg.arg1 = error;
			loginHandler.sendMessage(msg);

		}
	}

	@Override
	protected void onDestroy() {
		// Ends the captcha loop, which otherwise waits for an image click forever.
		isRunning = false;
		// notify must be called while holding the runnable's monitor.
		synchronized (getValidateCode) {
			getValidateCode.notify();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to MainActivity with CLEAR_TOP, like the close button, rather than returning a
		// result to the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(LoginActivity.this,
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		// Returning false for every key lets the system's own key handling run as well.
		return false;
	}
}
