/*
 * Lists order addresses for the user to pick from; each row shows consignee, phone and a one-line
 * address. Rows use the ViewHolder pattern: the three text views are found once when a row is
 * inflated and kept in its tag for reuse. The list is held by reference, so the caller's later
 * changes show after notifyDataSetChanged.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.model.OrderAddress;

import java.util.List;

/**
 * 选择收货地址Adapter: consignee, phone and full address, read only.
 */
public class SelectAddressAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<OrderAddress> items;

    public SelectAddressAdapter(List<OrderAddress> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_select_address, parent, false);
            holder = new ViewHolder();
            holder.consignee = (TextView) convertView.findViewById(R.id.tv_consignee);
            holder.phone = (TextView) convertView.findViewById(R.id.tv_phone);
            holder.address = (TextView) convertView.findViewById(R.id.tv_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderAddress address = items.get(position);
        holder.consignee.setText(address.getConsignee());
        holder.phone.setText(address.getPhone());
        // Area name and street address are joined with no separator, so "海淀区" and "中关村大街1号" give
        // "海淀区中关村大街1号". Without an area name, only the street address shows.
        holder.address.setText(address.getAreaName() == null ? address.getAddress() : address.getAreaName() + address.getAddress());
        return convertView;
    }

    final class ViewHolder {
        TextView consignee;
        TextView phone;
        TextView address;
    }
}
