/*
 * Carries out cart instructions taken from the path segments of an instruction URI. An empty path
 * only broadcasts a navigation action to the cart tab. Otherwise the first segment picks add,
 * update or delete, the second is the product id and the third is the quantity. After validation,
 * a logged-in user gets a background thread that posts to the mall gateway, and a logged-out user
 * is sent to the login screen. Worker threads report through broadcasts on the application
 * context: success switches to the cart tab, and a nonzero errCode shows a short message.
 */
package cn.lorlavik.tekismmall.instruction;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作购物车指令
 */
public class CartInstruction extends ClientInstruction {

	private final static String TAG = CartInstruction.class.getSimpleName();
	/**
	 * Set by initOperation from the first segment; stays null when there is only one segment or
	 * when the name matches no constant.
	 */
	private Operation operation;

	public void execute(Context context) throws InstructionException {
		String[] parts = getParts();
		if (parts.length == 0) {
			Intent targetIntent = new Intent("cn.lorlavik.mall.nav_action");
			targetIntent.putExtra("tab", MainActivity.NavTab.cart.toString());
			context.sendBroadcast(targetIntent);
			return;
		}

		initOperation();
		// The operation is checked before the length, so a path of just /add, or of /foo/12, fails
		// here with the URI in the message.
		if (operation == null) {
			throw new InstructionException(this, "非法购物车指令:"
					+ getUri().toString());
		}
		if (parts.length < 2) {
			throw new InstructionException(this, "无效购物车指令");
		}
		if (parts.length > 3) {
			throw new InstructionException(this, "无效购物车指令");
		}
		// The product id must parse as a long: for /add/12/3 it is 12, while /add/abc/3 fails here
		// and the message names abc.
		long product = 0;
		try {
			product = Long.valueOf(parts[1]);
		} catch (NumberFormatException e) {
			throw new InstructionException(this, "购物车指令参数异常, 无效商品参数:"
					+ parts[1]);
		}

		switch (operation) {
		case add:
			if (parts.length != 3) {
				throw new InstructionException(this, "无效购物车指令");
			}
			int quantity = 0;
			try {
				quantity = Integer.valueOf(parts[2]);
				addItem(context, product, quantity);
			} catch (NumberFormatException e) {
				throw new InstructionException(this, "购物车指令执行异常，无效商品数量:"
						+ parts[2]);
			}
			break;
		case update:
			if (parts.length != 3) {
				throw new InstructionException(this, "无效购物车指令");
			}
			quantity = 0;
			try {
				quantity = Integer.valueOf(parts[2]);
				updateItem(context, product, quantity);
			} catch (NumberFormatException e) {
				throw new InstructionException(this, "购物车指令执行异常，无效商品数量:"
						+ parts[2]);
			}
			break;
		case delete:
			if (parts.length != 2) {
				throw new InstructionException(this, "无效购物车指令");
			}
			// Delete is an update to quantity 0, which updateItem accepts and addItem would
			// refuse.
			updateItem(context, product, 0);
			break;
		}
	}

	private void initOperation() {
		String[] parts = getParts();
		if (parts.length > 1) {
			try {
				operation = Operation.valueOf(parts[0]);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "非法购物车操作:" + parts[0]);
			}
		}
	}

	private void addItem(Context context, long product, int quantity)
			throws InstructionException {
		// Both values must be positive, so quantity 0 is refused here.
		if (product <= 0 || quantity <= 0) {
			throw new InstructionException(this, "无效指令参数");
		}
		boolean isLogin = LoginStatusUtils.getInstance().isLogin();
		if (isLogin) {
			CartThread cartThread = new CartAddThread(product, quantity);
			cartThread.start();
		} else {
			startLogin(context);
		}
	}

	private void updateItem(Context context, long product, int quantity)
			throws InstructionException {
		// Quantity may be 0 here so that delete can reuse this path; the product must still be
		// positive.
		if (product <= 0 || quantity < 0) {
			throw new InstructionException(this, "无效指令参数");
		}
		boolean isLogin = LoginStatusUtils.getInstance().isLogin();
		if (isLogin) {
			CartThread cartThread = new CartUpdateThread(product, quantity);
			cartThread.start();
		} else {
			startLogin(context);
		}
	}

	private void startLogin(Context context) {
		Intent loginIntent = new Intent(context, LoginActivity.class);
		context.startActivity(loginIntent);
	}

	/**
	 * Sends the text as a broadcast instead of showing it directly, so the worker threads can call
	 * it.
	 */
	private void showShortMessage(String shortMessage) {
		Intent msgIntent = new Intent("cn.lorlavik.mall.message_show");
		msgIntent.putExtra("message", shortMessage);
		MallApplication.getAppContext().sendBroadcast(msgIntent);
	}

	/**
	 * Matched by exact, case-sensitive constant name through valueOf.
	 */
	private enum Operation {
		add, update, delete
	}

	/**
	 * An inner class, so subclasses can read the outer instruction's URI and use its message
	 * helper; product and quantity are fixed at construction.
	 */
	class CartThread extends Thread {
		private long product;
		private int quantity;

		public CartThread(long product, int quantity) {
			this.product = product;
			this.quantity = quantity;
		}

		public long getProduct() {
			return product;
		}

		public int getQuantity() {
			return quantity;
		}
	}

	class CartUpdateThread extends CartThread {

		public CartUpdateThread(long product, int quantity) {
			super(product, quantity);
		}

		@Override
		public void run() {
			// First finds the cart line for this product through the cart_query service, since
			// cart_update takes the line's itemId and not the product id.
			AuthorityInfo info = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("device", info.getDevice());
			params.put("token", info.getToken());
			JSONObject jsonObj = HttpUtils.post(
					"https://api.shop.example/mall_v105/gateway.do?service=cart_query",
					params);
			// Stays 0 on a null response, a nonzero errCode, a JSON error or no matching proId;
			// any of these leads to the add branch below.
			long item = 0l;
			if (jsonObj != null) {
				try {
					int errCode = jsonObj.getInt("errCode");
					if (errCode == 0) {
						JSONObject dataObj = jsonObj.getJSONObject("cart");
						JSONArray items = dataObj.getJSONArray("items");
						if (items != null && items.length() > 0) {
							int length = items.length();
							for (int i = 0; i < length; i++) {
								JSONObject itemObj = items.getJSONObject(i);
								if (itemObj.getLong("proId") == getProduct()) {
									item = itemObj.getLong("itemId");
									break;
								}
							}
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "购物车查询接口数据异常");
				}
			}
			if (item > 0) {
				// The map is reused, so it is cleared before the update request is built.
				params.clear();
				params.put("device", info.getDevice());
				params.put("token", info.getToken());
				params.put("id", String.valueOf(item));
				params.put("count", String.valueOf(getQuantity()));
				jsonObj = HttpUtils.post(
						"https://api.shop.example/mall_v105/gateway.do?service=cart_update",
						params);
				if (jsonObj != null) {
					try {
						int errCode = jsonObj.getInt("errCode");
						if (errCode == 0) {
							Log.d(TAG, "指令指令成功:" + getUri().toString());
							Intent targetIntent = new Intent(
									"cn.lorlavik.mall.nav_action");
							targetIntent.putExtra("tab",
									MainActivity.NavTab.cart.toString());
							MallApplication.getAppContext().sendBroadcast(
									targetIntent);
						} else {
							showShortMessage("指令执行失败");
						}
					} catch (JSONException e) {
						Log.d(TAG, "指令执行失败");
					}
				}
			} else {
				// When there is no existing line, the same product and quantity go to the add
				// service instead.
				CartAddThread addThread = new CartAddThread(getProduct(),
						getQuantity());
				addThread.start();
			}
		}

	}

	class CartAddThread extends CartThread {

		public CartAddThread(long product, int quantity) {
			super(product, quantity);
		}

		@Override
		public void run() {
			AuthorityInfo info = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("device", info.getDevice());
			params.put("token", info.getToken());
			params.put("productId", String.valueOf(getProduct()));
			params.put("quantity", String.valueOf(getQuantity()));

			// This post overload returns the raw body string, which is parsed here; a null or
			// empty body ends the thread with no report.
			String str = HttpUtils
					.post("https://api.shop.example/mall_v105/gateway.do?service=cart_add",
							params, null);
			if (str != null && !"".equals(str)) {
				try {
					JSONObject jsonObj = new JSONObject(str);
					int errCode = jsonObj.getInt("errCode");
					if (errCode == 0) {
						Log.i(TAG, "指令执行成功:" + getUri().toString());
						Intent targetIntent = new Intent(
								"cn.lorlavik.mall.nav_action");
						targetIntent.putExtra("tab",
								MainActivity.NavTab.cart.toString());
						MallApplication.getAppContext().sendBroadcast(
								targetIntent);
					} else {
						showShortMessage("指令执行失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "购物车添加接口数据异常");
				}
			}
		}
	}

}
