/*
 * Combines a search box with one pull-to-refresh list that switches between two roles: search
 * history and autocomplete suggestions, or product results. The isSearch flag records which role
 * is active. Typing filters the SearchAutoAdapter. Submitting from the keyboard or tapping a
 * suggestion stores the key in the shared SearchModel, resets it to page 1 and calls startSearch.
 * SearchTask fetches one page in the background and, on the UI thread, appends it to the model and
 * binds or refreshes the product adapter. Tapping the edit text while results are shown switches
 * the list back to suggestions, and the activity itself is the click listener handed to
 * SearchAutoAdapter.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.SearchAutoAdapter;
import cn.lorlavik.tekismmall.adapter.SearchProductListAdapter;
import cn.lorlavik.tekismmall.data.SearchHistoryHelper;
import cn.lorlavik.tekismmall.entity.SearchAutoData;
import cn.lorlavik.tekismmall.model.ProductItem;
import cn.lorlavik.tekismmall.model.SearchModel;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshBase;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.view.SearchView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTitleActivity extends Activity implements View.OnClickListener {

    /**
     * Persists entered search terms; written only through saveSearchHistory.
     */
    private SearchHistoryHelper historyHelper;

    private PullToRefreshListView mAutoListView;
    /**
     * Suggestion adapter, created once and bound again whenever the list returns to suggestion
     * mode.
     */
    private SearchAutoAdapter mSearchAutoAdapter;
    /**
     * Product adapter, replaced on each page-1 result and kept for the pages after it.
     */
    private SearchProductListAdapter searchAdapter;

    private Button back;
    private SearchView searchView;

    /**
     * True while the list shows product results, false while it shows suggestions; item clicks and
     * edit-text clicks branch on it.
     */
    private boolean isSearch;
    private ProgressDialog progressDialog;

    private TextView historyTitle;

    private SearchModel dataModel = new SearchModel();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until SearchTask's onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        historyTitle = (TextView) findViewById(R.id.h_title);
        // The cancel button is built in code and placed on the SearchView as its right bar item.
        back = new Button(this);
        back.setTextSize(16);
        back.setText("取消");
        back.setBackground(null);
        back.setPadding(10, 0, 10, 0);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setRightBarItem(back);
        historyHelper = new SearchHistoryHelper(SearchTitleActivity.this);
        mSearchAutoAdapter = new SearchAutoAdapter(SearchTitleActivity.this, -1, this);

        mAutoListView = (PullToRefreshListView) findViewById(R.id.auto_listview);
        // Pull-to-refresh is off in suggestion mode; onPostExecute turns it on only after a search
        // returns products.
        mAutoListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mAutoListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(SearchTitleActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // Refresh mode is enabled only in onPostExecute after searchAdapter has been
                // assigned, so the adapter is set when this runs. The reset to page 1 and the
                // cleared list make the reload start over.
                dataModel.setCurrent(1);
                dataModel.getItems().clear();
                searchAdapter.notifyDataSetChanged();
                new SearchTask().execute();
            }
        });
        mAutoListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Advances the page, for example from 1 to 2, and loads it; onPostExecute then
                // appends instead of rebinding, because current is no longer 1.
                dataModel.setCurrent(dataModel.getCurrent() + 1);
                new SearchTask().execute();
            }
        });
        searchView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the IME search action or a hardware Enter key-down. Anything else
                // returns false so default editor handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // 隐藏软键盘
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // History is saved from the same trimmed text that becomes the key. Blank
                    // input is skipped by saveSearchHistory but still triggers a search.
                    saveSearchHistory();
                    dataModel.setKey(searchView.getEditText().getText().toString().trim());
                    dataModel.setCurrent(1);
                    startSearch();
                    return true;
                }

                return false;
            }
        });

        searchView.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only leaves result mode: it disables refresh, shows the history title and binds
                // the suggestion adapter again. A click while suggestions are shown changes
                // nothing.
                if (isSearch) {
                    isSearch = false;
                    mAutoListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    historyTitle.setVisibility(View.VISIBLE);
                    mAutoListView.setAdapter(mSearchAutoAdapter);
                }

            }
        });
        // The list starts in suggestion mode.
        mAutoListView.setAdapter(mSearchAutoAdapter);
        mAutoListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One listener serves both adapters, so the row object is cast according to the
                // current mode: ProductItem in result mode, SearchAutoData otherwise.
                if (isSearch) {
                    ProductItem item = (ProductItem) parent.getItemAtPosition(position);
                    if (item != null) {
                        Intent intent = new Intent(SearchTitleActivity.this, ProductDetailActivity.class);
                        intent.putExtra("proId", item.getId() + "");
                        startActivity(intent);
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) searchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // 隐藏软键盘
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    SearchAutoData data = (SearchAutoData) parent.getItemAtPosition(position);
                    // A tapped suggestion is searched directly and is not written to history here.
                    dataModel.setKey(data.getContent());
                    dataModel.setCurrent(1);
                    startSearch();
                }

            }
        });

        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change filters the suggestion adapter again with the whole current
                // text.
                mSearchAutoAdapter.performFiltering(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Starts a new search. It switches to result mode, empties the accumulated items and shows the
     * blocking dialog. Callers set key and page 1 first, because the task reads them when it runs.
     */
    private void startSearch() {

        isSearch = true;
        // Emptying before the task runs means page 1 is built from an empty list.
        dataModel.getItems().clear();
        progressDialog.show();
        new SearchTask().execute();
    }

    private void saveSearchHistory() {
        String content = searchView.getEditText().getText().toString().trim();
        // Empty or whitespace-only input is not saved.
        if (content.length() < 1) {
            return;
        }
        this.historyHelper.saveSearchHistory(content);
    }

    /**
     * Handles clicks routed from SearchAutoAdapter. The search_button view saves the current text
     * and reloads history. Any other view must carry a SearchAutoData tag; its content is copied
     * into the edit text, which also filters suggestions through the TextWatcher.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.search_button) {
            saveSearchHistory();
            mSearchAutoAdapter.initSearchHistory();
        } else {
            SearchAutoData data = (SearchAutoData) view.getTag();
            searchView.getEditText().setText(data.getContent());
        }
    }


    /**
     * Same page request and parsing as the load in SearchActivity, but the result feeds the shared
     * list that switches between suggestions and products.
     */
    private class SearchTask extends AsyncTask<Void, Void, List<ProductItem>> {
        @Override
        protected List<ProductItem> doInBackground(Void... voids) {
            List<ProductItem> products = new LinkedList<ProductItem>();
            //调用搜索接口搜索
            Map<String, String> params = new HashMap<String, String>();
            params.put("key", dataModel.getKey());
            params.put("page", dataModel.getCurrent() + "");
            String json = HttpUtils.post("https://api.lorlavik.cn/mall_v105/gateway.do?service=search", params, null);
            // A null or blank body, or a parse error, returns the products parsed so far, possibly
            // none, and the exception is not logged.
            if (json != null && json.trim().length() > 0) {
                try {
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
                }
            }
            return products;
        }

        @Override
        protected void onPostExecute(List<ProductItem> productItems) {
            // dismiss is called after every load, including refresh and paging loads that never
            // showed the dialog.
            progressDialog.dismiss();
            // The history heading is hidden because the list now shows results.
            historyTitle.setVisibility(View.GONE);
            dataModel.getItems().addAll(productItems);
            // A new adapter is bound on page 1 over the shared list; later pages only notify it, so
            // the list keeps its scroll position.
            if (searchAdapter == null || dataModel.getCurrent() == 1) {
                searchAdapter = new SearchProductListAdapter(SearchTitleActivity.this, dataModel.getItems());
                mAutoListView.setAdapter(searchAdapter);
            }

            // With no items at all, a centred text view becomes the list's empty view and refresh
            // is turned off. Otherwise the adapter is notified and both pull directions are
            // enabled.
            if (dataModel.getItems().isEmpty()) {
                TextView nodata = new TextView(SearchTitleActivity.this);
                nodata.setTextSize(20);
                nodata.setText("没有商品!");
                nodata.setGravity(Gravity.CENTER);
                mAutoListView.setEmptyView(nodata);
                mAutoListView.setMode(PullToRefreshBase.Mode.DISABLED);
            } else {
                searchAdapter.notifyDataSetChanged();
                mAutoListView.setMode(PullToRefreshBase.Mode.BOTH);
            }
            mAutoListView.onRefreshComplete();
            super.onPostExecute(productItems);

        }
    }
}
