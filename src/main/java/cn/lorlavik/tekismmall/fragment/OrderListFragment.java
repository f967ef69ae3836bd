/*
 * Lists the user's orders for one status, given to newInstance, loading pages of five from the
 * gateway as the user scrolls. Loader, cancel and receipt threads post their HTTP results to a
 * handler, which runs the list updates. Each load takes a sequence number from loads, and only the
 * reply carrying the latest number is applied, so replies from overtaken loads are dropped.
 * Adapter callbacks open the payment, comment or shipping screens, or ask for a reason or
 * confirmation before starting a cancel or receipt thread. A successful cancel or receipt reloads
 * the list from page 1.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.AccountCommentActivity;
import cn.lorlavik.tekismmall.activity.AccountLookShippingActivity;
import cn.lorlavik.tekismmall.activity.ChoosePaymentPlatformActivity;
import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.adapter.OrderListViewAdapter;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.OrderItem;
import cn.lorlavik.tekismmall.model.OrderModel;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshBase;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListFragment extends Fragment implements OrderListViewAdapter.OnOrderOperationListener {
	private static final String TAG = OrderListFragment.class.getSimpleName();
	/**
	 * Sent as pageSize with every list request.
	 */
	private static final int PAGE_SIZE = 5;

	/** 订单列表 */
	private PullToRefreshListView lvOrders;

	/** 界面元素 */
	private View emptyView;

	/** 订单列表适配器 */
	private OrderListViewAdapter adapter;

	/** 数据列表 */
	private List<OrderModel> orderList = new LinkedList<OrderModel>();

	/** 订单状态 */
	private int orderStatus = 0;

	/** 页号 */
	private int page = 1;

	/** 已开始的加载次数, 只显示最近一次加载的结果 */
	private int loads = 0;

	/** 最近一次加载尚未返回 */
	private boolean loading = false;

	/** 消息处理句柄 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the fragment has left its activity are ignored, since
			// every branch below needs the activity or its views.
			if (OrderListFragment.this.getActivity() == null) {
				return;
			}

			// A reply to an earlier load, overtaken by a refresh or a reload, is dropped.
			if (msg.what == MessageType.ORDER_LIST_LOADED && msg.arg2 == loads) {
				// loading clears only for the reply to the latest load, which lets the last-item
				// listener request the next page again.
				loading = false;
				// Stops the pull-to-refresh spinner when this reply ends a refresh.
				if (lvOrders.getState() == PullToRefreshBase.State.REFRESHING) {
					lvOrders.onRefreshComplete();
				}

				// arg1 is the server's errCode, or -1 when nothing usable came back; only 0
				// changes the list, and a failed page leaves the shown orders as they were.
				if (msg.arg1 == 0) {
					List<OrderModel> list = (List<OrderModel>) msg.obj;
					if (list != null && !list.isEmpty()) {
						orderList.addAll(list);
					}

					ListView lv = lvOrders.getRefreshableView();
					// The adapter is created on the first successful reply and only notified after
					// that, so it keeps working on the same orderList.
					if (adapter == null) {
						adapter = new OrderListViewAdapter(getActivity(),
								orderList);
						adapter.setOnOrderOperationListener(OrderListFragment.this);
						lv.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}

					// After a successful load with no orders at all, the empty view replaces the
					// list.
					if (orderList.isEmpty()) {
						emptyView.setVisibility(View.VISIBLE);
						lvOrders.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						lvOrders.setVisibility(View.VISIBLE);
					}
				}
			}

			// A successful cancel (its errCode in arg1) or receipt (errCode 0 as the type) loads the
			// list again from page 1, as a pull to refresh does.
			if ((msg.what == MessageType.ORDER_CANCELED && msg.arg1 == 0) || msg.what == 0) {
				// Clearing and resetting to page 1 before the reload keeps pages from being
				// appended to stale rows; the new load takes a higher sequence number, so any page
				// reply still pending is dropped.
				orderList.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				page = 1;
				new OrderListLoaderThread(page).start();
			}

			// A receipt reply whose errCode is 1211 arrives with that value as the message type
			// and opens the login screen.
			if (msg.what == 1211) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * 创建Fragment实例
	 * 
	 * @param status
	 *            订单状态
	 * @return Fragment实例
	 */
	public static OrderListFragment newInstance(int status) {
		// The status travels in the arguments and is read in onActivityCreated; without arguments
		// it stays 0.
		OrderListFragment f = new OrderListFragment();

		Bundle args = new Bundle();
		args.putInt("status", status);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_list, null);

		lvOrders = (PullToRefreshListView) view.findViewById(R.id.lv_orders);
		emptyView = view.findViewById(R.id.ll_empty);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			orderStatus = bundle.getInt("status", 0);
		}

		// A pull to refresh empties the list and starts again at page 1.
		lvOrders.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				orderList.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				page = 1;
				new OrderListLoaderThread(page).start();
			}
		});

		lvOrders
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Each time the last row becomes visible the next page is requested, even
						// if the previous page was short or empty, once the last load has returned.
						if (loading) {
							return;
						}
						// For example, after page 1 has loaded, reaching the last row sends
						// pageNumber 2; a second trigger while that load is out is ignored.
						page++;
						new OrderListLoaderThread(page).start();
					}
				});

		orderList.clear();
		
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// The first load always asks for page 1, which matches the page field's starting value.
		new OrderListLoaderThread(1).start();
	}

	@Override
	public void onOrderCanceled(OrderModel order) {
		if (getActivity() == null)
			return;

		final String sn = order.getSn();

		// The cancel thread starts only after a reason is chosen and OK is pressed; Cancel in the
		// reason dialog leaves the order untouched.
		OrderCancelReasonFragment dailog = new OrderCancelReasonFragment();
		dailog.setOnChoosedListener(new OrderCancelReasonFragment.OnChoosedListener() {
			@Override
			public void onChoosed(String reason) {
				new OrderCancelThread(sn, reason).start();
			}
		});
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		dailog.show(ft, OrderCancelReasonFragment.dailgTag);
	}

	@Override
	public void onOrderPay(OrderModel order) {
		if (getActivity() == null)
			return;

		Intent intent = new Intent(getActivity(),
				ChoosePaymentPlatformActivity.class);

		Bundle data = new Bundle();
		// The payment screen receives the order number and the amount formatted by
		// ViewUtils.formatCurrency, inside a bundle under the data extra.
		data.putString("orderSn", order.getSn());
		data.putString("totleprice", ViewUtils.formatCurrency(order.getAmount()));

		intent.putExtra("data", data);
		intent.putExtra("errCode", 0);

		startActivity(intent);
	}

	@Override
	public void onOrderCommented(OrderModel order) {
		if (getActivity() == null)
			return;

		Intent intent = new Intent(getActivity(), AccountCommentActivity.class);
		intent.putExtra("sn", order.getSn());
		startActivity(intent);
	}

	@Override
	public void onOrderRecieved(final OrderModel order) {
		if (getActivity() == null)
			return;

		// The receipt request is sent only after the user accepts the confirmation dialog.
		WarnDialogFragment dialog = WarnDialogFragment.newInstance(
				"确定要确认收货吗?", new WarnDialogFragment.OnOkListener() {
					@Override
					public void onOk() {
						new OrderRecieveThread(order.getSn()).start();
					}
				});

		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		dialog.show(ft, "WARN_DIALOG_FRAGMENT");
	}

	@Override
	public void onShippingQuery(OrderModel order) {
		if (getActivity() == null)
			return;

		Intent intent = new Intent(getActivity(),
				AccountLookShippingActivity.class);
		intent.putExtra("sn", order.getSn());

		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		if(adapter != null) {
			// Detaching the listener keeps the adapter from calling back into a destroyed
			// fragment.
			adapter.setOnOrderOperationListener(null); 
			adapter = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * 订单列表加载线程
	 * 
	 */
	private class OrderListLoaderThread extends Thread {
		private int page;

		/**
		 * The number of this load, sent back in arg2 so the handler can tell whether a newer load
		 * has started since.
		 */
		private int seq;

		public OrderListLoaderThread(int page) {
			this.page = page;
			// Loads are started on the main thread, so the count needs no lock.
			seq = ++loads;
			// The constructor runs on the caller's thread, so loading is already set when start
			// returns and a second scroll trigger is blocked at once.
			loading = true;
		}

		@Override
		public void run() {
			AuthorityInfo authorityInfo = LoginStatusUtils.getInstance()
					.getLoginInfo();
			String server = "https://api.mall.example/mall_v105/gateway.do?service=order_list";

			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("token", authorityInfo.getToken());
			pairs.put("device", authorityInfo.getDevice());
			pairs.put("pageNumber", String.valueOf(page));
			pairs.put("pageSize", String.valueOf(PAGE_SIZE));
			pairs.put("status", String.valueOf(orderStatus));

			// When the post returns no JSON, the message carries -1 and no orders.
			JSONObject jsonObject = HttpUtils.post(server, pairs);
			// A null reply is reported as arg1 -1 with this load's number, so the handler clears
			// loading without changing the list.
			if (jsonObject != null) {
				Log.d(TAG, jsonObject.toString());

				Message msg = handler
						.obtainMessage(MessageType.ORDER_LIST_LOADED);
				int errCode = 0;
				try {
					// A nonzero errCode skips parsing; the message then carries that code in arg1
					// and no orders.
					errCode = (Integer) jsonObject.get("errCode");
					if (errCode == 0) {
						// The orders are read from the array under the key oders.
						JSONArray jsonOrderList = jsonObject
								.getJSONArray("oders");
						List<OrderModel> orderList = new LinkedList<OrderModel>();

						for (int j = 0; j < jsonOrderList.length(); j++) {
							JSONObject jo = jsonOrderList.getJSONObject(j);

							OrderModel model = new OrderModel();
							model.setId(jo.getLong("id"));
							model.setAmount(jo.getDouble("amountPaid"));
							model.setSn(jo.getString("sn"));
							model.setType(jo.getInt("type"));
							model.setStatus(jo.getInt("orderStatus"));
							model.setFreight(jo.getDouble("freight"));

							// Items are read only when itemsCount is positive; otherwise the order
							// keeps the item list it was created with.
							if (jo.getInt("itemsCount") > 0) {
								JSONArray jsonOrderItems = (JSONArray) jo.get("items");
								
								for (int i = 0; i < jsonOrderItems.length(); i++) {
									JSONObject joItem = jsonOrderItems
											.getJSONObject(i);

									OrderItem item = new OrderItem();
									item.setId(joItem.getLong("id"));
									// An item without productId gets product id 0 and no product
									// sn.
									if(joItem.has("productId")) {
										item.setProductId(joItem.getLong("productId"));
										item.setProductSn(joItem.getString("sn"));
									} else {
										item.setProductId(0L);
									}
									item.setFullName(joItem.getString("fullName"));
									item.setSpecs(joItem.getString("specification"));
									item.setPrice(joItem.getDouble("price"));
									item.setQuantity(joItem.getInt("quantity"));
									item.setThumbnail(joItem.getString("thumbnail"));
									item.setCommented(joItem.getBoolean("isCommented"));
									
									model.getItems().add(item);
								}
							}
							
							orderList.add(model);
						}

						msg.obj = orderList;
					}
				} catch (JSONException e) {
					msg.arg1 = -1;
				}

				msg.arg1 = errCode;
				// arg2 ties this reply to its load; see the check in handleMessage.
				msg.arg2 = seq;

				handler.sendMessage(msg);
			} else {
				// The three-argument obtainMessage sets arg1 to -1 and arg2 to this load's number.
				handler.sendMessage(handler.obtainMessage(MessageType.ORDER_LIST_LOADED, -1, seq));
			}
		}
	}

	/**
	 * 订单标记为确认收货
	 * 
	 */
	private class OrderRecieveThread extends Thread {
		private String sn;

		public OrderRecieveThread(String sn) {
			this.sn = sn;
		}

		@Override
		public void run() {
			AuthorityInfo info = LoginStatusUtils.getInstance().getLoginInfo();
			String server = "https://api.mall.example/mall_v105/gateway.do?service=order_confirm";

			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("token", info.getToken());
			pairs.put("device", info.getDevice());
			pairs.put("sn", sn);

			String content = HttpUtils.post(server, pairs, null);

			// The message type becomes the server's errCode; it is 2 when the reply is null or
			// blank and -1 when the reply cannot be parsed, and the handler reloads only on 0.
			int msgType = 2;
			if (content != null) {
				if (content.trim().length() > 0) {
					try {
						JSONObject jsonObject = new JSONObject(content);
						msgType = (Integer) jsonObject.get("errCode");
					} catch (Exception e) {
						msgType = -1;
					}
				}
			}

			handler.sendMessage(handler.obtainMessage(msgType));
		}
	}

	/**
	 * 取消订单线程
	 * 
	 */
	private class OrderCancelThread extends Thread {
		private String sn;
		private String reason;

		public OrderCancelThread(String sn, String reason) {
			this.sn = sn;
			this.reason = reason;
		}

		@Override
		public void run() {
			AuthorityInfo authorityInfo = LoginStatusUtils.getInstance()
					.getLoginInfo();
			String server = "https://api.mall.example/mall_v105/mobile/order/manage.do";

			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("token", authorityInfo.getToken());
			pairs.put("device", authorityInfo.getDevice());
			pairs.put("type", "cancel");
			pairs.put("sn", sn);
			pairs.put("reason", reason);

			JSONObject jsonObject = HttpUtils.post(server, pairs);
			// When the post returns no JSON, no message is sent and the list stays as it is.
			if (jsonObject != null) {
				Message msg = handler.obtainMessage(MessageType.ORDER_CANCELED);
				try {
					// The errCode travels in arg1 of an ORDER_CANCELED message; the handler
					// reloads the list only when it is 0.
					msg.arg1 = jsonObject.getInt("errCode");
				} catch (Exception e) {
					msg.arg1 = -1;
				}

				handler.sendMessage(msg);
			} 
		}
	}

	/**
	 * 消息类型
	 * 
	 */
	private class MessageType {
		/** 订单列表已加载 */
		private static final int ORDER_LIST_LOADED = 1;

		/** 订单已取消 */
		private static final int ORDER_CANCELED = 2;
	}
}
