/*
 * Shows coupons from a list of maps, one row per map, styled by the coupon's type and price kind.
 * Types "2" and "3" get grey styling, a stamp background and a hidden use button; priceOperator
 * "2" shows a discount, any other value an amount with a currency sign. The use button returns to
 * MainActivity.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.MainActivity;

import java.util.List;
import java.util.Map;

public class CouponAdapter extends BaseAdapter {

	private List<Map<String, Object>> contextList;
	private Context mContext;
	private LayoutInflater layoutInflater;

	public CouponAdapter(Context mContext,
			List<Map<String, Object>> contextList) {
		this.mContext = mContext;
		this.contextList = contextList;
		this.layoutInflater = LayoutInflater.from(mContext);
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
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_coupon, null);
			holder = new CollectionViewHolder();
			holder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time_item_coupon);
			holder.tv_require = (TextView) convertView
					.findViewById(R.id.tv_require_couponitem);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_price_item_coupon);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title_coupon);
			holder.ll_title = (LinearLayout) convertView
					.findViewById(R.id.ll_coupon_title);
			holder.tv_y = (TextView) convertView
					.findViewById(R.id.tv_y_coupon);
			holder.use = (ImageView) convertView
					.findViewById(R.id.img_use_coupon);
			holder.usecd = (LinearLayout) convertView
					.findViewById(R.id.ll_used);
			convertView.setTag(holder);
		} else {
			holder = (CollectionViewHolder) convertView.getTag();
		}
		// Types "3" and "2" both get a grey title background, grey price and sign text, and no use
		// button.
		if (contextList.get(position).get("type").toString().equals("3")
				|| contextList.get(position).get("type").toString().equals("2")) {
			holder.ll_title.setBackgroundResource(R.drawable.coupon_bg_hui);
			holder.tv_y.setTextColor(mContext.getResources().getColor(R.color.couponhui));
			holder.use.setVisibility(View.GONE);
			holder.tv_price.setTextColor(mContext.getResources().getColor(R.color.couponhui));
		}
		// Stamp background: "3" gets the outdated image, "2" the used image, any other type plain
		// white.
		if (contextList.get(position).get("type").toString().equals("3")) {
			holder.usecd.setBackgroundResource(R.drawable.outdate);
		} else if(contextList.get(position).get("type").toString().equals("2")) {
			holder.usecd.setBackgroundResource(R.drawable.used);
		} else {
			holder.usecd.setBackgroundResource(R.drawable.coupon_bg_white);
		}
        //priceOperator,2,折扣
		if(contextList.get(position).get("priceOperator").toString().equals("2")){
			holder.tv_y.setText("");
			// parseDouble throws NumberFormatException when priceValue is not number text.
			holder.tv_price.setText(Double.parseDouble(contextList.get(position).get("priceValue").toString())*10+"折");
		}else {
			holder.tv_y.setText("￥");
			// Amount coupons show the priceValue text as given, after the currency sign.
			holder.tv_price.setText(contextList.get(position).get("priceValue").toString());
		}
		// Validity is shown as createDate-expired; a missing value prints as null because the
		// values are joined by string concatenation.
		holder.tv_time.setText("有效期："+contextList.get(position).get("createDate")+"-"+contextList.get(position).get("expired"));
		holder.tv_require.setText(contextList.get(position).get("condition").toString());
		holder.tv_title.setText(contextList.get(position).get("couponName").toString());
		holder.use.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity
				// in the task instead of stacking another one on top.
				Intent intent = new Intent(mContext,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	final class CollectionViewHolder {
		TextView tv_time;
		ImageView use;
		LinearLayout ll_title;
		LinearLayout usecd;
		TextView tv_price;
		TextView tv_require;
		TextView tv_title;
		TextView tv_y;
	}
}
