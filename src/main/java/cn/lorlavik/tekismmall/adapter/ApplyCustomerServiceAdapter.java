/*
 * Lists the items of an order for an after-sales request. The user ticks the items to include and
 * sets a quantity for each one. Each position owns a SelectItem built in the constructor that
 * holds its quantity. The same object is added to or removed from the shared selected set when its
 * checkbox changes, so the set always reflects current quantities. Recycled row views are rebound
 * from these objects, and old listeners are detached, so the checked state and count follow the
 * item rather than the view.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.ApplyCreateModel.ApplyCreateOrder;
import cn.lorlavik.tekismmall.model.ApplyCreateModel.ApplyCreateOrderItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 申请售后商品Adapter. Each order item row has a checkbox that selects it for the request and a
 * quantity chooser from 1 to the ordered quantity.
 */
public class ApplyCustomerServiceAdapter extends BaseAdapter {

    /**
     * An item chosen for the request and how many of it. Equal by item id.
     */
    public static class SelectItem {
        /**
         * The order item id. It is the only thing equality and hashing look at.
         */
        private long id;
        /**
         * Every row starts at a quantity of 1.
         */
        private int num = 1;

        SelectItem(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public int getNum() {
            return num;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SelectItem && ((SelectItem) o).id == id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int the same way Long.hashCode does, matching the
            // id-only equals.
            return (int) (id ^ (id >>> 32));
        }
    }

    private LayoutInflater inflater;
    private List<ApplyCreateOrderItem> items;
    /** One entry per row, in row order, holding its chosen quantity. */
    private List<SelectItem> rows = new ArrayList<SelectItem>();
    /**
     * Holds the same SelectItem instances that are in rows, so a quantity changed after ticking a
     * row is seen through this set.
     */
    private Set<SelectItem> selected = new HashSet<SelectItem>();

    public ApplyCustomerServiceAdapter(Context context, ApplyCreateOrder order) {
        this.inflater = LayoutInflater.from(context);
        this.items = order.getItems();
        for (ApplyCreateOrderItem item : items) {
            // Built in item order, so rows.get(i) always belongs to items.get(i).
            rows.add(new SelectItem(item.getId()));
        }
    }

    /**
     * The live selection: checking and unchecking rows changes this same set.
     */
    public Set<SelectItem> getSelectedIds() {
        return selected;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < getCount() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_apply_customer_service, parent, false);
            holder = new ViewHolder();
            holder.cb_select = (CheckBox) convertView.findViewById(R.id.cb_select);
            holder.iv_thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_spec = (TextView) convertView.findViewById(R.id.tv_spec);
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            holder.tv_minus = convertView.findViewById(R.id.tv_minus);
            holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
            holder.tv_plus = convertView.findViewById(R.id.tv_plus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ApplyCreateOrderItem item = items.get(position);
        // Taking the row state from the per-position list means the quantity survives when the
        // view is recycled for another position.
        final SelectItem row = rows.get(position);
        ImageLoader.getInstance().displayImage(item.getThumbnail(), holder.iv_thumbnail, MallApplication.displayImageOptions);
        holder.tv_name.setText(item.getName());
        holder.tv_spec.setText(item.getSpec());
        holder.tv_price.setText(item.getPrice());
        holder.tv_num.setText(String.valueOf(row.num));

        // The recycled checkbox still carries the previous row's listener. Without removing it,
        // setChecked would add or remove that other row's SelectItem.
        holder.cb_select.setOnCheckedChangeListener(null);
        holder.cb_select.setChecked(selected.contains(row));
        holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selected.add(row);
                } else {
                    selected.remove(row);
                }
            }
        });
        holder.tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity never goes below 1. Pressing minus at 1 does nothing.
                if (row.num > 1) {
                    row.num--;
                    // Updates the visible count directly instead of calling notifyDataSetChanged,
                    // because the listener belongs to this row's current view.
                    holder.tv_num.setText(String.valueOf(row.num));
                }
            }
        });
        holder.tv_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is capped at the ordered quantity. For example, with 3 ordered,
                // presses from 1 reach 2 and then 3, and further presses leave it at 3.
                if (row.num < item.getQuantity()) {
                    row.num++;
                    holder.tv_num.setText(String.valueOf(row.num));
                }
            }
        });
        return convertView;
    }

    final class ViewHolder {
        CheckBox cb_select;
        ImageView iv_thumbnail;
        TextView tv_name;
        TextView tv_spec;
        TextView tv_price;
        View tv_minus;
        TextView tv_num;
        View tv_plus;
    }
}
