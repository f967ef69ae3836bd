/*
 * Lists parent categories, each with a flow of child categories whose taps open CartgoryActivity
 * with the child's id. Each row is a map: "categoryName" is the title and "categorySon" is a list
 * of maps holding "categoryId" and "categoryName". Child views are rebuilt on every bind, so a
 * recycled row never keeps the previous category's children.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.CartgoryActivity;
import cn.lorlavik.tekismmall.util.ViewUtils;
import cn.lorlavik.tekismmall.view.FlowLayout;

import java.util.List;
import java.util.Map;

/**
 * 商品分类Adapter: each parent category with its child categories below it. Tapping a child opens
 * its product list.
 */
public class ProductCategoryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;

    public ProductCategoryAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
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

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view holder is kept, so the title and flow views are looked up again on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_product_category, parent, false);
        }
        Map<String, Object> category = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_category_name)).setText((String) category.get("categoryName"));

        FlowLayout sons = (FlowLayout) convertView.findViewById(R.id.fl_category_son);
        // Without clearing, a recycled row would keep the previous category's children and add new
        // ones after them.
        sons.removeAllViews();
        // Each child label gets 10 dp of padding on every side, converted once per bind.
        int pad = ViewUtils.calculateDpToPx(10);
        for (Map<String, Object> son : (List<Map<String, Object>>) category.get("categorySon")) {
            // The id is copied to a final local so each click listener opens its own child
            // category, not whichever was bound last.
            final String id = (String) son.get("categoryId");
            TextView tv = new TextView(context);
            tv.setText((String) son.get("categoryName"));
            tv.setPadding(pad, pad, pad, pad);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the activity from the adapter's context and passes the child id under
                    // "id".
                    Intent intent = new Intent(context, CartgoryActivity.class);
                    intent.putExtra("id", id);
                    context.startActivity(intent);
                }
            });
            sons.addView(tv);
        }
        return convertView;
    }
}
