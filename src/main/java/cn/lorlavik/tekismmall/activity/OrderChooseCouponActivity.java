/*
 * Lists the coupons of the order model passed in the "data" extra and returns the user's choice.
 * Confirm returns the adapter's selected coupon under result code 700. Cancel returns the same
 * code but with "id" and "name" extras instead of a coupon, so the caller must tell the two apart
 * by which extras are present. Back closes without a result.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.OrderChooseCouponAdapter;
import cn.lorlavik.tekismmall.order.OrderCreateModel;
import cn.lorlavik.tekismmall.order.OrderCreateModel.Coupon;

import java.util.LinkedList;
import java.util.List;

public class OrderChooseCouponActivity extends Activity {
	private Button ok;
	private Button cancle;
	private ImageView back;
	private ListView listview;
	private OrderChooseCouponAdapter adapter;
	private List<Coupon> coupons;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_choose_coupon);
		OrderCreateModel orderCreateModel = (OrderCreateModel) getIntent().getExtras().get("data");
		// A missing model falls back to an empty list, so the adapter always gets a non-null list.
		if(orderCreateModel != null){
			coupons = orderCreateModel.getCoupons();
		}else{
			coupons = new LinkedList<OrderCreateModel.Coupon>();
		}
		// Must run before the adapter is attached, because it assigns the list view that
		// setAdapter is called on.
		findView();
		
		adapter = new OrderChooseCouponAdapter(this, coupons);
		listview.setAdapter(adapter);
	}

	private void findView() {
		back = (ImageView) findViewById(R.id.img_back_usecoupon);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OrderChooseCouponActivity.this.finish();
			}
		});
		listview = (ListView) findViewById(R.id.lv_usecoupon);
		
		ok = (Button) findViewById(R.id.ok_corebeans);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				// The adapter tracks the selection, so the result holds whatever coupon it reports
				// when confirm is pressed.
				Coupon coupon = adapter.getSelectCoupon();
				Bundle b = new Bundle();
				// The coupon travels as a Serializable in a Bundle, so the caller reads it with
				// getSerializable("coupon").
				b.putSerializable("coupon", coupon);
				intent.putExtras(b);
				setResult(700, intent);
				finish();
			}
		});
		cancle = (Button) findViewById(R.id.cancle_usecoupon);
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancel sends an empty id and the label "可用" instead of a coupon, under the same
				// code 700 as confirm.
				Intent intent = new Intent();
				intent.putExtra("id", "");
				intent.putExtra("name", "可用");
				setResult(700, intent);
				finish();
			}
		});

	}
}
