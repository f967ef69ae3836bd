/*
 * Lists favourite goods with image, name and spec text, and in edit mode shows a checkbox per row
 * whose clicks collect product ids for deletion. The edit flag and the selected ids live in the
 * adapter; callers switch modes with setStatus and read or clear the selection with getDeleteIds
 * and clearDeleteIds.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.MallApplication;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoodsListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> contextList;
	private LayoutInflater layoutInflater;
	private boolean isEditing;
	private List<Long> isSelected = new ArrayList<Long>();
	private ImageLoader newImageLoader;
	
	public GoodsListAdapter(Context mContext ,List<Map<String, String>> contextList,boolean isEditing){
		this.mContext = mContext;
		this.isEditing = isEditing;
		this.contextList = contextList;
		this.layoutInflater = LayoutInflater.from(mContext);
		this.newImageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Only stores the flag; rows already on screen change when getView runs again, for example
	 * after notifyDataSetChanged.
	 */
	public void setStatus(boolean isEditing){
		this.isEditing = isEditing;
	}
	
	/**
	 * Returns the same list the checkbox listeners change, so later clicks show up in it.
	 */
	public List<Long> getDeleteIds(){
		return isSelected;
	}
	
	public void clearDeleteIds(){
		isSelected.clear();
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
		CollectionViewHolder holder;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.item_favourites_goodslist,null);
			holder = new CollectionViewHolder();
			holder.cb_delete = (CheckBox) convertView.findViewById(R.id.cb_delete_list);
			holder.iv_product = (ImageView) convertView.findViewById(R.id.iv_product_list);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name_list);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num_list);
			holder.btn_edt = (Button) convertView.findViewById(R.id.btn_delete_list);
			holder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete_list);
			convertView.setTag(holder);
		}else{
			holder = (CollectionViewHolder) convertView.getTag();
		}
		final Map<String, String> map = contextList.get(position);
		newImageLoader.displayImage(map.get("imageUrl"), holder.iv_product, MallApplication.displayImageOptions);
		holder.tv_name.setText(map.get("name"));
		holder.tv_num.setText("参数 : "+map.get("specValue"));
		// Visibility is set on every bind so recycled rows follow the current mode.
		if(isEditing){
			holder.cb_delete.setVisibility(View.VISIBLE);
		}else{
			holder.cb_delete.setVisibility(View.GONE);
		}
		
		// Long.valueOf throws NumberFormatException when proId is not integer text.
		final Long id = Long.valueOf(map.get("proId"));
		// Checked state comes from isSelected because the checkbox may belong to a recycled row.
		if(isSelected.contains(id)){
			holder.cb_delete.setChecked(true);
		}else{
			holder.cb_delete.setChecked(false);
		}
		holder.cb_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(isSelected.contains(id)){
					// id is a Long object, so remove(Object) drops it by value, not by index.
					isSelected.remove(id);
				}else{
					isSelected.add(id);
				}
			}
		});
		return convertView;
	}

	final class CollectionViewHolder{
		ImageView iv_product;
		CheckBox cb_delete;
		TextView tv_name;
		TextView tv_num;
		Button btn_edt;
		Button btn_delete;
	}

}
