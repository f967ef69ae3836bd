/*
 * Lists candidate goods held as string maps, with keys imageUrl, name, specValue, price and proId,
 * and a checkbox on each row. Selection is kept as product ids in a list, so it survives row
 * recycling. Each click toggles the row's id and writes the new count into the activity's
 * tv_num_addgoods. getDeleteIds hands that same list to the caller.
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
import cn.lorlavik.tekismmall.activity.AddGoodActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddGoodsAdapter extends BaseAdapter  {

	private Context mContext;
	private AddGoodActivity maddGoodActivity;
	private List<Map<String, String>> contextList;
	private ImageLoader newImageLoader;
	private LayoutInflater layoutInflater;

	//记录当前用户选中多少个物品
	private  List<Long>  isSelected=new ArrayList<Long>();

	public  List<Long> isSelecting = new ArrayList<Long>();

	public List<Long> getDeleteIds(){
		// Returns the field itself, so the caller sees clicks made after this call.
		return isSelected;
	}

	public AddGoodsAdapter(Context mContext , AddGoodActivity maddGoodActivity,List<Map<String,String>> contextList) {
		this.mContext = mContext;
		this.contextList = contextList;
		this.maddGoodActivity = maddGoodActivity ;
		this.layoutInflater = LayoutInflater.from(mContext);
		this.newImageLoader = ImageLoader.getInstance();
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
		CollectionViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_addgoogs, null);
			holder = new CollectionViewHolder();
			holder.iv_product = (ImageView) convertView
					.findViewById(R.id.iv_product_addgoods);
			holder.tv_name =  (TextView) convertView
					.findViewById(R.id.tv_name_addgoods);
			holder.tv_specif =  (TextView) convertView
					.findViewById(R.id.tv_specif_addgoods);
			holder.tv_price =  (TextView) convertView
					.findViewById(R.id.tv_price_addgoods);
			holder.cb_delete =  (CheckBox) convertView
					.findViewById(R.id.cb_delete_addgoods);
			convertView.setTag(holder);
		} else {
			holder = (CollectionViewHolder) convertView.getTag();
		}

		final Map<String, String> contextmap = contextList.get(position);
		newImageLoader.displayImage(contextmap.get("imageUrl"), holder.iv_product, MallApplication.displayImageOptions);
		holder.tv_name.setText(contextmap.get("name"));
		holder.tv_specif.setText( "参数 : " +contextmap.get("specValue"));
		holder.tv_price.setText(contextmap.get("price"));

		//选中的id
		final Long id=Long.valueOf(contextmap.get("proId"));

		// Checked state comes from the id list because the checkbox may belong to a recycled row;
		// proId must parse as a long, or Long.valueOf above throws.
		if(isSelected.contains(id)){
			holder.cb_delete.setChecked(true);
		} else {
			holder.cb_delete.setChecked(false);
		}

		// A click listener rather than a checked-change listener, so the setChecked calls above
		// never toggle the list; remove gets a Long, so it removes by value, not by index.
		holder.cb_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSelected.contains(id)) {
					isSelected.remove(id);
				} else {
					isSelected.add(id);
				}
				// The count is shown as plain digits, for example "3" after three distinct rows
				// are checked.
				maddGoodActivity.tv_num_addgoods.setText(isSelected.size()+"") ;
			}
		});

		return convertView;
	}

	final class CollectionViewHolder {
		ImageView   iv_product;
		TextView    tv_name;
		TextView    tv_specif;
		TextView    tv_price;
		CheckBox    cb_delete;
	}

}
