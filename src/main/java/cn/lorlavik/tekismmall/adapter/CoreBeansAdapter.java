/*
 * Lists bean records from a list of maps, one row per map, showing a type label, date, signed
 * amount and memo. Views are cached in a ViewHolder stored as the row's tag, and onDateChange
 * swaps in a new list and refreshes the list view.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;

import java.util.List;
import java.util.Map;

public class CoreBeansAdapter extends BaseAdapter {
	Context context;
	private List<Map<String, Object>> contextList;
	private LayoutInflater layoutInflater;

	public CoreBeansAdapter(Context context,
			List<Map<String, Object>> contextList) {
		this.context = context;
		this.contextList = contextList;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return contextList.size();
	}

	@Override
	public Object getItem(int position) {
		return contextList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_beans, null);
			holder = new ViewHolder();
			holder.beanType = (TextView) convertView
					.findViewById(R.id.tv_beanType_item_beans);
			holder.createDate = (TextView) convertView
					.findViewById(R.id.tv_date_item_beans);
			holder.opValue = (TextView) convertView
					.findViewById(R.id.tv_beans_item_beans);
			holder.memo = (TextView) convertView
					.findViewById(R.id.tv_num_item_beans);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// beanType "2" marks a spending record and gets the spending label; any other value gets
		// the earning label.
		if (contextList.get(position).get("beanType").equals("2")) {
			holder.beanType.setText("消费芯豆");
		} else {
			holder.beanType.setText("获取芯豆");
		}
		holder.createDate.setText((String) contextList.get(position)
				.get("createDate"));
		// Sign follows beanType: with opValue 5, "2" shows "-5" and "1" shows "+5"; other types do
		// not set this text.
		if (contextList.get(position).get("beanType").equals("2")) {
			holder.opValue.setText("-"
					+ contextList.get(position).get("opValue"));
		} else if (contextList.get(position).get("beanType").equals("1")) {
			holder.opValue.setText("+"
					+ contextList.get(position).get("opValue"));
		}
		holder.memo.setText((String) contextList.get(position).get("memo"));
		return convertView;
	}

	/**
	 * Replaces the list reference without copying, then notifyDataSetChanged makes the list view
	 * query getCount and getView again.
	 */
	public void onDateChange(List<Map<String, Object>> contextList) {
		this.contextList = contextList;
		notifyDataSetChanged();
	}

	final class ViewHolder {
		TextView beanType;
		TextView createDate;
		TextView opValue;
		TextView memo;
	}

}
