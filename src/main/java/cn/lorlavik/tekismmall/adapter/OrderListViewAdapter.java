/*
 * Binds each order to a row showing its status, item count, total and freight, plus a nested
 * auto-height list of its items backed by a new OrderItemAdapter on each bind. Five action buttons
 * each carry their order in the view tag and forward taps to the OnOrderOperationListener. Each
 * button's visibility is chosen from the order's status code, and the cancel button also checks
 * the order type. Tapping any item in the nested list opens OrderDetailActivity for the whole
 * order, identified only by its sn. The nested adapter uses the outer inflater, so it can only be
 * created from an instance of this adapter.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.OrderDetailActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.OrderDetailModel;
import cn.lorlavik.tekismmall.model.OrderItem;
import cn.lorlavik.tekismmall.model.OrderModel;
import cn.lorlavik.tekismmall.util.ViewUtils;
import cn.lorlavik.tekismmall.view.AutoHeightListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 
 * 订单列表页ListView
 * 
 * 
 */
public class OrderListViewAdapter extends BaseAdapter {

	private List<OrderModel> items;
	private LayoutInflater inflater;
	/**
	 * Null until setOnOrderOperationListener is called; button taps are ignored while it is null.
	 */
	private OnOrderOperationListener onOrderOperationListener;

	/**
	 * 初始化数据,建议,如果对数据有改动,最好通过实例化适配器重新设置一下数据
	 * 
	 * @param context
	 * @param _items
	 */
	public OrderListViewAdapter(Context context, List<OrderModel> _items) {
		items = _items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// When items is null, getCount is 0, so every position returns null here.
		if (position < 0 || position >= getCount() || items == null) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderHolder orderHolder;
		// Child views are looked up once per inflated row and kept in the holder, which is stored
		// as the row's tag for reuse.
		if (convertView == null) {
			orderHolder = new OrderHolder();
			convertView = inflater.inflate(R.layout.item_order_list, null);
			convertView.setTag(orderHolder);
			orderHolder.tvStatus = (TextView) convertView
					.findViewById(R.id.tv_order_status);
			orderHolder.itemList = (AutoHeightListView) convertView
					.findViewById(R.id.lv_order_item_list);
			orderHolder.totalCount = (TextView) convertView
					.findViewById(R.id.tv_total_count);
			orderHolder.totalPrice = (TextView) convertView
					.findViewById(R.id.tv_total_price);
			orderHolder.orderFreight = (TextView) convertView
					.findViewById(R.id.tv_order_freight);
			orderHolder.payButton = (Button) convertView
					.findViewById(R.id.btn_topay);
			orderHolder.commentButton = (Button) convertView
					.findViewById(R.id.btn_comment);
			orderHolder.recieveButton = (Button) convertView
					.findViewById(R.id.btn_recieve);
			orderHolder.cancelButton = (Button) convertView
					.findViewById(R.id.btn_cancel);
			orderHolder.shippingButton = (Button) convertView
					.findViewById(R.id.btn_shipping_query);
		} else {
			orderHolder = (OrderHolder) convertView.getTag();
		}

		// If getItem returns null, nothing below runs and a recycled row keeps whatever it last
		// showed.
		OrderModel orderItem = (OrderModel) getItem(position);
		if (orderItem != null) {
			orderHolder.tvStatus.setText(orderItem.getStatusText());
			// Counts item lines, not units: two lines with quantities 3 and 1 read "共2件商品".
			orderHolder.totalCount.setText("共"
					+ orderItem.getItems().size() + "件商品");
			orderHolder.totalPrice.setText("￥"
					+ ViewUtils.formatCurrency(orderItem.getAmount()));
			// Freight goes through the same currency formatter as the total and is wrapped in its
			// own bracketed label.
			orderHolder.orderFreight.setText("(含运费:"+ViewUtils.formatCurrency(orderItem.getFreight())+")");
			// A fresh nested adapter and item click listener are made on every bind, so a recycled
			// row never lists the previous order's items.
			OrderItemAdapter orderItemAdapter = new OrderItemAdapter(
					orderItem.getItems());
			orderHolder.itemList.setAdapter(orderItemAdapter);
			orderHolder.itemList
					.setOnItemClickListener(new OrderItemClickListener(
							orderItem.getSn()));
			// The order rides in the button's tag and the handler reads it back from v, so each
			// button reports the order from its latest bind.
			orderHolder.payButton.setTag(orderItem);
			orderHolder.payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onOrderOperationListener!=null){
						OrderModel order=(OrderModel) v.getTag();
						onOrderOperationListener.onOrderPay(order);
					}
				}
			});
			
			orderHolder.commentButton.setTag(orderItem);
			orderHolder.commentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onOrderOperationListener!=null){
						OrderModel order=(OrderModel) v.getTag();
						onOrderOperationListener.onOrderCommented(order);
					}
				}
			});
			
			orderHolder.recieveButton.setTag(orderItem);
			orderHolder.recieveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onOrderOperationListener!=null){
						OrderModel order=(OrderModel) v.getTag();
						onOrderOperationListener.onOrderRecieved(order);
					}
				}
			});
			
			orderHolder.cancelButton.setTag(orderItem);
			orderHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onOrderOperationListener!=null){
						OrderModel order=(OrderModel) v.getTag();
						onOrderOperationListener.onOrderCanceled(order);
					}
				}
			});
			
			orderHolder.shippingButton.setTag(orderItem);
			orderHolder.shippingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onOrderOperationListener!=null){
						OrderModel order=(OrderModel) v.getTag();
						onOrderOperationListener.onShippingQuery(order);
					}
				}
			});
			
			// 按订单状态显示操作按钮
			if(orderItem.getStatus()==1){
				orderHolder.payButton.setVisibility(View.VISIBLE);
			}else{
				orderHolder.payButton.setVisibility(View.GONE);
			}

			// Comment appears only for status 0, and only when the order itself reports that it
			// can be commented.
			if(orderItem.getStatus()==0&&orderItem.canComment()){
				orderHolder.commentButton.setVisibility(View.VISIBLE);
			}else{
				orderHolder.commentButton.setVisibility(View.GONE);
			}
			
			if(orderItem.getStatus()==4){
				orderHolder.recieveButton.setVisibility(View.VISIBLE);
			}else{
				orderHolder.recieveButton.setVisibility(View.GONE);
			}
			
			// Cancel shows for statuses 1 to 3, but statuses 2 and 3 keep it only when the type is
			// 1; for example, status 2 with type 3 hides it, while status 1 always shows it.
			if(orderItem.getStatus()>0&&orderItem.getStatus()<4){
				orderHolder.cancelButton.setVisibility(View.VISIBLE);
				if(orderItem.getStatus()>=2&&orderItem.getType()!=1){
					orderHolder.cancelButton.setVisibility(View.GONE);
				}
			}else{
				orderHolder.cancelButton.setVisibility(View.GONE);
			}
			
			// Shipping query shows only for statuses 0 and 4, so a status 4 order shows both
			// receive and shipping.
			if(orderItem.getStatus()!=4&&orderItem.getStatus()!=0){
				orderHolder.shippingButton.setVisibility(View.GONE);
			}else{
				orderHolder.shippingButton.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	class OrderHolder {
		TextView tvStatus;

		AutoHeightListView itemList;

		TextView totalCount;

		TextView totalPrice;
		
		TextView orderFreight;

		Button payButton;

		Button commentButton;

		Button recieveButton;
		
		Button cancelButton;
		
		Button shippingButton;
	}

	/**
	 * Holds one order's item lines; it reads the outer adapter's inflater, so it is created during
	 * a bind.
	 */
	class OrderItemAdapter extends BaseAdapter {

		private List<OrderItem> items;

		public OrderItemAdapter(List<OrderItem> _items) {
			items = _items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= getCount() || items == null) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderItemHolder orderItemHolder;
			// The row and holder are built only when no recycled view is offered; otherwise the
			// holder comes from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_order_list_item_list, null);
				orderItemHolder = new OrderItemHolder();
				convertView.setTag(orderItemHolder);
				
				orderItemHolder.image = (ImageView) convertView
						.findViewById(R.id.iv_item_image);
				orderItemHolder.itemName = (TextView) convertView
						.findViewById(R.id.tv_item_name);
				orderItemHolder.itemPrice = (TextView) convertView
						.findViewById(R.id.tv_item_price);
				orderItemHolder.itemSpec = (TextView) convertView
						.findViewById(R.id.tv_item_spec);
				orderItemHolder.itemQuantity = (TextView) convertView
						.findViewById(R.id.tv_item_quantity);
			} else {
				orderItemHolder = (OrderItemHolder) convertView.getTag();
			}
			OrderItem orderItem = (OrderItem) getItem(position);
			if (orderItem != null) {
				// The thumbnail goes through the shared ImageLoader singleton with the app's
				// display options.
				ImageLoader.getInstance().displayImage(
						orderItem.getThumbnail(), orderItemHolder.image,MallApplication.displayImageOptions);
				orderItemHolder.itemName.setText(orderItem.getFullName());
				orderItemHolder.itemPrice.setText("￥"
						+ ViewUtils.formatCurrency(orderItem.getPrice()));
				// Specs that are null, empty, or the literal text "null" are shown blank.
				if (orderItem.getSpecs() != null
						&& !"".equals(orderItem.getSpecs())
						&& !"null".equals(orderItem.getSpecs())) {
					orderItemHolder.itemSpec.setText(orderItem.getSpecs());
				} else {
					orderItemHolder.itemSpec.setText("");
				}
				// The quantity is prefixed with a multiplication sign; for example, 2 reads "× 2".
				orderItemHolder.itemQuantity.setText("× "
						+ orderItem.getQuantity());
			}
			return convertView;
		}
	}

	class OrderItemHolder {
		ImageView image;
		TextView itemName;
		TextView itemPrice;
		TextView itemSpec;
		TextView itemQuantity;
	}

	/**
	 * Bound per order with that order's sn; the position and id of the tapped item are not used.
	 */
	class OrderItemClickListener implements AdapterView.OnItemClickListener {

		private String sn;

		public OrderItemClickListener(String _sn) {
			sn = _sn;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Returns without navigating when the tapped view has no context.
			if(view.getContext()==null){
				return ;
			}
			OrderItemAdapter itemAdapter = (OrderItemAdapter) parent
					.getAdapter();
			// The detail model carries only the sn and travels as a Serializable under the key
			// "ORDER_DETAIL_DATA".
			OrderDetailModel orderDetailModel=new OrderDetailModel();
			orderDetailModel.setSn(sn);
			Intent intent= new Intent(view.getContext(), OrderDetailActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("ORDER_DETAIL_DATA", orderDetailModel);
			intent.putExtras(bundle);
			view.getContext().startActivity(intent);
		}
	}
	
	
	/**
	 * 订单操作监听器
	 * */
	public interface OnOrderOperationListener{
		public void onOrderPay(OrderModel order);
		public void onOrderRecieved(OrderModel order);
		public void onOrderCommented(OrderModel order);
		public void onOrderCanceled(OrderModel order);
		public void onShippingQuery(OrderModel order);
	}
	
	/**
	 * Can be set before or after rows are bound, because the button handlers read the field at tap
	 * time.
	 */
	public void setOnOrderOperationListener(OnOrderOperationListener onOrderOperationListener) {
		this.onOrderOperationListener = onOrderOperationListener;
	}
}
