/*
 * Shows products, each a map of string fields, as rows with image, name, spec and price, plus a
 * checkbox in edit mode. Checked rows are tracked by product id in a list that survives row
 * recycling. The host reads that list through getDeleteIds and empties it with clearDeleteIds.
 * setStatus only flips the flag, so the host must refresh the list itself.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.SortGoodsActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SortGoodsAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Context mContext;
	/**
	 * Each map needs the keys imageUrl, name, specValue, price and proId, and proId must parse as
	 * a long.
	 */
	private List<Map<String, String>> contextList;
	// 图片加载类
	private ImageLoader newImageLoader;
	// 是否处于编辑状态
	private boolean isEditing;
	private SortGoodsActivity mSortGoodsActivity;

	/**
	 * Ids of checked rows; clicks toggle them, so an id appears at most once.
	 */
	private List<Long> isSelected = new ArrayList<Long>();
	public List<Long> isSelecting = new ArrayList<Long>();

	public SortGoodsAdapter(Context context, SortGoodsActivity sortGoodsActivity, List<Map<String, String>> aList, boolean isEditing) {
		this.mContext = context;
		this.contextList = aList;
		this.isEditing = isEditing;
		this.mSortGoodsActivity = sortGoodsActivity;
		this.layoutInflater = LayoutInflater.from(context);
		this.newImageLoader = ImageLoader.getInstance();

	}

	/**
	 * 设置编辑状态
	 */
	public void setStatus(boolean isEditing) {
		// Does not redraw; call notifyDataSetChanged afterwards so the checkboxes appear or hide.
		this.isEditing = isEditing;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in the rows.
	 */
	public List<Long> getDeleteIds() {
		return isSelected;
	}

	public void clearDeleteIds() {
		isSelected.clear();
	}


	@Override
	public int getCount() {
		// The list passed to the constructor must not be null.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		CollectionViewHolder holder = null;
		// Child views are looked up only for freshly inflated rows; recycled rows reuse the holder
		// from their tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_addgoogs, null);
			// 声明一个新的控件类
			holder = new CollectionViewHolder();
			// 将图片与名字赋值给这个新控件类
			holder.iv_product = (ImageView) convertView.findViewById(R.id.iv_product_addgoods);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name_addgoods);
			holder.tv_specif = (TextView) convertView.findViewById(R.id.tv_specif_addgoods);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price_addgoods);
			holder.cb_delete = (CheckBox) convertView.findViewById(R.id.cb_delete_addgoods);
			// 将新控件类临时放在这里面
			convertView.setTag(holder);
		} else {
			holder = (CollectionViewHolder) convertView.getTag();
		}
		final Map<String, String> map = contextList.get(position);
		newImageLoader.displayImage(map.get("imageUrl"), holder.iv_product, MallApplication.displayImageOptions);
		holder.tv_name.setText(map.get("name"));
		// A missing specValue prints as "参数 : null".
		holder.tv_specif.setText("参数 : " + map.get("specValue"));
		holder.tv_price.setText(map.get("price"));
		// 判断是否处于编辑状态
		if (isEditing) {
			// Both branches are set because a recycled row may keep the other visibility.
			holder.cb_delete.setVisibility(View.VISIBLE);
		} else {
			holder.cb_delete.setVisibility(View.GONE);
		}

		// Throws NumberFormatException when proId is missing or not numeric.
		final Long id = Long.valueOf(map.get("proId"));
		// Check state comes from the id list, not from whatever the recycled checkbox last held.
		if (isSelected.contains(id)) {
			holder.cb_delete.setChecked(true);
		} else {
			holder.cb_delete.setChecked(false);
		}

		// A click listener, unlike a checked-change listener, is not fired by the setChecked calls
		// above. Because id is a Long, remove(id) removes that value, not an index.
		holder.cb_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSelected.contains(id)) {
					isSelected.remove(id);
				} else {
					isSelected.add(id);
				}
			}
		});

		return convertView;

	}

	/**
	 * Cached child views for one row.
	 */
	final class CollectionViewHolder {
		ImageView iv_product;// 图片
		TextView tv_name;// 商品名称
		TextView tv_specif;// 商品规格
		TextView tv_price;// 商品价格
		CheckBox cb_delete;
	}

}
