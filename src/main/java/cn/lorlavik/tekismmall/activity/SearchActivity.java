/*
 * Shows product search results for a keyword passed in the launching Intent's "keyword" extra,
 * loading them page by page from the search service. Each load runs a SearchTask that posts the
 * shared SearchModel's key and current page, parses the returned JSON array into ProductItem
 * objects off the main thread, then appends them to the model's item list on the UI thread.
 * Pull-to-refresh resets the model to page 1 and empties the list before reloading. Reaching the
 * last visible row increments the page and loads again. The adapter is built over the model's own
 * item list on page 1, so later pages only need a change notification, and tapping a row opens
 * ProductDetailActivity for that product.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.RoundImage.AutoClearEditText;
import cn.lorlavik.tekismmall.adapter.SearchProductListAdapter;
import cn.lorlavik.tekismmall.model.ProductItem;
import cn.lorlavik.tekismmall.model.SearchModel;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshBase;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 搜索页面
 */
public class SearchActivity extends Activity {
    private static final String TAG = "SearchActivity";

    public static final String SEARCH_HISTORY = "search_history";

    private Button cancle;
    private AutoClearEditText et_word;

    private PullToRefreshListView mPullRefreshListView;/*容器*/
    private View nodata; //没有搜索到商品

    /**
     * Shared paging state read and written by the listeners and by every SearchTask: the search
     * key, the current page number and the items accumulated across pages.
     */
    private SearchModel dataModel = new SearchModel();
    /**
     * Stays null until page 1 returns at least one item, which is why the refresh listener checks
     * it before notifying.
     */
    private SearchProductListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The cancel button is created in code with a finish() listener rather than looked up from
        // the layout.
        cancle = new Button(SearchActivity.this);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //获取搜索主关键字 进行搜索
        String keyword = getIntent().getStringExtra("keyword");
        // Without the extra, the key keeps whatever value SearchModel starts with.
        if (keyword!=null){
            this.dataModel.setKey(keyword);
        }

        this.nodata = findViewById(R.id.no_data_sa);

        // The first search starts here. Its onPostExecute is posted to the main thread, which is
        // still running onCreate, so mPullRefreshListView is assigned below before the result is
        // handled.
        new SearchTask().execute();


        //待搜索商品列表
        this.mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        this.mPullRefreshListView.setOnItemClickListener(itemClickListener);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(SearchActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // Do work to refresh the list here.
                dataModel.setCurrent(1);
                // Clearing the shared list and notifying the adapter empties the visible rows at
                // once, before the page-1 reload binds a new adapter.
                dataModel.getItems().clear();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                new SearchTask().execute();
            }
        });
        // 滑到底部时加载下一页
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // For example, once page 1 is shown, reaching the end sets current to 2 and the
                // task posts page=2, whose items are appended to the same list.
                dataModel.setCurrent(dataModel.getCurrent() + 1);
                new SearchTask().execute();
            }
        });

    }

    /**
     * Loads one page: doInBackground reads key and page from dataModel when it runs, and
     * onPostExecute merges the result on the UI thread.
     */
    private class SearchTask extends AsyncTask<Void, Void, List<ProductItem>> {
        @Override
        protected List<ProductItem> doInBackground(Void... voids) {
            List<ProductItem> products = new LinkedList<ProductItem>();
            //调用搜索接口搜索
            Map<String, String> params = new HashMap<String, String>();
            params.put("key", dataModel.getKey());
            // The page number is sent as a decimal string, for example "1".
            params.put("page", dataModel.getCurrent() + "");
            String json = HttpUtils.post("https://api.lorlavik.cn/mall_v105/gateway.do?service=search", params, null);
            // A null or blank response yields an empty list rather than an error.
            if (json != null && json.trim().length() > 0) {
                try {
                    // The body must be a top-level JSON array. id, name, image, price and
                    // currencySign are required on each element, so a missing one throws
                    // JSONException.
                    JSONArray items = new JSONArray(json);
                    if (items.length() > 0) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject object = items.getJSONObject(i);
                            ProductItem product = new ProductItem();
                            product.setId(object.getLong("id"));
                            product.setName(object.getString("name"));
                            product.setImage(object.getString("image"));
                            product.setPrice(object.getDouble("price"));
                            product.setCurrencySign(object.getString("currencySign"));
                            //有些搜索没有@spec的
                            if (object.has("spec")) {
                                product.setSpec(object.getString("spec"));
                            }
                            products.add(product);
                        }
                    }
                } catch (JSONException e) {
                    // On a parse error the products added before the failing element are kept and
                    // returned.
                    Log.e(TAG,"商品搜索接口数据异常");
                }
            }

            return products;
        }

        @Override
        protected void onPostExecute(List<ProductItem> productItems) {
            // Appends to the accumulated list; for page 1 that list was just cleared by the
            // refresh listener or is still empty from startup.
            dataModel.getItems().addAll(productItems);
            // The empty view appears only when nothing has been loaded on any page; an empty later
            // page leaves the existing rows visible.
            if (dataModel.getItems().isEmpty()){
                nodata.setVisibility(View.VISIBLE);
            }else {
                // Page 1 binds a new adapter over the model's list and hides the empty view. Later
                // pages reuse the existing adapter, since it already reads the same list.
                if (dataModel.getCurrent() == 1) {
                    ListView actualListView = mPullRefreshListView.getRefreshableView();
                    listAdapter = new SearchProductListAdapter(SearchActivity.this, dataModel.getItems());
                    actualListView.setAdapter(listAdapter);
                    nodata.setVisibility(View.GONE);
                } else {
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
            // Called on every outcome so the pull-to-refresh indicator stops.
            mPullRefreshListView.onRefreshComplete();
            super.onPostExecute(productItems);
        }
    }

    /**
     * Rows hold ProductItem objects; the id is passed to ProductDetailActivity as a string extra
     * under "proId".
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            ProductItem item = (ProductItem) adapterView.getItemAtPosition(i);
            if (item != null) {
                Intent intent = new Intent(SearchActivity.this, ProductDetailActivity.class);
                intent.putExtra("proId", item.getId() + "");
                SearchActivity.this.startActivity(intent);
            }
        }
    };


}
