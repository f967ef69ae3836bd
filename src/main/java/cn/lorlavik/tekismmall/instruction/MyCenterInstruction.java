/*
 * Carries out account-center instructions from the URI path. An empty path broadcasts a navigation
 * action to the account tab; otherwise the first segment picks address, order or bean. Address and
 * bean open their screens for a logged-in user and the login screen otherwise. Order needs a
 * second segment: list opens the order list, and pay looks up the order through an AsyncTask and
 * opens payment only when the order is awaiting payment.
 */
package cn.lorlavik.tekismmall.instruction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.lorlavik.tekismmall.activity.AccountAddressActivity;
import cn.lorlavik.tekismmall.activity.ChoosePaymentPlatformActivity;
import cn.lorlavik.tekismmall.activity.CoreBeansActivity;
import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.OrderAllActivity;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的中心相关指令
 */
public class MyCenterInstruction extends ClientInstruction {

	private final static String TAG = MyCenterInstruction.class.getSimpleName();

	public void execute(Context context) throws InstructionException {
		String[] parts = this.getParts();
		if (parts.length == 0) {
			Intent targetIntent = new Intent("cn.lorlavik.mall.nav_action");
			targetIntent.putExtra("tab", MainActivity.NavTab.account.toString());
			context.sendBroadcast(targetIntent);
			return;
		}

		Operation operation = null;
		try {
			operation = Operation.valueOf(parts[0]);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "无效指令：" + this.getUri().toString());
		}
		// An unknown first segment is logged above and then rejected here.
		if (operation == null) {
			throw new InstructionException(this, "无效指令");
		}

		switch (operation) {
		case address:
			doAddressPart(context, parts);
			break;
		case order:
			doOrderPart(context, parts);
			break;
		case bean: // lorlavik://my/bean
			doBeanPart(context, parts);
			break;
		}

	}

	/**
	 * 处理地址的指令 lorlavik://my/address
	 * 
	 * @throws InstructionException
	 */
	private void doAddressPart(Context context, String[] parts)
			throws InstructionException {
		// Only the single segment address is accepted, so /address/x is rejected.
		if (parts.length != 1) {
			throw new InstructionException(this, "无效指令");
		}
		boolean isLogin = LoginStatusUtils.getInstance().isLogin();
		if (isLogin) {
			Intent addressActivityIntent = new Intent(context,
					AccountAddressActivity.class);
			context.startActivity(addressActivityIntent);
		} else {
			Intent loginIntent = new Intent(context, LoginActivity.class);
			context.startActivity(loginIntent);
		}

	}

	/**
	 * 处理订单相关指令
	 */
	private void doOrderPart(Context context, String[] parts)
			throws InstructionException {
		// Checked before parts[1] is read, so /order alone throws InstructionException instead of
		// an index error.
		if (parts.length < 2) {
			throw new InstructionException(this, "无效指令");
		}
		OrderOperation orderOperation = null;
		try {
			orderOperation = OrderOperation.valueOf(parts[1]);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "无效订单参数: " + parts[1]);
		}
		if (orderOperation == null) {
			throw new InstructionException(this, "无效指令");
		}

		switch (orderOperation) {
		case list:
			if (parts.length != 2) {
				throw new InstructionException(this, "无效指令");
			}
			Intent orderAllIntent = new Intent(context, OrderAllActivity.class);
			context.startActivity(orderAllIntent);
			break;
		case pay:
			// lorlavik://my/order/pay/{订单编号}
			if (parts.length != 3) {
				throw new InstructionException(this, "无效指令");
			}
			// For /order/pay/ABC the sn is ABC, taken as it is with no format check.
			String orderSn = parts[2];
			Log.d(TAG, "订单编号:" + orderSn);
			AuthorityInfo info = LoginStatusUtils.getInstance().getLoginInfo();
			// Login is judged here by a null token and not by isLogin.
			if (info.getToken() == null) {
				Intent loginIntent = new Intent(context, LoginActivity.class);
				context.startActivity(loginIntent);
			} else {
				OrderDetailQueryTask task = new OrderDetailQueryTask(context,
						info, orderSn);
				task.execute();
			}
			break;
		}
	}

	/**
	 * 处理芯豆相关指令
	 */
	private void doBeanPart(Context context, String[] parts)
			throws InstructionException {
		// Like address, bean takes no further segments.
		if (parts.length != 1) {
			throw new InstructionException(this, "无效芯豆指令");
		}
		boolean isLogin = LoginStatusUtils.getInstance().isLogin();
		if (isLogin) {
			Intent beanIntent = new Intent(context, CoreBeansActivity.class);
			context.startActivity(beanIntent);
		} else {
			Intent loginIntent = new Intent(context, LoginActivity.class);
			context.startActivity(loginIntent);
		}
	}

	enum Operation {
		address, order, bean
	}

	/**
	 * Second-segment actions under order, matched by exact name.
	 */
	enum OrderOperation {
		list, pay
	}

	/**
	 * Runs the order detail lookup off the UI thread; context must be an Activity because the
	 * loading dialog calls cast it.
	 */
	class OrderDetailQueryTask extends AsyncTask<Void, Void, JSONObject> {
		private Context context;
		private AuthorityInfo info;
		private String sn;


		public OrderDetailQueryTask(Context context, AuthorityInfo info,
				String sn) {
			this.info = info;
			this.sn = sn;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the request, and hidden first thing in onPostExecute.
			ViewUtils.showLoadingDlg((Activity)context, true);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put("device", info.getDevice());
			reqParams.put("token", info.getToken());
			reqParams.put("sn", sn);
			// Stays null on an empty body or unparsable JSON, which onPostExecute treats as
			// nothing to show.
			JSONObject result = null;
			String str = HttpUtils
					.post("https://api.shop.example/mall_v105/gateway.do?service=order_detail",
							reqParams, null);
			if (str != null && !"".equals(str)) {
				try {
					result = new JSONObject(str);
				} catch (JSONException e) {
					Log.e(TAG, "订单详情接口数据异常");
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			ViewUtils.showLoadingDlg((Activity)context, false);
			if (result != null) {
				// A missing or mistyped field throws JSONException, which ends handling with no
				// message to the user.
				try {
					int errCode = result.getInt("errCode");
					if (errCode == 0) {
						JSONObject order = result.getJSONObject("order");
						int status = order.getInt("status");
						// Only status 1 leads to payment; any other status shows a toast.
						if (status == 1) {// 待付款状态
							Intent paymentIntent = new Intent(context,
									ChoosePaymentPlatformActivity.class);
							// errCode is always 0 at this point.
							paymentIntent.putExtra("errCode", errCode);
							Bundle paymentBundle = new Bundle();
							// The sn and the formatted amount come from the response, under the
							// keys orderSn and totleprice in the data bundle.
							paymentBundle.putString("orderSn",
									order.getString("sn"));
							paymentBundle.putString("totleprice", ViewUtils
									.formatCurrency(order.getDouble("amount")));
							paymentIntent.putExtra("data", paymentBundle);
							context.startActivity(paymentIntent);
						} else {
							Toast.makeText(context, "该订单不具备支付条件",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, "无效订单编号", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
				}
			}
			super.onPostExecute(result);
		}
	}
}
