/*
 * Shows a result screen whose finish button calls onFinish on the listener registered through
 * setOnFinishListener. If none is registered, the tap does nothing.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.lorlavik.tekismmall.R;

public class AddTaxSubmitFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_tax_submit_result, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() returns the layout inflated in onCreateView, which runs before
		// onActivityCreated.
		Button btnFinish = (Button) getView().findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onFinishListener != null) {
					onFinishListener.onFinish();
				}
			}
		});
	}
	
	/**
	 * Set from outside and only read when the finish button is clicked.
	 */
	private OnFinishListener onFinishListener;
	
	public void setOnFinishListener(OnFinishListener listener) {
		onFinishListener = listener;
	}
	
	/**
	 * 提交增票资料成功后点击完成的回调
	 */
	public interface OnFinishListener {
		
		void onFinish();
		
	}

}
