/*
 * Second registration step: the user enters the SMS code, and SmsCodeCheckTask sends it with the
 * authtoken from step 1. Meanwhile UITimerTask counts down on the timer label, which then becomes
 * a resend link. The code check, the countdown and the resend all report through codeCheckHandler
 * using MessageType codes, and only that handler touches views. A successful resend replaces
 * authtoken, so later checks use the newest session, and it restarts the countdown.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.model.SmsResultModel;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStp2Activity extends Activity {

	private String mobile;
	/**
	 * Starts as step 1's token, is replaced after each successful resend, and is sent with every
	 * code check.
	 */
	private String authtoken;

	private int tabIndex = DEFAULT_TAB;
	private static final int DEFAULT_TAB = 10;

	private static final String TAG = RegisterStp2Activity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.setContentView(R.layout.register_stp2);
		Intent intent = getIntent();
		mobile = intent.getStringExtra("mobile");
		authtoken = intent.getStringExtra("authtoken");
		tabIndex = intent.getIntExtra("tabIndex", DEFAULT_TAB);	
		Log.d(TAG, "登录前选项卡: " + tabIndex);

		//下一步
		final Button btnNext = (Button)this.findViewById(R.id.register_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editCode = (EditText)findViewById(R.id.register_code);	
				String code = editCode.getText().toString().trim();
				if(TextUtils.isEmpty(code)){
					Toast.makeText(RegisterStp2Activity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
					return;
				}

				new Thread(new SmsCodeCheckTask(code)).start();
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

		//倒数计时
		new Thread(new UITimerTask()).start();
	}

	//页面计时任务
	class UITimerTask implements Runnable {
		/**
		 * Each pass sends the remaining seconds in arg1: 120, 119, … 1, one per second.
		 * timerStopped follows, so the label never shows 0.
		 */
		private int times = 120;
		@Override
		public void run() {    
			while(times > 0){
				Message msg = new Message();
				msg.what = MessageType.timerTick;
				msg.arg1 = times;
				codeCheckHandler.sendMessage(msg);

				try {
					// An interruption is swallowed and the loop goes on counting.
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
				times--; 
			}
			Message msg = new Message();
			msg.what = MessageType.timerStopped;
			codeCheckHandler.sendMessage(msg);
		}
	}

	/**
	 * The timer and both network tasks share one handler, so these what values must stay distinct.
	 */
	private static final class MessageType {
		public static final int checkSuccess = 1;
		public static final int checkFailure = 2;
		public static final int SMS_CODE_SENDED = 3;
		public static final int timerTick = 4;
		public static final int timerStopped = 5;
	}

	private Handler codeCheckHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageType.checkSuccess:
				Intent intent = new Intent(RegisterStp2Activity.this, RegisterStp3Activity.class);
				intent.putExtra("mobile", mobile);
				intent.putExtra("tabIndex", tabIndex);
				startActivity(intent);
				RegisterStp2Activity.this.finish();
				break;
			case MessageType.checkFailure:
				Toast.makeText(RegisterStp2Activity.this,"验证码输入不正确", Toast.LENGTH_LONG).show();
				break;
			case MessageType.SMS_CODE_SENDED:
				SmsResultModel smsResultModel = (SmsResultModel)msg.obj;
				// Error 0 means a new code was sent: keep its authtoken, start a fresh countdown,
				// and remove the resend listener until the next timerStopped.
				if (smsResultModel.getError() == 0) {
					authtoken = smsResultModel.getAuthtoken();
					TextView textView = (TextView)findViewById(R.id.register_timer);
					int fontColor = textView.getCurrentTextColor();
					new Thread(new UITimerTask()).start();
					textView.setOnClickListener(null);
					textView.setTextColor(fontColor);
				} else {
					Toast.makeText(RegisterStp2Activity.this, smsResultModel.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			case MessageType.timerTick:
				TextView textView = (TextView)findViewById(R.id.register_timer);
				// arg1 carries the remaining seconds set by UITimerTask.
				textView.setText(msg.arg1 + "秒后重新发送");
				break;
			case MessageType.timerStopped:
				TextView timer = (TextView) findViewById(R.id.register_timer);
				timer.setText("重新发送");
				timer.setTextColor(Color.RED);
				// The resend listener exists only after the countdown ends, and it sends only when
				// a mobile number came from step 1.
				timer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i(TAG, "mobile :" + mobile);
						if (!TextUtils.isEmpty(mobile)) {
							new Thread(sendSmsCode).start();
						}
					}
				});
				break;
			}
		}
	};

	class SmsCodeCheckTask implements Runnable{
		private String code;

		public SmsCodeCheckTask(String code) {
			this.code = code;
		}

		@Override
		public void run() {
			if (TextUtils.isEmpty(code)) {
				return;
			}

			// what stays 0 if the response is empty or not JSON. 0 matches no MessageType case, so
			// the handler does nothing and the user gets no reply.
			Message msgResult = new Message();

			Map<String, String> params = new HashMap<String, String>();
			params.put("code", code);
			params.put("authtoken", authtoken);
			String data = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=sms_code_check", params, null);
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject object = new JSONObject(data);
					int errCode = object.getInt("errCode");
					if (errCode == 0) {
						msgResult.what = MessageType.checkSuccess;
					} else {
						msgResult.what = MessageType.checkFailure;
						// arg1 carries the server code, but the handler shows the same toast for
						// every failure.
						msgResult.arg1 = errCode;
					}
				} catch (JSONException ex) {
					Log.e(TAG, data);
				}
			}

			codeCheckHandler.sendMessage(msgResult);
		}	
	}

	//短信发送任务
	private Runnable sendSmsCode = new Runnable() {

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", mobile);

			String data = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=sms_code", params, null);
			// obj stays null unless a response was parsed, which the check below relies on.
			Message msg = codeCheckHandler.obtainMessage(MessageType.SMS_CODE_SENDED);
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject obj = new JSONObject(data);
					SmsResultModel smsResultModel = new SmsResultModel();
					smsResultModel.setError(obj.getInt("errCode"));
					smsResultModel.setMessage(obj.getString("message"));
					if (smsResultModel.getError() == 0) {
						// The authtoken is read only on success, so a failure response need not
						// contain it.
						smsResultModel.setAuthtoken(obj.getString("authtoken"));
					}	
					msg.obj = smsResultModel;
				} catch (JSONException ex) {
					Log.e(TAG, data);
				}
			}
			//只在得到结果时通知界面
			if (msg.obj != null) {
				codeCheckHandler.sendMessage(msg);
			}
		}
	};

}
