/*
 * A favourites list screen that loads items from the server and lets the user select and remove
 * them. onCreate wires the views, reads the "type" extra, then starts GetDataThread, which reads
 * token and device from the "SP" preferences. That thread fills contentList and sends what 1. The
 * handler then shows the add or sort bar according to type and builds the adapter. The toggle and
 * sort buttons switch the adapter between selectable and plain modes, tracked in flag. Removing
 * drops the selected items from contentList at once and posts the delete on a worker thread, whose
 * result arrives as what 2.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.SortGoodsAdapter;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SortGoodsActivity extends Activity implements View.OnClickListener {

	private ImageView back;
	private ListView listview;
	private Button toggleButton;
	private LinearLayout ll_add;
	private Button add;
	private Button remove;
	private LinearLayout ll_sort;
	private Button sort;
	private SortGoodsAdapter Adapter;
	/**
	 * 1 means the add/remove bar is shown in selection mode; 2 means the sort bar is shown. The
	 * toggle button branches on it.
	 */
	private int flag = 1;
	private List<Map<String, String>> contentList = null;
	/**
	 * Replaced by the adapter's selected ids on each add or remove click, then read by the worker
	 * threads through joinIds.
	 */
	private List<Long> isSelectedIds = new ArrayList<Long>();
	
	private String type;
	private View noProductView;
	private View frameProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sortgoods);
		FindView();
	
		new Thread(new GetDataThread()).start();

	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Checked before msg.what, so error code 1211 from either the list or the delete
			// request opens the login screen instead of updating the UI.
			if (msg.arg1 == 1211) {
				Intent intent = new Intent(SortGoodsActivity.this, LoginActivity.class);
				startActivity(intent);
			} else if (msg.what == 1) {
				
				frameProgressBar.setVisibility(View.GONE);
				// Requires the launching intent to carry a "type" extra. Any value other than the
				// two handled leaves the bars and flag unchanged.
				if (type.equals("addgoods")) {
					
					ll_add.setVisibility(View.VISIBLE);
					ll_sort.setVisibility(View.GONE);
					toggleButton.setText("完成");
					flag = 1;
					
				} else if (type.equals("favourites")) {
					
					ll_sort.setVisibility(View.VISIBLE);
					ll_add.setVisibility(View.GONE);
					toggleButton.setText("编辑");
					flag = 2;
					
				}
				
				// contentList is assigned only when errCode is 0, so the arg1 test runs first and
				// short-circuits before size() could be called on null.
				if (msg.arg1 == 0 && contentList.size()>0) {
					noProductView.setVisibility(View.GONE);
					Adapter = new SortGoodsAdapter(SortGoodsActivity.this ,SortGoodsActivity.this, contentList,false);
					listview.setAdapter(Adapter);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							Intent intent = new Intent(SortGoodsActivity.this, ProductDetailActivity.class);
							// position indexes contentList, the same list the adapter displays.
							intent.putExtra("proId", contentList.get(position).get("proId"));
							startActivity(intent);
						}
					});
				} else {
					// Without a list there is no adapter, so the bars and the toggle that act on it are hidden.
					ll_add.setVisibility(View.GONE);
					ll_sort.setVisibility(View.GONE);
					toggleButton.setVisibility(View.GONE);
					noProductView.setVisibility(View.VISIBLE);
				}

			} else if (msg.what == 2) {
				
				if(msg.arg1 == 0){
					Toast.makeText(SortGoodsActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					// Opens a new instance with type "addgoods" so the list is fetched again; this
					// instance is not finished.
					Intent intent = new Intent(SortGoodsActivity.this ,SortGoodsActivity.class );
					Bundle bundle = new Bundle();
					bundle.putSerializable("type", "addgoods");
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					Toast.makeText(SortGoodsActivity.this, "删除失败,稍后重试", Toast.LENGTH_SHORT).show();
				}
				
			} 
		}
	};

	private void FindView() {
		back = (ImageView) findViewById(R.id.img_back_sortgoods);
		back.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.sortgoods_listview);
		ll_add = (LinearLayout) findViewById(R.id.ll_num_addgoods);
		ll_sort = (LinearLayout) findViewById(R.id.ll_sortgoogs_sortgoods);
		
		noProductView = findViewById(R.id.null_pager_sortgoods);
		frameProgressBar = findViewById(R.id.frame_progressbar_sortgoods);
		
		remove = (Button) findViewById(R.id.btn_remove_sortgoogs);
		remove.setOnClickListener(this);
		add = (Button) findViewById(R.id.btn_add_sortgoods);
		add.setOnClickListener(this);
		toggleButton = (Button) findViewById(R.id.btn_finish_sortgoods);
		toggleButton.setOnClickListener(this);
		
		sort = (Button) findViewById(R.id.btn_sort_sortgoods);
		sort.setOnClickListener(this);
		
		type = (String) getIntent().getSerializableExtra("type");

    }

	private final class GetDataThread implements Runnable {

		public void run() {
			// tag ends as the server errCode, as 2 for an empty reply, or as -1 for any exception.
			int tag = 0;
			SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", sp.getString("token", null));
			params.put("device", sp.getString("device", null));
			try {
				String response = HttpUtils.post("https://api.shop-backend.example/mall_v105/mobile/member/favorite_list.do", params,null);
				if (response != null && response.trim().length() > 0) {
					JSONObject json = new JSONObject(response);
					// A non-integer errCode fails the Integer cast and lands in the catch as -1.
					tag = (Integer) json.get("errCode");
					if (tag == 0) {
						// Assigned before the loop. If a later item lacks a field, the list is
						// left partly filled, but tag -1 makes the handler show the empty view.
						contentList = new ArrayList<Map<String, String>>();
						JSONArray jsonArray = json.getJSONArray("items");
						Map<String, String> item = null;
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObj = jsonArray.getJSONObject(i);
							item = new HashMap<String, String>();
							item.put("proId", jsonObj.getString("proId"));
							item.put("imageUrl", jsonObj.getString("imageUrl"));
							item.put("name", jsonObj.getString("name"));
							item.put("specValue", jsonObj.getString("specValue"));
							item.put("price", jsonObj.getString("price"));
							item.put("marketP", jsonObj.getString("marketP"));
							contentList.add(item);
						}
					}
				} else {
					tag = 2;
				}
			} catch (Exception e) {
				tag = -1;
				
			}
			// what 1 marks a list result; arg1 carries the status tag.
			Message message = handler.obtainMessage();
			message.what = 1;
			message.arg1 = tag;
			handler.sendMessage(message);
		}

	}
	
	// 收藏列表批量删除
		private Runnable RemoveThread = new Runnable() {

			@Override
			public void run() {
				// Same status scheme as GetDataThread: server errCode, 2 for an empty reply, -1
				// for an exception, reported under what 2.
				int errorCode = -1;
				SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
				Map<String, String> params = new HashMap<String, String>();
				// Sends the ids as one comma-joined string; for example [12, 7] becomes "12,7".
				params.put("ids", joinIds(isSelectedIds));
				params.put("token", sp.getString("token", null));
				params.put("device", sp.getString("device", null));
				try {
					String response = HttpUtils.post("https://api.shop-backend.example/mall_v105/mobile/member/delete_favorites.do", params,null);
					if (response != null && response.trim().length() > 0) {
						JSONObject json = new JSONObject(response);
						errorCode = (Integer) json.get("errCode");
					} else {
						errorCode = 2;
					}
				} catch (Exception e) {
					errorCode = -1;
				}
				Message message = handler.obtainMessage();
				message.what = 2;
				message.arg1 = errorCode;
				handler.sendMessage(message);
			}
		};	
	
				/**
				 * Builds the same parameters and request as RemoveThread, but reports the errCode
				 * under what 3.
				 */
				private Runnable AddThread = new Runnable() {

					@Override
					public void run() {
						int errorCode = -1;
						SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
						Map<String, String> params = new HashMap<String, String>();
						params.put("ids", joinIds(isSelectedIds));
						params.put("token", sp.getString("token", null));
						params.put("device", sp.getString("device", null));
						try {
							String response = HttpUtils.post("https://api.shop-backend.example/mall_v105/mobile/member/delete_favorites.do", params,null);
							if (response != null && response.trim().length() > 0) {
								JSONObject json = new JSONObject(response);
								errorCode = (Integer) json.get("errCode");
							} else {
								errorCode = 2;
							}
						} catch (Exception e) {
							errorCode = -1;
						}
						Message message = handler.obtainMessage();
						message.what = 3;
						message.arg1 = errorCode;
						handler.sendMessage(message);
					}
				};

	/**
	 * Returns null for a null or empty list. Otherwise it appends each id followed by a comma and
	 * then removes the last comma: [3, 15, 8] gives "3,15,8," and then "3,15,8". Duplicates are
	 * kept.
	 */
	private String joinIds(List<Long> isSelectedIds) {
		String ids = null;
		if (isSelectedIds != null && isSelectedIds.size() >= 1) {
			StringBuilder builder = new StringBuilder();
			Iterator<Long> iter = isSelectedIds.iterator();
			
			while (iter.hasNext()) {
				builder.append(iter.next() + ",");
			}
			builder.deleteCharAt(builder.length() - 1);
			ids = builder.toString();
		}
		return ids;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.img_back_sortgoods:
			finish();
			break;
		// In mode 1 this leaves selection mode and shows the sort bar. Otherwise it opens
		// EditListActivity and resets flag to 1 without changing the bars. Adapter exists only
		// after a non-empty list loads.
		case R.id.btn_finish_sortgoods:
			if (flag == 1) {
				ll_add.setVisibility(View.GONE);
				ll_sort.setVisibility(View.VISIBLE);
				Adapter.setStatus(false);
				Adapter.notifyDataSetChanged();
				toggleButton.setText("编辑");
				flag = 2;
			} else {
				intent = new Intent(SortGoodsActivity.this, EditListActivity.class);
				startActivity(intent);
				flag = 1;
			}
			break;
		// Enters selection mode: setStatus(true) and notifyDataSetChanged let the adapter redraw
		// its rows as selectable.
		case R.id.btn_sort_sortgoods:
			ll_add.setVisibility(View.VISIBLE);
			ll_sort.setVisibility(View.GONE);
			Adapter.setStatus(true);
			Adapter.notifyDataSetChanged();
			toggleButton.setText("完成");
			flag = 1;
			break;
		case R.id.btn_add_sortgoods:
			// An empty selection returns early, so no request is sent.
			isSelectedIds = Adapter.getDeleteIds();
			if(isSelectedIds.size() == 0){
				Toast.makeText(this, "请先选择添加的商品！^_^", Toast.LENGTH_SHORT).show();
				return;
			}
			new Thread(AddThread).start();
			break;
			
		case R.id.btn_remove_sortgoogs:
			isSelectedIds = Adapter.getDeleteIds();
			if(isSelectedIds.size() == 0){
				Toast.makeText(this, "请先选择删除的商品！^_^", Toast.LENGTH_SHORT).show();
				return;
			}
			// Items are removed from the shared list before the request finishes, so the view
			// updates at once. Each proId must parse as a long. Iterator.remove avoids a
			// ConcurrentModificationException during the loop.
			Iterator<Map<String, String>> it = contentList.iterator();
			while (it.hasNext()) {
				Map<String, String> map = it.next();
				Long id = Long.valueOf(map.get("proId"));
				if (isSelectedIds.contains(id)) {
					it.remove();
				}
			}
			Adapter.notifyDataSetChanged();
			new Thread(RemoveThread).start();
			break;
		}
	}

}
