/*
 * Lists the products of the category whose id arrives in the "id" extra, with pull-to-refresh,
 * scroll paging that stops once a page comes back empty, a read-only search box that opens the
 * search screen, and taps that open product details. Load threads post pages to the handler, which
 * appends them to the model's item list that the adapter wraps. A refresh empties that list and
 * then reloads every page up to the current one at the same time, waiting for all of them before
 * the refresh indicator is stopped.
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
import android.widget.ListView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.SearchProductListAdapter;
import cn.lorlavik.tekismmall.model.CategoryProductModel;
import cn.lorlavik.tekismmall.model.ProductItem;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshBase;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.view.SearchView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartgoryActivity extends Activity{

	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Keeps the category id, the current page, the complete flag and the item list the adapter is
	 * built on.
	 */
	private CategoryProductModel dataModel = new CategoryProductModel();
	private SearchProductListAdapter adapter;
	private View nodata;
	
	//定义商品列表视图项点击事件监听器
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			ProductItem clickedItem = (ProductItem) parent.getItemAtPosition(position);
        	Intent intent_next = new Intent(CartgoryActivity.this,ProductDetailActivity.class);
        	// 用Intent传递proId
        	intent_next.putExtra("proId", String.valueOf(clickedItem.getId()));
        	startActivity(intent_next);
		}
	};
	
	//异步处理类型
	private class MessageType{
		private static final int PAGE_PRODUCTS_LOADED = 1;
		private static final int PAGE_REFRESH_FINISHED = 2;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cartgory);
		
		//获取传递来的分类id
        Intent intent = this.getIntent();
        // The extra must be present; its text form is parsed, so a Long 42 or a String "42" both
        // give category 42.
        Serializable id=intent.getSerializableExtra("id");
        //将id转为long类型
        long category_id=new Long(id.toString());
        this.dataModel.setCategory(category_id);
        
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.lv_cartgory);
		nodata = findViewById(R.id.nodata_cartgory);
		//首次加载数据
		new LoadProductPageThread(dataModel.getCurrent(), null).start();
		//添加点击监听器
		mPullRefreshListView.setOnItemClickListener(itemClickListener);
		//设置下拉刷新监听器
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				String label = DateUtils.formatDateTime(CartgoryActivity.this, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// The list is emptied first, and the adapter told, so the reloaded pages are not
				// appended to the old rows.
				CartgoryActivity.this.dataModel.getItems().clear();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				new RefreshPageDataThread().start();
			}
		});
		//设置上拉滑动底部监听器
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Once a page comes back empty the handler marks the model complete and scrolling
				// requests no more pages.
				if(!CartgoryActivity.this.dataModel.isComplete()){
					CartgoryActivity.this.dataModel.setCurrent(CartgoryActivity.this.dataModel.getCurrent() + 1);
					new LoadProductPageThread(CartgoryActivity.this.dataModel.getCurrent(), null).start();
				}
			}
		});
		
		//添加搜索视图
		SearchView searchView = (SearchView) this.findViewById(R.id.search_view);
		searchView.enableInput(false);
		searchView.getEditText().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CartgoryActivity.this, SearchTitleActivity.class);
				startActivity(intent);
			}
		});
		
		
	}
	
	//加载指定的商品
	
	class LoadProductPageThread extends Thread{
		
		private int page;
		private CountDownLatch countDownLatch;
		
		public LoadProductPageThread(int page, CountDownLatch countDownLatch){
			this.page = page;
			this.countDownLatch = countDownLatch;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// Pages below 1 end the thread without sending a message.
			if(this.page < 1){
				return;
			}
			
			Map<String, String> p = new HashMap<String, String>();
			p.put("categoryId", String.valueOf(CartgoryActivity.this.dataModel.getCategory()));
			p.put("pageNumber", String.valueOf(this.page));
			p.put("pageSize", String.valueOf(CartgoryActivity.this.dataModel.getPageSize()));
			String response = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=product_list", p, null);
			
			int arg1;
			Message msg = CartgoryActivity.this.handler.obtainMessage(MessageType.PAGE_PRODUCTS_LOADED);
			// An empty reply becomes code 2, which the handler ignores like any nonzero code.
			if(response == null || "".equals(response)){
				arg1 = 2;
			}else{
				try {
					JSONObject body = new JSONObject(response);
					arg1 = body.getInt("errCode");
					if(arg1== 0){
						JSONArray items = body.getJSONArray("products");
						List<ProductItem> products = new LinkedList<ProductItem>();
						for(int i=0;i<items.length(); i++){
							JSONObject obj = items.getJSONObject(i);
							ProductItem item = new ProductItem();
							item.setId(obj.getLong("id"));
							item.setName(obj.getString("name"));
							item.setImage(obj.getString("mediumImage"));
							item.setPrice(obj.getDouble("price"));
							// specValue is optional and defaults to an empty string.
							if(obj.has("specValue")){
								item.setSpec(obj.getString("specValue"));
							}else{
								item.setSpec("");
							}
							products.add(item);
						}
						msg.obj = products;
					}
				} catch (Exception e) {
					// Any parse failure drops the whole page.
					arg1 = -1;
				}
			}
			msg.arg1 = arg1;
			CartgoryActivity.this.handler.sendMessage(msg);
			// Counted down after the message is queued, so PAGE_REFRESH_FINISHED is handled after
			// the page data.
			if(countDownLatch != null){
				countDownLatch.countDown();
			}
		}
	}


	private Handler handler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what){
			case MessageType.PAGE_PRODUCTS_LOADED:
				// Failed loads leave the list, adapter and empty view unchanged.
				if(msg.arg1 != 0){
					break;
				}
				List<ProductItem> list = (List<ProductItem>) msg.obj;
				if(list != null){
					CartgoryActivity.this.dataModel.getItems().addAll(list);
					if(adapter == null){
						adapter = new SearchProductListAdapter(CartgoryActivity.this, CartgoryActivity.this.dataModel.getItems());
						// The adapter is set on the inner ListView, once, on the first successful
						// page.
						mPullRefreshListView.getRefreshableView().setAdapter( adapter );
					}else{
						adapter.notifyDataSetChanged();
					}
					// An empty page marks the end, e.g. with 10 per page and 20 products, page 3
					// returns nothing and paging stops.
					if(list.isEmpty()){
						CartgoryActivity.this.dataModel.setComplete(true);
					}
				}

				if(CartgoryActivity.this.dataModel.getItems().isEmpty()){
					CartgoryActivity.this.nodata.setVisibility(View.VISIBLE);
				}else{
					CartgoryActivity.this.nodata.setVisibility(View.GONE);
				}
				
				break;
			case MessageType.PAGE_REFRESH_FINISHED:
				// Stops the pull indicator and updates the empty view after all reloaded pages are
				// in.
				CartgoryActivity.this.mPullRefreshListView.onRefreshComplete();
				if(CartgoryActivity.this.dataModel.getItems().isEmpty()){
					CartgoryActivity.this.nodata.setVisibility(View.VISIBLE);
				}else{
					CartgoryActivity.this.nodata.setVisibility(View.GONE);
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
			}

			super.handleMessage(msg);
		}
	};
	
	//刷新数据
	
	class RefreshPageDataThread extends Thread{

		@Override
		public void run() {
			// Reloads every page shown so far: with current 3, pages 1 to 3 are requested on three
			// threads sharing a latch of 3, and their items are appended in the order their
			// replies arrive.
			int number = CartgoryActivity.this.dataModel.getCurrent();
			CountDownLatch countDownLatch = new CountDownLatch(number);
			for(int i=1;i<=number;i++){
				new LoadProductPageThread(i, countDownLatch).start();
			}
			try{
				// Waits without a time limit until every page thread has counted down.
				countDownLatch.await();
			}catch(Exception e){
				
			}finally {
				Message msg = CartgoryActivity.this.handler.obtainMessage(MessageType.PAGE_REFRESH_FINISHED);
				CartgoryActivity.this.handler.sendMessage(msg);
			}
		}
		
	}
}
