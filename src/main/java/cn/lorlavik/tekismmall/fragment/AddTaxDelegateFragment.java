/*
 * Shows the company name and ID number from an AddTaxModel passed in the fragment's arguments,
 * lets the user pick a delegate image, uploads it on a worker thread, and then posts all of the
 * model's file URLs in one save request. Worker runnables never touch views; they report through
 * Message objects to the handler, which runs on the looper of the thread that built the fragment
 * and updates the button, the image and the model. The model must be stored under "ADD_TAX_DATA"
 * before onActivityCreated runs, because every click handler and showAddTaxInfo read it.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.AddTaxModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 委托书
 */
public class AddTaxDelegateFragment extends Fragment {
	
	private static final String TAG = AddTaxDelegateFragment.class.getSimpleName();
	
	/**
	 * Filled from the arguments, updated by the handler with the uploaded delegate URL, then sent
	 * in the save request and handed to onSubmit.
	 */
	private AddTaxModel dataModel;
	/**
	 * Optional; while null, cancel and a successful save have no effect outside this fragment.
	 */
	private OnSubmitListener onSubmitListener; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_tax_delegate, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Without arguments the field stays null.
			this.dataModel = (AddTaxModel)arguments.getSerializable("ADD_TAX_DATA");
		}
		Button submitBtn = (Button)getView().findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only an empty string blocks submission; after a successful upload this holds the
				// URL the server returned.
				if ("".equals(dataModel.getDelegate())) {
					Toast.makeText(getActivity(), "请选择委托书", Toast.LENGTH_SHORT).show();
				}else{
					// The save result comes back to the handler as DELEGATE_SAVED.
					new Thread(saveAddTaxDelegateTask).start();
				}
			}
		});
		Button cancelBtn = (Button)getView().findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onSubmitListener != null) {
					onSubmitListener.onCancel();
				}
			}
		});	
		ImageView delegateImageView = (ImageView)getView().findViewById(R.id.img_delegate);
		delegateImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// IMAGE_SELECTED is the request code matched in onActivityResult, and it is also
				// the message type used for the upload result.
				ViewUtils.openAlbum(AddTaxDelegateFragment.this, MessageType.IMAGE_SELECTED);
			}
		});
		showAddTaxInfo();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes go straight to super.
		if (requestCode == MessageType.IMAGE_SELECTED && resultCode == Activity.RESULT_OK) {
			Uri selectedImg = data.getData();
			// Resolves the picked content Uri to a file path through the DATA column, reading only
			// the first row.
			String[] projection = new String[]{MediaStore.Images.Media.DATA};
			Cursor cursor = MallApplication.getAppContext().getContentResolver().query(selectedImg, projection, null, null, null);
			int droppedImgColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String currentImgPath = cursor.getString(droppedImgColumnIndex);			
			Log.d(TAG, "当前选择图片路径: " + currentImgPath);
			
			File file = new File(currentImgPath);
			Button btn = (Button)this.getView().findViewById(R.id.btn_submit);
			btn.setText("上传中...");
			// Submit stays disabled until the upload reports back, so the old delegate value can't
			// be saved in the meantime.
			btn.setEnabled(false);
			new Thread(new ImageUploadTask(file)).start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class MessageType {
		public static final int IMAGE_SELECTED = 55;
		public static final int DELEGATE_SAVED = 56;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is 0 on success, -1 for an empty or unparsable response, otherwise the server's
			// own code.
			switch (msg.what) {
			case MessageType.IMAGE_SELECTED:
				// The button is restored before arg1 is checked, so it comes back after failures
				// too.
				Button btn = (Button)getView().findViewById(R.id.btn_submit);
				btn.setText("提交");
				btn.setEnabled(true);
				if (msg.arg1 == 0) {
					// This URL is what the save task later sends as "delegate".
					dataModel.setDelegate((String)msg.obj);
					ImageView delegateImg = (ImageView)getView().findViewById(R.id.img_delegate);
					ImageLoader.getInstance().displayImage(dataModel.getDelegate(), delegateImg, MallApplication.displayImageOptions);
					Log.d(TAG, "委托书上传后地址:" + dataModel.getDelegate());
				}
				break;
			case MessageType.DELEGATE_SAVED:
				if (msg.arg1 == 0) {
					if (onSubmitListener != null) {
						onSubmitListener.onSubmit(dataModel);
					}
				}else{
					Toast.makeText(getActivity(), "提交失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	class ImageUploadTask implements Runnable {
		private File file;
		
		public ImageUploadTask(File file) {
			this.file = file;
		}

		@Override
		public void run() {
			AuthorityInfo loginInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", loginInfo.getToken());
			params.put("device", loginInfo.getDevice());			
			String result = HttpUtils.uploadFile("https://gateway.shop.example/mall_v105/gateway.do?service=upload_image", params, file);
			Log.d(TAG, String.valueOf(result));
			
			// The upload reports status in "error" and "imageurl" is read only when that is 0:
			// {"error":0,"imageurl":u} gives arg1 0 and obj u, while {"error":3} gives arg1 3 and
			// leaves the model unchanged.
			if (result != null && !"".equals(result)) {
				Message msg = new Message();
				msg.what = MessageType.IMAGE_SELECTED;
				try {
					JSONObject respJson = new JSONObject(result);
					msg.arg1 = respJson.getInt("error");
					if (msg.arg1 == 0) {
						msg.obj = respJson.getString("imageurl");
					}
				} catch (JSONException e) {
					Log.e(TAG, "图片上传接口数据异常");
					msg.arg1 = -1;
				}
				handler.sendMessage(msg);
			} else {
				// Builds a message with what IMAGE_SELECTED, arg1 -1 and arg2 0.
				handler.sendMessage(handler.obtainMessage(MessageType.IMAGE_SELECTED, -1, 0));
			}
		}		
	}
	
	/**
	 * 保存增票资质图片任务
	 */
	private Runnable saveAddTaxDelegateTask = new Runnable() {
		@Override
		public void run() {
			AuthorityInfo loginInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("device", loginInfo.getDevice());
			params.put("token", loginInfo.getToken());
			
			// All five file fields are sent, so values set earlier in the model are submitted
			// again along with the delegate.
			params.put("registerCertificate", dataModel.getRegisterCert());
			params.put("taxCertificate", dataModel.getTaxCert());
			params.put("taxData", dataModel.getTaxData());
			params.put("otherData", dataModel.getOtherData());
			params.put("delegate", dataModel.getDelegate());
			
			String result = HttpUtils.post("https://gateway.shop.example/mall_v105/gateway.do?service=addtax_file", params, null);
			Log.d(TAG, String.valueOf(result));
			
			// isEmpty treats both null and "" as no response.
			if (!TextUtils.isEmpty(result)){
				Message msg = new Message();
				msg.what = MessageType.DELEGATE_SAVED;
				try {
					JSONObject respJson = new JSONObject(result);
					// The save endpoint reports status as "errCode", not as "error" like the
					// upload.
					msg.arg1 = respJson.getInt("errCode");
				} catch (JSONException e) {
					Log.e(TAG, "委托书保存接口数据异常");
					msg.arg1 = -1;
				}
				handler.sendMessage(msg);
			} else {
				handler.sendMessage(handler.obtainMessage(MessageType.DELEGATE_SAVED, -1, 0));
			}
		}		
	};
	
	/**
	 * 显示增票资质信息
	 */
	protected void showAddTaxInfo() {
		// Called at the end of onActivityCreated, when getView() is already available.
		TextView companyTxt = (TextView)getView().findViewById(R.id.tv_company);
		companyTxt.setText(this.dataModel.getCompany());
		
		TextView idNumberTxt = (TextView)getView().findViewById(R.id.tv_id_number);
		idNumberTxt.setText(this.dataModel.getIdNumber());
		
		// An image is loaded only for a non-empty URL; otherwise the layout's default stays.
		if (this.dataModel.getDelegate() != null 
				&& !"".equals(this.dataModel.getDelegate())) {
			ImageView delegateImg = (ImageView)getView().findViewById(R.id.img_delegate);
			ImageLoader.getInstance().displayImage(this.dataModel.getDelegate(),
					delegateImg, MallApplication.displayImageOptions);
		}
	}

	/**
	 * 设置提交回调函数
	 * @param onSubmitListener
	 */
	public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
		// Read when a click or message is handled, so it may be set before or after the fragment
		// is attached.
		this.onSubmitListener = onSubmitListener;
	}

	/**
	 * 提交回调
	 */
	public interface OnSubmitListener{
		/**
		 * Receives the model after the server returns errCode 0.
		 */
		public void onSubmit(AddTaxModel model);
		/**
		 * Called from the cancel button.
		 */
		public void onCancel();
	}
}
