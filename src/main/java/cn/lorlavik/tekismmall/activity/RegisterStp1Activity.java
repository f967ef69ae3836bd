/*
 * First registration screen: it checks the typed mobile number, then asks the server on a
 * background thread to send an SMS code. SmsCodeSendTask stores the returned authtoken and message
 * in the shared fields sessionId and message, and then posts errCode to mHandler. The handler
 * reads those fields and mobile on the main thread, so they must be written before the message is
 * sent. The tab index received from the caller is only carried forward to the next step.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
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
import cn.lorlavik.tekismmall.util.ValidatorUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStp1Activity extends Activity {
	private TextView tv_RegistrationAgreement;
	private Button btnNext;

	/**
	 * Read from the launching intent in onCreate, 10 when absent, and only passed on to step 2.
	 */
	private int tabIndex = DEFAULT_TAB;
	private static final int DEFAULT_TAB = 10;

	private String mobile;
	/**
	 * The authtoken from the SMS send response; step 2 needs it to check the code against the same
	 * session.
	 */
	private String sessionId = null;
	private String message;

	private static final String TAG = RegisterStp1Activity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.setContentView(R.layout.register_stp1);

		Intent intent = getIntent();	
		tabIndex = intent.getIntExtra("tabIndex", DEFAULT_TAB);
		Log.d(TAG, "登录前选项卡: " + tabIndex);

		tv_RegistrationAgreement = (TextView)this.findViewById(R.id.tv_RegistrationAgreement);
			
		//下一步
		btnNext = (Button)this.findViewById(R.id.register_next);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editPhone = (EditText)findViewById(R.id.phone);	
				// Trimmed so surrounding spaces do not fail the emptiness or format check.
				mobile = editPhone.getText().toString().trim();
				
				//若注册电话为空时
				if(TextUtils.isEmpty(mobile)){
					Toast.makeText(RegisterStp1Activity.this, "手机号码不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				//若注册电话格式有误时
				if(!ValidatorUtils.isMobile(mobile)){
					// A badly formatted number is cleared so the user types it again rather than
					// editing it.
					editPhone.setText("");
					Toast.makeText(RegisterStp1Activity.this, "手机号码格式有误", Toast.LENGTH_LONG).show();
					return;
				}

				//发送短信
				new Thread(new SmsCodeSendTask(mobile)).start();

				//禁用并在12秒后重新启用下一步按钮
				btnNext.setEnabled(false);
				// 120*100 ms is 12000 ms, or 12 s, during which further taps cannot start another
				// send while the first request is under way.
				btnNext.postDelayed(new Runnable() {

					@Override
					public void run() {
						btnNext.setEnabled(true);
					}
				}, 120*100);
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
		
		tv_RegistrationAgreement.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterStp1Activity.this, WebShowActivity.class);
				// WebShowActivity receives the agreement page address in the "url" extra.
				intent.putExtra("url", "http://m.shop.example/static/rules/agreements.htm");
				RegisterStp1Activity.this.startActivity(intent);
			}
		});
	}

	//短信发送任务
	public class SmsCodeSendTask implements Runnable {
		private String mobile;
		private int errCode = -1;

		public SmsCodeSendTask(String mobile) {
			this.mobile = mobile;
		}

		@Override
		public void run() {
			if (TextUtils.isEmpty(mobile)) {
				return;
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", mobile);

			// An empty or missing body skips parsing, so the handler gets the initial -1.
			String data = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=sms_code", params, null);
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject obj = new JSONObject(data);
					// errCode is read first, so if "authtoken" or "message" is absent the
					// exception leaves errCode set while sessionId or message keep their earlier
					// values.
					errCode= obj.getInt("errCode");
					sessionId = obj.getString("authtoken");
					message = obj.getString("message");
				} catch (JSONException ex) {
					Log.e(TAG, data);
				} catch(Exception e){}
			}

			// handleMessage runs on the main thread. errCode starts at -1 for each new task, so an
			// empty or unparseable response changes nothing on screen.
			mHandler.sendMessage(mHandler.obtainMessage(errCode));
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 opens step 2 with the tab index, mobile and authtoken, and finishes this
			// screen. Code 1 shows the server's message. Codes -1410 and 1110 show fixed texts.
			// Code 1420 opens RegisterFail2Activity with the mobile. Any other code, including -1,
			// is ignored.
			if(msg.what == 0){
				Intent intent = new Intent(RegisterStp1Activity.this, RegisterStp2Activity.class);
				intent.putExtra("tabIndex", tabIndex);
				intent.putExtra("mobile", mobile);
				intent.putExtra("authtoken", sessionId);
				startActivity(intent);
				RegisterStp1Activity.this.finish();
			}else if(msg.what == 1){
				Toast.makeText(RegisterStp1Activity.this,message, Toast.LENGTH_SHORT).show();
			}else if(msg.what == -1410){
				Toast.makeText(RegisterStp1Activity.this,"未开放注册" , Toast.LENGTH_SHORT).show();
			}else if(msg.what == 1110){
				Toast.makeText(RegisterStp1Activity.this,"注册手机不能为空" , Toast.LENGTH_SHORT).show();
			}
			else if(msg.what == 1420){
				Intent intent2 = new Intent(RegisterStp1Activity.this,
						RegisterFail2Activity.class);
				intent2.putExtra("mobile", mobile);
				startActivity(intent2);
				finish();
			}
		}
	};

}
