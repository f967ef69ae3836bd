/*
 * Shows one tax registration record passed in under "ADD_TAX_DATA", with its company and
 * registration details and a review status. The edit button passes straight to the registered
 * OnSubmitListener. The delete button first asks for confirmation, then posts the logged-in device
 * and token to the delete service on a new thread. The worker thread hands its result to the
 * handler, so any toast or onDelete callback runs on the handler's thread. If no listener was set
 * through setOnSubmitListener, edit taps and a successful delete change nothing on screen.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.AddTaxModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTaxStatusFragment extends Fragment {

	private static final String TAG = AddTaxStatusFragment.class.getSimpleName();
	/**
	 * Receives the delete result from addTaxDeleteTask. What 41 marks that result, and arg1
	 * carries the server's errCode, or -1 when the response was empty or could not be parsed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 41:
				// Only errCode 0 counts as success; for example, errCode 1 or -1 shows the failure
				// toast instead.
				if (msg.arg1 == 0) {
					if (onSubmitListener != null) {
						onSubmitListener.onDelete();
					}
				}
				else {
					Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
		super.handleMessage(msg);
		}
	};

	/**
	 * Read by showBasicInfo and showCheckStatus without a null check, so it must be set before
	 * they run.
	 */
	private AddTaxModel dataModel;
	private OnSubmitListener onSubmitListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_tax_status_info, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle arg = getArguments();
		if (arg != null) {
			dataModel = (AddTaxModel) arg.getSerializable("ADD_TAX_DATA");
		}

		// Runs after dataModel is read from the arguments, because every field shown comes from
		// it.
		showBasicInfo();

		// onActivityCreated follows onCreateView, so getView() already returns the inflated layout
		// here.
		Button btnEdit = (Button) getView().findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onSubmitListener != null) {
					onSubmitListener.onEdit();
				}
			}
		});

		Button btnDelete = (Button) getView().findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//对话框确定按钮监听器
				WarnDialogFragment.newInstance("删除增票资质后，再添加需重新审核。确定要删除吗?",
						new WarnDialogFragment.OnOkListener() {
					// Runs only after the user confirms the dialog; the blocking HTTP call goes on
					// a new Thread rather than the thread handling the click.
					@Override
					public void onOk() {
						//删除之前资料
						new Thread(addTaxDeleteTask).start();
					}
				}).show(getFragmentManager().beginTransaction(), "WARN_DIALOG_FRAGMENT");
			}
		});
	}


	/**
	 * 刷新界面
	 */
	protected void showBasicInfo() {
		View parent = getView();
		TextView tv = (TextView) parent.findViewById(R.id.tv_company);
		tv.setText(dataModel.getCompany());

		tv = (TextView) parent.findViewById(R.id.tv_id_number);
		tv.setText(dataModel.getIdNumber());

		tv = (TextView) parent.findViewById(R.id.tv_area);
		tv.setText(dataModel.getRegisterAreaName());

		tv = (TextView) parent.findViewById(R.id.tv_address);
		tv.setText(dataModel.getRegisterAddress());

		tv = (TextView) parent.findViewById(R.id.tv_phone);
		tv.setText(dataModel.getRegisterTel());

		tv = (TextView) parent.findViewById(R.id.tv_bank);
		tv.setText(dataModel.getRegisterBank());

		tv = (TextView) parent.findViewById(R.id.tv_account);
		tv.setText(dataModel.getRegisterAccount());

		// The review status is refreshed together with the basic fields, so one call redraws the
		// whole record.
		showCheckStatus();
	}


	/**
	 * 显示审核状态
	 */
	protected void showCheckStatus() {
		TextView tv = (TextView) getView().findViewById(R.id.tv_status);
		// Not yet checked shows waiting; once checked, only status 1 shows passed, and any other
		// value, such as 0 or 2, shows failed.
		if (dataModel.isChecked()) {
			if (dataModel.getCheckStatus() == 1) {
				tv.setText("已通过审核");
			}
			else {
				tv.setText("审核未通过");
			}
		}
		else {
			tv.setText("等待审核");
		}
	}

	/**
	 * Reads the login info each time it runs, so the current device and token are sent with the
	 * request.
	 */
	private Runnable addTaxDeleteTask = new Runnable() {
		@Override
		public void run() {
			//删除增票资质
			String api = "https://api.mall.example/mall_v105/gateway.do?service=addtax_delete";
			AuthorityInfo loginInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> param = new HashMap<String, String>();
			param.put("device", loginInfo.getDevice());
			param.put("token", loginInfo.getToken());
			String response = HttpUtils.post(api, param, null);

			Log.d(TAG, String.valueOf(response));
			// An empty or null response sends a failure, so the toast fires.
			if (!TextUtils.isEmpty(response)) {
				Message msg = new Message();
				msg.what = 41;
				try {
					JSONObject jsonObject = new JSONObject(response);
					// getInt throws JSONException when errCode is missing or not numeric; the
					// catch below then reports -1.
					int errCode = jsonObject.getInt("errCode");
					msg.arg1 = errCode;
				}
				catch (JSONException e) {
					Log.e(TAG, "增票资质删除接口数据异常");
					msg.arg1 = -1;
				}
				handler.sendMessage(msg);
			}
			else {
				// obtainMessage(41, -1, 0) sets arg1 to -1, matching the parse-failure path, so
				// the handler shows the same toast.
				handler.sendMessage(handler.obtainMessage(41, -1, 0));
			}
		}
	};

	/**
	 * Replaces any earlier listener; only one receives the edit and delete callbacks.
	 */
	public void setOnSubmitListener(OnSubmitListener listener) {
		onSubmitListener = listener;
	}

	/**
	 * 对增票资料表单进行操作的回调
	 */
	public interface OnSubmitListener {
		//修改回调
		void onEdit();
		//删除回调
		void onDelete();
	}

}
