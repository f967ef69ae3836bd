/*
 * Shows the logged-in user's browsing history as a pull-to-refresh list that loads further pages
 * on scroll, lets product entries open their detail screen, and has an edit mode for deleting
 * several entries at once. Worker threads post form requests to the gateway and report back
 * through the handler as messages whose what field names the event and whose arg1 carries the
 * server errCode. The handler runs on the main thread and changes dataModel's item list, which the
 * adapter wraps. The adapter only exists after the first page reply, so every listener that
 * touches listAdapter checks it for null first.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.BrowseHistoryListDataAdapter;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.BrowseHistoryItem;
import cn.lorlavik.tekismmall.model.BrowseHistoryModel;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshBase;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseHistoryActivity extends Activity implements View.OnClickListener{

	
	private ImageView back;
	/**
	 * Its checked state is the edit mode: it shows or hides the remove button and switches the
	 * adapter into selection mode.
	 */
	private ToggleButton historyEdit;	//浏览历史编辑模式
	private Button remove;	//删除商品按钮
	
	private PullToRefreshListView listView;
	private BrowseHistoryListDataAdapter listAdapter;
	private View noProductView;
	
	/**
	 * Holds the page number, the page size and the item list that the adapter is built on, so rows
	 * change once the handler calls notifyDataSetChanged.
	 */
	private BrowseHistoryModel dataModel = new BrowseHistoryModel();
	
	//异步处理消息类型
	private class MessageType{
		private static final int PAGE_DATA_LOADED = 1;
		private static final int ITEMS_DELETED = 2;
		private static final int PAGE_REFRESHED = 3;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_browse_history);
		historyEdit = (ToggleButton) this.findViewById(R.id.btn_history_edit);
		// The selection listener is attached only if the adapter already exists when the toggle
		// changes; switching edit mode off detaches it again.
		historyEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(BrowseHistoryActivity.this.listAdapter != null){
					BrowseHistoryActivity.this.listAdapter.setStatus(isChecked);
				}
				if(isChecked){
					BrowseHistoryActivity.this.remove.setVisibility(View.VISIBLE);
					if(BrowseHistoryActivity.this.listAdapter != null){
						BrowseHistoryActivity.this.listAdapter.setOnSelectedChangeListener(new BrowseHistoryListDataAdapter.OnSelectedChangeListener(){
							@Override
							public void onSelectedChange(Set<BrowseHistoryItem> selected) {
								// The button is disabled with no selection, and its label shows
								// the count, e.g. three selected entries give "删除(3)".
								BrowseHistoryActivity.this.remove.setEnabled(!selected.isEmpty());
								if(!selected.isEmpty()){
									BrowseHistoryActivity.this.remove.setText("删除(" + selected.size() + ")");
								}else{
									BrowseHistoryActivity.this.remove.setText("删除");
								}
							}
						});
					}
				}else{
					BrowseHistoryActivity.this.remove.setVisibility(View.GONE);
					if(BrowseHistoryActivity.this.listAdapter != null){
						BrowseHistoryActivity.this.listAdapter.setOnSelectedChangeListener(null);
					}
				}
			}
		});
		// Views must be bound here before any handler message arrives, because the handler uses
		// listView and noProductView.
		FindView();
		//加载首页数据
		new LoadPageDataThread(dataModel.getPage(), null).start();
	}
	
	private void FindView(){
		listView = (PullToRefreshListView) findViewById(R.id.myfoot_listview);
		back = (ImageView) findViewById(R.id.img_back_myfoot);
		back.setOnClickListener(this);
		remove = (Button) findViewById(R.id.btn_remove_myfoot);
		remove.setOnClickListener(this);
		
		noProductView = this.findViewById(R.id.null_pager_myfoot);
		
		//设置下拉刷新监听器
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {

				// Stamps the pull header with the current date and time in abbreviated form.
				String label = DateUtils.formatDateTime(BrowseHistoryActivity.this, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// The adapter wraps this same list, so clearing it and notifying the adapter empties
				// the visible rows before page 1 is fetched again.
				BrowseHistoryActivity.this.dataModel.getItems().clear();
				if(BrowseHistoryActivity.this.listAdapter != null){
					BrowseHistoryActivity.this.listAdapter.notifyDataSetChanged();
				}
				new PageRefreshThread().start();
			}
		});
		
		
		
		//设置滑动底部监听器
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				// The page is advanced in the model before the thread starts, e.g. from 2 to 3, so
				// the next scroll continues from the page just requested.
				int newPage = BrowseHistoryActivity.this.dataModel.getPage() + 1;
				BrowseHistoryActivity.this.dataModel.setPage(newPage);
				new LoadPageDataThread(newPage, null).start();
			}
		});
		
		//添加浏览历史商品点击事件监听器
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				BrowseHistoryItem clickedItem = (BrowseHistoryItem) parent.getItemAtPosition(index);

				// Only type 1 entries, which the loader parses as products, open the detail
				// screen; other entries do nothing on click.
				if(1 == clickedItem.getType()){
					Intent intent_next = new Intent(BrowseHistoryActivity.this,ProductDetailActivity.class);
					// 用Intent传递proId
					intent_next.putExtra("proId", String.valueOf(clickedItem.getTargetId()));
					startActivity(intent_next);
				}
			}
		});
	}

	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.img_back_myfoot:
			finish();
			break;
		case R.id.btn_remove_myfoot:
			// Before the first page reply there is no adapter and so no selection to delete.
			if(this.listAdapter == null){
				return;
			}
			Set<BrowseHistoryItem> selected = this.listAdapter.getSelected();
			if(selected.isEmpty()){
				Toast.makeText(BrowseHistoryActivity.this, "请先选择删除的商品！^_^", Toast.LENGTH_SHORT).show();
				return;
			}
			// The handler later removes whatever the adapter reports as selected when the reply
			// arrives, not this set.
			new SelectItemDeleteThread(selected).start();
			break;
		}
	}
	
	
	/**
	 * Fetches one page of history, parses it into items and posts PAGE_DATA_LOADED; when given a
	 * latch it counts it down afterwards so a refresh can wait for it.
	 */
	class LoadPageDataThread extends Thread{
		
		private int page = 1;
		private CountDownLatch countDownLatch;
		
		public LoadPageDataThread(int page, CountDownLatch countDownLatch){
			this.page = page;
			this.countDownLatch = countDownLatch;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			//获取登录用户信息
			
			AuthorityInfo auth = LoginStatusUtils.getInstance() .getLoginInfo();
			
			Map<String, String> p = new HashMap<String, String>();
			p.put("token", auth.getToken());
			p.put("device", auth.getDevice());
			p.put("pageNumber", String.valueOf(this.page));
			p.put("pageSize", String.valueOf(BrowseHistoryActivity.this.dataModel.getPageSize()));
			String response = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=member_history", p, null);
			
			Message msg = BrowseHistoryActivity.this.handler.obtainMessage(MessageType.PAGE_DATA_LOADED);
			// An empty reply is sent with arg1 at its default 0 and no obj, so the handler adds
			// nothing but still updates the adapter and empty view.
			if(response == null || "".equals(response)){
				BrowseHistoryActivity.this.handler.sendMessage(msg);
			}else{
				try {
					JSONObject json = new JSONObject(response);
					// A non-integer errCode makes this cast throw, which ends in the -1 branch
					// below.
					msg.arg1 = (Integer) json.get("errCode");
					if(msg.arg1 == 0){
						JSONArray historyArray = json.getJSONArray("histories");
						List<BrowseHistoryItem> items = new LinkedList<BrowseHistoryItem>();
						for(int i=0;i<historyArray.length();i++){
							JSONObject obj = historyArray.getJSONObject(i);
							BrowseHistoryItem item = new BrowseHistoryItem();
							item.setId(obj.getLong("id"));
							item.setAccessDate(obj.getString("accessDate"));
							item.setIp(obj.getString("userIp"));
							item.setType(obj.getInt("type"));
							// Type 1 entries with a productId are read as products; every other
							// entry is read as an activity, and any missing field throws and
							// discards the whole page.
							if(1 == item.getType() && obj.has("productId")){
								item.setTargetId(obj.getLong("productId"));
								item.setImage(obj.getString("productThumbnail"));
								item.setName(obj.getString("productName"));
								item.setSpec(obj.getString("specValue"));
								
								String price = obj.getString("price");
								// A price string such as "￥12.50" is cut after the sign and parsed
								// to 12.5; otherwise getDouble reads the value as a number.
								if(price.startsWith("￥")){
									item.setPrice(Double.valueOf(price.substring(1)));
								}else{
									item.setPrice(obj.getDouble("price"));
								}
							}else{
								item.setTargetId(obj.getLong("activityId"));
								item.setName(obj.getString("activityTitle"));
								item.setImage(obj.getString("activityThumbnail"));
								item.setTargetUrl(obj.getString("activityUrl"));
							}
							items.add(item);
						}
						//将数据保存到消息中
						msg.obj = items;
					}
					
				} catch (Exception e) {
					// On any parse failure obj stays unset, so none of this page's items reach the
					// list.
					msg.arg1 = -1;
				}
				
				BrowseHistoryActivity.this.handler.sendMessage(msg);
			}
			
			// The latch is counted down only after the message is queued, so a refresh's
			// PAGE_REFRESHED always lands behind this page's data on the same handler.
			if(countDownLatch != null){
				countDownLatch.countDown();
			}
		}
	}
	
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views and the shared item list.
	 */
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case MessageType.PAGE_DATA_LOADED:
				List<BrowseHistoryItem> items = (List<BrowseHistoryItem>) msg.obj;
				if(items != null){
					BrowseHistoryActivity.this.dataModel.getItems().addAll(items);
				}
				// The adapter is created once, on the first page reply, around the model's own
				// list.
				if(BrowseHistoryActivity.this.listAdapter == null){
					BrowseHistoryActivity.this.listAdapter = new BrowseHistoryListDataAdapter(BrowseHistoryActivity.this, BrowseHistoryActivity.this.dataModel.getItems());
					BrowseHistoryActivity.this.listView.setAdapter(BrowseHistoryActivity.this.listAdapter);
				}
				BrowseHistoryActivity.this.listAdapter.notifyDataSetChanged();
				break;
			case MessageType.PAGE_REFRESHED:
				BrowseHistoryActivity.this.listView.onRefreshComplete();
				break;
			case MessageType.ITEMS_DELETED:
				if(msg.arg1 == 0){
					Toast.makeText(BrowseHistoryActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					//删除对应的项
					BrowseHistoryActivity.this.dataModel.getItems().removeAll(BrowseHistoryActivity.this.listAdapter.getSelected());
					BrowseHistoryActivity.this.listAdapter.getSelected().clear();
					BrowseHistoryActivity.this.listAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(BrowseHistoryActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			// Checked after every message type, so a refresh, load or delete can each show or hide
			// the empty view.
			if(BrowseHistoryActivity.this.dataModel.getItems().isEmpty()){
				BrowseHistoryActivity.this.noProductView.setVisibility(View.VISIBLE);
			}else{
				BrowseHistoryActivity.this.noProductView.setVisibility(View.GONE);
			}
			// Checked for every message type, so both load and delete replies can send the user to
			// the login screen.
			if(msg.arg1 == 1211){
				//需要登录的情况。则切换到登录界面重新登录
				Intent intent = new Intent(BrowseHistoryActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		}
	};
	
	//刷新数据
	private class PageRefreshThread extends Thread {

		@Override
		public void run() {
			// Reset to 1 so that later scroll loads continue from page 2.
			BrowseHistoryActivity.this.dataModel.setPage(1);
			CountDownLatch latch = new CountDownLatch(1);
			new LoadPageDataThread(BrowseHistoryActivity.this.dataModel.getPage(), latch).start();
			try{
				// Waits at most 20 seconds; the finally block sends PAGE_REFRESHED whether the
				// load finished, timed out or was interrupted, so the refresh indicator stops.
				latch.await(20, TimeUnit.SECONDS);
			}catch(Exception e){
				
			}finally{
				Message msg = BrowseHistoryActivity.this.handler.obtainMessage(MessageType.PAGE_REFRESHED);
				BrowseHistoryActivity.this.handler.sendMessage(msg);
			}
		}
	}
	
	//删除选中项
	class SelectItemDeleteThread extends Thread{
		
		private Set<BrowseHistoryItem> items;
		
		public SelectItemDeleteThread(Set<BrowseHistoryItem> items){
			this.items = items;
		}
		
		@Override
		public void run() {
			// The guard also keeps deleteCharAt(0) from running on an empty buffer.
			if(this.items==null || items.isEmpty()){
				return;
			}
			
			// Ids are joined with a leading comma that is then dropped, e.g. ids 5 and 9 give
			// ",5,9" and then "5,9"; order follows the set's iteration.
			StringBuffer buff = new StringBuffer();
			for(BrowseHistoryItem item: this.items){
				buff.append(",").append(item.getId());
			}
			buff.deleteCharAt(0);
			
			//获取登录用户信息
			AuthorityInfo auth = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> p = new HashMap<String, String>();
			p.put("ids", buff.toString());
			p.put("token", auth.getToken());
			p.put("device", auth.getDevice());
			String response = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=member_history_delete", p, null);
			
			Message msg = BrowseHistoryActivity.this.handler.obtainMessage(MessageType.ITEMS_DELETED);
			// A blank reply is reported as 2, which the handler treats like any nonzero code, as a
			// failed delete.
			if(response == null || response.trim().length() == 0){
				msg.arg1 = 2;
				BrowseHistoryActivity.this.handler.sendMessage(msg);
			}else{
				try {
					JSONObject json = new JSONObject(response);
					msg.arg1 = (Integer) json.get("errCode");
				} catch (Exception e) {
					msg.arg1 = -1;
				}
				BrowseHistoryActivity.this.handler.sendMessage(msg);
			}
		}
	}

}
