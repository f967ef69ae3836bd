/*
 * Loads the member's favorites list from the server on a worker thread into contentList, then
 * sends a what=1 message to handler, which on the main thread either binds the list to an
 * AddGoodsAdapter or shows the empty page. The ok button copies the adapter's selected ids into
 * isSelectedIds and starts AddThread. AddThread posts those ids, comma-joined, with the stored
 * token and device, and answers with a what=2 message. A success opens SortGoodsActivity with type
 * "addgoods". contentList and isSelectedIds are written on one thread and read on the other, so
 * each read depends on the handler message that follows the write. The four tab buttons only
 * change which one is highlighted.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.AddGoodsAdapter;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 加入清单
 */
public class AddGoodActivity extends Activity implements View.OnClickListener {

	/** 从服务器读取到的商品信息 */
	private List<Map<String, String>> contentList = null;

	private View frameProgressBar;// 等待的进度dialog
	private View noProductView;// 无数据的页面
	private LinearLayout ll_num_addgoods;

	private TextView tv_allnum_addgoogs;
	public TextView tv_num_addgoods;
	private Button btn_cancle;
	private Button ok, favourites, cart, foot, buy;

	private ListView goodsListview;// ListView
	private AddGoodsAdapter Adapter;// ListView适配器

	private int flag = 1;// 默认是1（收藏） 2（购物车） 3（足迹） 4（购买记录）
	/**
	 * Replaced by the adapter's list when ok is tapped, then read by AddThread on its worker
	 * thread to build the ids parameter.
	 */
	private List<Long> isSelectedIds = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.addgoods);
		FindView();
		// The progress frame stays visible until the what=1 message from this thread reaches
		// handler.
		new Thread(new GetDataThread()).start();

	}

	/***
	 * 初始化控件
	 */
	private void FindView() {
		goodsListview = (ListView) findViewById(R.id.addgoods_listview);
		btn_cancle = (Button) findViewById(R.id.btn_finish_addgoods);
		btn_cancle.setOnClickListener(this);
		frameProgressBar = findViewById(R.id.frame_progressbar_addgoods);

		noProductView = findViewById(R.id.null_pager_addgoods);
		ll_num_addgoods = (LinearLayout) findViewById(R.id.ll_num_addgoods);

		tv_allnum_addgoogs = (TextView) findViewById(R.id.tv_allnum_addgoogs);
		tv_num_addgoods = (TextView) findViewById(R.id.tv_num_addgoods);
		ok = (Button) findViewById(R.id.btn_ok_addgoods);
		ok.setOnClickListener(oklisterner);
		favourites = (Button) findViewById(R.id.btn_favourites_addgoods);
		favourites.setOnClickListener(this);
		cart = (Button) findViewById(R.id.btn_cart_addgods);
		cart.setOnClickListener(this);
		foot = (Button) findViewById(R.id.btn_foot_addgoods);
		foot.setOnClickListener(this);
		buy = (Button) findViewById(R.id.btn_buy_addgoods);
		buy.setOnClickListener(this);
		// Favourites starts highlighted because the initial load fetches the favorite list.
		favourites.setTextColor(getResources().getColor(R.color.red_be));
	}

	/*
	 * 处理点击事件
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish_addgoods:// 返回
			finish();
			break;
		case R.id.btn_favourites_addgoods:// 收藏夹
			// init greys all four tabs first, so after each tap exactly one tab is red.
			init();
			favourites.setTextColor(getResources().getColor(R.color.red_be));
			break;
		case R.id.btn_cart_addgods:// 购物车
			init();
			cart.setTextColor(getResources().getColor(R.color.red_be));
			break;
		case R.id.btn_foot_addgoods:// 足迹
			init();
			foot.setTextColor(getResources().getColor(R.color.red_be));
			break;
		case R.id.btn_buy_addgoods:// 购买记录
			init();
			buy.setTextColor(getResources().getColor(R.color.red_be));
			break;

		default:
			break;
		}
	}

	/**
	 *	加入到清单
	 */
	private View.OnClickListener oklisterner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The selection is read from the adapter at tap time, so toggling items after the
			// request starts does not change what is sent.
			isSelectedIds = Adapter.getDeleteIds();
			if(isSelectedIds.size()==0){
				Toast.makeText(AddGoodActivity.this, "请先选择添加的商品！^_^",Toast.LENGTH_SHORT).show();
				return;
			}
			Thread thread = new Thread(AddThread);
			thread.start();
			// The count is shown as soon as the request thread starts, before the server replies.
			tv_num_addgoods.setText("" + isSelectedIds.size());
		}
	};

	/**
	 * 将list转化成 字符串 （用，隔开）
	 * 
	 **/
	private String joinIds(List<Long> deleteID) {

		// A null or empty list gives null instead of an empty string, but oklisterner returns
		// before reaching AddThread when nothing is selected.
		if (deleteID == null || deleteID.size() < 1) {
			return null;
		}
		StringBuilder strBuild = new StringBuilder();
		for (Long id : deleteID) {
			strBuild.append(id + ",");
		}
		// Drops the trailing comma, for example [3, 17] builds "3,17," and returns "3,17".
		strBuild.deleteCharAt(strBuild.length() - 1);

		return strBuild.toString();
	}

	private void init() {
		favourites.setTextColor(getResources().getColor(R.color.hui));
		cart.setTextColor(getResources().getColor(R.color.hui));
		foot.setTextColor(getResources().getColor(R.color.hui));
		buy.setTextColor(getResources().getColor(R.color.hui));
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// arg1 is tested before what, so this code opens the login screen for both load and
			// submit replies.
			if (msg.arg1 == 1211) {// 没有登录
				Intent intent = new Intent(AddGoodActivity.this,
						LoginActivity.class);
				startActivity(intent);
			} else if (msg.what == 1) {
				frameProgressBar.setVisibility(View.GONE);
				// arg1 is tested first, so contentList is only touched when the load succeeded and
				// assigned it. A successful load with zero items still falls to the empty page.
				if (msg.arg1 == 0 && contentList.size() > 0) {
					noProductView.setVisibility(View.GONE);
					ll_num_addgoods.setVisibility(View.VISIBLE);
					Adapter = new AddGoodsAdapter(AddGoodActivity.this,
							AddGoodActivity.this, contentList);
					goodsListview.setAdapter(Adapter);
					goodsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent intent = new Intent(AddGoodActivity.this,
									ProductDetailActivity.class);
							// position indexes contentList directly because the adapter was built
							// on that same list.
							String proId = contentList.get(position).get("proId");
							intent.putExtra("proId", proId);
							startActivity(intent);
						}

					});
					tv_allnum_addgoogs.setText("" + contentList.size());
				} else {
					noProductView.setVisibility(View.VISIBLE);
					// Reached for -1 (bad JSON or fields), 2 (empty response) or any nonzero
					// server code.
					tv_allnum_addgoogs.setText("0");
				}
			} else if (msg.what == 2) {
				if (msg.arg1 == 0) {
					Toast.makeText(AddGoodActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(AddGoodActivity.this, SortGoodsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("type", "addgoods");
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					Toast.makeText(AddGoodActivity.this, "删除失败,稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/* 加载商品线程 */
	private final class GetDataThread implements Runnable {

		@Override
		public void run() {
			// Stays 0 only if the server's errCode is 0 and every item parses.
			int errCode = 0;
			SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", sp.getString("token", null));
			map.put("device", sp.getString("device", null));
			String responseResult = HttpUtils
					.post("https://api.shop.example/mall_v105/mobile/member/favorite_list.do",
							map, null);
			if (responseResult != null && responseResult.trim().length() > 0) {
				try {
					JSONObject json = new JSONObject(responseResult);
					// A non-integer errCode throws ClassCastException, which the catch turns into
					// -1.
					errCode = (Integer) json.get("errCode");
					if (errCode == 0) {
						// Assigned only on success, and the handler reads it only after this
						// thread's message arrives.
						contentList = new ArrayList<Map<String, String>>();
						JSONArray result = json.getJSONArray("items");
						for (int i = 0; i < result.length(); i++) {
							JSONObject jo = result.getJSONObject(i);
							Map<String, String> m = new HashMap<String, String>();
							// getString throws on a missing key, so one bad item sets -1 and the
							// partly filled list is not shown.
							m.put("proId", jo.getString("proId"));
							m.put("imageUrl", jo.getString("imageUrl"));
							m.put("name", jo.getString("name"));
							m.put("specValue", jo.getString("specValue"));
							m.put("price", jo.getString("price"));
							m.put("marketP", jo.getString("marketP"));
							contentList.add(m);
						}
					}
				} catch (Exception e) {
					errCode = -1;
				}
			} else {
				errCode = 2; //网络异常
			}
			// handler was created on the main thread with the activity, so the message is handled
			// there and can touch views.
			Message handlerMsg = handler.obtainMessage();
			handlerMsg.what = 1;
			handlerMsg.arg1 = errCode;
			handler.sendMessage(handlerMsg);
		}
	}

	/**
	 * 从收藏夹删除线程
	 */
	private Runnable AddThread = new Runnable() {
		@Override
		public void run() {
			SharedPreferences sp = getSharedPreferences("SP",MODE_PRIVATE);
			Map<String, String> postParam = new HashMap<String, String>();
			postParam.put("ids", joinIds(isSelectedIds));
			postParam.put("token", sp.getString("token", null));
			postParam.put("device", sp.getString("device", null));
			// Starts at 2 so an empty response is reported the same way as an empty response in
			// the load thread.
			int errCode = 2;
			String resultdelete = HttpUtils.post(
					"https://api.shop.example/mall_v105/mobile/member/delete_favorites.do", postParam, null);
			if (resultdelete != null && resultdelete.trim().length() > 0) {
				try {
					JSONObject json = new JSONObject(resultdelete);
					errCode = (Integer) json.get("errCode");
				} catch (Exception e) {
					errCode = -1;
				}
			}
			Message message = handler.obtainMessage();
			// what=2 selects the result-toast branch in handler.
			message.what = 2;
			message.arg1 = errCode;
			handler.sendMessage(message);
		}
	};

}
