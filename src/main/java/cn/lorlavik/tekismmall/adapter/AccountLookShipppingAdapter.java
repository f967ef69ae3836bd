/*
 * Lists the tracking steps of a shipment as a vertical timeline. The item at position 0 is drawn
 * as the newest step: it gets a current-status icon, a longer line, a highlight colour and no
 * horizontal divider. Rows are recycled, so the holder saves the line's layout params and both
 * text colour lists at inflation. Every other position restores those saved values, undoing
 * styling that a row picked up while it showed position 0.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.model.ShippingQueryModel.Trace;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.List;

/**
 * 
 * 查看物流Adapter
 */
public class AccountLookShipppingAdapter extends BaseAdapter {

    private List<Trace> items;
    
    private LayoutInflater inflater;

    public AccountLookShipppingAdapter(Context context, List<Trace> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Any out-of-range position, including every position when the list is null, gives null.
        if (position < 0 || position >= getCount() ) {
            return null;
        }
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TraceViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_look_shipping_item, null);
            holder = new TraceViewHolder();
            holder.iv_shippingRound = (ImageView) convertView.findViewById(R.id.iv_shippingRound);
            holder.view_verticalLine = convertView.findViewById(R.id.view_verticalLine);
            holder.view_horizontalLine = convertView.findViewById(R.id.view_horizontalLine);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tv_occurTime = (TextView) convertView.findViewById(R.id.tv_occurTime);
            // Captured right after inflation, before any binding can alter them, so these are the
            // layout's own defaults used to undo the position-0 styling.
            holder.lineParams = holder.view_verticalLine.getLayoutParams();
            holder.contentColors = holder.tv_content.getTextColors();
            holder.timeColors = holder.tv_occurTime.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (TraceViewHolder) convertView.getTag();
        }
        Trace trace = (Trace) getItem(position);
        // A null trace leaves the texts the recycled row already held, but the styling below is
        // still applied by position.
        if (trace != null) {
            holder.tv_content.setText(trace.getContext());
            holder.tv_occurTime.setText(trace.getCreateDate());
        }

        // 最新状态样式变化
        if (position == 0) {
            holder.iv_shippingRound.setImageResource(R.drawable.circle_progess_current);
            holder.iv_shippingRound.setPadding(0, 0, 0, 0);
            // The line becomes 2dp wide and 70dp tall, centred, and starts 10dp down; each size is
            // given in dp through calculateDpToPx.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewUtils.calculateDpToPx(2), ViewUtils.calculateDpToPx(70));
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.setMargins(0, ViewUtils.calculateDpToPx(10), 0, 0);
            holder.view_verticalLine.setLayoutParams(layoutParams);
            holder.view_horizontalLine.setVisibility(View.GONE);

            // Opaque colour literal applied to both texts of the newest step only.
            holder.tv_content.setTextColor(0xff007892);
            holder.tv_occurTime.setTextColor(0xff007892);
        } else {
            // Other steps get no icon, and the saved params and colour lists put back everything
            // position 0 changed.
            holder.iv_shippingRound.setImageDrawable(null);
            holder.view_verticalLine.setLayoutParams(holder.lineParams);
            holder.view_horizontalLine.setVisibility(View.VISIBLE);
            holder.tv_content.setTextColor(holder.contentColors);
            holder.tv_occurTime.setTextColor(holder.timeColors);
        }
        return convertView;
    }

    private class TraceViewHolder {
        public ImageView iv_shippingRound;
        public View view_verticalLine;
        public View view_horizontalLine;
        public TextView tv_content;
        public TextView tv_occurTime;
        public ViewGroup.LayoutParams lineParams;
        public ColorStateList contentColors;
        public ColorStateList timeColors;
    }
}
