/*
 * Second step of password recovery: the user types the SMS code sent to the mobile number from the
 * Intent, and the code is checked together with the authtoken from the previous step. A background
 * UITimerTask counts down the resend delay, and codeCheckHandler shows it. When the countdown
 * ends, the timer text becomes a resend link that requests a new SMS and restarts the countdown.
 * SmsCodeCheckTask posts the code on its own thread and reports through codeCheckHandler, which
 * opens PasswdResetActivity on success.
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
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码第2步，输入验证码
 */
public class ForgetPasswordStp2Activity extends Activity {
	
	private final static String TAG = ForgetPasswordStp2Activity.class.getSimpleName();
	private String mobile;
	/**
	 * Both come from the Intent extras in onCreate. authtoken is sent with the code check, and
	 * both are forwarded to PasswdResetActivity.
	 */
	private String authtoken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpassword_step2);
		
		Intent intent = getIntent();
		this.mobile = intent.getStringExtra("mobile");
		this.authtoken = intent.getStringExtra("authtoken");
		
		Button next = (Button) this.findViewById(R.id.fpstep2_next);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText code = (EditText) ForgetPasswordStp2Activity.this.findViewById(R.id.fpstep2_code);
				String strCode = code.getText().toString().trim();
				if(TextUtils.isEmpty(strCode)){
					Toast.makeText(ForgetPasswordStp2Activity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The check runs off the main thread, and the button is not disabled, so each tap
				// starts its own check.
				Thread thread = new Thread(new SmsCodeCheckTask(strCode));
				thread.start();
			}
		});
		
		ImageView back = (ImageView) this.findViewById(R.id.login_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgetPasswordStp2Activity.this.finish();
			}
		});
	
		Thread timerThread = new Thread(new UITimerTask());
		timerThread.start();
	}
	
	/**
	 * Sends the remaining seconds as a timerTick message about once a second, then one
	 * timerStopped message. Each instance has its own counter, so every new countdown starts from
	 * 120.
	 */
	class UITimerTask implements Runnable {

		private int times = 120;

		@Override
		public void run() {
			
			// The tick values sent run 120, 119, down to 1. The text never shows 0, because the
			// loop ends once times reaches 0 and timerStopped is sent instead.
			while(times > 0){
				Message msg = new Message();
				msg.what = MessageType.timerTick;
				msg.getData().putInt("tick", times);
				codeCheckHandler.sendMessage(msg);
				try{
					Thread.sleep(1000);
				}catch(Exception e){}
				times --;
			}
			
			Message msg = new Message();
			msg.what = MessageType.timerStopped;
			codeCheckHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 发送验证码线程
	 */
	private Runnable sendSmsCode = new Runnable() {

		@Override
		public void run() {
			Map<String, String> data = new HashMap<String, String>();
			// Uses the mobile field set in onCreate, while the resend link reads the Intent extra
			// again before starting this task.
			data.put("mobile", mobile);
			
			String json = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=sms_code", data, null);
			if(!TextUtils.isEmpty(json)){
				try {
					JSONObject jsonObject = new JSONObject(json);
					int errCode = jsonObject.getInt("errCode");
					// Only a non-zero errCode gives feedback. A successful resend is silent, and
					// an empty reply is ignored.
					if(errCode != 0) {
						Toast.makeText(ForgetPasswordStp2Activity.this, "操作失败，稍后重试", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException ex) {
					Log.e(TAG, json);
				} catch (Exception ex) { //捕获多线程下activity访问错误
				}
			}
		}
	};
	
	
	private Handler codeCheckHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MessageType.timerStopped:
					final TextView timer_tip2 = (TextView) ForgetPasswordStp2Activity.this.findViewById(R.id.fpstep2_timer);
					// The original text color is kept so the resend click can restore it after the
					// red link color.
					final int color = timer_tip2.getCurrentTextColor();
					timer_tip2.setText("重新发送");
					timer_tip2.setTextColor(Color.RED);
					timer_tip2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String _mobile = getIntent().getStringExtra("mobile");
							Log.i(TAG, "mobile :" + _mobile);
							// An empty mobile extra makes the link do nothing and leaves it red
							// and clickable.
							if(TextUtils.isEmpty(_mobile)) return;
							Thread thread = new Thread(sendSmsCode);
							thread.start();
							
							Thread timerThread = new Thread(new UITimerTask());
							timerThread.start();
							
							// Removing the listener stops further resends until the next
							// timerStopped message attaches a new one.
							timer_tip2.setOnClickListener(null);
							timer_tip2.setTextColor(color);
						}
					});
					
					break;
					
				case MessageType.timerTick:
					int tick = msg.getData().getInt("tick");
					final TextView timer = (TextView) ForgetPasswordStp2Activity.this.findViewById(R.id.fpstep2_timer);
					timer.setText(tick + "秒后重新发送");
					break;
					
				case MessageType.checkSuccess:
					// PasswdResetActivity gets the mobile and authtoken, and this screen closes.
					Intent intent = new Intent(ForgetPasswordStp2Activity.this, PasswdResetActivity.class);
					intent.putExtra("username", mobile);
					intent.putExtra("authtoken", authtoken);
					startActivity(intent);
					ForgetPasswordStp2Activity.this.finish();
					
					break;
				case MessageType.checkFailure:
					Toast.makeText(ForgetPasswordStp2Activity.this, "验证码输入不正确", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	
	
	/**
	 * what codes for codeCheckHandler. None of them is 0, so a Message left at its default what of
	 * 0 matches no case.
	 */
	private final static class MessageType {
		public final static int checkSuccess = 0x1;
		public final static int checkFailure = 0x2;
		public final static int codeUnSended = 0x3;
		public final static int timerTick = 0x4;
		public final static int timerStopped = 0x5;
	}
	
	/**
	 * 线程：使用验证码发送校验
	 */
	class SmsCodeCheckTask implements Runnable{
		private String code;
		
		public SmsCodeCheckTask( String code )
		{
			this.code = code;
		}

		@Override
		public void run() {
			if(TextUtils.isEmpty(this.code)) return;
			
			// msg.what stays 0 unless a parsable reply arrives, so an empty reply or invalid JSON
			// sends a message that codeCheckHandler ignores.
			Message msg = new Message();
			
			Map<String, String> data = new HashMap<String, String>();
			data.put("code", this.code);
			data.put("authtoken", ForgetPasswordStp2Activity.this.authtoken);
			
			String json = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=sms_code_check", data, null);
			
			if(!TextUtils.isEmpty(json)){
				try {
					JSONObject jsonObject = new JSONObject(json);
					int errCode = jsonObject.getInt("errCode");
					if(errCode == 0){
						msg.what = MessageType.checkSuccess;
					}else{
						msg.what = MessageType.checkFailure;
						// The errCode is attached to the message, but the checkFailure case shows
						// the same toast for every code.
						msg.getData().putInt("errCode", errCode);
					}
				} catch (JSONException ex) {
					Log.e(TAG, json);
				}
			}
			
			ForgetPasswordStp2Activity.this.codeCheckHandler.sendMessage(msg);
		}
		
	}
	
	
	
	
}
