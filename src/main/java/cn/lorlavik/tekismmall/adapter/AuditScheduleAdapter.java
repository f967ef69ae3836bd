/*
 * Lists the log entries of an after-sales request, showing each entry's content, its operator with
 * a label in front, and its creation date. It uses the view holder pattern so that recycled rows
 * skip the findViewById lookups.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.model.ApplyDetailModel.ApplyLog;

import java.util.List;

/**
 * 审核进度Adapter: one row per log entry of a service request.
 */
public class AuditScheduleAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ApplyLog> items;

    public AuditScheduleAdapter(Context context, List<ApplyLog> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list, not an error.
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
            convertView = inflater.inflate(R.layout.item_audit_schedule, parent, false);
            holder = new ViewHolder();
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.operator = (TextView) convertView.findViewById(R.id.tv_operator);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            // The holder is stored in the view's tag so that later calls with this convertView can
            // reuse the looked-up TextViews.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ApplyLog log = items.get(position);
        holder.content.setText(log.getContent());
        // The operator name is prefixed with a label, and the date is shown exactly as the model
        // gives it.
        holder.operator.setText("操作人: " + log.getOperator());
        holder.date.setText(log.getCreateDate());
        return convertView;
    }

    final class ViewHolder {
        TextView content;
        TextView operator;
        TextView date;
    }
}
