/*
 * Shows one order's details and lets the user pay, cancel, track shipping or confirm receipt.
 * onCreate takes a partly filled OrderDetailModel from the starting intent, whose extras must not
 * be null, wires the buttons and starts a background thread that fetches the full order and
 * overwrites that model in place. Each network task runs on its own thread and reports back only
 * through the shared handler, which runs on the main thread and is where the view is refreshed. A
 * successful cancel or receipt confirmation starts the load task again, so the screen is rebuilt
 * from the server's reply after an action.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.fragment.OrderCancelReasonFragment;
import cn.lorlavik.tekismmall.fragment.WarnDialogFragment;
import cn.lorlavik.tekismmall.model.OrderDetailModel;
import cn.lorlavik.tekismmall.model.OrderItem;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;
import cn.lorlavik.tekismmall.view.OrderDetailView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends Activity {

	private static final String TAG = OrderDetailActivity.class.getSimpleName();
	
	/**
	 * Codes the handler switches on; each background task posts its own code.
	 */
	class MessageType {
		public static final int ORDER_DETAIL_LOADED = 40;	//订单详情加载完成
		public static final int ORDER_SHIPPING_CONFIRMED = 41;	//确认收货完成
		public static final int ORDER_CANCELLED = 42;	//取消订单完成
	}
	
	/**
	 * Shared between the main thread and the worker threads: the tasks write into it and read its
	 * sn, the pay button reads its amount, and getDataModel hands out this same instance.
	 */
	private OrderDetailModel dataModel;
	private OrderDetailView ui;
	/**
	 * Set by the reason dialog's callback just before the cancel thread starts, and read by
	 * cancelOrderTask as the "reason" parameter.
	 */
	private String reason = "";	//取消订单的原因
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.order_detail);
		//初始化当前activity的数据模型
		dataModel = (OrderDetailModel) this.getIntent().getExtras().getSerializable("ORDER_DETAIL_DATA");
		//初始化订单详情界面
		ui = new OrderDetailView(this);
		// Back only finishes the activity; no result is set.
		ui.getBackButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OrderDetailActivity.this.finish();
			}
		});
		//支付按钮
		ui.getPayButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderDetailActivity.this,ChoosePaymentPlatformActivity.class);
				// The amount passed on is whatever the last load wrote into the model, formatted
				// by ViewUtils.formatCurrency, and the whole bundle travels under the "data" extra
				// alongside errCode 0.
				Bundle b = new Bundle();
				b.putString("orderSn", dataModel.getSn());
				b.putString("totleprice", ViewUtils.formatCurrency(dataModel.getAmount()));
				
				intent.putExtra("data", b);
				intent.putExtra("errCode", 0);
				OrderDetailActivity.this.startActivity(intent);
				
			}
		});
		//取消订单按钮
		ui.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//打开填写原因对话框
				OrderCancelReasonFragment fragment = new OrderCancelReasonFragment();
				// The order is cancelled only after the user picks a reason in the dialog, never
				// on the button tap itself.
				fragment.setOnChoosedListener(new OrderCancelReasonFragment.OnChoosedListener() {
					@Override
					public void onChoosed(String reason) {
						OrderDetailActivity.this.reason = reason;
						//开启取消订单提交任务
						new Thread(cancelOrderTask).start();
					}
					
				});
				//显示对话框
				fragment.show(OrderDetailActivity.this.getFragmentManager().beginTransaction(), "ORDER_CANCEL_REASON_FRAGMENT");
			}
		});
		//物流查询按钮
		ui.getShippingQueryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//弹出物流查询页面
				Intent intent = new Intent(OrderDetailActivity.this, AccountLookShippingActivity.class);
				// The tracking screen receives only the order sn.
				intent.putExtra("sn", dataModel.getSn());
				OrderDetailActivity.this.startActivity(intent);
			}
		});
		//确认收货按钮
		ui.getShippingConfirmButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//提示是否确认收货
				WarnDialogFragment.newInstance("确定要确认收货吗?", new WarnDialogFragment.OnOkListener() {
					@Override
					public void onOk() {
						new Thread(shippingConfirmTask).start();
					}
				}).show(OrderDetailActivity.this.getFragmentManager().beginTransaction(), "WARN_DIALOG_FRAGMENT");
			}
		});
		
		//显示加载对话框
		ViewUtils.showLoadingDlg(this, true);
		// The loading dialog shown just above stays up until the handler gets ORDER_DETAIL_LOADED,
		// which the load task posts whether or not the request succeeded.
		new Thread(loadOrderDataTask).start();
	}

	//加载订单详情任务
	private Runnable loadOrderDataTask = new Runnable() {

		@Override
		public void run() {
			// The login token, device and this order's sn form the request; the confirm and cancel
			// requests start with the same three parameters.
			AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", authorityInfo.getToken());
			params.put("device", authorityInfo.getDevice());
			params.put("sn", OrderDetailActivity.this.dataModel.getSn());
			String responseData = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=order_detail",
					params, null);
			Log.d(TAG, String.valueOf(responseData));
			// A null or empty reply skips parsing and leaves the model as it came in, but the
			// message below is still sent.
			if (responseData !=null && !"".equals(responseData)) {
				try {
					JSONObject jo = new JSONObject(responseData);
					// Fields are copied only when errCode is 0; any other code leaves the model
					// unchanged.
					if((Integer)jo.get("errCode")==0){
						//更新数据 
						JSONObject orderObject = jo.getJSONObject("order");
						if (orderObject!=null) {
							OrderDetailActivity.this.dataModel.setId(orderObject.getLong("id"));
							OrderDetailActivity.this.dataModel.setCreateDate(orderObject.getString("createDate"));
							OrderDetailActivity.this.dataModel.setStatus(orderObject.getInt("status"));
							OrderDetailActivity.this.dataModel.setFreight(orderObject.getDouble("freight"));
							OrderDetailActivity.this.dataModel.setType(orderObject.getInt("type"));
							OrderDetailActivity.this.dataModel.setAmount(orderObject.getDouble("amount"));
							OrderDetailActivity.this.dataModel.setConsignee(orderObject.getString("consignee"));
							OrderDetailActivity.this.dataModel.setAddress(orderObject.getString("address"));
							OrderDetailActivity.this.dataModel.setPhone(orderObject.getString("phone"));
							OrderDetailActivity.this.dataModel.setShipped(orderObject.getBoolean("shipped"));
							OrderDetailActivity.this.dataModel.setCancel(orderObject.getBoolean("cancel"));
							
							// deliveryCorp and trackNo are read only for shipped orders, so an
							// unshipped order's reply need not contain them.
							if(OrderDetailActivity.this.dataModel.isShipped()){
								OrderDetailActivity.this.dataModel.setDeliveryCorp(orderObject.getString("deliveryCorp"));
								OrderDetailActivity.this.dataModel.setTrackNo(orderObject.getString("trackNo"));
							}
							//获取订单项及日志 
							JSONArray items = orderObject.getJSONArray("items");
							//处理订单项
							OrderDetailActivity.this.dataModel.getItems().clear();
							// The items list was just cleared, so a reload after confirm or cancel
							// replaces the items instead of appending duplicates.
							for (int i = 0; i < items.length(); i++) {
								JSONObject object = items.getJSONObject(i);
								OrderItem orderItem = new OrderItem();
								orderItem.setId(object.getLong("id"));
								orderItem.setFullName(object.getString("fullName"));
								orderItem.setSpecs(object.getString("specs"));
								orderItem.setPrice(object.getDouble("price"));
								orderItem.setQuantity(object.getInt("quantity"));
								orderItem.setThumbnail(object.getString("thumbnail"));
								// An empty product field marks an item with no linked product; its
								// product id and sn are then left unset.
								if(!"".equals(object.getString("product"))){
									//有商品信息
									orderItem.setProductId(object.getLong("product"));
									orderItem.setProductSn(object.getString("sn"));
								}
								orderItem.setCommented(object.getBoolean("commented"));
								OrderDetailActivity.this.dataModel.getItems().add(orderItem);
							}
							//处理日志
							JSONArray logs = orderObject.getJSONArray("logs");
							// Cleared for the same reason as the items, so each load yields only
							// the logs in the latest reply.
							OrderDetailActivity.this.dataModel.getLogs().clear();
							for (int i = 0; i < logs.length(); i++) {
								JSONObject object = logs.getJSONObject(i);
								// OrderLog is an inner class of OrderDetailModel, so each entry is
								// created through the model instance.
								OrderDetailModel.OrderLog orderLog = OrderDetailActivity.this.dataModel.new OrderLog();
								orderLog.setCreateDate(object.getString("createDate"));
								orderLog.setMessage(object.getString("message"));
								OrderDetailActivity.this.dataModel.getLogs().add(orderLog);
							}
						}
					}
				} catch (JSONException e) {
					// Fields and items copied before the failing key keep their new values, and
					// the message below is still sent.
					Log.e(TAG, "订单详情接口数据异常:"+e.getMessage());
				}
			}
			//获取或者数据后发送消息
			Message msg = new Message();
			msg.what = MessageType.ORDER_DETAIL_LOADED;
			// Sent after a successful, empty or unreadable reply alike, so the handler hides the
			// loading dialog in each of these cases.
			handler.sendMessage(msg);
		}
	};
	
	//订单确认任务
	private Runnable shippingConfirmTask = new Runnable() {	
		@Override
		public void run() {
			AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", authorityInfo.getToken());
			params.put("device", authorityInfo.getDevice());
			params.put("sn", OrderDetailActivity.this.dataModel.getSn());
			//将参数拼起来
			String responseData = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=order_confirm",
					params, null);
			Log.d(TAG, String.valueOf(responseData));
			// With a null or empty reply nothing is posted, so the user sees no toast and the
			// order is not reloaded.
			if (responseData !=null && !"".equals(responseData)) {
				Message msg = new Message();
				msg.what = MessageType.ORDER_SHIPPING_CONFIRMED;
				try {
					JSONObject jo = new JSONObject(responseData);
					// obj is set only for a non-zero errCode or an unreadable reply. The handler
					// reads a null obj as success and reloads the detail.
					if(jo.getInt("errCode")!=0){
						msg.obj = "确认收货失败!";
					}
				} catch (JSONException e) {
					Log.e(TAG, "订单确认接口数据异常");
					msg.obj = "确认收货失败!";
				}
				handler.sendMessage(msg);
			}	
		}
	};
	
	//订单取消任务
	private Runnable cancelOrderTask = new Runnable() {	
		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			
			AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
			params.put("token", authorityInfo.getToken());
			params.put("device", authorityInfo.getDevice());
			// The cancel call uses a different endpoint from the other two and names the action
			// with type "cancel"; reason is whatever the dialog last stored.
			params.put("type", "cancel");
			params.put("sn", OrderDetailActivity.this.dataModel.getSn());
			params.put("reason", OrderDetailActivity.this.reason);
			//将参数拼起来
			String url = "https://api.mall.example/mall_v105/mobile/order/manage.do";
			String responseData = HttpUtils.post(url,
					params, null);
			Log.d(TAG, String.valueOf(responseData));
			// An empty reply posts nothing; a non-zero errCode or a parse error puts the failure
			// text in obj.
			if (responseData !=null && !"".equals(responseData)) {
				Message msg = new Message();
				msg.what = MessageType.ORDER_CANCELLED;
				try {
					JSONObject jo = new JSONObject(responseData);
					if(jo.getInt("errCode")!=0){
						msg.obj = "订单取消失败";
					}
				} catch (JSONException e) {
					Log.e(TAG, "订单取消接口数据异常");
					msg.obj = "订单取消失败";
				}
				handler.sendMessage(msg);
			}	
		}
	};
	
	//处理订单操作返回的结果
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageType.ORDER_DETAIL_LOADED:
				//更新ui
				ui.showButtons();
				ui.showOrderDetail();
				ViewUtils.showLoadingDlg(OrderDetailActivity.this, false);
				break;
			case MessageType.ORDER_SHIPPING_CONFIRMED:
				String errConfirm = (String) msg.obj;
				// Success reloads the order without showing the loading dialog again; the reload's
				// ORDER_DETAIL_LOADED then refreshes buttons and details.
				if(errConfirm==null){
					Toast.makeText(OrderDetailActivity.this, "确认收货成功!", Toast.LENGTH_SHORT).show();
					//重新加载数据
					new Thread(loadOrderDataTask).start();
				}else{
					Toast.makeText(OrderDetailActivity.this, errConfirm, Toast.LENGTH_SHORT).show();
				}
				break;
			case MessageType.ORDER_CANCELLED:
				String errCancel = (String) msg.obj;
				// As with confirming, success reloads so the buttons and details are rebuilt from
				// the server's current order.
				if(errCancel==null){
					Toast.makeText(OrderDetailActivity.this, "订单取消成功!", Toast.LENGTH_SHORT).show();
					//重新加载数据
					new Thread(loadOrderDataTask).start();
				}else{
					Toast.makeText(OrderDetailActivity.this, errCancel, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/******************get&set***************************/ 
	public OrderDetailModel getDataModel() {
		// Returns the live model, not a copy, so callers see the fields the load task writes.
		return this.dataModel;
	}

}
