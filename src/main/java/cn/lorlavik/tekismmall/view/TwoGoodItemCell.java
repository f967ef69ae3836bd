/*
 * Fills a row that shows up to two goods side by side from a list of maps. bindData first calls
 * init, which finds good_item_one and good_item_two among this layout's descendants, then the
 * photo, price, name and id views inside each cell, and caches them all in fields. The first map
 * fills the first cell and loads its picture through the shared ImageLoader. A second map fills
 * and shows the second cell; otherwise that cell is hidden but keeps its space.
 */
package cn.lorlavik.tekismmall.view;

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
 * 两个商品并排显示Cell
 */
public class TwoGoodItemCell extends LinearLayout {

	/**
	 * 图片加载器
	 */
	protected ImageLoader newImageLoader = ImageLoader.getInstance();

	private LinearLayout good_cell_one;// 第一个商品Cell
	private LinearLayout good_cell_two;// 第二个商品Cell
	private ImageView good_cell_photo_one;// 图片
	private ImageView good_cell_photo_two;// 图片
	private TextView good_cell_price_one;// 价格
	private TextView good_cell_price_two;// 价格
	private TextView good_cell_name_one;// 名称
	private TextView good_cell_name_two;// 名称
	private TextView good_cell_id_one;// 商品ID
	private TextView good_cell_id_two;// 商品ID
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	Context mContext;

	/*
	 * 默认构造器
	 */
	public TwoGoodItemCell(Context context, AttributeSet attrs) {
		// No lookups happen here, because inflated children are added only after the constructor
		// returns; init does them when bindData runs.
		super(context, attrs);
		mContext = context;
	}

	/**
	 * 初始化界面元素
	 */
	void init() {
		// Each lookup runs only while its field is null, so the first bind calls findViewById and
		// later binds on a reused cell use the cached views.
		if (good_cell_one == null) {
			good_cell_one = (LinearLayout) findViewById(R.id.good_item_one);
		}
		if (good_cell_two == null) {
			good_cell_two = (LinearLayout) findViewById(R.id.good_item_two);
		}
		// Both cells use the same child ids, so each lookup is scoped to its own cell's
		// LinearLayout.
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
	 * 绑定商品数据
	 * 
	 * @param goodListMap 商品数据列表，最多显示前两个
	 */
	public void bindData(final List<Map<String, Object>> goodListMap) {
		init();
		// An empty list returns without touching either cell, so the content of an earlier bind
		// stays on screen.
		if (goodListMap.size() > 0) {
			Map<String, Object> goodMap1 = goodListMap.get(0);
			// When imageUrl is absent, no image is loaded and the view keeps whatever it showed
			// before. The price, name and proId entries are read without null checks, so each map
			// must contain them or toString throws.
			if (goodMap1 != null && goodMap1.get("imageUrl") != null) {
				newImageLoader.displayImage(goodMap1.get("imageUrl").toString(), good_cell_photo_one, MallApplication.displayImageOptions);
			}
			good_cell_price_one.setText(goodMap1.get("price").toString());
			good_cell_name_one.setText(goodMap1.get("name").toString());
			good_cell_id_one.setText(goodMap1.get("proId").toString());
			good_cell_photo_one.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			// Example: with three maps only the first two are shown; with one map the second cell
			// becomes INVISIBLE and still takes its place in the row.
			if (goodListMap.size() > 1) {
				// The cell is made visible again because a cell reused after a one-item bind would
				// still be hidden.
				good_cell_two.setVisibility(View.VISIBLE);
				Map<String, Object> goodMap2 = goodListMap.get(1);
				if (goodMap2 != null && goodMap2.get("imageUrl") != null) {
					newImageLoader.displayImage(goodMap2.get("imageUrl").toString(), good_cell_photo_two, MallApplication.displayImageOptions);
				}
				good_cell_price_two.setText(goodMap2.get("price").toString());
				good_cell_name_two.setText(goodMap2.get("name").toString());
				good_cell_id_two.setText(goodMap2.get("proId").toString());
				good_cell_photo_two.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			} else {
				good_cell_two.setVisibility(View.INVISIBLE);
			}
		}

	}
}
