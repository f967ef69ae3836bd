/*
 * Collects feedback text and posts it to the uploadQuestion service along with the logged-in
 * member's token and device. The submit click rejects blank text, then runs FeedbackTask on a new
 * thread so the network call stays off the UI thread. The task turns the reply into an integer
 * code and sends it to the handler. On the UI thread, code 0 shows success and closes the screen,
 * and any other code shows a retry message.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.config.AppConfig;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 问题反馈: sends the typed feedback with the member's token and device.
 */
public class QuestionActivity extends Activity {

	private EditText et_question;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question);

		et_question = (EditText) findViewById(R.id.et_question);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed first, so text made only of spaces counts as empty and is
				// never sent.
				String content = et_question.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(QuestionActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread(new FeedbackTask(content)).start();
			}
		});
	}

	/**
	 * Sends errCode to the handler; 2 for an empty reply, -1 for bad JSON.
	 */
	class FeedbackTask implements Runnable {
		private String content;

		public FeedbackTask(String content) {
			this.content = content;
		}

		@Override
		public void run() {
			AuthorityInfo info = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("content", content);
			params.put("token", info.getToken());
			params.put("device", info.getDevice());
			String response = HttpUtils.post(AppConfig.Services.uploadQuestion, params, null);

			int errCode = 2;
			if (!TextUtils.isEmpty(response)) {
				try {
					errCode = new JSONObject(response).getInt("errCode");
				} catch (Exception e) {
					// Covers both text that is not JSON and JSON without an integer errCode. Both
					// are reported as failure.
					errCode = -1;
				}
			}
			// The code travels as the message's what. For example, a reply of {"errCode":0} gives
			// 0, while "abc" gives -1 and both -1 and 2 show the failure toast.
			handler.sendMessage(handler.obtainMessage(errCode));
		}
	}

	/**
	 * Created with the activity on the main thread and bound to its looper, so handleMessage runs
	 * there and may show toasts and finish the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(QuestionActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(QuestionActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
