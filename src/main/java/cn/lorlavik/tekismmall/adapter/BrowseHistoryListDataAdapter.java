/*
 * Shows the browsing history list. Rows of type 1 are products and show spec and price; other rows
 * show only a name and an image. setStatus switches edit mode, in which each row shows a checkbox
 * that adds its item to or removes it from the shared selected set. The listener is given the set
 * after every checkbox change and on every notifyDataSetChanged, so a counter it drives stays
 * correct when the caller changes the set or the data. Leaving edit mode hides the checkboxes but
 * does not clear the selection.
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
import cn.lorlavik.tekismmall.model.BrowseHistoryItem;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 浏览历史ListAdapter. Type 1 rows are products with spec and price; other rows are activities
 * with name and image only. In edit mode each row shows a checkbox that selects it.
 */
public class BrowseHistoryListDataAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<BrowseHistoryItem> items;
    private Set<BrowseHistoryItem> selected = new HashSet<BrowseHistoryItem>();
    private OnSelectedChangeListener onSelectedChangeListener;
    /**
     * Starts off, so checkboxes stay hidden until setStatus(true) is called.
     */
    private boolean edit = false;

    public BrowseHistoryListDataAdapter(Context context, List<BrowseHistoryItem> items) {
        this.layoutInflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setStatus(boolean edit) {
        this.edit = edit;
        // Rebinding every row shows or hides the checkboxes. Through the override below, it also
        // sends the listener the current selection.
        notifyDataSetChanged();
    }

    /**
     * Returns the live set rather than a copy, so clearing it here changes what the rows show once
     * they are rebound.
     */
    public Set<BrowseHistoryItem> getSelected() {
        return selected;
    }

    @Override
    public int getCount() {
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

    /**
     * Also tells the listener, so a selection changed by the caller (e.g. cleared after a delete)
     * shows in its count.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (onSelectedChangeListener != null) {
            onSelectedChangeListener.onSelectedChange(selected);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_browse_history, parent, false);
            holder = new ViewHolder();
            holder.cb_select = (CheckBox) convertView.findViewById(R.id.cb_select);
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_spec = (TextView) convertView.findViewById(R.id.tv_spec);
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BrowseHistoryItem item = items.get(position);
        ImageLoader.getInstance().displayImage(item.getImage(), holder.iv_image, MallApplication.displayImageOptions);
        holder.tv_name.setText(item.getName());
        // Spec and price are set visible again for type 1 because a recycled view may have hidden
        // them for a non-product row.
        if (item.getType() == 1) {
            holder.tv_spec.setText(item.getSpec());
            // The price is formatted by ViewUtils.formatCurrency and given a currency sign in
            // front.
            holder.tv_price.setText("￥" + ViewUtils.formatCurrency(item.getPrice()));
            holder.tv_spec.setVisibility(View.VISIBLE);
            holder.tv_price.setVisibility(View.VISIBLE);
        } else {
            holder.tv_spec.setVisibility(View.GONE);
            holder.tv_price.setVisibility(View.GONE);
        }

        // The checked state is still bound while the box is hidden, so turning edit mode back on
        // shows the earlier selection.
        holder.cb_select.setVisibility(edit ? View.VISIBLE : View.GONE);
        // Detaching the old listener stops setChecked on a recycled view from changing the
        // selection of the item the view showed before.
        holder.cb_select.setOnCheckedChangeListener(null);
        holder.cb_select.setChecked(selected.contains(item));
        holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selected.add(item);
                } else {
                    selected.remove(item);
                }
                // Only the listener is told here. Rows are not rebound, because the checkbox
                // already shows its new state.
                if (onSelectedChangeListener != null) {
                    onSelectedChangeListener.onSelectedChange(selected);
                }
            }
        });
        return convertView;
    }

    final class ViewHolder {
        CheckBox cb_select;
        ImageView iv_image;
        TextView tv_name;
        TextView tv_spec;
        TextView tv_price;
    }

    public interface OnSelectedChangeListener {
        void onSelectedChange(Set<BrowseHistoryItem> selected);
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener onSelectedChangeListener) {
        this.onSelectedChangeListener = onSelectedChangeListener;
    }
}
