/*
 * Binds product rows from a list the caller owns. getView inflates item_search_product only when
 * no view is recycled, keeps its four child views in a ViewHolder stored as the view's tag, and
 * refills them from the item at the position. Images go through the shared ImageLoader with the
 * options MallApplication sets up, so MallApplication.onCreate must have run first.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.ProductItem;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 商品列表Adapter (search results and category products). It shows the caller's own list, so
 * rows added to that list show after notifyDataSetChanged.
 */
public class SearchProductListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ProductItem> items;

    public SearchProductListAdapter(Context context, List<ProductItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be created before any data arrives.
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
            convertView = inflater.inflate(R.layout.item_search_product, parent, false);
            holder = new ViewHolder();
            holder.iv_product = (ImageView) convertView.findViewById(R.id.iv_product);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_spec = (TextView) convertView.findViewById(R.id.tv_spec);
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            convertView.setTag(holder);
        } else {
            // Every recycled view was inflated in the branch above, so its tag is always a
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        ProductItem item = items.get(position);
        ImageLoader.getInstance().displayImage(item.getImage(), holder.iv_product, MallApplication.displayImageOptions);
        holder.tv_name.setText(item.getName());
        holder.tv_spec.setText(item.getSpec());
        // A full-width yuan sign is put before the price; the number's format comes from
        // ViewUtils.formatCurrency.
        holder.tv_price.setText("￥" + ViewUtils.formatCurrency(item.getPrice()));
        return convertView;
    }

    /**
     * Holds the child views found once per inflated row, so scrolling does not repeat
     * findViewById.
     */
    final class ViewHolder {
        ImageView iv_product;
        TextView tv_name;
        TextView tv_spec;
        TextView tv_price;
    }
}
