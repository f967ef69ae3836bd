/*
 * Collects four qualification images for an AddTaxModel and saves their URLs to the server. Each
 * ImageView's tag holds its current URL: showAddTaxInfo seeds the tags from the model, a
 * successful upload replaces one tag, and submit copies all four tags back into the model before
 * posting. Tapping an image opens the gallery and keeps that view in a weak reference;
 * onActivityResult shows a local preview and starts an upload whose result returns through the
 * handler, which then tags the matching view. Each text button opens ImageShowerActivity with the
 * URL in its paired image's tag.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import cn.lorlavik.tekismmall.activity.ImageShowerActivity;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.AddTaxModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 增值税发票资质信息
 */
public class AddTaxFilesFragment extends Fragment {
	
	private static final String TAG = AddTaxFilesFragment.class.getSimpleName();
	
	/**
	 * Submit overwrites the four image fields from the tags; the delegate is passed through as
	 * received.
	 */
	private AddTaxModel dataModel;
	/**
	 * A single slot holding the most recently tapped image; a second tap before the gallery
	 * returns replaces it.
	 */
	private WeakReference<ImageView> currentImageRef;
	private OnSubmitListener onSubmitListener; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_tax_files, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			this.dataModel = (AddTaxModel)arguments.getSerializable("ADD_TAX_DATA");
		}
		
		Button prevBtn = (Button)getView().findViewById(R.id.btn_prev);
		prevBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onSubmitListener != null) {
					onSubmitListener.onPrev();
				}
			}
		});
		
		Button submitBtn = (Button)getView().findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageView taxDataImg = (ImageView)getView().findViewById(R.id.img_tax_data);
				// Tags are only ever set to Strings or null in this class, so the casts hold; an
				// untouched image resends the model's value.
				dataModel.setTaxData((String)taxDataImg.getTag());
				
				ImageView regCertImg = (ImageView)getView().findViewById(R.id.img_reg_cert);
				dataModel.setRegisterCert((String)regCertImg.getTag());
				
				ImageView taxCertImg = (ImageView)getView().findViewById(R.id.img_tax_cert);
				dataModel.setTaxCert((String)taxCertImg.getTag());
				
				ImageView otherDataImg = (ImageView)getView().findViewById(R.id.img_other_data);
				dataModel.setOtherData((String)otherDataImg.getTag());
				
				// The result returns to the handler as IMAGES_SAVED.
				new Thread(addTaxFilesSaveTask).start();
			}
		});
		
		// Seeds every tag from the model, so submitting without new picks resends the existing
		// URLs.
		showAddTaxInfo();
		
		// The two arrays are parallel: buttonIds[i] shows the tag of images[i], e.g.
		// btn_viewimg2_upql shows img_reg_cert, so their order must match.
		int[] images = {R.id.img_tax_data, R.id.img_reg_cert, R.id.img_tax_cert, R.id.img_other_data};
		for (int index = 0; index < images.length; index++) {
			ImageView imageView = (ImageView)getView().findViewById(images[index]);
			imageView.setOnClickListener(new AddTaxFileClickListener(imageView));
		}
		
		int[] buttonIds = {R.id.btn_viewimg1_upql, R.id.btn_viewimg2_upql, R.id.btn_viewimg3_upql, R.id.btn_viewimg4_upql};
		for (int index = 0; index < buttonIds.length;  index++) {
			TextView btn = (TextView)getView().findViewById(buttonIds[index]);
			btn.setOnClickListener(new AddTaxImageViewerListener(images[index]));
		}
	}
	
	/**
	 * 增票资质信息点击事件处理程序
	 */
	class AddTaxFileClickListener implements View.OnClickListener{
		private ImageView image;
		
		public AddTaxFileClickListener(ImageView image) {
			this.image = image;
		}
		
		@Override
		public void onClick(View view) {
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, 
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// With no app able to handle the pick, the tap does nothing and currentImageRef keeps
			// its previous value.
			if (galleryIntent.resolveActivity(MallApplication.getAppContext()
					.getPackageManager()) != null) {
				// Set only when the gallery will actually be started.
				currentImageRef = new WeakReference<ImageView>(image);
				startActivityForResult(galleryIntent, MessageType.IMAGE_SELECTED);
			}
		}
	}
	
	/**
	 * 增票资质查看操作点击事件处理程序
	 */
	class AddTaxImageViewerListener implements View.OnClickListener{
		private int imgRes;
		
		public AddTaxImageViewerListener(int imgRes) {
			this.imgRes = imgRes;
		}

		@Override
		public void onClick(View view) {
			// Looks up the view at click time so the latest tag is shown.
			ImageView imageView = (ImageView)getView().findViewById(imgRes);
			if (imageView != null) {
				String url = (String)imageView.getTag();
				// A null or empty tag means nothing has been uploaded or loaded, so a toast is
				// shown instead.
				if (url != null && !"".equals(url)) {
					Log.d(TAG, "当前查看的图片为:" + url);
					Intent intent = new Intent(getActivity(), ImageShowerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("URL", url);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					Toast.makeText(getActivity(), "请先上传图片", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MessageType.IMAGE_SELECTED && resultCode == Activity.RESULT_OK) {
			// If the tapped view has already been collected, or this instance was recreated while
			// the gallery was open, the picked image is ignored and the button is left as it was.
			ImageView image = currentImageRef == null ? null : currentImageRef.get();
			if (image != null) {
				Button btn = (Button)getView().findViewById(R.id.btn_submit);
				btn.setText("图片上传中...");
				// Keeps submit disabled until the upload reports, so the tags aren't read while a
				// URL is still changing.
				btn.setEnabled(false);
				File file = ViewUtils.getFileFromAlbum(data);
				// The task gets the current WeakReference object itself, so a later tap that
				// replaces the field doesn't redirect this upload's result.
				new Thread(new AddTaxFileUploadTask(currentImageRef, file)).start();
				try {
					// The local preview appears at once, while the tag keeps the previous URL
					// until the upload succeeds.
					Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
					image.setImageBitmap(bitmap);
				} catch (IOException e) {
					Log.e(TAG, "图片加载失败");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class AddTaxFileUploadTask implements Runnable {
		private WeakReference<ImageView> imageRef;
		private File file;
		
		public AddTaxFileUploadTask(WeakReference<ImageView> imageRef, File file) {
			this.imageRef = imageRef;
			this.file = file;
		}

		@Override
		public void run() {
			// Without a readable file, no request is made and a failure is posted, so submit is
			// enabled again.
			if (file == null || !file.exists()) {
				handler.sendMessage(handler.obtainMessage(MessageType.IMAGE_SELECTED, -1, 0));
				return;
			}
			
			AuthorityInfo loginInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", loginInfo.getToken());
			params.put("device", loginInfo.getDevice());
			
			String result = HttpUtils.uploadFile("https://gateway.shop.example/mall_v105/gateway.do?service=upload_image", params, this.file);
			Log.d(TAG, String.valueOf(result));
			
			if (result != null && !"".equals(result)) {
				Message msg = new Message();
				msg.what = MessageType.IMAGE_SELECTED;
				try {
					JSONObject respJson = new JSONObject(result);
					// Status is in "error", and "imageurl" is read only when it is 0.
					msg.arg1 = respJson.getInt("error");
					if (msg.arg1 == 0) {
						SelectImage selectedImg = new SelectImage();
						// The view is paired with its URL here so the handler tags the image that
						// was tapped, not whichever one was tapped last.
						selectedImg.image = this.imageRef.get();
						selectedImg.url = respJson.getString("imageurl");
						msg.obj = selectedImg;
					}
				} catch (JSONException e) {
					Log.e(TAG, "图片上传接口异常");
					msg.arg1 = -1;
				}
				handler.sendMessage(msg);
			} else {
				// Builds a message with what IMAGE_SELECTED, arg1 -1 and arg2 0, which re-enables
				// submit without changing any tag.
				handler.sendMessage(handler.obtainMessage(MessageType.IMAGE_SELECTED, -1, 0));
			}
		}		
	}
	
	/**
	 * 图片
	 */
	class SelectImage {
		/**
		 * The target view and its uploaded URL, carried in msg.obj.
		 */
		ImageView image;
		String url;
	}
	
	/**
	 * 消息类型
	 */
	class MessageType {
		/**
		 * Both the gallery request code and the Message.what values for this fragment.
		 */
		public static final int IMAGE_SELECTED = 43;
		public static final int IMAGES_SAVED = 44;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageType.IMAGE_SELECTED:
				// Restored before arg1 is checked, so submit works again after any outcome; on
				// failure the preview stays but the tag keeps its old URL.
				Button submitBtn = (Button)getView().findViewById(R.id.btn_submit);
				submitBtn.setText("提交"); 
				submitBtn.setEnabled(true);
				if (msg.arg1 == 0) {
					SelectImage selectedImg = (SelectImage)msg.obj;
					Log.d(TAG, "图片地址:" + selectedImg.url);
					// The tag holds the new URL until submit copies it into the model.
					selectedImg.image.setTag(selectedImg.url);
				}
				break;
			case MessageType.IMAGES_SAVED:
				if (msg.arg1 == 0) {
					if (onSubmitListener != null) {
						onSubmitListener.onSubmit(dataModel);
					}
				}else{
					// On failure the listener isn't called and the model already holds the
					// submitted tag values.
					Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 保存增票资质图片任务
	 */
	private Runnable addTaxFilesSaveTask = new Runnable() {
		@Override
		public void run() {
			AuthorityInfo loginInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("device", loginInfo.getDevice());
			params.put("token", loginInfo.getToken());
			// Every file field, the unchanged delegate included, goes in one request.
			params.put("registerCertificate", dataModel.getRegisterCert());
			params.put("taxData", dataModel.getTaxData());
			params.put("taxCertificate", dataModel.getTaxCert());
			params.put("otherData", dataModel.getOtherData());
			params.put("delegate", dataModel.getDelegate());
			
			String result = HttpUtils.post("https://gateway.shop.example/mall_v105/gateway.do?service=addtax_file", params, null);
			if (result != null && !"".equals(result)){
				Message msg = new Message();
				msg.what = MessageType.IMAGES_SAVED;
				try {
					JSONObject respJson = new JSONObject(result);
					// The save endpoint reports status as "errCode", not "error".
					msg.arg1 = respJson.getInt("errCode");
				} catch (JSONException e) {
					Log.e(TAG, "增票资质信息保存接口数据异常");
					msg.arg1 = -1;
				}
				handler.sendMessage(msg);
			} else {
				handler.sendMessage(handler.obtainMessage(MessageType.IMAGES_SAVED, -1, 0));
			}
		}		
	};
	
	/**
	 * 显示增票资质信息
	 */
	protected void showAddTaxInfo() {
		TextView companyTxt = (TextView)getView().findViewById(R.id.tv_company);
		companyTxt.setText(this.dataModel.getCompany());
		
		TextView idNumberTxt = (TextView)getView().findViewById(R.id.tv_id_number);
		idNumberTxt.setText(this.dataModel.getIdNumber());
		
		ImageLoader loader = ImageLoader.getInstance();
		
		ImageView taxDataImg = (ImageView)getView().findViewById(R.id.img_tax_data);
		// Tags are set even when the value is null or empty, so the viewer shows its toast for
		// images never supplied.
		taxDataImg.setTag(this.dataModel.getTaxData());
		if (this.dataModel.getTaxData() != null && !"".equals(this.dataModel.getTaxData())) {
			// Loaded only for a non-empty URL; otherwise the layout's default image stays.
			loader.displayImage(this.dataModel.getTaxData(), taxDataImg, MallApplication.displayImageOptions);
		}
		
		ImageView taxCertImg = (ImageView)getView().findViewById(R.id.img_tax_cert);
		taxCertImg.setTag(this.dataModel.getTaxCert());
		if (this.dataModel.getTaxCert() != null && !"".equals(this.dataModel.getTaxCert())) {
			loader.displayImage(this.dataModel.getTaxCert(), taxCertImg, MallApplication.displayImageOptions);
		}
		
		ImageView regCertImg = (ImageView)getView().findViewById(R.id.img_reg_cert);
		regCertImg.setTag(this.dataModel.getRegisterCert());
		if (this.dataModel.getRegisterCert() != null && !"".equals(this.dataModel.getRegisterCert())) {
			loader.displayImage(this.dataModel.getRegisterCert(), regCertImg, MallApplication.displayImageOptions);
		}
		
		ImageView otherDataImg = (ImageView)getView().findViewById(R.id.img_other_data);
		otherDataImg.setTag(this.dataModel.getOtherData());
		if (this.dataModel.getOtherData() != null && !"".equals(this.dataModel.getOtherData())) {
			loader.displayImage(this.dataModel.getOtherData(), otherDataImg, MallApplication.displayImageOptions);
		}
	}

	/**
	 * 設置提交回调函数
	 * @param onSubmitListener
	 */
	public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
		// Read when a click or message is handled, so it may be set at any time.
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
		 * Called from the previous button.
		 */
		public void onPrev();
	}
}
