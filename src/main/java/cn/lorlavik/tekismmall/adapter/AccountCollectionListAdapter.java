/*
 * Backs the favourites list: each row shows a ProductItem's image, name, spec and price. In edit
 * mode, each row also shows a checkbox that marks the item for deletion. Checked items collect in
 * a set that survives scrolling and row recycling, and getSelected returns that set itself. The
 * OnSelectedChangeListener hears about the set after every checkbox change and also on every
 * notifyDataSetChanged. Because setEdit calls notifyDataSetChanged, the host can refresh its
 * selection display whenever edit mode changes.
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
import cn.lorlavik.tekismmall.model.ProductItem;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * 收藏ListAdapter
 */
public class AccountCollectionListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ImageLoader newImageLoader;

    private List<ProductItem> items;
    /**
     * Membership follows ProductItem equals and hashCode; recycled rows read their checked state
     * from here rather than trusting the checkbox.
     */
    private Set<ProductItem> selected = new HashSet<ProductItem>();
    private OnSelectedChangeListener onSelectedChangeListener;
    private boolean edit = false;

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
        // Rebinds all rows so checkboxes appear or hide, and through the override below also
        // reports the current selection.
        notifyDataSetChanged();
    }
    
    public Set<ProductItem> getSelected() {
        // Returns the field itself, so the caller and the adapter share one set and changes by
        // either show on the next rebind.
        return selected;
    }

    public AccountCollectionListAdapter(Context context, List<ProductItem> items) {
        this.items = items;
        this.layoutInflater = LayoutInflater.from(context);
        this.newImageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, and getItem then returns null for every position.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items != null && (position >= 0 && position < getCount())) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Overridden so any data change also pushes the selection to the listener, even when the
        // selection itself did not change.
        super.notifyDataSetChanged();
        if (onSelectedChangeListener != null) {
            onSelectedChangeListener.onSelectedChange(selected);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectionViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.account_collection_item, null);
            holder = new CollectionViewHolder();
            holder.iv_product = (ImageView) convertView.findViewById(R.id.iv_product);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_specif = (TextView) convertView.findViewById(R.id.tv_specif);
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            holder.cb_delete = (CheckBox) convertView.findViewById(R.id.cb_delete);
            convertView.setTag(holder);
        } else {
            holder = (CollectionViewHolder) convertView.getTag();
        }
        
        final ProductItem item = (ProductItem) getItem(position);
        if ( item != null ) {
            // Image loading uses the shared singleton loader with the application-wide display
            // options.
            newImageLoader.displayImage(item.getImage(), holder.iv_product, MallApplication.displayImageOptions);
            holder.tv_name.setText(item.getName());
            if (!"".equals(item.getSpec())) {
                holder.tv_specif.setText(item.getSpec());
            } else {
                holder.tv_specif.setText("");
            }
            holder.tv_price.setText("￥" + ViewUtils.formatCurrency(item.getPrice()));
            
            // Only visibility changes with edit mode; the checked state below is set either way,
            // so selections stay marked while the boxes are hidden.
            if ( edit ) {
                holder.cb_delete.setVisibility(CheckBox.VISIBLE);
            } else {
                holder.cb_delete.setVisibility(CheckBox.GONE);
            }

            // Detached first because setChecked on a recycled row would otherwise fire the
            // previous row's listener and add or remove the wrong item.
            holder.cb_delete.setOnCheckedChangeListener(null);
            if (selected.contains(item)) {
                holder.cb_delete.setChecked(true);
            } else {
                holder.cb_delete.setChecked(false);
            }

            // Captures this row's item, so a toggle adds or removes exactly that item and reports
            // the updated set at once.
            holder.cb_delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        selected.add(item);
                    } else {
                        selected.remove(item);
                    }
                    if (onSelectedChangeListener != null) {
                        onSelectedChangeListener.onSelectedChange(selected);
                    }
                }
            });
        }
        
        return convertView;
    }

    final class CollectionViewHolder {
        ImageView   iv_product;
        TextView    tv_name;
        TextView    tv_specif;
        TextView    tv_price;
        CheckBox    cb_delete;
    }

    public interface OnSelectedChangeListener {
        public void onSelectedChange(Set<ProductItem> selected);
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener onSelectedChangeListener) {
        this.onSelectedChangeListener = onSelectedChangeListener;
    }
    
}
