/*
 * Row layout holding two product cells side by side, filled from a list of maps. bindData first
 * calls init, which looks up each child view once and keeps it for later calls, then fills cell
 * one from the first map and cell two from the second. Images load asynchronously through the
 * shared ImageLoader using the application's display options. With one item the second cell is
 * hidden but keeps its space; with an empty list nothing changes.
 */
package cn.lorlavik.tekismmall.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.MallApplication;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 两个商品的瀑布流
 */
public class TwoGoodItemCell extends LinearLayout {
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;

    protected ImageLoader newImageLoader = ImageLoader.getInstance();

    /**
     * Context the row was inflated with.
     */
    Context mContext = null;

    private LinearLayout good_cell_one, good_cell_two;
    private ImageView good_cell_photo_one, good_cell_photo_two;
    private TextView good_cell_price_one, good_cell_price_two, good_cell_name_one, good_cell_name_two, good_cell_id_one, good_cell_id_two;

    /**
     * Inflation constructor; child views are not ready yet, so lookups happen lazily in init.
     */
    public TwoGoodItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    /**
     * Each lookup runs only while its field is null, so repeated bindData calls on a reused row
     * keep the same views. Both cells use the same inner ids, so those are resolved within each
     * cell's LinearLayout; a lookup from the row would always find the first cell's view.
     */
    void init() {
        if (good_cell_one == null) {
            good_cell_one = (LinearLayout) findViewById(R.id.good_item_one);
        }
        if (good_cell_two == null) {
            good_cell_two = (LinearLayout) findViewById(R.id.good_item_two);
        }
        if (good_cell_photo_one == null) {
            good_cell_photo_one = (ImageView) good_cell_one.findViewById(R.id.gooditem_photo);
        }
        if (good_cell_photo_two == null) {
            good_cell_photo_two = (ImageView) good_cell_two.findViewById(R.id.gooditem_photo);
        }
        if (good_cell_price_one == null) {
            good_cell_price_one = (TextView) good_cell_one.findViewById(R.id.gooditem_price);
        }
        if (good_cell_price_two == null) {
            good_cell_price_two = (TextView) good_cell_two.findViewById(R.id.gooditem_price);
        }
        if (good_cell_name_one == null) {
            good_cell_name_one = (TextView) good_cell_one.findViewById(R.id.gooditem_name);
        }
        if (good_cell_name_two == null) {
            good_cell_name_two = (TextView) good_cell_two.findViewById(R.id.gooditem_name);
        }
        if (good_cell_id_one == null) {
            good_cell_id_one = (TextView) good_cell_one.findViewById(R.id.gooditem_id);
        }
        if (good_cell_id_two == null) {
            good_cell_id_two = (TextView) good_cell_two.findViewById(R.id.gooditem_id);
        }

    }

    /**
     * 根据集合填充数据，只填充两个数据
     * 要素都包含图片url、商品定价、名称、商品id
     *
     * @param datas 商品数据集合
     */
    public void bindData(List<Map<String, Object>> datas) {
        // Must run first, since the filling below uses the looked-up views.
        init();
        // 第一个GoodItemCell
        if (datas.size() > 0) {
            Map<String, Object> onedata = datas.get(0);
            // The image loads only when the map and its imageUrl are non-null; price, name and
            // proId must be present in the map for the lines below.
            if (onedata != null && onedata.get("imageUrl") != null) {
                newImageLoader.displayImage(onedata.get("imageUrl").toString(), good_cell_photo_one, MallApplication.displayImageOptions);
            }
            good_cell_price_one.setText(onedata.get("price").toString());// 定价
            good_cell_name_one.setText(onedata.get("name").toString());
            good_cell_id_one.setText(onedata.get("proId").toString());

            // 设置点击
            good_cell_photo_one.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            // 第二个GoodItemCell
            if (datas.size() > 1) {
                // Made visible again because an earlier bind with a single item may have hidden
                // it.
                good_cell_two.setVisibility(View.VISIBLE);
                Map<String, Object> twodata = datas.get(1);
                if (twodata != null && twodata.get("imageUrl") != null) {
                    newImageLoader.displayImage(twodata.get("imageUrl").toString(), good_cell_photo_two, MallApplication.displayImageOptions);
                }
                good_cell_price_two.setText(twodata.get("price").toString());// 定价
                good_cell_name_two.setText(twodata.get("name").toString());
                good_cell_id_two.setText(twodata.get("proId").toString());

                // 设置点击
                good_cell_photo_two.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the second cell's space, so the first cell
                // keeps its half of the row.
                good_cell_two.setVisibility(View.INVISIBLE);
            }
        }
    }
}
