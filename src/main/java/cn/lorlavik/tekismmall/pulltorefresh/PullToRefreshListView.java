/*
 * Places a ListView in the pull-to-refresh frame. It decides whether a pull may start from where
 * the first or last row sits against the list's padding. It also reports each time scrolling
 * settles with the last row on screen, and it can show an empty view over the list inside the
 * wrapper.
 */
package cn.lorlavik.tekismmall.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private OnLastItemVisibleListener onLastItemVisibleListener;
    private View emptyView;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView listView = new ListView(context);
        // Installed when the list is built inside the base constructor; it reads the listener
        // field only when an event fires, so the listener can be set later.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires each time a scroll comes to rest with the last row on screen.
                int count = view.getCount();
                // count > 0 keeps an empty list from firing; for example, with 20 items and last
                // visible position 19, the listener is called.
                if (scrollState == SCROLL_STATE_IDLE && onLastItemVisibleListener != null
                        && count > 0 && view.getLastVisiblePosition() >= count - 1) {
                    onLastItemVisibleListener.onLastItemVisible();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        View first = lv.getChildAt(0);
        // An empty list counts as ready, so pulling works with no rows. Otherwise position 0 must
        // be on screen with its top not above the top padding, which means the list is scrolled
        // fully up.
        return lv.getCount() == 0
                || (lv.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= lv.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        // With no child views the index is -1 and getChildAt gives null, which the check below
        // handles.
        View last = lv.getChildAt(lv.getChildCount() - 1);
        // Ready when the last adapter position is laid out and its bottom lies within the height
        // minus the bottom padding.
        return lv.getCount() == 0 || (lv.getLastVisiblePosition() == lv.getCount() - 1 && last != null
                && last.getBottom() <= lv.getHeight() - lv.getPaddingBottom());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /**
     * A view without a parent is placed over the list; a previous empty view is removed.
     */
    public final void setEmptyView(View view) {
        // The previous view is removed first so that the wrapper never stacks two empty views.
        if (emptyView != null) {
            refreshableWrapper.removeView(emptyView);
        }
        emptyView = view;
        // A view that already has a parent stays where it is; only the list's empty-view link is
        // set.
        if (view.getParent() == null) {
            refreshableWrapper.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        getRefreshableView().setEmptyView(view);
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        onLastItemVisibleListener = listener;
    }
}
