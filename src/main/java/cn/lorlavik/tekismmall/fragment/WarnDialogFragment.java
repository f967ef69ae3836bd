/*
 * Shows a title-less confirm dialog with a message, a cancel button and an OK button. newInstance
 * puts the message in the arguments and the callback in a field, and onCreate reads the message
 * back before onCreateView fills the layout. OK runs the callback, if there is one, and then
 * dismisses; cancel only dismisses.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;

/**
 * 带确定和取消按钮的提示对话框
 */
public class WarnDialogFragment extends DialogFragment {

	public static final String dialogTag = "WARN_DIALOG_FRAGMENT";

	private String message;

	/**
	 * Held only in this field, not in the arguments, so an instance rebuilt from its arguments has
	 * no listener; the OK handler checks for null.
	 */
	private OnOkListener onOkListener;

	public static WarnDialogFragment newInstance(String message,
			OnOkListener onOkListener) {
		WarnDialogFragment f = new WarnDialogFragment();
		f.onOkListener = onOkListener;
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View v = inflater.inflate(R.layout.warn_dialog_fragment, container,
				false);
		TextView tvMessage = (TextView) v.findViewById(R.id.tv_message);
		tvMessage.setText(message);
		Button btnClose = (Button) v.findViewById(R.id.btn_cancel);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button btnOk = (Button) v.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(onOkListener != null) {
					onOkListener.onOk();
				}
				dismiss();
			}
		});
		// Taps outside the dialog window do not close it.
		getDialog().setCanceledOnTouchOutside(false);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		message = args.getString("message");
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo_Light_Dialog_MinWidth);
	}

	public static interface OnOkListener {
		void onOk();
	}

}
