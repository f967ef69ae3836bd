/*
 * Lets the user pay an order that already exists through UnionPay, WeChat Pay or Alipay. onCreate
 * reads the order number and the total from the launching Intent and gives each platform its own
 * click listener. Each listener starts a worker thread that posts the token and device from the
 * "SP" preferences, plus the order number, to a gateway service, then passes the server's reply to
 * that platform's SDK. The UnionPay reply returns to the main thread through handler, and the
 * SDK's outcome arrives in onActivityResult. That method and the Alipay worker both open
 * TransactionResultActivity with result 0 for success, 1 for failure and 2 for cancel. All three
 * workers read the orderSn field set in onCreate.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AlipayResult;
import cn.lorlavik.tekismmall.common.UnionPayServiceMode;
import cn.lorlavik.tekismmall.fragment.AlertDialogFragment;
import cn.lorlavik.tekismmall.fragment.WarnDialogFragment;
import cn.lorlavik.tekismmall.util.HttpUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付项
 */
public class ChoosePaymentPlatformActivity extends Activity {

	private static final String TAG = ChoosePaymentPlatformActivity.class
			.getSimpleName();
	private LinearLayout iv_unionpay;// 银联支付按钮
	private LinearLayout wepay;// 微信支付按钮

	private LinearLayout ll_alipay;// 支付宝支付按钮

	/**
	 * Set in onCreate only when errCode is 0, otherwise it stays null; every worker sends this
	 * value as its sn parameter.
	 */
	private String orderSn;// 订单orderSn

	private ImageView iv_back;// 返回按钮

	private LinearLayout ll_payment;// 支付平台
	/**
	 * Shown when the UnionPay or WeChat button is pressed, and hidden again by the handler that
	 * receives that worker's reply.
	 */
	private View progress;// 进度条

	private TextView tv_sn;// 订单号
	private TextView price;// 总金额

	// 微信支付工具类
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_payment_platform);

		this.tv_sn = (TextView) this.findViewById(R.id.tv_sn);
		this.price = (TextView) this.findViewById(R.id.tv_price_cp);
		this.ll_payment = (LinearLayout) this.findViewById(R.id.ll_payment);

		Intent intent = getIntent();// 获取传过来的数据
		// A missing errCode extra defaults to 10, so an Intent without it takes the else branch
		// and hides the platform list.
		int errCode = intent.getIntExtra("errCode", 10);
		if (errCode == 0) {// 如果能到这个页面，说明订单已经生成
			Bundle bundle = intent.getBundleExtra("data");
			orderSn = bundle.getString("orderSn");
			tv_sn.setText(orderSn);
			// The pattern always shows two decimals, so a totleprice string of "12.5" displays as
			// 12.50 and "3" as 3.00; a null or non-numeric string makes Double.parseDouble throw
			// here.
			DecimalFormat df = new DecimalFormat("######0.00");
			price.setText(""
					+ df.format(Double.parseDouble(bundle
							.getString("totleprice"))));
		} else {// 否则隐藏支付平台界面
			ll_payment.setVisibility(View.GONE);
		}

		this.iv_back = (ImageView) this.findViewById(R.id.iv_back);
		this.progress = this.findViewById(R.id.layput_progress_cpp);

		// 微信支付
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

		this.wepay = (LinearLayout) this.findViewById(R.id.wepay);
		wepay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks the installed packages first, so a phone without WeChat gets an info
				// dialog and no request is sent.
				boolean result = isWeixinAvilible(ChoosePaymentPlatformActivity.this);
				if (result == false) {// 如果弹出框，提示手机微信未安装
					AlertDialogFragment.showInfoDailog("请先安装手机微信!",
							getFragmentManager(), null);
				} else {
					progress.setVisibility(View.VISIBLE);
					// The button stays disabled until mHandle receives the worker's message, so
					// repeated taps do not start parallel requests.
					wepay.setEnabled(false);
					new Thread(wepayOrderThread).start();
				}
			}
		});

		this.iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 银联支付
		this.iv_unionpay = (LinearLayout) this.findViewById(R.id.iv_unionpay);
		this.iv_unionpay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				// Re-enabled when handler processes UNION_PAY_READY, whatever the server replied.
				iv_unionpay.setEnabled(false);

				// 开启线程生整理订单同步信息,然后再进行支付平台的选择和支付
				new Thread(unionOrderReadyThread).start();
			}
		});

		// 支付宝
		this.ll_alipay = (LinearLayout) this.findViewById(R.id.alipay);
		ll_alipay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 支付宝
				new Thread(alipayAppPayRunnable).start();
			}
		});

	}

	// 当返回的结果为orderSn，需要根据订单号，选择银联支付平台
	private Runnable unionOrderReadyThread = new Runnable() {

		@Override
		public void run() {
			SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
			// 响应返回数据error,
			int error = 2;
			String json;
			// 组装请求参数。
			Map<String, String> data = new HashMap<String, String>();
			data.put("token", sp.getString("token", null));
			data.put("device", sp.getString("device", null));
			data.put("sn", orderSn);

			json = HttpUtils
					.post("https://api.mall.example/mall_v105/gateway.do?service=order_union_pay", data,
							null);

			// handler was created on the main thread, so the message is handled there and may
			// touch the views.
			Message m = handler
					.obtainMessage(MessageType.UNION_PAY_READY);

			if (json != null && !"".equals(json)) {
				JSONObject jobj = null;
				try {
					jobj = new JSONObject(json);
					error = jobj.getInt("error");
					// An error of 0 with no osn key throws inside this block, so the catch turns
					// it into -1 and obj stays null.
					if (error == 0) {// 返回参数正确
						// 返回银联用于支付的orderSn
						m.obj = jobj.getString("osn");
					}
				} catch (Exception e) {
					error = -1;// 表示服务器错误
				}
			}

			m.arg1 = error;
			handler.sendMessage(m);

		}
	};

    // 当返回的结果可能为orderSn，需要根据订单号，选择微信支付平台
	private Runnable wepayOrderThread = new Runnable() {

		@Override
		public void run() {
			// This gives the worker thread its own message queue. The Looper.loop call at the end
			// handles what is already queued on it, then ends the thread.
			Looper.prepare();

			SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
			String json;

			Map<String, String> data = new HashMap<String, String>();
			data.put("token", sp.getString("token", null));
			data.put("device", sp.getString("device", null));
			data.put("sn", orderSn);

			json = HttpUtils
					.post("https://api.mall.example/mall_v105/gateway.do?service=order_wx_pay", data,
							null);

			// Defaults to 2 for an empty reply and is set to -1 on a parse failure.
			int result = 2;
			if (json != null && json.trim().length() > 0) {
				try {
					JSONObject object = new JSONObject(json);
					result = object.getInt("error");
					if (result == 0) {// 成功
						api.registerApp(object.getString("appid"));
						// 创建微信支付请求对象
						PayReq req = new PayReq();
						// The server supplies every PayReq field except packageValue, which is the
						// fixed Sign=WXPay string.
						req.appId = object.getString("appid");
						req.partnerId = object.getString("partnerid");
						req.prepayId = object.getString("prepayid");
						req.nonceStr = object.getString("noncestr");
						req.timeStamp = object.getString("timestamp");
						req.packageValue = "Sign=WXPay";
						req.sign = object.getString("sign");
						// 发起微信支付请求
						api.sendReq(req);
					}
				} catch (Exception e) {
					result = -1;
				}
			}
			// Sent on every path, success or not, because this message alone re-enables wepay and
			// hides the progress view.
			mHandle.sendMessage(mHandle.obtainMessage(result));// 发送消息
			
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	};

	/**
	 * Holds the what codes for handler, whose switch acts only on these values.
	 */
	private class MessageType {
		static final int UNION_PAY_READY = 1;// 获取到订单后准备银联支付
	}

	// 选择支付平台后的回调
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// UnionPay returns its outcome as the pay_result extra; with no data Intent there is
		// nothing to report, so no result screen opens.
		if (data == null) {
			return;
		}

		// Any pay_result other than the three known strings keeps -1, and that value is passed
		// unchanged to TransactionResultActivity.
		int result = -1;
		String str = data.getExtras().getString("pay_result");
		if (str.equalsIgnoreCase("success")) {// 支付成功
			result = 0;
		} else if (str.equalsIgnoreCase("fail")) {// 支付失败
			result = 1;
		} else if (str.equalsIgnoreCase("cancel")) {
			result = 2;// 取消支付
		}
		iv_unionpay.setEnabled(true);

		Intent intent = new Intent(this, TransactionResultActivity.class);
		intent.putExtra("result", result);
		intent.putExtra("orderSn", orderSn);

		startActivity(intent);
	}

	private	Handler handler = new Handler() {

		// 回传数据的方法
		public void handleMessage(Message msg) {

			switch (msg.what) {
            // 当订单同步完毕
			case MessageType.UNION_PAY_READY:
				// Runs for every outcome of the worker, so the progress view and button are reset
				// before deciding whether to pay.
				progress.setVisibility(View.INVISIBLE);
				iv_unionpay.setEnabled(true);

				String str = (String) msg.obj;

				// Both checks are needed: arg1 is 0 only when the server returned error 0, and obj
				// is set only when osn could be read.
				if (msg.arg1 == 0 && str != null) {

					// 转换首选Locale语言环境
					Locale.setDefault(Locale.CHINESE);
					// 检测是否存在控件，有控件直接只需进行支付
					// 否则需要获取用户的授权确认，安装控件
					if (!UPPayAssistEx.checkInstalled(ChoosePaymentPlatformActivity.this)) {
						// Without the plugin, installation starts only after the dialog's OK, and
						// no payment starts during this message.
						WarnDialogFragment.newInstance("完成购买需要安装或者更新银联支付控件，确定要继续?",
								new WarnDialogFragment.OnOkListener() {
							@Override
							public void onOk() {
								UPPayAssistEx.installUPPayPlugin(ChoosePaymentPlatformActivity.this);
							}
						}).show(getFragmentManager(), "WARN_DIALOG_FRAGMENT");
					} else {
						// 调用银联支付控件，传入从商户服务器请求的tn码
						UPPayAssistEx.startPay(ChoosePaymentPlatformActivity.this, null,
								null, str, UnionPayServiceMode.ONLINE.mode());
					}

				} else {
					AlertDialogFragment.showInfoDailog("网络连接失败, 请重试!",
									getFragmentManager(), null);
				}
				break;
			}
		};
	};

	/** 检测是否有微信 */
	public static boolean isWeixinAvilible(Context context) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		// Scans every installed package and returns true at the first one named com.tencent.mm; a
		// null list or no match returns false.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}

	// 微信支付请求完成后的回调
	private Handler mHandle = new Handler() {

		// msg.what carries the worker's result code but is never read; the handler only resets the
		// progress view and the WeChat button.
		public void handleMessage(Message msg) {
			progress.setVisibility(View.INVISIBLE);
			wepay.setEnabled(true);
		}
	};
	
	// 从服务器获取已签名的订单信息后调起支付宝支付
	private Runnable alipayAppPayRunnable = new Runnable() {
		@Override
		public void run() {
			// 支付宝请求的订单
			SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);

			Map<String, String> data = new HashMap<String, String>();
			data.put("device", sp.getString("device", null));
			data.put("token", sp.getString("token", null));
			// 此sn为订单sn
			data.put("sn", orderSn);

			String connect = "https://api.mall.example/mall_v105/gateway.do?service=order_alipay_pay";
			String json = HttpUtils.post(connect, data, null);

			String orderString = null;
			boolean orderKey = false;

			// A null or empty response takes the error-log branch. A non-zero error leaves
			// orderString null, so no payment starts.
			if (json != null && !"".equals(json)) {
				Log.d(TAG, json);
				try {
					JSONObject jsonObject = new JSONObject(json);
					// orderKey is true only for an error of 0, and only then is the parameter
					// object read; a missing field throws JSONException and leaves orderString
					// null.
					orderKey = jsonObject.getInt("error") == 0;

					if (orderKey) {
						// 获取支付宝提供跳转支付宝的参数部分
						JSONObject object = jsonObject.getJSONObject("parameter");

						// 连接订单地址中的key
						Map<String, String> map = new HashMap<String, String>();
						map.put("sign", object.getString("sign"));
						map.put("body", object.getString("body"));
						map.put("_input_charset",
								object.getString("_input_charset"));
						map.put("total_fee", object.getString("total_fee"));
						map.put("subject", object.getString("subject"));
						map.put("sign_type", object.getString("sign_type"));
						map.put("notify_url", object.getString("notify_url"));
						map.put("service", object.getString("service"));
						map.put("seller_id", object.getString("seller_id"));
						map.put("partner", object.getString("partner"));
						map.put("out_trade_no",
								object.getString("out_trade_no"));
						map.put("payment_type",
								object.getString("payment_type"));
						map.put("it_b_pay", object.getString("it_b_pay"));
						// 把多个字符串组装成订单地址
						orderString = HttpUtils.createLinkString(map);
						Log.d(TAG, orderString);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 调用支付宝支付框架
				if (orderString != null) {
					PayTask alipay = new PayTask(ChoosePaymentPlatformActivity.this);
					// 调用支付接口
					String res = alipay.pay(orderString, true);
					Log.d(TAG, res);

					// 处理返回数据
					AlipayResult resultInfo = new AlipayResult(res);
					
					
					// Maps the status to the codes onActivityResult also uses: 9000 gives 0, 6001
					// gives 2, and 4000 or any other status gives 1.
					int result = 1;
					if ("9000".equals(resultInfo.getStatus())) {// 订单支付成功
						result = 0;
					} else if ("4000".equals(resultInfo.getStatus())) {// 系统异常
						result = 1;
					} else if ("6001".equals(resultInfo.getStatus())) {// 取消支付
						result = 2;
					} else {// 其他情况
						result = 1;
					}
					
					// 跳转到交易结果页面
						Intent tranActi = new Intent(
								ChoosePaymentPlatformActivity.this,
								TransactionResultActivity.class);
						tranActi.putExtra("result", result);
						tranActi.putExtra("orderSn", orderSn);
						startActivity(tranActi);

				}
			} else {
				Log.e(TAG, "支付宝接口异常");
			}
		}
	};

}
