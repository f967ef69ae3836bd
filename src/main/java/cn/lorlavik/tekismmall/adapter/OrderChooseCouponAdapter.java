/*
 * Lists coupons with one check box each and tracks a single chosen coupon. Tapping a row or its
 * check box stores that coupon in selectCoupon and calls notifyDataSetChanged. The rebind then
 * checks only the row whose id matches the stored coupon.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.order.OrderCreateModel.Coupon;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 优惠券列表适配器
 * 
 */
public class OrderChooseCouponAdapter extends BaseAdapter {
	/**
	 * A shared field that is reassigned at the start of each getView, so it refers only to the row
	 * currently being bound.
	 */
	CollectionViewHolder viewHolder = null;
	LayoutInflater layoutInflater;
	private List<Coupon> coupons;

	/**
     * 初始化优惠券列表数据,建议,如果对数据有改动,最好通过实例化适配器重新设置一下数据
     * */
	public OrderChooseCouponAdapter(Context context, List<Coupon> coupons) {
		this.coupons = coupons;
		layoutInflater = LayoutInflater.from(context);
	}

	/**
     * 获取当前选中的一个优惠券,如果不存在即为null,未选中
     * */
	public Coupon getSelectCoupon() {
		return selectCoupon;
	}

	public int getCount() {
		if (coupons != null) {
			return coupons.size();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		// Out-of-range positions, and any position when coupons is null, yield null instead of
		// throwing.
		if (position < 0 || position >= getCount()) {
			return null;
		} else {
			return coupons.get(position);
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Indexed without the range check that getItem applies, so position must be below
		// getCount.
		final Coupon coupon = coupons.get(position);
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_usecoupon, null);
			viewHolder = new CollectionViewHolder();
			viewHolder.chk = (CheckBox) convertView
					.findViewById(R.id.chk_item_usecoupon);
			viewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time_item_usecoupon);

			viewHolder.tv_require = (TextView) convertView
					.findViewById(R.id.tv_require_usecouponitem);
			viewHolder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_money_item_usecoupon);
			viewHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title_usecoupon);

			viewHolder.tv_y = (TextView) convertView
					.findViewById(R.id.tv_y_usecoupon);

			viewHolder.tv_yuan = (TextView) convertView
					.findViewById(R.id.tv_yuan_usecoupon);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CollectionViewHolder) convertView.getTag();
		}
		// One listener serves both the row and its check box. Clicking a check box that is already
		// chosen unticks it briefly, but the rebind ticks it again, so a choice can be replaced
		// but not cleared.
		View.OnClickListener onClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectCoupon=coupon;
				notifyDataSetChanged();
			}
		};
		convertView.setOnClickListener(onClickListener);
		viewHolder.chk.setOnClickListener(onClickListener);
		// Operator 2 shows the value times ten as a rate, with no currency marks; for example, a
		// value of 0.5 reads "5.0折".
		if (coupon.getOperator() == 2) {
			viewHolder.tv_y.setText("");
			viewHolder.tv_price.setText(coupon.getValue() * 10.0 + "折");
			viewHolder.tv_yuan.setVisibility(View.GONE);
		} else {
			viewHolder.tv_y.setText("￥");
			viewHolder.tv_yuan.setVisibility(View.VISIBLE);
			viewHolder.tv_price.setText(ViewUtils.formatCurrency(coupon
					.getValue()));
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		viewHolder.tv_time.setText(sdf.format(coupon.getCreateDate()));
		viewHolder.tv_require.setText(coupon.getCondition());
		viewHolder.tv_title.setText(coupon.getCouponName());
		// The checked state is set on every bind so that a recycled row never keeps the tick of
		// the coupon it showed before.
		if(selectCoupon!=null&&selectCoupon.getId()==coupon.getId()){
			viewHolder.chk.setChecked(true);
		}else{
			viewHolder.chk.setChecked(false);
		}
		return convertView;
	}

	private Coupon selectCoupon;

	final class CollectionViewHolder {
		CheckBox chk;
		TextView tv_time;
		TextView tv_require;
		TextView tv_price;
		TextView tv_title;
		TextView tv_y;
		TextView tv_yuan;
	}
}
