/*
 * Shows a dialog of cancellation reasons laid out as radio buttons in one RadioGroup, with the
 * first button checked by default. OK passes the checked button's label to the listener, if one is
 * set, and then closes the dialog. Cancel closes it without reporting. A tap outside the dialog
 * does not close it.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.lorlavik.tekismmall.R;

/**
 * 订单取消理由对话框
 * 
 */
public class OrderCancelReasonFragment extends DialogFragment {
	public static final String dailgTag = "ORDER_CANCEL_REASON_FRAGMENT";

	/** 选择监听器 */
	private OnChoosedListener onChoosedListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Outside taps are ignored so that a reason is not dropped by a stray touch.
		getDialog().setCanceledOnTouchOutside(false);

		final View view = inflater.inflate(R.layout.order_cancel_reason, container, false);
		
		Button btnOk = (Button)view.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onChoosedListener != null) {
					final RadioGroup rg = (RadioGroup)view.findViewById(R.id.rg_reason);
					
					// RadioGroup returns -1 when no button is checked; in that case nothing is
					// reported, but the dialog still closes.
					int id = rg.getCheckedRadioButtonId();
					if(id != -1) {
						RadioButton option = (RadioButton)rg.findViewById(id);
						
						Log.d("reason", option.getText().toString());
						
						// The reason sent is the button's visible text, so it is whatever label
						// the layout gives that option.
						onChoosedListener.onChoosed(option.getText().toString());
					}
				}
				
				// The dialog closes on OK whether or not a listener was set or a reason was
				// reported.
				dismiss();
			}
		});
		
		Button btnCancel = (Button)view.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		//第一项做为默认项
		RadioGroup rg = (RadioGroup)view.findViewById(R.id.rg_reason);
		
		// Expects the group's first child to be a RadioButton; checking it makes that option the
		// default choice.
		RadioButton rb = (RadioButton)rg.getChildAt(0);
		rb.setChecked(true);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo_Light_Dialog_MinWidth);
	}

	/**
	 * 选择监听器
	 */
	public interface OnChoosedListener {
		public void onChoosed(String reason);
	}

	/**
	 * @param onChoosedListener
	 *            选择监听器
	 */
	public void setOnChoosedListener(OnChoosedListener onChoosedListener) {
		this.onChoosedListener = onChoosedListener;
	}
}
