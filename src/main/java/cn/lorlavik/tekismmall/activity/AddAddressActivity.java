/*
 * Collects a shipping address on one screen and sends it to the mall gateway, either as a new
 * address or as an edit of an existing one. onCreate takes the AddAddressModel passed under
 * "ADD_ADDRESS_DATA", or makes a fresh one. The commit click copies the view's fields into that
 * model's EditOrderAddress and checks them. addAddressTask then posts the address on a worker
 * thread and reports errCode to handler, which returns the address to the caller or shows a
 * failure toast. The address object is shared through dataModel, so the id that the add service
 * returns is written back into it.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.AddAddressModel;
import cn.lorlavik.tekismmall.model.EditOrderAddress;
import cn.lorlavik.tekismmall.model.OrderAddress;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ValidatorUtils;
import cn.lorlavik.tekismmall.view.AddAddressView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 添加地址
 *
 */
@SuppressWarnings("unused")
public class AddAddressActivity extends Activity {

	private static final String TAG = AddAddressActivity.class.getSimpleName();

	/**
	 * Message codes posted from addAddressTask to handler; ADRESS_ADDED is the only one used here.
	 */
	class MessageType{
		public static final int ADRESS_ADDED = 20;
	}
	
	private AddAddressModel dataModel;

	private AddAddressView ui;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_address);
		//得到数据Model
		dataModel = (AddAddressModel) getIntent().getExtras().getSerializable("ADD_ADDRESS_DATA");
		// With no model this is a new address, so the commit click starts from an empty
		// EditOrderAddress whose id is 0.
		if(dataModel == null) {
			dataModel = new AddAddressModel(); //增加地址的情况
		}
		ui = new AddAddressView(this);
		//地址省市区文本
		tvAreaName = (TextView) findViewById(R.id.tv_address_areaname);
		tvAreaName.setText(ui.getAreaName());
		
		//确定提交
		ui.getCommitButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reusing the model's address keeps its id and default flag, and the id decides
				// between the edit and add services in addAddressTask.
				EditOrderAddress address = dataModel.getAddress();
				if(address == null) {
					address = new EditOrderAddress();
				}
				address.setConsignee(ui.getConsignee());
				address.setPhone(ui.getPhone());
				address.setZipCode(ui.getZipCode());
				address.setAddress(ui.getDetail());
				//area
				address.setAreaName(ui.getAreaName());
				address.setAreaId(ui.getAreaId());
				
				//检查数据
				if("".equals(address.getConsignee())) {
					Toast.makeText(AddAddressActivity.this, "请输入收货地址", Toast.LENGTH_SHORT).show();
					return;
				}
				if("".equals(address.getPhone())) {
					Toast.makeText(AddAddressActivity.this, "请输入正确联系电话", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(!ValidatorUtils.isMobile(address.getPhone()) && !ValidatorUtils.isTelephone(address.getPhone())) {
					Toast.makeText(AddAddressActivity.this, "请输入正确联系电话", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(address.getAreaId() == 0L) {
					Toast.makeText(AddAddressActivity.this, "请选择地区", Toast.LENGTH_SHORT).show();
					return;
				}
				dataModel.setAddress(address);
				// The request runs on a new thread so the network call stays off the main thread;
				// its result comes back through handler.
				new Thread(addAddressTask).start();
			}
		});
		
		//返回
		ui.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddAddressActivity.this.finish();
			}
		});
		
		//数据显示
		EditOrderAddress address = dataModel.getAddress();
		// An id other than 0 marks an existing address, so its stored fields are shown for
		// editing.
		if(address != null && address.getId() != 0) {
			ui.showAddressDetail();
		}
		
	}
	
	private Runnable addAddressTask = new Runnable() {
		@Override
		public void run() {
			//添加地址接口
			AuthorityInfo authority = LoginStatusUtils.getInstance().getLoginInfo();
			String url = null;
			Map<String, String> postdata = new HashMap<String, String>();
			postdata.put("device", authority.getDevice());
			postdata.put("token", authority.getToken());
			EditOrderAddress address = dataModel.getAddress();
			postdata.put("name", "移动端收货地址");
			postdata.put("address", address.getAddress());
			postdata.put("zipCode", address.getZipCode());
			postdata.put("phone", address.getPhone());
			postdata.put("consignee", address.getConsignee());
			// Example: id 42 posts addressId "42", isDefault and area to address_edit, while id 0
			// posts only areaId to address_add; both also send device, token and the fixed name.
			if(address.getId() != 0) {
				postdata.put("addressId", ""+address.getId());
				postdata.put("isDefault", ""+address.isDefault());
				postdata.put("area",""+address.getAreaId());
				url = "https://api.mall.example/mall_v105/gateway.do?service=address_edit";
			} else {
				postdata.put("areaId", ""+address.getAreaId());
				url = "https://api.mall.example/mall_v105/gateway.do?service=address_add";
			}
			String ret = HttpUtils.post(url, postdata, null);
			Log.d(TAG, String.valueOf(ret));
			int retcode = -1;
			if(ret != null && !"".equals(ret)) {
				try {
					JSONObject json = new JSONObject(ret);
					// retcode takes errCode before address_id is read, so a reply with errCode 0
					// but no address_id keeps 0 here while the id stays 0.
					retcode = json.getInt("errCode");
					if(retcode == 0) {
						if(address.getId()==0L)
							address.setId(json.getLong("address_id"));
					}
				} catch (JSONException e) {
					Log.e(TAG, "添加地址接口数据异常");
				}
			}
			// Sent whatever the reply, with errCode in arg1 (-1 for no or an unreadable reply).
			Message msg = new Message();
			msg.what = MessageType.ADRESS_ADDED;
			msg.arg1 = retcode;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may show toasts and finish the activity.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MessageType.ADRESS_ADDED) {
				OrderAddress address = dataModel.getAddress();
				// errCode 0 and a nonzero id return the address to the caller with result code
				// 6000; any other errCode, or an add whose reply gave no id, shows the failure toast.
				if(msg.arg1 == 0 && address.getId() != 0) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("ORDER_ADDRESS", address);
					intent.putExtras(bundle);
					AddAddressActivity.this.setResult(6000, intent);
					AddAddressActivity.this.finish();
				} else {
					Toast.makeText(AddAddressActivity.this, "地址添加失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			super.handleMessage(msg);
		}
	};

	private TextView tvAreaName;
	
	public AddAddressModel getDataModel(){
		return dataModel;
	}
	
}
