/*
 * Backs the list on the order comment screen, with one row for each item of the order. Each row is
 * bound to its OrderItem and position and is labelled as commented or pending depending on
 * isCommented. Rows are cached by position and convertView is never used, so each item keeps its
 * own widget for as long as the adapter lives.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.Order;
import cn.lorlavik.tekismmall.entity.OrderItem;
import cn.lorlavik.tekismmall.view.AccountCommentItemWidget;

import java.util.HashMap;
import java.util.Map;

/**
 * 评价列表Adapter: one AccountCommentItemWidget per order item. The context must be the
 * AccountCommentActivity, which the widget casts it to.
 */
public class AccountCommentListviewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Order order;
    /**
     * Rows are kept per position rather than recycled, so a comment being typed stays with its
     * item.
     */
    private Map<Integer, AccountCommentItemWidget> rows = new HashMap<Integer, AccountCommentItemWidget>();

    public AccountCommentListviewAdapter(Context context, Order order) {
        this.inflater = LayoutInflater.from(context);
        this.order = order;
    }

    @Override
    public int getCount() {
        // order.items is read on every call, so items added or removed from that list show up
        // after the list is refreshed.
        return order.items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < getCount() ? order.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountCommentItemWidget row = rows.get(position);
        if (row == null) {
            // A new row is inflated only the first time a position is shown. After that the cached
            // widget is returned even when the ListView offers a recycled view.
            row = (AccountCommentItemWidget) inflater.inflate(R.layout.item_account_comment, parent, false);
            rows.put(position, row);
        }
        OrderItem item = order.items.get(position);
        // Rebinding happens every time the row is shown, so a change to isCommented updates its
        // label when the list is next refreshed.
        row.bindData(item, position, item.isCommented ? "已评价" : "待评价");
        return row;
    }
}
