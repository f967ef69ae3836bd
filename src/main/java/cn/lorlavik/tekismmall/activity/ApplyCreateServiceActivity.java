/*
 * Runs an after-sale request form for one order, whose number arrives as the "sn" intent extra.
 * onCreate binds the views and starts GetDataThread, which loads the order from the gateway and
 * posts what 0x00 to mHandle. The handler fills the contact fields and the item list, and it keeps
 * the adapter's selection set in selectItems. Each of the five image boxes opens the album,
 * compresses the picked image and uploads it on its own thread; mHandle stores the returned URL in
 * that box's urlpath field. Submit runs fillApplyData on the UI thread and then starts
 * SubmitDataThread, whose result (what 0x03) sets result 6001 and closes the screen.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.ApplyCustomerServiceAdapter;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.entity.ImageCompress;
import cn.lorlavik.tekismmall.fragment.AreaSelectDialogFragment;
import cn.lorlavik.tekismmall.model.ApplyCreateModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ValidatorUtils;
import cn.lorlavik.tekismmall.view.AutoHeightListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请客服界面
 * */
public class ApplyCreateServiceActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code passed to startActivityForResult in openAlbum; onActivityResult handles only
	 * results that carry this code.
	 */
	static final int REQUEST_IMAGE_ALBUM = 2;
	private static final String TAG = "ApplyCreateServiceActivity";
	
	public static final String action = "jason.broadcast.action";
	
	private ImageView back,
					  imgadd1,
					  imgadd2,
					  imgadd3,
					  imgadd4,
					  imgadd5;
	private Button btn_fix,//维修
				btn_change,//换货
				btn_back,//退换
				submit;//提交
	/**
	 * Holds the slot (1 to 5) of the image box tapped last. onActivityResult uses it to pick the
	 * preview ImageView, and uploadHeaders uses it to pick the URL field.
	 */
	int FlagDrawable;//作为图片判断标志Flags
	/**
	 * 0 means the next tap on tv_modify enables the contact fields and changes the label to 完成; 1
	 * means the next tap disables them again.
	 */
	private int Flags=0;//作为地区修改判断标志
	private AutoHeightListView listView;
	private ScrollView scrollView;
	
	/*用于地区编辑*/
	private TextView edt_customeraddress;//收货地区
	private ApplyCreateModel dataModel;
	private EditText edt_customername,
					 edt_question,
					 edt_phone,
					 edt_list;
	private TextView edt_sn;//订单号
	private TextView tv_modify, // 修改
					 tv_num_questiondescription_service;// 剩余字数
	/**
	 * Filled by the UI thread in mHandle and read by SubmitDataThread on a worker thread; it stays
	 * null until the order has loaded successfully.
	 */
	private Set<ApplyCustomerServiceAdapter.SelectItem> selectItems;
	
	/**
	 * 订单项id集合
	 */
	public List itenidList;
	/**
	 * Compressed copy of the image picked last. dealAlbum writes it and the upload thread reads
	 * it.
	 */
	private File scaledFile;
	private Uri uri;
	/**
	 * urlpath1 to urlpath5 stay "" until their slot's upload succeeds. fillApplyData joins all
	 * five into imgs, keeping empty slots in place: if only slot 2 uploaded "u", imgs is ",u,,,".
	 */
	private String urlpath="",urlpath1="",urlpath2="",urlpath3="",urlpath4="",urlpath5="",imgs="";
	
    /**
     *  获得数据
     */
	private Runnable GetDataThread=new Runnable() {
		
		@Override
		public void run() {
			
			SharedPreferences sharedPreferences = getSharedPreferences("SP", MODE_PRIVATE);
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", sharedPreferences.getString("token", null));
			params.put("device", sharedPreferences.getString("device", null));
			params.put("sn", dataModel.getSn());
			
			int errCode = -1;
			String result = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=apply_edit", params, null);
			
			try {
				JSONObject jsonObj=new JSONObject(result);
				errCode = jsonObj.getInt("errCode");
				if (errCode ==0) {
					JSONObject objNode=jsonObj.getJSONObject("order");
					// Inner-class instances are created through dataModel, so every order and item
					// is bound to that model.
					ApplyCreateModel.ApplyCreateOrder order = dataModel.new ApplyCreateOrder();
					order.setId(objNode.getLong("id"));
					order.setCreateDate(objNode.getString("createDate"));
					order.setSn(objNode.getString("sn"));
					order.setPhone(objNode.getString("phone"));
					order.setConsignee(objNode.getString("consignee"));
					order.setAreaId(objNode.getLong("areaId"));
					order.setAreaTree(objNode.getString("areaTree"));
					order.setAreaName(objNode.getString("areaName"));
					order.setAddress(objNode.getString("address"));
					order.setZipCode(objNode.getString("zipCode"));
					
					// The order, area tree and apply defaults are stored only when the response
					// has an "items" array. Without one, errCode can still be 0 while the apply
					// fields stay empty.
					if (jsonObj.has("items")) {
						JSONArray items = jsonObj.getJSONArray("items");
						for (int i = 0; i < items.length(); i++) {
							JSONObject itemObj = items.getJSONObject(i);
							ApplyCreateModel.ApplyCreateOrderItem item = dataModel.new ApplyCreateOrderItem();
							item.setId(itemObj.getLong("id"));
							item.setName(itemObj.getString("name"));
							item.setQuantity(itemObj.getInt("quantity"));
							item.setPrice(itemObj.getString("price"));
							item.setWeight(itemObj.getDouble("weight"));
							item.setSpec(itemObj.getString("spValuesStr"));
							item.setThumbnail(itemObj.getString("thumbnail"));
							// Product sn and id are set only when the item has a "productId"; the
							// sn is then read from the item's own "sn" key.
							if (itemObj.has("productId")) {
								item.setProductSn(itemObj.getString("sn"));								
								item.setProductId(itemObj.getLong("productId"));
							}
							order.getItems().add(item);
						}
						dataModel.setOrder(order);
						ApplyCreateModel.ApplyCreate apply = dataModel.getApply();
						apply.setArea(order.getAreaName());
						apply.setAddress(order.getAddress());
						apply.setZipCode(order.getZipCode());
						apply.setPhone(order.getPhone());
						apply.setContact(order.getConsignee());
						apply.setAreaId(order.getAreaId());
						// The area path is kept so the area dialog opens on the order's current
						// region.
						dataModel.setAreaTree(order.getAreaTreePath());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errCode = -1;
			}

			Message msg = new Message();
			// The load result uses what 0x00 and carries the server errCode in arg1. The handler
			// fills the form only for 0, so -1 (a parse failure) or any other code leaves the
			// fields empty.
			msg.what = 0x00;
			msg.arg1 = errCode;
			mHandle.sendMessage(msg);
		}
	};
	
	/**
	 * Sends the request. itemId lists the selected item ids separated by commas, and each id gets
	 * a quantity_<id> value. With item 7 at count 1 and item 9 at count 2 it sends itemId "7,9"
	 * (in set order), quantity_7=1 and quantity_9=2.
	 */
	private Runnable SubmitDataThread=new Runnable() {
		
		@Override
		public void run() {
			
			Map<String, String> params = new HashMap<String, String>();
			StringBuffer sb = new StringBuffer();
			for (ApplyCustomerServiceAdapter.SelectItem item : selectItems) {
				sb.append(",");
				sb.append(item.getId());
				params.put("quantity_" + item.getId(), "" + item.getNum());
			}
			// Each id is written with a leading comma, so the first character is dropped.
			// fillApplyData rejects an empty selection before this thread starts.
			if (sb.length() > 0) {
				sb.deleteCharAt(0);
			}
			params.put("itemId", sb.toString());
			
			// The credentials here come from LoginStatusUtils, while the load reads them from the
			// "SP" preferences.
			AuthorityInfo loginInfo = LoginStatusUtils.getInstance().getLoginInfo();
			params.put("token", loginInfo.getToken());
			params.put("device", loginInfo.getDevice());
			params.put("sn", dataModel.getSn());
			
			ApplyCreateModel.ApplyCreate apply = dataModel.getApply();
			// The type is 3, 2 or 1, set by the repair, exchange and return buttons; onCreate
			// defaults it to 3.
			params.put("applytype", "" + apply.getType());
			params.put("phone", apply.getPhone());
			params.put("consignee", apply.getContact());
			params.put("areaId", "" + apply.getAreaId());
			params.put("address", apply.getAddress());
			params.put("zipCode", apply.getZipCode());
			params.put("reason", apply.getReason());
			// imgs was built by fillApplyData just before this thread started.
			params.put("imgs", imgs);
			
			int errCode = -1;
						
			String result = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=apply_save", params, null);
			try {
				JSONObject jsonObj = new JSONObject(result);
				errCode = jsonObj.getInt("errCode");
			} catch (JSONException e) {
				e.printStackTrace();
				errCode = -1;
			}
			
			Message msg = new Message();
			msg.what = 0x03;
			msg.arg1 = errCode;
			mHandle.sendMessage(msg);
		}
	};
	
	/**
	 * Every UI update from the worker threads goes through this handler. Messages are told apart
	 * by what: 0x00 for the load, 0x02 for an image upload and 0x03 for the submit.
	 */
	private Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A failed load gives no feedback: the fields stay empty and selectItems stays null.
			if (msg.what == 0x00 && msg.arg1 == 0) {
				edt_sn.setText(dataModel.getSn());
				ApplyCreateModel.ApplyCreate apply = dataModel.getApply();
				edt_list.setText(apply.getZipCode());
				edt_customeraddress.setText(apply.getArea());
				((EditText) findViewById(R.id.edt_address)).setText(apply.getAddress());
				edt_customername.setText(apply.getContact());
				edt_phone.setText(apply.getPhone());
				
				// selectItems is the adapter's selection set and is assigned only here, after a
				// successful load; until then the submit asks for an item.
				ApplyCustomerServiceAdapter adapter = new ApplyCustomerServiceAdapter(ApplyCreateServiceActivity.this, dataModel.getOrder());
				selectItems = adapter.getSelectedIds();
				listView.setAdapter(adapter);
			}
			else if (msg.what == 0x02)
			{
				// An upload error code other than 0 or 2, such as -1 for an empty reply, is
				// ignored, and the slot keeps its earlier URL.
				if (msg.arg1 == 0) {
					// The target slot is the one the upload was started for (arg2), and obj is
					// its URL.
					if (msg.arg2==1) {
						urlpath1=(String) msg.obj;
					}else if(msg.arg2==2){
						urlpath2=(String) msg.obj;
					}else if(msg.arg2==3){
						urlpath3=(String) msg.obj;
					}
					else if(msg.arg2==4){
						urlpath4=(String) msg.obj;
					}
					else if(msg.arg2==5){
						urlpath5=(String) msg.obj;
					}
				}
				else if (msg.arg1 == 2) {
					Toast.makeText(ApplyCreateServiceActivity.this, "图片格式不正确，请重新上传！", Toast.LENGTH_SHORT).show();
				}
			}
			else if (msg.what == 0x03) {
				if (msg.arg1 == 0) {
					Toast.makeText(ApplyCreateServiceActivity.this, "申请成功！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra("sn", dataModel.getSn());
					// The caller gets result code 6001 with the order sn in its onActivityResult.
					setResult(6001, intent);
					finish();
				}
				else {
					Toast.makeText(ApplyCreateServiceActivity.this, "申请失败！", Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_service_create);
		
		// Only the intent's sn and the default type 3 are set here; everything else comes from the
		// load.
		if (dataModel == null) {
			dataModel = new ApplyCreateModel();
		}
		
		Intent intent =getIntent();
		String sn = intent.getStringExtra("sn");
		dataModel.setSn(sn);
		dataModel.getApply().setType(3);
		// Views must be bound before the load thread starts, because its handler message writes
		// into them.
		findView();
		new Thread(GetDataThread).start();
	}

	private void findView() {
		// itenidList starts empty here.
		itenidList=new ArrayList<>();
		listView=(AutoHeightListView) findViewById(R.id.lv_applyservice);
		scrollView=(ScrollView) findViewById(R.id.sc_applycustomer);
		scrollView.smoothScrollTo(0, 0);
		edt_sn=(TextView) findViewById(R.id.edt_sn_servive);
		edt_list=(EditText) findViewById(R.id.edt_credential_service);
		edt_customeraddress=(TextView) findViewById(R.id.edt_customeraddress_service);
		edt_customeraddress.setOnClickListener(this);

		edt_customername=(EditText) findViewById(R.id.edt_name_service);
		edt_phone=(EditText) findViewById(R.id.edt_phone_service);
		back=(ImageView) findViewById(R.id.img_back_applycustomerservice);
		back.setOnClickListener(this);
		btn_fix=(Button) findViewById(R.id.btn_fix_applyservice);
		btn_fix.setOnClickListener(this);
		btn_change=(Button) findViewById(R.id.btn_exchange_applyservice);
		btn_change.setOnClickListener(this);
		btn_back=(Button) findViewById(R.id.btn_back_applyservice);
		btn_back.setOnClickListener(this);
		imgadd1=(ImageView) findViewById(R.id.img_add1_apply);
		imgadd1.setOnClickListener(this);
		imgadd2=(ImageView) findViewById(R.id.img_add2_apply);
		imgadd2.setOnClickListener(this);
		imgadd3=(ImageView) findViewById(R.id.img_add3_apply);
		imgadd3.setOnClickListener(this);
		imgadd4=(ImageView) findViewById(R.id.img_add4_apply);
		imgadd4.setOnClickListener(this);
		imgadd5=(ImageView) findViewById(R.id.img_add5_apply);
		imgadd5.setOnClickListener(this);
		submit=(Button) findViewById(R.id.btn_submit_applyservice);
		submit.setOnClickListener(this);
		edt_question=(EditText) findViewById(R.id.edt_question_apply);
		tv_modify=(TextView) findViewById(R.id.tv_modify_apply);
		tv_modify.setOnClickListener(this);
		tv_num_questiondescription_service = (TextView) findViewById(R.id.tv_num_questiondescription_service);
		edt_question.addTextChangedListener(watcher);
	}


	/**
	 * Copies the form into dataModel's apply and checks it in this order: zip code, address,
	 * contact, phone, selected items, reason. The first failure shows a toast and returns false,
	 * so nothing is sent. The area is not checked here; it comes from the load or the area dialog.
	 */
	protected boolean fillApplyData() {
		ApplyCreateModel.ApplyCreate apply = dataModel.getApply();
		apply.setZipCode(edt_list.getText().toString());
		apply.setContact(edt_customername.getText().toString());
		apply.setPhone(edt_phone.getText().toString());
		apply.setReason(edt_question.getText().toString());
		apply.setAddress(((EditText) findViewById(R.id.edt_address)).getText().toString());
		
		if ("".equals(apply.getZipCode())) {
			Toast.makeText(ApplyCreateServiceActivity.this, "请输入邮编！", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// Only the address is trimmed before its empty check.
		if ("".equals(apply.getAddress().trim())) {
			Toast.makeText(ApplyCreateServiceActivity.this, "收货地址不能为空！", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if ("".equals(apply.getContact())) {
			Toast.makeText(ApplyCreateServiceActivity.this, "请输入顾客姓名！", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// The number passes if either the mobile or the landline validator accepts it.
		if (!ValidatorUtils.isMobile(apply.getPhone()) && !ValidatorUtils.isTelephone(apply.getPhone())) {
			Toast.makeText(ApplyCreateServiceActivity.this, "请正确输入手机号码或者座机号！", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (selectItems == null || selectItems.isEmpty()) {
			Toast.makeText(ApplyCreateServiceActivity.this, "请选择至少一件商品！", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if ("".equals(apply.getReason())) {
			Toast.makeText(ApplyCreateServiceActivity.this, "请输入问题描述！", Toast.LENGTH_SHORT).show();
			return false;
		}
		// imgs is rebuilt only after every check passes, so it reflects the uploads finished at
		// submit time.
		imgs =urlpath1+","+urlpath2+","+urlpath3+","+urlpath4+","+urlpath5;
		return true;
	}
	

	/**
	 * Resets all three type buttons to the unselected grey style. Padding is set again because
	 * changing a background can replace a view's padding.
	 */
	private void init() {
		
		btn_fix.setBackgroundResource(R.drawable.btn_border_gry);
		btn_change.setBackgroundResource(R.drawable.btn_border_gry);
		btn_back.setBackgroundResource(R.drawable.btn_border_gry);
		btn_fix.setTextColor(Color.parseColor("#5a5a5a"));
		btn_change.setTextColor(Color.parseColor("#5a5a5a"));
		btn_back.setTextColor(Color.parseColor("#5a5a5a"));
		btn_fix.setPadding(calculateDpToPx(25), calculateDpToPx(8), calculateDpToPx(25), calculateDpToPx(8));
		btn_change.setPadding(calculateDpToPx(25), calculateDpToPx(8),calculateDpToPx(25),calculateDpToPx(8));
		btn_back.setPadding(calculateDpToPx(25), calculateDpToPx(8), calculateDpToPx(25), calculateDpToPx(8));
	}
	/**
	 * If no app can handle the pick intent, nothing happens and FlagDrawable keeps the tapped
	 * slot.
	 */
	private void openAlbum() {
		
		Intent intent=new Intent("android.intent.action.PICK",MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if (intent.resolveActivity(getPackageManager())!=null) {
			
			startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
		}
		
	}

	/**
	 * Turns the picked content URI into a file path through the MediaStore DATA column, then
	 * compresses that file. It shows the compressed bitmap in the given box and starts its upload.
	 */
	private void dealAlbum(Intent data, ImageView imageView) {
		
		uri=data.getData();
		String[] filePathColumn={MediaStore.Images.Media.DATA};
		Cursor cursor=getContentResolver().query(uri,filePathColumn,null, null, null);
		int columnIndex=cursor.getColumnIndexOrThrow(filePathColumn[0]);
		cursor.moveToFirst();
		String path=cursor.getString(columnIndex);
		System.out.println("path:"+path);
		uri=Uri.fromFile(new File(path));
		scaledFile=ImageCompress.scale(uri);
		Bitmap bit = BitmapFactory.decodeFile(scaledFile.getAbsolutePath());
		imageView.setImageBitmap(bit);
		long before=new File(uri.getPath()).length();
		long after=scaledFile.length();
		String strPath=uri.getPath();
		// The upload takes FlagDrawable as it starts and reads the scaledFile field; each pick
		// compresses into a new file, so a newer pick changes neither the file it sends nor its
		// slot.
		new Thread(uploadHeaders).start();
	}
	// dp 转 px
	public int calculateDpToPx(float padding_in_dp) {
		
		// Multiplies by screen density and rounds to nearest: 25dp at density 1.5 gives 37.5 + 0.5
		// = 38px, and at 2.0 it gives 50px.
		final float scale = getResources().getDisplayMetrics().density;
		return (int)(padding_in_dp*scale+0.5f);
		
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes are ignored; the target box is chosen by the
		// slot stored when the album was opened.
		if (requestCode== REQUEST_IMAGE_ALBUM&& resultCode==Activity.RESULT_OK) {
			
			uri=data.getData();
			if (uri != null) {
					if (FlagDrawable==1) {
						dealAlbum(data, imgadd1);
					}else if (FlagDrawable == 2) {
						dealAlbum(data, imgadd2);
						
					}else if (FlagDrawable == 3) {
						dealAlbum(data, imgadd3);
						
					}else if (FlagDrawable == 4) {
						dealAlbum(data, imgadd4);
					}else if (FlagDrawable == 5) {
						dealAlbum(data, imgadd5);
					}
			}else{
				System.out.println("uri为空");
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		// Image boxes record their slot before opening the album, and the type buttons restyle
		// themselves and set the request type. Submit sends only when validation passes.
		switch(v.getId()){
			case R.id.img_add1_apply:
				FlagDrawable=1;
				openAlbum();
				break;

			case R.id.img_add2_apply:
				FlagDrawable=2;
				openAlbum();//打开系统相册				
				break;

			case R.id.img_add3_apply:
				FlagDrawable=3;
				openAlbum();//打开系统相册				
				break;

			case R.id.img_add4_apply:
				FlagDrawable=4;
				openAlbum();//打开系统相册				
				break;

			case R.id.img_add5_apply:
				FlagDrawable=5;
				openAlbum();//打开系统相册				
				break;

			case R.id.img_back_applycustomerservice:
				finish();
				break;
			// Each type button first calls init to grey all three and then highlights itself, so
			// exactly one looks selected.
			case R.id.btn_fix_applyservice:
				init();
				btn_fix.setBackgroundResource(R.drawable.btn_border_red);
				btn_fix.setTextColor(Color.parseColor("#ffffff"));
				btn_fix.setPadding(calculateDpToPx(25), calculateDpToPx(8),calculateDpToPx(25), calculateDpToPx(8));
				dataModel.getApply().setType(3);
				break;
				
			case R.id.btn_exchange_applyservice:
				init();
				btn_change.setBackgroundResource(R.drawable.btn_border_red);
				btn_change.setTextColor(Color.parseColor("#ffffff"));
				btn_change.setPadding(calculateDpToPx(25), calculateDpToPx(8),calculateDpToPx(25), calculateDpToPx(8));
				dataModel.getApply().setType(2);
				break;
				
			case R.id.btn_back_applyservice:
				init();
				btn_back.setBackgroundResource(R.drawable.btn_border_red);
				btn_back.setTextColor(Color.parseColor("#ffffff"));
				btn_back.setPadding(calculateDpToPx(25), calculateDpToPx(8),calculateDpToPx(25), calculateDpToPx(8));
				dataModel.getApply().setType(1);
				break;
				
			case R.id.btn_submit_applyservice:
				if (fillApplyData()) {
					new Thread(SubmitDataThread).start();
				}
				
				break;
				
			case R.id.edt_customeraddress_service:
				// The dialog opens on the current area tree. Its callback updates the area id, the
				// stored tree and the shown name, and the address is sent with that id.
				AreaSelectDialogFragment.doSelect(getFragmentManager(), dataModel.getAreaTree(), new AreaSelectDialogFragment.OnAreaSelectedListener() {
					@Override
					public void onAreaSelected(long areaId, String areaFullName, long[] areaTree) {
						dataModel.getApply().setAreaId(areaId);
						dataModel.setAreaTree(areaTree);
						edt_customeraddress.setText(areaFullName);
					}
				});
				break;
				
			case R.id.tv_modify_apply:
				EditText edt=(EditText) findViewById(R.id.edt_address);
				// The same tap toggles edit mode, and the two branches set the same fields to
				// opposite enabled states.
				if (Flags==0) {
					
					edt_list.setEnabled(true);
					edt_customeraddress.setEnabled(true);
					edt_customername.setEnabled(true);
					edt_phone.setEnabled(true);
					tv_modify.setText("完成");
					edt.setEnabled(true);
					Flags=1;		
					
				}else if (Flags==1) {
					
					edt_list.setEnabled(false);
					edt_customeraddress.setEnabled(false);
					edt_customername.setEnabled(false);
					edt_phone.setEnabled(false);
					tv_modify.setText("修改");
					edt.setEnabled(false);
					Flags=0;
				}
				break;
				
			default:
				
				break;
		}
	}
	
	private Runnable uploadHeaders = new Runnable() {
		
		@Override
		public void run() {
			int slot = FlagDrawable;
			SharedPreferences sharedPreferences = getSharedPreferences("SP", MODE_PRIVATE);
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", sharedPreferences.getString("token", null));
			params.put("device", sharedPreferences.getString("device", null));
			// Sends the compressed file with the saved token and device as form fields.
			String strResult = HttpUtils.uploadFile("https://api.mall.example/mall_v105/gateway.do?service=upload_image", params, scaledFile);
			int errCode = -1;
			String url = "";
			// With an empty response, errCode stays -1. Parse errors are swallowed, so a missing
			// "imageurl" leaves url as "".
			if (strResult.length() > 0) {
				try {
					JSONObject json = new JSONObject(strResult);
					// This endpoint reports its result in "error", unlike the "errCode" key of the
					// other calls.
					errCode = json.getInt("error");
					url = json.getString("imageurl");
				} catch (Exception e) {  }
			}
			Message msg = mHandle.obtainMessage();
			// The upload result uses what 0x02. arg1 holds the server's "error" field: 0 stores
			// the URL (obj) in the slot the upload was started for (arg2), and 2 shows the format
			// message.
			msg.what = 0x02;
			msg.arg1 = errCode;
			msg.arg2 = slot;
			msg.obj = url;
			mHandle.sendMessage(msg);
		}
	};
	/**
	 * 监听文本改变事件的对象
	 */
	private TextWatcher watcher = new TextWatcher() {

		// 声明一个字符序列临时变量
		private CharSequence temp;
		// 声明两个int类型的选择变量
		private int selectionStart;
		private int selectionEnd;

		// 文本改变前触发的事件
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			temp = s;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		// 文本改变后触发的方法
		@Override
		public void afterTextChanged(Editable s) {
			// 记录留言框的字数上线
			tv_num_questiondescription_service.setText("" + (500 - edt_question.getText().length()));
			// 获取文本光标的初始位置
			selectionStart = edt_question.getSelectionStart();
			// 获取文本光标的结束位置
			selectionEnd = edt_question.getSelectionEnd();
			// Typing the 501st character first shows 500 - 501 = -1. The character just before the
			// cursor is then deleted, and setText fires the watcher again, which sees 500
			// characters and shows 0.
			if (temp.length() > 500) {
				// 删除光标选中的字符，余下显示的是500字
				s.delete(selectionStart - 1, selectionEnd);
				// 设置输入的字符开始位置
				int tempSelection = selectionStart;
				edt_question.setText(s);
				// 设置光标位置
				edt_question.setSelection(tempSelection);
			}
		}
	};
	
}
