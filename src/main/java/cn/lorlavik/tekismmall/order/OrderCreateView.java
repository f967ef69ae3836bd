/*
 * Drives the order-creation screen for OrderCreateActivity. It looks up widgets in the activity's
 * layout, lists the purchased items through an inner adapter, and fills the address, shipping,
 * payment, coupon, invoice, bean and total rows from the activity's OrderCreateModel. The model is
 * the shared state: choice dialogs and quantity buttons write ids and quantities into it, then
 * call activity.updateOrderFreight() and showTotalPrice() so the totals follow. Getters hand rows
 * and typed text back to the activity. The constructor resolves widgets through
 * activity.findViewById, so the activity's layout must already be set when it runs.
 */
package cn.lorlavik.tekismmall.order;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.OrderAddress;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单创建一的界面视图类
 */
public class OrderCreateView {
	/**
	 * Source of both the screen's widgets and the data model; set once in the constructor.
	 */
	private OrderCreateActivity activity;

	//此购买的商品lst listview
	private ListView itemlst;

	/** 返回按钮 */
	private ImageView btnBack;

	/** 总价格 */
	private TextView totalPrice;

	/** 配送方式 **/
	private TextView shippingMethod;

	/** 支付方式 **/
	private TextView paymentMethod;

	/**
	 * Only these five widgets are cached; the other rows are looked up again on each call that
	 * needs them.
	 */
	public OrderCreateView(OrderCreateActivity activity) {
		this.activity = activity;
		this.itemlst = (ListView) activity.findViewById(R.id.lv_item_lst);
		this.btnBack = (ImageView) activity.findViewById(R.id.iv_back);
		this.totalPrice = (TextView) activity.findViewById(R.id.tv_totalPrice);
		this.shippingMethod = (TextView) activity.findViewById(R.id.tv_shipping_method);
		this.paymentMethod = (TextView) activity.findViewById(R.id.tv_pay_method);
	}

	public void show() {
		OrderItemViewAdapter adapter = new OrderItemViewAdapter(activity.getDataModel().getItems(), activity);
		this.itemlst.setAdapter(adapter);
		// Runs after setAdapter so the helper sees the adapter that now fills the list.
		ViewUtils.ajustListViewHeight(this.itemlst);
		this.showTotalPrice();
	}

	public void showTotalPrice() {
		// Runs first because it stores the coupon amount into the model through setCouponPrice
		// before getTotalPrice is read below.
		showOrderCoupon();
		this.totalPrice.setText(ViewUtils.formatCurrency(activity.getDataModel().getTotalPrice()));
		TextView freight = (TextView) activity.findViewById(R.id.tv_freight);
		freight.setText("(含运费: "+ViewUtils.formatCurrency(activity.getDataModel().getFreight())+")");
	}

	/**
	 * A showType of 1 offers shipping methods and any other value offers payment methods. Names
	 * are added in the same order as the model's list, so the clicked position indexes straight
	 * back into that list. If the list changed while the dialog was open, the position would pick
	 * a different entry.
	 */
	public void showChooseDialog(final int showType) {
		final OrderCreateModel dataModel = activity.getDataModel();
		final AlertDialog dialog;
		dialog = new AlertDialog.Builder(activity).create();
		List<String> values = new ArrayList<String>();

		String dialogTitle = null;
		final TextView userSelectionView;

		//1:跳转选择：选择配送方式  | 其他:跳转选择： 选择支付方式
		if (showType == 1) {
			userSelectionView = shippingMethod;
			for (OrderCreateModel.ShippingMethod sMethod : dataModel.getsMethods()) {
				values.add(sMethod.getName());
			}
			dialogTitle = "选择配送方式";
		}
		else {
			userSelectionView = paymentMethod;
			for (OrderCreateModel.PaymentMethod pMethod : dataModel.getPayMethods()) {
				values.add(pMethod.getName());
			}
			dialogTitle = "选择支付方式";
		}
		// Inflated with no parent, so the dialog supplies the layout parameters when the view is
		// attached through setView.
		View view = LayoutInflater.from(activity).inflate(R.layout.order_create_choose, null);

		ListView lstView = (ListView) view.findViewById(R.id.lv_choose_lst);
		TextView tViewTitle = (TextView) view.findViewById(R.id.tv_choose_title);

		tViewTitle.setText(dialogTitle);
		lstView.setAdapter(new ArrayAdapter<String>(activity,R.layout.order_create_choose_item,values));

		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (showType == 1) {
					OrderCreateModel.ShippingMethod sMethod = dataModel.getsMethods().get(position);
					dataModel.setShippingMethod(sMethod.getId());
					userSelectionView.setText(sMethod.getName());
					// Only a shipping change asks the activity to recompute freight; a payment
					// change just records the id and label.
					activity.updateOrderFreight();
				}
				else {
					OrderCreateModel.PaymentMethod pMethod = dataModel.getPayMethods().get(position);
					dataModel.setPaymentMethod(pMethod.getId());
					userSelectionView.setText(pMethod.getName());
				}
				// Dismissing after the model update means every pick is applied before the dialog
				// closes.
				dialog.dismiss();
			}
		});
		// Zero spacing on all four sides so the custom layout fills the dialog.
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();

	}

	/** 显示此订单的配送地址 */
	public void showOrderAddress(){

		// The holder here only groups the three address fields; nothing is tagged or reused.
		OrderAddressView vh = new OrderAddressView();
		vh.consignee = (TextView) activity.findViewById(R.id.tv_consignee);
		vh.phone = (TextView) activity.findViewById(R.id.tv_phone);
		vh.fullAddress = (TextView) activity.findViewById(R.id.tv_full_address);

		LinearLayout noAddress = (LinearLayout) activity.findViewById(R.id.ll_noAddress);
		LinearLayout addressInfo =(LinearLayout) activity.findViewById(R.id.ll_addressInfo);

		OrderAddress orderAddr = activity.getDataModel().getOrderAddress();
		// With no address, only the placeholder row is shown and the three text fields keep their
		// previous contents.
		if (orderAddr != null) {							//  如果有配送地址了
			noAddress.setVisibility(View.GONE);
			addressInfo.setVisibility(View.VISIBLE);
			vh.consignee.setText(orderAddr.getConsignee());
			vh.phone.setText(orderAddr.getPhone());
			// Area name and street are joined with no separator.
			String fullAddrString = orderAddr.getAreaName() + orderAddr.getAddress();
			vh.fullAddress.setText(fullAddrString);
		} else {
			addressInfo.setVisibility(View.GONE);
			noAddress.setVisibility(View.VISIBLE);
		}
	}


	public void showDefaultShippingMethod(){
		List<OrderCreateModel.ShippingMethod> shippingMothods = activity.getDataModel().getsMethods();

		// The first method becomes the default in both the model and the label; an empty list
		// leaves both unchanged.
		if (!shippingMothods.isEmpty()){
			OrderCreateModel.ShippingMethod sm = shippingMothods.iterator().next();
			activity.getDataModel().setShippingMethod(sm.getId());
			this.shippingMethod.setText(sm.getName());
		}
	}
	public void showDefaultPaymentMethod(){
		List<OrderCreateModel.PaymentMethod> paymentMethods= activity.getDataModel().getPayMethods();
		// Same rule as shipping: first entry wins, and an empty list changes nothing.
		if (!paymentMethods.isEmpty()){
			OrderCreateModel.PaymentMethod pm = paymentMethods.iterator().next();
			activity.getDataModel().setPaymentMethod(pm.getId());
			this.paymentMethod.setText(pm.getName());
		}

	}

	public void showOrderCoupon() {
		View couponOrderRow = getOrderCouponRow();

		// The coupon row appears whenever the model has any coupons. If none is chosen yet, the
		// row shows but its amount text and the model's coupon price are not touched.
		if (!activity.getDataModel().getCoupons().isEmpty()){
			couponOrderRow.setVisibility(View.VISIBLE);
			OrderCreateModel.Coupon coupon = activity.getDataModel().getOrderCoupon();
			if (coupon != null){
				TextView couponCodeView = (TextView) activity.findViewById(R.id.tv_coupon_code);
				double rawTotalPrice = activity.getDataModel().getRawTotalPrice();
				// The discount is computed from the raw total, not from the total shown, and it is
				// written back to the model so later total reads include it.
				double couponPrice = coupon.getCouponPrice(rawTotalPrice);
				activity.getDataModel().setCouponPrice(couponPrice);
				couponCodeView.setText("可优惠"+ViewUtils.formatCurrency(couponPrice));
			}
		} else {
			couponOrderRow.setVisibility(View.GONE);
		}
	}

	public void showOrderInvoice(){
		OrderCreateModel.OrderInvoice invoice = activity.getDataModel().getOrderInvoice();

		// With no invoice the title text keeps whatever the layout or an earlier call put there.
		if (invoice!=null){
			TextView tvInvoiceTitle = (TextView) activity.findViewById(R.id.tv_invoice_title);
			tvInvoiceTitle.setText(invoice.getTitle());
		}
	}

	public void showOrderBeanInfo(){
		View orderBeanRow = getOrderBeanRow();
		OrderCreateModel.OrderBean beanInfo = activity.getDataModel().getBeanInfo();

		// The available-bean check uses the current total, so calling this after showTotalPrice
		// uses the coupon-adjusted figure.
		double total = activity.getDataModel().getTotalPrice();

		if (beanInfo != null && beanInfo.getAvailable(total)>0){
			orderBeanRow.setVisibility(View.VISIBLE);
			int beanCount = activity.getDataModel().getOrderBeanCount();

			if (beanCount > 0){
				// The deduction shown is the bean count times the rate; for example 200 beans at a
				// rate of 0.01 gives 2.00. A count of zero shows the row but leaves its text
				// unchanged.
				double charge = beanCount * beanInfo.getChargeRate();
				TextView orderBeanPrice = (TextView) activity.findViewById(R.id.tv_order_bean_price);
				orderBeanPrice.setText("可抵扣"+ViewUtils.formatCurrency(charge));
			}
		} else {
			orderBeanRow.setVisibility(View.GONE);
		}
	}

	public void showValidateImage(Bitmap bmp) {
		ImageView image = (ImageView) activity.findViewById(R.id.iv_validateCode);
		image.setImageBitmap(bmp);
	}

	public FrameLayout getShippingRow() {
		return (FrameLayout) activity.findViewById(R.id.fl_shipping_row);
	}

	public View getPaymentRow() {
		return activity.findViewById(R.id.fl_payment);
	}

	public View getInvoiceRow() {
		return activity.findViewById(R.id.fl_invoice_c);
	}

	/**
	 * Returns whichever address row showOrderAddress made visible, so a click listener on it
	 * matches the screen's current state.
	 */
	public View getOrderAddressRow(){
		if (activity.getDataModel().getOrderAddress() == null){
			return activity.findViewById(R.id.ll_noAddress);
		} else {
			return activity.findViewById(R.id.ll_addressInfo);
		}
	}

	public View getOrderCouponRow(){
		return activity.findViewById(R.id.fl_coupon_order);
	}
	public View getOrderBeanRow(){
		return activity.findViewById(R.id.fl_corebean_order);
	}

	public View getValidateImage() {
		return activity.findViewById(R.id.iv_validateCode);
	}

	public Button getOrderSubmitButton() {
		return (Button) activity.findViewById(R.id.btn_order_submit);
	}

	/**
	 * Text is read at call time; an empty field yields an empty string, not null.
	 */
	public String getValidateCode() {
		return ((EditText) activity.findViewById(R.id.et_validateCode)).getText().toString();
	}

	public String getOrderMemo() {
		return ((EditText) activity.findViewById(R.id.et_order_memo)).getText().toString();
	}

	public OrderCreateActivity getActivity() {
		return activity;
	}

	public ImageView getBtnBack() {
		return btnBack;
	}



	/**
	 * Row holder stored in each row's tag so recycled rows skip the findViewById calls. Both
	 * quantity and count display the same item quantity.
	 */
	public class OrderCreateItemView {
		public ImageView thumbnail;
		public TextView name;
		public TextView price;
		public TextView spec;
		public TextView quantity;
		public TextView count;
		public Button countAdd;
		public Button countSub;
	}

	public class OrderItemViewAdapter extends BaseAdapter {

		private List<OrderCreateModel.OrderCreateItem> items;

		private LayoutInflater inflater;

		public OrderItemViewAdapter(List<OrderCreateModel.OrderCreateItem> items, Context ctx) {
			this.items = items;
			this.inflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			// Treats a null list the same as an empty one, so the list can show zero rows without
			// failing.
			if (items == null || items.isEmpty()) {
				return 0;
			} else {
				return items.size();
			}
		}

		public Object getItem(int position) {
			// Out-of-range positions or a null list give null rather than throwing.
			if (items != null && position >= 0 && position < items.size()) {
				return items.get(position);
			} else {
				return null;
			}
		}

		public long getItemId(int position) {
			// The row position doubles as the id; rows carry no id of their own.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			OrderCreateItemView view = null;
			// A new row is inflated and tagged only when the list has none to recycle; otherwise
			// the holder comes back from the tag.
			if (convertView == null) {
				view = new OrderCreateItemView();
				convertView = inflater.inflate(R.layout.order_create_item, null);
				view.thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
				view.name = (TextView) convertView.findViewById(R.id.tv_product_name);
				view.price = (TextView) convertView.findViewById(R.id.tv_product_price);
				view.spec = (TextView) convertView.findViewById(R.id.tv_product_spec);
				view.quantity = (TextView) convertView.findViewById(R.id.tv_product_quatity);
				view.count = (TextView) convertView.findViewById(R.id.tv_product_count);
				view.countAdd = (Button) convertView.findViewById(R.id.btn_quantity_add);
				view.countSub = (Button) convertView.findViewById(R.id.btn_quantity_sub);
				convertView.setTag(view);
			} else {
				view = (OrderCreateItemView) convertView.getTag();
			}

			// getItem can return null, but the positions the list asks for here stay within
			// getCount.
			OrderCreateModel.OrderCreateItem item = (OrderCreateModel.OrderCreateItem) getItem(position);

			ImageLoader.getInstance().displayImage(item.getThumbnail(), view.thumbnail, MallApplication.displayImageOptions);
			view.name.setText(item.getProductName());
			view.spec.setText(item.getSpecs());
			view.price.setText(ViewUtils.formatCurrency(item.getPrice()));
			view.quantity.setText("×" + item.getQuantity());
			view.count.setText(item.getQuantity() + "");


			// Listeners are set again on every bind, replacing those of the recycled row. They
			// capture the row's current position and read the item at click time, so they act on
			// fresh data.
			view.countAdd.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					OrderCreateModel.OrderCreateItem item = items.get(position);
					//不能超过最大库存
					if (item.getQuantity() < item.getStock()) {
						item.setQuantity(item.getQuantity() + 1);
						//更新整个listview
						notifyDataSetChanged();

						// Freight is updated before showTotalPrice, so the shown total includes
						// the new freight.
						activity.updateOrderFreight();
						showTotalPrice();
					} else {
						Toast.makeText(activity, "不能超过最大库", Toast.LENGTH_SHORT).show();
					}
				}
			});

			view.countSub.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					OrderCreateModel.OrderCreateItem item = items.get(position);
					//数量不能小于1
					if (item.getQuantity() > 1) {
						item.setQuantity(item.getQuantity() - 1);
						//更新整个listview
						notifyDataSetChanged();

						activity.updateOrderFreight();
						showTotalPrice();
					} else {
						Toast.makeText(activity, "数量不能小于1", Toast.LENGTH_SHORT).show();
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Plain holder for the three address fields filled in by showOrderAddress.
	 */
	public class OrderAddressView{
		public TextView consignee;
		public TextView phone;
		public TextView fullAddress;
	}



}
