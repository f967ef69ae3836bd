/*
 * A ListView with a load-more footer. onScroll records how far the list reaches, and when
 * scrolling stops at the end it shows the footer spinner and calls the load-more listener once.
 * The owner must call loadComplete before another load can fire, and setNoMoreData turns the
 * mechanism off or back on.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;

public class CustomizedListView extends ListView implements AbsListView.OnScrollListener {

	private View footer;

	private int totalItemCount;

	private int lastVisibleItem;

	private boolean isLoading;

	private OnLoadMoreDataListener loadMoreDataListener;

	private boolean noMoreData;

	public interface OnLoadMoreDataListener {
		void onLoadMore();
	}

	public CustomizedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CustomizedListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomizedListView(Context context) {
		this(context, null);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		footer = inflater.inflate(R.layout.listview_footer, null);

		// 初始化 底部加载更多
		footer.findViewById(R.id.ll_listviewfooter).setVisibility(View.GONE);

		// Added before any adapter is set, so ListView wraps the adapter in a
		// HeaderViewListAdapter, which notifyDataChanged relies on.
		this.addFooterView(footer);
		this.setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer counts as an item. With first 15 and 5 visible, the sum 20 equals a total of
		// 20 only when the footer is on screen. isLoading blocks repeat calls until loadComplete.
		if (lastVisibleItem == totalItemCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading) {
			isLoading = true;
			View ll = footer.findViewById(R.id.ll_listviewfooter);
			ll.setVisibility(View.VISIBLE);
			ll.findViewById(R.id.pb_loadding).setVisibility(View.VISIBLE);
			TextView pb_info = (TextView) ll.findViewById(R.id.pb_info);
			pb_info.setText("正在加载...");
			if (loadMoreDataListener != null) {
				loadMoreDataListener.onLoadMore();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	public void setOnLoadMoreDateListener(
			OnLoadMoreDataListener listener) {
		this.loadMoreDataListener = listener;
	}

	public void loadComplete() {
		isLoading = false;
		View ll = footer.findViewById(R.id.ll_listviewfooter);
		ll.setVisibility(View.GONE);
	}

	public void setNoMoreData(boolean noMoreData) {
		this.noMoreData = noMoreData;
		// Removing the footer and scroll listener stops any further load-more calls. Passing false
		// re-adds the footer only if none is attached, so it is not added twice.
		if (noMoreData) {
			this.removeFooterView(footer);
			this.setOnScrollListener(null);
		} else {
			// the footer may already be attached
			if (this.getFooterViewsCount() == 0)
				this.addFooterView(footer);
			this.setOnScrollListener(this);
		}
	}

	public void notifyDataChanged() {
		// The wrapped adapter must be a BaseAdapter, or the cast throws.
		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) this.getAdapter();
		if (headerAdapter != null) {
			BaseAdapter adapter = (BaseAdapter) headerAdapter.getWrappedAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
