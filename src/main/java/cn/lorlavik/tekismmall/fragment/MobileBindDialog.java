/*
 * A dialog for binding a mobile number with a verification code. The send button validates the
 * number, notifies OnCodeSendListener, locks the number field and starts a countdown driven by
 * CalTimeTask and the handler. The next button validates the input again and passes the number and
 * code to OnMobileBindListener before dismissing. Either listener may be left null and is then
 * skipped.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.ValidatorUtils;

/**
 * 手机绑定窗口
 * 
 */
public class MobileBindDialog extends DialogFragment {

	private static final String TAG = MobileBindDialog.class.getSimpleName();

	public static final String dialogTag = "MOBILE_DLG_TAG";

	// 定义事件监听器
	public static interface OnCodeSendListener {
		public void onCodeSend(String mobile);
	}

	public static interface OnMobileBindListener {
		public void onMobileBind(String mobile, String code);
	}

	// button
	private Button btnCodeSend;
	private Button btnNext;

	// edit text
	private EditText txtMobile;
	private EditText txtCode;

	// event listener
	private OnCodeSendListener onCodeSendListener;
	private OnMobileBindListener onMobileBindListener;

	/**
	 * Countdown loop: each CalTimeTask sends arg1 as one less than its own time. The handler
	 * either schedules a new task one second later with that value or, at 0 or below, restores the
	 * send button and number field. Starting from CalTimeTask(120), the button reads 剩余119秒 after
	 * one second, then counts down to 1, and is re-enabled 120 seconds after the click.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 <= 0) {
				btnCodeSend.setText("重新获取");
				btnCodeSend.setEnabled(true);
				txtMobile.setEnabled(true);
			} else {
				btnCodeSend.setText("剩余" + msg.arg1 + "秒");
				handler.postDelayed(new CalTimeTask(msg.arg1), 1000);
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Dialog dlg = getDialog();
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(false);
		// fetch ui
		View root = inflater.inflate(R.layout.mobile_bind_dialog, container,
				false);
		btnCodeSend = (Button) root.findViewById(R.id.btn_send_code);
		txtMobile = (EditText) root.findViewById(R.id.txt_mobile);
		txtCode = (EditText) root.findViewById(R.id.txt_code);
		btnNext = (Button) root.findViewById(R.id.btn_next);

		// create code button onclick listener
		btnCodeSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = txtMobile.getEditableText().toString();
				// An invalid number only shows a toast; the listener is not called and nothing is
				// locked.
				if (ValidatorUtils.isMobile(mobile)) {
					if (onCodeSendListener != null) {
						onCodeSendListener.onCodeSend(mobile);
					}
					
					// The number field stays locked until the countdown ends, so the number cannot
					// change while a code is pending; btnNext is enabled from here on.
					btnCodeSend.setEnabled(false);
					txtMobile.setEnabled(false);
					btnNext.setEnabled(true);
					// 启动计时
					handler.postDelayed(new CalTimeTask(120), 1000);
				} else {
					Toast.makeText(getActivity(), "非法手机号", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// create next button onclick listener
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = txtMobile.getEditableText().toString();
				String code = txtCode.getEditableText().toString();
				// An invalid number or blank code returns silently and leaves the dialog open with
				// no message.
				if (!ValidatorUtils.isMobile(mobile)) {
					return;
				}
				if ("".equals(code.trim())) {
					return;
				}
				if (onMobileBindListener != null) {
					onMobileBindListener.onMobileBind(mobile, code);
				}

				// Runs only after the listener returns, so the listener is called while the dialog
				// is still attached.
				dismiss();
			}
		});

		// create back button onclick listener
		((ImageView) root.findViewById(R.id.iv_back))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
	}

	/**
	 * 设置验证码发送事件监听
	 */
	public void setOnCodeSendListener(OnCodeSendListener onCodeSendListener) {
		this.onCodeSendListener = onCodeSendListener;
	}

	/**
	 * 设置手机绑定事件监听
	 */
	public void setOnMobileBindListener(
			OnMobileBindListener onMobileBindListener) {
		this.onMobileBindListener = onMobileBindListener;
	}

	/**
	 * 计时任务
	 * 
	 */
	class CalTimeTask implements Runnable {
		/**
		 * Seconds remaining when this task was created; run reports one less.
		 */
		private int time = 0;

		public CalTimeTask(int time) {
			super();
			this.time = time;
		}

		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			msg.arg1 = (time - 1);
			handler.sendMessage(msg);
		}
	}

}
