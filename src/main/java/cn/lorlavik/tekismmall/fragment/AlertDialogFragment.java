/*
 * Shows a single-button message dialog through the static showInfoDailog. That method first
 * dismisses any dialog already under dialogTag, puts the message in the arguments and stores the
 * OK listener directly on the new instance. onCreate sets the style before the view is built. The
 * button calls the listener and then closes the dialog, and touches outside it do not cancel it.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;

public class AlertDialogFragment extends DialogFragment {
	
	/**
	 * One shared tag, so at most one dialog from showInfoDailog is found and replaced at a time.
	 */
	public static final String dialogTag = "INFO_DIALOG_FRAGMENT";
	
	public static void showInfoDailog(String message, FragmentManager fm, OnOkListener l) {
		//查找并移除之前已有的fragment
		AlertDialogFragment prev = (AlertDialogFragment) fm.findFragmentByTag(dialogTag);
		if (prev != null) {
			// Dismissing the previous dialog stops a second call from stacking two dialogs on
			// screen.
			prev.dismiss();
		}
		AlertDialogFragment dialog = new AlertDialogFragment();
		Bundle arg = new Bundle();
		arg.putString("message", message);
		dialog.setArguments(arg);
		dialog.onOkListener = l;
		@SuppressWarnings("deprecation")
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(dialog, dialogTag);
		// commitAllowingStateLoss still adds the dialog after the activity has saved its state,
		// where commit() would throw IllegalStateException.
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// requestWindowFeature must run before the dialog's content is set, so it comes before the
		// layout is inflated and returned.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.info_dialog_fragment, container, false);
        //提示内容
        TextView tv = (TextView) v.findViewById(R.id.tv_message);
        tv.setText(getArguments().getString("message"));
        //点击事件处理
        Button btn = (Button) v.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onOkListener != null) {
					onOkListener.onOk();
				}
				// The listener runs before dismiss, so its work starts while the dialog is still
				// showing.
				dismiss();
			}
		});
        //禁止外部点击取消
        getDialog().setCanceledOnTouchOutside(false);
        return v;
    }
	
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }
	
	private OnOkListener onOkListener;
	
	public interface OnOkListener {
		
		void onOk();
		
	}
}
