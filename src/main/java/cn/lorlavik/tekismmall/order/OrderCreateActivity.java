/*
 * Runs the order confirmation screen. onCreate reads an OrderCreateModel from the launching
 * intent, attaches login info, builds an OrderCreateView, wires its rows and buttons, and starts
 * worker threads that fetch the default address, shipping and payment methods, coupons, bean info
 * and a validate-code image over HTTP into the shared dataModel. Each worker posts a MessageType
 * code to handler, which runs on the main thread, refreshes the view and binds the row click
 * listeners. Choices from child screens return through onActivityResult, which stores them in
 * dataModel and posts the matching code. Address and shipping updates trigger a freight query, and
 * a successful submit opens the payment platform screen.
 */
package cn.lorlavik.tekismmall.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.AddAddressActivity;
import cn.lorlavik.tekismmall.activity.ChoosePaymentPlatformActivity;
import cn.lorlavik.tekismmall.activity.OrderBeansChooseActivity;
import cn.lorlavik.tekismmall.activity.OrderChooseCouponActivity;
import cn.lorlavik.tekismmall.activity.OrderChooseInvoiceActivity;
import cn.lorlavik.tekismmall.activity.SelectAddressActivity;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.common.ValidateCode;
import cn.lorlavik.tekismmall.model.AddAddressModel;
import cn.lorlavik.tekismmall.model.OrderAddress;
import cn.lorlavik.tekismmall.order.OrderCreateModel.Coupon;
import cn.lorlavik.tekismmall.order.OrderCreateModel.OrderBean;
import cn.lorlavik.tekismmall.order.OrderCreateModel.OrderCreateItem;
import cn.lorlavik.tekismmall.order.OrderCreateModel.OrderInvoice;
import cn.lorlavik.tekismmall.order.OrderCreateModel.OrderType;
import cn.lorlavik.tekismmall.order.OrderCreateModel.PaymentMethod;
import cn.lorlavik.tekismmall.order.OrderCreateModel.ResultOrder;
import cn.lorlavik.tekismmall.order.OrderCreateModel.ShippingMethod;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCreateActivity extends Activity {
	private final static String           TAG = OrderCreateActivity.class.getSimpleName();
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates it. The activity is
	 * built on the main thread, so every case below runs there and may touch views, even though
	 * the messages come from worker threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Codes 11 to 18 come from the worker Runnables. Codes 5000 to 5003 come from
			// onActivityResult, and the same values are also used as request codes for
			// startActivityForResult.
			switch(msg.what) {
			case MessageType.SHIPPING_METHOD_FINISHED:
				uiView.showDefaultShippingMethod();
				// Freight depends on the shipping method, so it is queried again once the methods
				// are known.
				updateOrderFreight();
				
				break;
				
			case MessageType.PAYMENT_METHOD_FINISHED:
				uiView.showDefaultPaymentMethod();
				break;
				
			case MessageType.ADDRESS_SELECTED:
			// The default-address load and an address picked in a child screen share this branch.
			// setOnClickListener replaces any earlier listener, so rebinding on each pass is
			// harmless.
			case MessageType.ORDER_ADDRESS_FINISHED:
				uiView.showOrderAddress();
				uiView.getOrderAddressRow().setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//选择地址或创建新地址
						if(dataModel.getOrderAddress() != null) {
							Intent intent = new Intent(OrderCreateActivity.this, SelectAddressActivity.class);
							startActivityForResult(intent, MessageType.ADDRESS_SELECTED);
						} else {
							Intent intent = new Intent(OrderCreateActivity.this, AddAddressActivity.class);
							//标识从订单创建中过来的
							AddAddressModel addressData = new AddAddressModel();
							// The origin tells the add-address screen that it was opened from
							// order creation.
							addressData.setOrigin(AddAddressModel.Origin.order_create);
							
							Bundle bundle = new Bundle();
							bundle.putSerializable("ADD_ADDRESS_DATA", addressData);
							intent.putExtras(bundle);
							
							startActivityForResult(intent, MessageType.ADDRESS_SELECTED);
						}
					}
				});
				
				// The freight query sends the address area id, so a new address needs a new
				// freight.
				updateOrderFreight();
				break;
				
			case MessageType.ORDER_COUPON_FINISHED:
				uiView.showOrderCoupon();
				uiView.getOrderCouponRow().setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(OrderCreateActivity.this, OrderChooseCouponActivity.class);
						Bundle bundle = new Bundle();
						// The whole model is serialized into the coupon chooser so it can see the
						// items and prices.
						bundle.putSerializable("data", dataModel);
						intent.putExtras(bundle);
						
						startActivityForResult(intent, MessageType.ORDER_COUPON_SELECTED);
					}
				});
				
				break;
				
			case MessageType.ORDER_COUPON_SELECTED:
				// Choosing a coupon changes the payable amount, so the total is redrawn together
				// with the coupon row.
				uiView.showTotalPrice();
				uiView.showOrderCoupon();
				break;
				
			case MessageType.ORDER_BEAN_SELECTED:
				//更新总价
				int count = dataModel.getOrderBeanCount();
				OrderBean bean = dataModel.getBeanInfo();
				// The bean price is the chosen count times the charge rate. For example, 200 beans
				// at a rate of 0.01 give 2.0.
				dataModel.setBeanPrice(count * bean.getChargeRate());
				
				uiView.showOrderBeanInfo();
				uiView.showTotalPrice();
				
				break;
				
			case MessageType.MEMBER_BEAN_FINISHED:
				uiView.showOrderBeanInfo();
				uiView.getOrderBeanRow().setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(OrderCreateActivity.this, OrderBeansChooseActivity.class);
						double totalPrice = dataModel.getRawTotalPrice();
						// The raw total is handed to getAvailable so the chooser is offered a
						// limit that fits this order, together with the current count as a
						// starting value.
						intent.putExtra("availableCount", dataModel.getBeanInfo().getAvailable(totalPrice));
						intent.putExtra("count", dataModel.getOrderBeanCount());
						
					    startActivityForResult(intent, MessageType.ORDER_BEAN_SELECTED);
					}
				});
				
				break;
			
			case MessageType.VALIDATE_CODE_FINISHED:
				// The worker puts the decoded Bitmap in msg.obj. The matching token is already
				// stored in dataModel.
				Bitmap image = (Bitmap)msg.obj;
				uiView.showValidateImage(image);
				
				break;
				
			case MessageType.ORDER_SUBMIT_FINISHED:
				// The button was disabled when submit was tapped. It is re-enabled here for
				// success and failure alike.
				uiView.getOrderSubmitButton().setEnabled(true);
				ResultOrder result = dataModel.getResultOrder();
				// A null result means the response was empty or failed to parse. That falls to the
				// error branch with no toast, but a new code image is still loaded.
				if(result != null && result.getErrCode() == 0) {
					Intent intent = new Intent(OrderCreateActivity.this, ChoosePaymentPlatformActivity.class);
					intent.putExtra("errCode", result.getErrCode());
					Bundle bundle = new Bundle();
					bundle.putString("expire", result.getExpired());
					bundle.putString("orderSn", result.getSn());
					bundle.putString("totleprice", ViewUtils.formatCurrency(result.getAmountPaid()));
					intent.putExtra("data", bundle);
					startActivity(intent);
					
					// The form is closed so that going back from the payment screen does not
					// return to an order that is already placed.
					OrderCreateActivity.this.finish();
					setResult(RESULT_OK);
					
				} else {
					//提示错误消息
					if(result != null) {
						// The server message shown here is only set when errCode is non-zero.
						Toast.makeText(OrderCreateActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					}
					//刷新验证码图片
					new Thread(loadValidateCodeImage).start();
				}
				
				break;
				
			case MessageType.ORDER_INVOICE_SELECTED:
				uiView.showOrderInvoice();
				break;
				
			case MessageType.ORDER_FREIGHT_FINISHED:
				// The freight was stored in the model by the worker, so only the total needs
				// redrawing.
				uiView.showTotalPrice();
				
				break;
			}
		}
	};
	
	//提交订单线程
	private Runnable orderSubmitTask = new Runnable() {
		// Runs on a worker thread and reads the model filled by the earlier loads. The submit
		// click has already checked that an address exists and stored the code and memo.
		public void run() {
			AuthorityInfo info = dataModel.getLoginInfo();
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("device", info.getDevice());
			params.put("token", info.getToken());
			params.put("address_id", "" + dataModel.getOrderAddress().getId());
			// The shipping and payment ids are sent as decimal strings built by concatenation.
			params.put("tranModesId", "" + dataModel.getShippingMethod());
			params.put("payMethodId", "" + dataModel.getPaymentMethod());
			params.put("areaId", "" + dataModel.getOrderAddress().getAreaId());
			params.put("memo", dataModel.getMemo());
			params.put("code_token", dataModel.getCodeToken());
			params.put("validateCode", dataModel.getValidateCode());
			OrderInvoice orderInvoice = dataModel.getOrderInvoice();
			// Invoice fields are sent only when an invoice was chosen in the invoice screen.
			if(orderInvoice != null) {
				params.put("isInvoice", "true");
				params.put("invoiceType", "" + orderInvoice.getType());
				
				//发票类型为0时有附加数据
				if(orderInvoice.getType() == 0) {
					params.put("invoiceCcontent", orderInvoice.getContent());
					params.put("title", "" + orderInvoice.getTitleType());
					params.put("companyTitle", orderInvoice.getTitle());
				}
			}
			
			Coupon orderCoupon = dataModel.getOrderCoupon();
			if(orderCoupon != null) {
				// Only the coupon code is sent. The server derives the discount from it.
				params.put("couponCode", orderCoupon.getCode());
			}
			
			// A bean count of zero or less is left out of the request entirely.
			if(dataModel.getOrderBeanCount() > 0) {
				params.put("beanCount", "" + dataModel.getOrderBeanCount());
			}
			
			String URL = "";
			// A single-product order sends only the first item's product id and quantity. A cart
			// order sends every item id instead.
			if(dataModel.getOrderType() == OrderType.product) {
				Iterator<OrderCreateItem> iterator = dataModel.getItems().iterator();
				OrderCreateItem item = iterator.next();
				params.put("product_id", "" + item.getProductId());
				params.put("count", "" + item.getQuantity());
				
				URL = "https://api.lorlavik.cn/mall_v105/gateway.do?service=order_by_product1";
			} else {
				// Each id gets a leading ';' and the first one is removed. For example, ids 3 and
				// 7 give ";3;7", which becomes "3;7". An empty item list yields an empty string.
				StringBuffer sb = new StringBuffer();
				for(OrderCreateModel.OrderCreateItem item: dataModel.getItems()) {
					sb.append(";");
					sb.append(item.getItemId());
				}
				if(sb.length() > 0) {
					sb.deleteCharAt(0);
				}
				params.put("itemIds", sb.toString());
				
				URL = "https://api.lorlavik.cn/mall_v105/gateway.do?service=order_by_cart1";
			}
			
			String result = HttpUtils.post(URL, params, null);
			Log.d(TAG, String.valueOf(result));
			
			// The finished message is posted for a null or empty response too, so the submit
			// button is enabled again.
			if(result != null && !"".equals(result)) {
				try {
					JSONObject json = new JSONObject(result);
					
					// ResultOrder is an inner class of OrderCreateModel, so it is created through
					// the model instance.
					ResultOrder order = dataModel.new ResultOrder();
					int errCode = json.getInt("errCode");
					order.setErrCode(errCode);
					// On success the order number, amount and expiry are read. Otherwise only the
					// message is read, and getString throws if the key is absent.
					if(errCode == 0) {
						order.setSn(json.getString("orderSn"));
						order.setAmountPaid(json.getDouble("amountPaid"));
						order.setExpired(json.getString("expire"));
					} else {
						order.setMessage(json.getString("message"));
					}

					// The result is stored only after every field has parsed, so a JSON error
					// leaves the previous result in place.
					dataModel.setResultOrder(order);
				} catch (JSONException e) {
					Log.e(TAG, "\u8ba2\u5355\u63a5\u53e3\u6570\u636e\u5f02\u5e38");
				}
			}
			
			Message message = new Message();
			message.what = MessageType.ORDER_SUBMIT_FINISHED;
			handler.sendMessage(message);
		}
	};
	
	/**
	 * Appends each {id, name} entry to the model's shipping list. The finished message is posted
	 * only when the whole array parses, so on a JSON error no default is shown.
	 */
	private Runnable loadShippingMethod = new Runnable() {
		public void run() {
			String result = HttpUtils.post("https://api.lorlavik.cn/mall_v105/gateway.do?service=smethod_query", null ,null);
			Log.d(TAG, String.valueOf(result));
			if(result != null && !"".equals(result)) {
				try {
					JSONArray array = new JSONArray(result);
					for(int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						long id = object.getLong("id");
						String name = object.getString("name");
						
						ShippingMethod shippingMethod = dataModel.new ShippingMethod(id, name);
						// Entries are added to any already in the list, not swapped in for them.
						dataModel.getsMethods().add(shippingMethod);
					}
					
					Message msg = new Message();
					msg.what = MessageType.SHIPPING_METHOD_FINISHED;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					Log.e(TAG, "\u670d\u52a1\u5668\u6570\u636e\u5f02\u5e38");
				}
			}
		}
	};
	
	/**
	 * Same flow as the shipping load, but fills the payment method list and posts
	 * PAYMENT_METHOD_FINISHED.
	 */
	private Runnable loadPaymentMethods = new Runnable() {
		public void run() {
			String result = HttpUtils.post("https://api.lorlavik.cn/mall_v105/gateway.do?service=pay_method_query", null ,null);
			Log.d(TAG, String.valueOf(result));
			if(result != null && !"".equals(result)) {
				try {
					JSONArray array = new JSONArray(result);
					for(int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						long id = object.getLong("id");
						String name = object.getString("name");
						
						PaymentMethod paymentMethod = dataModel.new PaymentMethod(id, name);
						dataModel.getPayMethods().add(paymentMethod);
					}
					
					Message msg = new Message();
					msg.what = MessageType.PAYMENT_METHOD_FINISHED;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					Log.e(TAG, "\u670d\u52a1\u5668\u6570\u636e\u5f02\u5e38");
				}
			}
		}
	};
	
	//加载默认收货地址
	private Runnable loadOrderAddress = new Runnable() {
		// Loads the default address with the same device and token map passed the way the other
		// calls pass their parameters.
		public void run() {
			AuthorityInfo loginInfo = dataModel.getLoginInfo();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("device", loginInfo.getDevice());
			headers.put("token", loginInfo.getToken());
			
			String result = HttpUtils.post("https://api.lorlavik.cn/mall_v105/gateway.do?service=address_default", headers, null);
			Log.d(TAG, String.valueOf(result));
			
			if(result != null && !"".equals(result)) {
				try {
					JSONObject json = new JSONObject(result);
					int errCode = json.getInt("errCode");
					// A non-zero errCode leaves the address unset, but the message is still
					// posted. The row listener is then bound and routes to the add-address screen.
					if(errCode == 0) {
						OrderAddress address = new OrderAddress();
						address.setId(json.getLong("id"));
						address.setConsignee(json.getString("consignee"));
						address.setPhone(json.getString("phone"));
						address.setZipCode(json.getString("zipCode"));
						
						address.setAreaId(json.getLong("areaId"));
						address.setAreaName(json.getString("area"));
						address.setAddress(json.getString("address"));

						dataModel.setOrderAddress(address);
					}
					
					Message msg = new Message();
					msg.what = MessageType.ORDER_ADDRESS_FINISHED;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					Log.e(TAG, "\u670d\u52a1\u5668\u9ed8\u8ba4\u6536\u8d27\u5730\u5740\u63a5\u53e3\u6570\u636e\u5f02\u5e38");
				}
			}
		}
	};
	
	// 加载可用优惠券
	private Runnable loadOrderCoupons = new Runnable() {
		// Coupon lookup mirrors the submit branches, with ids joined by ';' for a cart and the
		// first item's product and count otherwise.
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			AuthorityInfo loginInfo = dataModel.getLoginInfo();
			params.put("device", loginInfo.getDevice());
			params.put("token", loginInfo.getToken());

			String url = "";
			if (dataModel.getOrderType() == OrderType.cart) {
				StringBuffer sb = new StringBuffer();
				for (OrderCreateModel.OrderCreateItem item : dataModel.getItems()) {
					sb.append(";");
					sb.append(item.getItemId());
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(0);
				}
				params.put("itemIds", sb.toString());

				url = "https://api.lorlavik.cn/mall_v105/gateway.do?service=order_cart_coupon";
			} else {
				Iterator<OrderCreateItem> iterator = dataModel.getItems()
						.iterator();
				OrderCreateItem item = iterator.next();
				params.put("product_id", "" + item.getProductId());
				params.put("count", "" + item.getQuantity());

				url = "https://api.lorlavik.cn/mall_v105/gateway.do?service=order_product_coupon";
			}

			String result = HttpUtils.post(url, params, null);
			Log.d(TAG, String.valueOf(result));

			if (result != null && !"".equals(result)) {
				try {
					JSONObject json = new JSONObject(result);
					int errCode = json.getInt("errCode");
					// A non-zero errCode adds no coupons but still posts the finished message, so
					// the row becomes clickable.
					if(errCode == 0) {
						//时间格式化器
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						
						JSONArray jsonArray = json.getJSONArray("coupons");
						for(int i = 0; i < jsonArray.length(); i++) {
							JSONObject coupon = jsonArray.getJSONObject(i);
							
							Coupon model = dataModel.new Coupon();
							model.setId(coupon.getLong("id"));
							// A date that fails to parse throws ParseException. That ends the loop
							// and skips the message, and coupons added before it stay in the list.
							model.setCreateDate(dateFormat.parse(coupon.getString("createDate")));
							model.setCode(coupon.getString("code"));
							model.setCouponId(coupon.getLong("couponId"));
							model.setCouponName(coupon.getString("couponName"));
							model.setOperator(coupon.getInt("priceOperator"));
							model.setValue(coupon.getDouble("priceValue"));
							model.setCondition(coupon.getString("condition"));
							
							dataModel.getCoupons().add(model);
						}
					}
					
					Message message = new Message();
					message.what = MessageType.ORDER_COUPON_FINISHED;
					handler.sendMessage(message);
				} catch (JSONException e) {
					Log.e(TAG, "\u8ba2\u5355\u4f18\u60e0\u5238\u63a5\u53e3\u6570\u636e\u5f02\u5e38");
				} catch (ParseException e) {
					Log.e(TAG, "\u65f6\u95f4\u683c\u5f0f\u4e0d\u5bf9:" + e.getMessage());
				}
			}
		}
	};
	
	//加载芯豆信息
	private Runnable loadOrderBeanInfo = new Runnable() {
		// Reads the bean charge rate, order rate and total into a new OrderBean.
		public void run() {
			AuthorityInfo loginInfo = dataModel.getLoginInfo();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("device", loginInfo.getDevice());
			headers.put("token", loginInfo.getToken());

			String result = HttpUtils
					.post("https://api.lorlavik.cn/mall_v105/gateway.do?service=order_bean_qeury",
							headers, null);
			Log.d(TAG, String.valueOf(result));

			if (result != null && !"".equals(result)) {
				try {
					JSONObject json = new JSONObject(result);

					OrderBean beanInfo = dataModel.new OrderBean();
					beanInfo.setChargeRate(json.getDouble("charge_rate"));
					beanInfo.setOrderRate(json.getDouble("order_rate"));
					beanInfo.setTotal(json.getInt("total"));

					// On a JSON error the model keeps its earlier bean info. The finished message
					// is still posted for any non-empty response.
					dataModel.setBeanInfo(beanInfo);
				} catch (JSONException e) {
					Log.e(TAG, "\u8ba2\u5355\u82af\u8c46\u67e5\u8be2\u63a5\u53e3\u6570\u636e\u5f02\u5e38");
				}

				Message msg = new Message();
				msg.what = MessageType.MEMBER_BEAN_FINISHED;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Started at creation, on an image tap and after a failed submit.
	 */
	private Runnable loadValidateCodeImage = new Runnable() {
		public void run() {
			ValidateCode validateCode = HttpUtils.getValidateCode("https://api.lorlavik.cn/mall_v105/mobile/validate_code.do");
			
			if(validateCode != null) {
				// The token is stored before the image is posted, so a later submit sends the
				// token that matches the image on screen.
				dataModel.setCodeToken(validateCode.getToken());

				Message msg = new Message();
				msg.obj = validateCode.getImage();
				msg.what = MessageType.VALIDATE_CODE_FINISHED;
				handler.sendMessage(msg);
			}
		}
	};
	
	//运费计算线程
	private Runnable calcuteOrderFreightTask = new Runnable() {
		// Queries the freight for the current address area, shipping method and items. The area
		// and method are sent only when known.
		public void run() {
			AuthorityInfo loginInfo = dataModel.getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("device", loginInfo.getDevice());
			params.put("token", loginInfo.getToken());
			
			OrderAddress address = dataModel.getOrderAddress();
			if (address != null) {
				params.put("area", "" + address.getAreaId());
			}
			// A shipping method of 0 is treated as unset and left out.
			if(dataModel.getShippingMethod() != 0) {
				params.put("smethod", "" + dataModel.getShippingMethod());
			}
			
			StringBuffer itemBuff = new StringBuffer();
			for(OrderCreateItem orderItem: dataModel.getItems()) {
				// Each item becomes "productId:quantity;" with a trailing semicolon. For example,
				// products 12×2 and 15×1 give "12:2;15:1;".
				itemBuff.append(orderItem.getProductId() + ":" + orderItem.getQuantity() + ";");
			}
			params.put("item", itemBuff.toString());
			
			String result = HttpUtils.post("https://api.lorlavik.cn/mall_v105/gateway.do?service=freight_query", params, null);
			Log.d(TAG, String.valueOf(result));
			
			if(result != null && !"".equals(result)) {
				try {
					JSONObject json = new JSONObject(result);
					// Success is read from the "error" key in this response, not from "errCode".
					int error = json.getInt("error");
					if(error == 0) {
						// The freight write is made while holding the model's monitor.
						synchronized(dataModel) {
							double freight = json.getDouble("freight");
							dataModel.setFreight(freight);
						}
					}
					
				} catch (JSONException e) {
					Log.e(TAG, "\u8ba2\u5355\u8fd0\u8d39\u67e5\u8be2\u63a5\u53e3\u6570\u636e\u5f02\u5e38");
				}
				
				// Posted for any non-empty response, even when the freight was not updated, so the
				// total is redrawn with whatever value the model holds.
				Message msg = new Message();
				msg.what = MessageType.ORDER_FREIGHT_FINISHED;
				handler.sendMessage(msg);
			}
		}
	};
	
	//订单模型对象
	private OrderCreateModel dataModel;
	//订单UI界面
	private OrderCreateView uiView;
	
	public OrderCreateModel getDataModel() {
		return dataModel;
	}

	public OrderCreateView getUiView() {
		return uiView;
	}

	/**
	 * Replaces the view that the handler and click listeners draw on.
	 */
	public void setUiView(OrderCreateView uiView) {
		this.uiView = uiView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_create);
		//获取Intent数据对象
		dataModel = (OrderCreateModel)getIntent().getExtras().get("ORDER_CREATE_MODEL");
		// When the intent carries no model, an empty one is used so that the rest of onCreate can
		// run.
		if(dataModel == null) {
			Log.e(TAG, "\u672a\u8bbe\u7f6e\u5546\u54c1\u6570\u636e");
			dataModel = new OrderCreateModel();
		}
		
		//获得登录信息
		LoginStatusUtils utils = LoginStatusUtils.getInstance();
		AuthorityInfo loginInfo = utils.getLoginInfo();
		// Login info is kept in the model because each worker reads device and token from there.
		dataModel.setLoginInfo(loginInfo);
		
		//创建UI类，传入上下文参数
		uiView = new OrderCreateView(this);
		uiView.show();
		
		//绑定返回事件
		uiView.getBtnBack().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OrderCreateActivity.this.finish();
			}
		});
		//绑定配送方式选择事件
		uiView.getShippingRow().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The argument selects which chooser to show: 1 here for shipping, 2 for payment
				// below.
				uiView.showChooseDialog(1);
			}
		});
		
		//绑定支付方式选择事件
		uiView.getPaymentRow().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uiView.showChooseDialog(2);
			}
		});
		
		//绑定图片点击事件
		uiView.getValidateImage().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap loads a new image and token in its own thread.
				new Thread(loadValidateCodeImage).start();
			}
		});
		//绑定提交按钮事件
		uiView.getOrderSubmitButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Submitting needs an address, because the submit task reads its id and area id.
				if(dataModel.getOrderAddress() == null) {
					Toast.makeText(OrderCreateActivity.this, "\u8bf7\u5148\u8bbe\u7f6e\u6536\u8d27\u5730\u5740", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String validateCode = uiView.getValidateCode();
				// Only an empty code is rejected here. Any other value is checked by the server.
				if("".equals(validateCode)) {
					Toast.makeText(OrderCreateActivity.this, "\u8bf7\u5148\u8f93\u5165\u9a8c\u8bc1\u7801", Toast.LENGTH_SHORT).show();
					return;
				}
				
				dataModel.setValidateCode(validateCode);
				dataModel.setMemo(uiView.getOrderMemo());
				
				// The button stays disabled until ORDER_SUBMIT_FINISHED turns it back on, so a
				// second tap cannot start another submit in the meantime.
				uiView.getOrderSubmitButton().setEnabled(false);
				
				new Thread(orderSubmitTask).start();
			}
		});
		
		//绑定点击发票选择
		uiView.getInvoiceRow().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(OrderCreateActivity.this, OrderChooseInvoiceActivity.class);
				// An empty invoice is passed each time, so the chooser does not start from the
				// earlier choice.
				OrderInvoice data = dataModel.new OrderInvoice();
				Bundle bundle = new Bundle();
				bundle.putSerializable("invoice", data);
				
				intent.putExtras(bundle);
				startActivityForResult(intent, MessageType.ORDER_INVOICE_SELECTED);
			}
		});
		
		// All six loads run at once and finish in any order. The handler handles their messages
		// one at a time on the main thread, and freight may be queried twice: after the address
		// and after the shipping methods.
		new Thread(loadOrderAddress).start();
		new Thread(loadShippingMethod).start();
		new Thread(loadPaymentMethods).start();
		new Thread(loadOrderCoupons).start();
		new Thread(loadOrderBeanInfo).start();
		
		new Thread(loadValidateCodeImage).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each child screen reports success with its own result code: 6000 for address, 700 for
		// coupon, 600 for beans and 800 for invoice. Any other combination, including a cancel,
		// changes nothing.
		if(requestCode == MessageType.ADDRESS_SELECTED && resultCode == 6000) {
			OrderAddress address = (OrderAddress)data.getExtras().getSerializable("ORDER_ADDRESS");
			dataModel.setOrderAddress(address);
			
			Message msg = new Message();
			msg.what = MessageType.ADDRESS_SELECTED;
			handler.sendMessage(msg);
			
		 } else if (requestCode == MessageType.ORDER_COUPON_SELECTED
				&& resultCode == 700) {
			Coupon coupon = (Coupon)data.getExtras().get("coupon");
			dataModel.setOrderCoupon(coupon);
			
			Message message = new Message();
			message.what = MessageType.ORDER_COUPON_SELECTED;
			handler.sendMessage(message);
			
		} else if(requestCode == MessageType.ORDER_BEAN_SELECTED && resultCode == 600) {
			//选定芯豆数量
			int number = data.getIntExtra("number", 0);
			dataModel.setOrderBeanCount(number);
			
			Message message = new Message();
			message.what = MessageType.ORDER_BEAN_SELECTED;
			handler.sendMessage(message);
		} else if(requestCode == MessageType.ORDER_INVOICE_SELECTED && resultCode == 800) {
			//选定发票
			OrderInvoice invoice = (OrderInvoice)data.getExtras().get("invoice");
			dataModel.setOrderInvoice(invoice);
			
			Message message = new Message();
			message.what = MessageType.ORDER_INVOICE_SELECTED;
			handler.sendMessage(message);
		}
		
		// The superclass call runs after the model has been updated and the message posted.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each call starts a new thread, so overlapping calls each post their own FINISHED message.
	 */
	public void updateOrderFreight() {
		new Thread(calcuteOrderFreightTask).start();
	}
	
	/**
	 * Values 11 to 18 are message codes only. Values 5000 to 5003 are used both as
	 * startActivityForResult request codes and as handler codes, which is why onActivityResult
	 * reposts them unchanged.
	 */
	class MessageType {
		/**
		 * 默认收货物流方式查询
		 */
		public final static int SHIPPING_METHOD_FINISHED = 11;

		/**
		 * 默认付款方式查询
		 */
		public final static int PAYMENT_METHOD_FINISHED = 12;

		/**
		 * 默认收货地址查询
		 */
		public final static int ORDER_ADDRESS_FINISHED = 13;

		/*
		 * 订单可用优惠券查询
		 */
		public final static int ORDER_COUPON_FINISHED = 14;

		/**
		 * 用户芯豆查询
		 */
		public final static int MEMBER_BEAN_FINISHED = 15;
		
		/**
		 * 验证码图片加载
		 */
		public final static int VALIDATE_CODE_FINISHED = 16;
		
		/**
		 * 提交订单
		 */
		public final static int ORDER_SUBMIT_FINISHED = 17;

		/**
		 * 优惠券选择
		 */
		public final static int ORDER_COUPON_SELECTED = 5001;
		
		/**
		 * 芯豆选择
		 */
		public final static int ORDER_BEAN_SELECTED = 5002;
		
		/**
		 * 发票选择
		 */
		public final static int ORDER_INVOICE_SELECTED = 5003;
		
		/**
		 * 地址选择
		 */
		public final static int ADDRESS_SELECTED = 5000;
		
		/**
		 * 订单运费查询
		 */
		public final static int ORDER_FREIGHT_FINISHED = 18;
	}
}
