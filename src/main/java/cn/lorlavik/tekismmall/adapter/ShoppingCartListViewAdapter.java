/*
 * Binds a list of cart items to rows that show name, thumbnail, spec, quantity and price, and
 * tracks which items are checked in a set that survives row recycling. Edit mode swaps each row's
 * info panel for a panel with minus, plus and delete controls. Checkbox toggles and every data
 * refresh report the current selection to one listener so the host can update totals. Deletions
 * are also passed to that listener. Tapping a thumbnail opens the product detail screen for a
 * result.
 */
package cn.lorlavik.tekismmall.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.CartItem;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShoppingCartListViewAdapter extends BaseAdapter {

	/**
	 * Membership follows CartItem's equals and hashCode. The set outlives recycled rows, so
	 * getView reads check state from here rather than from the CheckBox.
	 */
	private Set<CartItem> selected = new HashSet<CartItem>();	// 选中项
	private List<CartItem> items;	// 列表项
	private LayoutInflater inflater;
	private OnSelectedChangeListener onSelectedChangeListener;
	/**
	 * When true, rows show the edit panel; change it through setEditing so the rows redraw.
	 */
	private boolean editing = false;

	/**
	 * Must be an Activity once a thumbnail is tapped, because the click handler casts it to start
	 * the detail screen for a result.
	 */
	public Context context; 	// 父Activity
	
	public ShoppingCartListViewAdapter(Context context, List<CartItem> items, OnSelectedChangeListener onSelectedChangeListener) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.onSelectedChangeListener = onSelectedChangeListener;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null, and getView then returns the row without binding it.
		if(items != null && position >= 0 && position < getCount()) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	/**
	 * Returns the live set, so changes made by the caller affect which rows show as checked.
	 */
	public Set<CartItem> getSelected() {
		return selected;
	}
	
	/**
	 * Does not notify; call notifyDataSetChanged afterwards to redraw the checkboxes and report
	 * the empty set.
	 */
	public void resetSelected() {
		selected.clear();
	}
	
	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if(onSelectedChangeListener != null) {
			onSelectedChangeListener.onSelectedChange(selected);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder viewHolder;
		View itemView;
		// Child views are looked up only for freshly inflated rows; recycled rows reuse the Holder
		// stored in their tag.
		if (convertView == null) {
			viewHolder = new Holder();
			itemView = inflater.inflate(R.layout.shopping_cart_item, null);
			viewHolder.check = (CheckBox) itemView.findViewById(R.id.cbx_check);
			viewHolder.name = (TextView) itemView.findViewById(R.id.tv_item_name);
			viewHolder.thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
			viewHolder.spec = (TextView) itemView.findViewById(R.id.tv_item_spec);
			viewHolder.count = (TextView) itemView.findViewById(R.id.tv_item_quantity);
			viewHolder.price = (TextView) itemView.findViewById(R.id.tv_item_price);
			viewHolder.minus = (TextView) itemView.findViewById(R.id.btn_minus);
			viewHolder.increase = (TextView) itemView.findViewById(R.id.btn_increase);
			viewHolder.delete = (Button) itemView.findViewById(R.id.btn_item_delete);
			viewHolder.quantity = (TextView) itemView.findViewById(R.id.tv_item_count);
			viewHolder.info = itemView.findViewById(R.id.ll_info);
			viewHolder.edit = itemView.findViewById(R.id.ll_edit);
			itemView.setTag(viewHolder);
		} else {
			viewHolder = (Holder) convertView.getTag();
			itemView = convertView;
		}
		final CartItem item = (CartItem)this.getItem(position);
		if (item != null) {
			final Holder holder = viewHolder;
			viewHolder.check.setTag(item);	// include more info
			// The old listener is removed first; otherwise setChecked on a recycled row would fire
			// the previous item's listener and add or remove the wrong item.
			viewHolder.check.setOnCheckedChangeListener(null);
			if(selected.contains(item)) {
				viewHolder.check.setChecked(true);
			} else {
				viewHolder.check.setChecked(false);
			}
			viewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						selected.add(item);
					} else {
						selected.remove(item);
					}
					if(onSelectedChangeListener != null) {
						onSelectedChangeListener.onSelectedChange(selected);
					}
				}
			});
			viewHolder.name.setText(item.getName());
			ImageLoader.getInstance().displayImage(item.getImage(), viewHolder.thumbnail, MallApplication.displayImageOptions);
			// A literal "null" string counts as missing too and gives a blank spec.
			if (item.getSpec() != null && !"null".equals(item.getSpec())) {
				viewHolder.spec.setText(item.getSpec());
			} else {
				viewHolder.spec.setText("");
			}
			// Same quantity twice: the info panel shows "× 3" and the edit panel shows "3".
			viewHolder.count.setText("× " + item.getQuantity());
			viewHolder.quantity.setText(String.valueOf(item.getQuantity()));
			viewHolder.price.setText("￥" + ViewUtils.formatCurrency(item.getPrice()));
			viewHolder.minus.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Decrement stops at 1: quantity 1 gives left 0 and nothing changes, while 2
					// becomes 1. Only this row's views are updated, and no listener is told.
					int left = item.getQuantity() - 1;
					if(left > 0){
						item.setQuantity(item.getQuantity() - 1);
						holder.quantity.setText(""+item.getQuantity());
						holder.count.setText("× "+item.getQuantity());
					}
				}
			});
			viewHolder.increase.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Increment is capped at stock: with quantity 5 and stock 5, 6 > 5 is
					// rejected.
					if(item.getQuantity() + 1 <= item.getStock()){
						item.setQuantity(item.getQuantity()+1);
						holder.quantity.setText(""+item.getQuantity());
						holder.count.setText("× "+item.getQuantity());
					}
				}
			});
			viewHolder.delete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The host is expected to remove the item; the refresh then redraws and
					// reports the selection. Without a listener the tap does nothing.
					if(onSelectedChangeListener != null) {
						onSelectedChangeListener.onDeleteItem(item);
						ShoppingCartListViewAdapter.this.notifyDataSetChanged();
					}
				}
			});
			// Both visibility branches are set because a recycled row may still be in the other
			// mode.
			if (editing) {
				viewHolder.info.setVisibility(View.GONE);
				viewHolder.edit.setVisibility(View.VISIBLE);
			} else {
				viewHolder.info.setVisibility(View.VISIBLE);
				viewHolder.edit.setVisibility(View.GONE);
			}
			// 查看商品详情
			viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 已当前Activity启动ProductDetailActivity, onActivityResult需要
					Activity context = (Activity) ShoppingCartListViewAdapter.this.context;
					Intent intent = new Intent(context, ProductDetailActivity.class);
					// The product id travels as a string under "proId".
					intent.putExtra("proId", String.valueOf(item.getProductId()));
					context.startActivityForResult(intent, 1);
				}
			});
		}
		return itemView;
	}
	
	/**
	 * Cached child views for one row, stored as that row's tag.
	 */
	class Holder {
		CheckBox check;
		ImageView thumbnail;
		TextView name;
		TextView spec;
		TextView count;
		TextView price;
		TextView minus;
		TextView increase;
		TextView quantity;
		TextView delete;
		View info;
		View edit;
		View row;
	}
	
	
	
	/**
	 *	已选中监听器
	 */
	public interface OnSelectedChangeListener {
		/**
		 * Receives the adapter's live set on each checkbox toggle and each refresh.
		 */
		void onSelectedChange(Set<CartItem> selected);
		/**
		 * Called when a row's delete button is tapped in edit mode; the adapter refreshes right
		 * after it returns.
		 */
		void onDeleteItem(CartItem item);
	}
	
}
