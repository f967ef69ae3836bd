/*
 * Runs the first step of password recovery: the user enters a mobile number and an image validate
 * code, the server checks them, and on success an SMS code is requested before PasswdResetActivity
 * opens. Network calls run on background threads (getValidateCode, postData, sendmobile), and each
 * reports to mHandler with a what code of CODE, POST or SEND so the UI is updated on the main
 * thread. postData is started once and then parked in wait(), so later presses of next wake it
 * with notify() on the same Runnable instead of starting a new thread. The flags, the username and
 * authtoken strings and the current ValidateCode are shared between those threads and the handler.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.ValidateCode;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *@描述:忘记密码	
 */
public class FindPasswordActivity extends Activity {

	private ImageView							iv_back;

	private EditText								et_username;
	private EditText								et_validateCode;
	private Button								btn_next;
	private ImageView							iv_validateCode;
	/**
	 * Latest image code from the server: its image is shown, and its token is sent with the check
	 * request. It is replaced on each fetch and is null until a fetch has stored one.
	 */
	private ValidateCode						code;											// 验证码

	/**
	 * isChecking keeps the postData loop alive, and isWrong tells that loop to send a request when
	 * woken. The next button sets both, and a successful check clears both.
	 */
	private boolean						isChecking;
	private boolean						isWrong;
	/**
	 * Chooses between starting the postData thread and waking the one already parked in it.
	 */
	private boolean						isFirstTime	= true;
	/**
	 * Filled by the background threads from the mobile field and passed to PasswdResetActivity;
	 * authtoken comes from the SMS request's reply.
	 */
	private String							username;
	private String							authtoken;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		et_username = (EditText) findViewById(R.id.et_username);
		et_validateCode = (EditText) findViewById(R.id.et_validateCode);
		btn_next = (Button) findViewById(R.id.btn_next);
		iv_validateCode = (ImageView) findViewById(R.id.iv_validateCode);

		iv_validateCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread(getValidateCode).start();
			}
		});
		btn_next.setOnClickListener(onClickListener);
		// Fetches the first image code as soon as the screen opens; tapping the image repeats this
		// to get a new one.
		new Thread(getValidateCode).start();
	}

	private View.OnClickListener	onClickListener	= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 检查是否填写了用户名
			if (et_username.getText().toString().trim().length() == 0) {
				Toast.makeText(FindPasswordActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			// 验证码
			if (et_validateCode.getText().toString().trim().length() == 0) {
				Toast.makeText(FindPasswordActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			// Set before postData runs so the loop sends a request rather than going straight back
			// to waiting. The button stays disabled until mHandler reports a result.
			isChecking = true;
			isWrong = true;
			btn_next.setEnabled(false);
			// Only the first press starts the thread. After that, postData sits in wait() on its
			// own monitor, so notify() on the same object lets it run the loop body once more.
			if (isFirstTime) {
				new Thread(postData).start();
			}
			else {
				synchronized (postData) {
					postData.notify();
				}
			}
		}
	};

	private Handler	mHandler	= new Handler() {

									@Override
									public void handleMessage(Message msg) {
										if (msg.what == CODE) {
											// The image is replaced only when a code object
											// arrived.
											if (null != code) {
												iv_validateCode.setImageBitmap(code.getImage());
											}
											else {
												synchronized (getValidateCode) {
													getValidateCode.notify();
												}
											}
										}
										else if (msg.what == POST) {
											// errCode 0 means the mobile and the image code were
											// accepted. The flags are cleared so the postData loop
											// ends the next time it is woken, and the SMS request
											// starts.
											if (msg.arg1 == 0) {
												isChecking = false;
												isWrong = false;
												new Thread(sendmobile).start();
											}
											else {
												// Every failure requests a fresh image code through
												// the image's click listener. For example, a reply
												// that cannot be parsed leaves errCode at -1, which
												// matches neither 1310 nor 1137 and ends in the
												// generic system-error branch.
												iv_validateCode.performClick();
												if (msg.arg1 == 1310) {
													Toast.makeText(FindPasswordActivity.this, "验证码输入错误", Toast.LENGTH_SHORT).show();
													btn_next.setEnabled(true);
													et_validateCode.setText("");
													et_validateCode.setFocusable(true);
												}
												else if (msg.arg1 == 1137) {
													Toast.makeText(FindPasswordActivity.this, "手机号不存在", Toast.LENGTH_SHORT).show();
													btn_next.setEnabled(true);
													et_username.setText("");
													et_validateCode.setText("");
													et_username.setFocusable(true);
												}
												else {
													Toast.makeText(FindPasswordActivity.this, "系统错误，请重新输入", Toast.LENGTH_SHORT).show();
													btn_next.setEnabled(true);
													et_validateCode.setText("");
												}
												
												// Clearing isFirstTime makes the next press wake the
												// parked postData thread instead of starting
												// another.
												isFirstTime = false;
												isWrong = true;
												synchronized (getValidateCode) {
													getValidateCode.notify();
												}
											}

										}
										else if (msg.what == SEND) {
											if (msg.arg1 == 0) {
												//搞定发送成功
												Intent intent = new Intent(FindPasswordActivity.this,PasswdResetActivity.class);
												intent.putExtra("username", username);
												intent.putExtra("authtoken", authtoken);
												// The request code lets onActivityResult close this
												// screen when the reset screen reports back.
												startActivityForResult(intent,REQUESTCODE);
											}
											else {
												Toast.makeText(FindPasswordActivity.this, "发送手机验证码失败，请等待2分钟再次操作", Toast.LENGTH_SHORT).show();
												new Thread(getValidateCode).start();
												// After a failed SMS send, next stays disabled for 2
												// * 60 * 1000 = 120000 ms. An OVERTIME message then
												// re-enables it.
												FindPasswordActivity.this.mHandler.postDelayed(new Runnable() {

													@Override
													public void run() {
														Message msg = new Message();
														msg.what = OVERTIME;
														mHandler.sendMessage(msg);
													}

												}, 2 * 60 * 1000);

											}
										}
										else if (msg.what == OVERTIME) {
											btn_next.setEnabled(true);
										}
									}
								};

	private Runnable	getValidateCode	= new Runnable() {

							@Override
							public void run() {
								code = HttpUtils.getValidateCode("https://api.shop.example/mall_v105/mobile/validate_code.do");
								mHandler.sendMessage(mHandler.obtainMessage(CODE));
							}
						};

	private Runnable	postData		= new Runnable() {

							@Override
							public void run() {
								while (isChecking) {
									if (isWrong) {
										Map<String, String> data = new HashMap<String, String>();
										// The number is read again on each attempt, so username
										// holds the number that was just checked.
										username = et_username.getText().toString().trim();
										data.put("mobile", username);
										data.put("validateCode", et_validateCode.getText().toString());
										if (null != code) {
											data.put("code_token", code.getToken());
										}
										String result = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=check_mobile", data, null);
										// Stays -1 if the request or the JSON parsing throws, and
										// mHandler treats that as an unknown error.
										int errCode = -1;

										try {
											errCode = result == null && result.trim().length() < 0 ? 1 : new JSONObject(result).getInt("errCode");
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										Message msg = mHandler.obtainMessage();
										msg.what = POST;
										msg.arg1 = errCode;
										mHandler.sendMessage(msg);
									}
									// Parks the thread after each attempt. The next button's
									// notify() wakes it, and the loop re-checks isChecking before
									// sending again.
									synchronized (this) {
										try {
											wait();
										}
										catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							}
						};
	
	private Runnable sendmobile = new Runnable() {
		
		@Override
		public void run() {
			Map<String, String> data = new HashMap<String, String>();
			username = et_username.getText().toString().trim();
			data.put("mobile", username);
			String result = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=sms_code", data, null);
			int errCode = -1;
			
			try {
				if (result == null && result.trim().length()<0)
					errCode = 1;
				else {
					JSONObject obj = new JSONObject(result);
					errCode = obj.getInt("errCode");
					// Read from the same reply and kept for PasswdResetActivity. If errCode is
					// missing, the exception skips this line and errCode stays -1.
					authtoken = obj.getString("authtoken");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = mHandler.obtainMessage();
			msg.what = SEND;
			msg.arg1 = errCode;
			mHandler.sendMessage(msg);
			
			synchronized (this) {
				try {
					wait();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * 结束
	 */
	@Override
	protected  void onActivityResult(int requestCode, int resultCode, Intent data){
		// Closes this screen only when the reset screen, started with REQUESTCODE, returns that
		// same value as its result code.
		if(requestCode == REQUESTCODE && resultCode == REQUESTCODE)
			finish();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * what codes that tell mHandler which step finished. REQUESTCODE has the same value as POST,
	 * but it is used only as the activity request code.
	 */
	private static final int	CODE		= 0x16;
	private static final int	POST		= 0x21;
	private static final int	SEND		= 0x37;
	private static final int	OVERTIME	= 0x42;
	private static final int	REQUESTCODE	= 0x21;

}
