/*
 * Shows the member's coupons in three tabs. Each tab button sets a type code ("1" for noused, "2"
 * for used, "3" for outdata) and starts getDataThread. That runnable posts the type, with the
 * token and device from the "SP" preferences, to the member_coupon service, parses the coupons
 * into maps and sends a message to getDatahandler on the main thread. The handler ignores results
 * whose type no longer matches Type, then binds a new CouponAdapter, shows the no-coupon view or
 * toasts a failure, and always hides the progress view. Type is the only state shared between a
 * click and a load.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.CouponAdapter;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠券Activity
 */
public class CouponActivity extends Activity implements View.OnClickListener {

	/**
	 * Rules page opened in WebShowActivity through the "url" extra when the instructions button is
	 * tapped.
	 */
	private static final String couponRules = "http://m.shop.example/static/rules/coupon.htm";
	/**
	 * Holds the list last delivered by getDatahandler; it becomes null after a failed load because
	 * that message carries no list.
	 */
	private List<Map<String, Object>> contextList;
	int flag = 1;
	private Button noused,outdata,used;
	private CouponAdapter Adapter;
	private ImageView back;
	private View progress;
	private ListView listview;
	private View nodata;
	/**
	 * Code of the selected tab, written only on the main thread; it starts as "1", so the load
	 * started in onCreate fetches the noused tab.
	 */
	private String Type = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);
		findView();
		new Thread(getDataThread).start();
		Button briefReview = (Button) findViewById(R.id.btn_instructions_coupon);
		briefReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CouponActivity.this,WebShowActivity.class);
				intent.putExtra("url", couponRules);
				startActivity(intent);
			}
		});
	}

	private void findView() {
		back = (ImageView)findViewById(R.id.img_back_coupon);
		back.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.lv_coupon);
		nodata = findViewById(R.id.no_coupon);
		progress = findViewById(R.id.frame_progressbar_coupon);
		noused =  (Button)findViewById(R.id.btn_noused_coupon);
		outdata =  (Button)findViewById(R.id.btn_outdata_coupon);
		used =  (Button)findViewById(R.id.btn_used_coupon);
		noused.setOnClickListener(this);
		outdata.setOnClickListener(this);
		used.setOnClickListener(this);
	}
	
	/**
	 * Resets all three tab buttons to black so the click handler can then mark just the chosen one
	 * red.
	 */
	private void init(){
		noused.setTextColor(getResources().getColor(R.color.black));
		outdata.setTextColor(getResources().getColor(R.color.black));
		used.setTextColor(getResources().getColor(R.color.black));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_back_coupon:
			finish();
			break;
		case R.id.btn_noused_coupon:
			init();
			noused.setTextColor(getResources().getColor(R.color.red));
			// Type must be set before the thread starts, because the runnable reads it once at its
			// beginning.
			Type = "1";
			progress.setVisibility(View.VISIBLE);
			new Thread(getDataThread).start();
			break;
		case R.id.btn_outdata_coupon:
			init();
			outdata.setTextColor(getResources().getColor(R.color.red));
			Type = "3";
			progress.setVisibility(View.VISIBLE);
			new Thread(getDataThread).start();
			break;
		case R.id.btn_used_coupon:
			init();
			used.setTextColor(getResources().getColor(R.color.red));
			Type = "2";
			progress.setVisibility(View.VISIBLE);
			new Thread(getDataThread).start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs off the main thread. The result goes back to getDatahandler as msg.what: 0 for a list
	 * with items, 3 for an empty list, 2 for an empty response, and -1 for a non-zero server
	 * errCode or any parse failure. arg1 carries the tab's type and obj its list.
	 */
	private Runnable getDataThread = new Runnable() {

		@Override
		public void run() {
			int errCode = -1;
			// The tab and the list belong to this load, so a load for another tab can't mix into them.
			String type = Type;
			List<Map<String,Object>> list = null;
			SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
			Map<String,String> params = new HashMap<String, String>();
			// Null is sent for token or device when that key has never been stored in "SP".
			params.put("token", sp.getString("token", null));
			params.put("device", sp.getString("device", null));
			params.put("type", type);
			String data = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=member_coupon", params,
					null);

			if (data != null && data.trim().length() > 0){
				try {
					JSONObject obj = new JSONObject(data);
					// An errCode that is not an Integer throws ClassCastException here, and the
					// catch turns that into -1.
					errCode = (Integer)obj.get("errCode");
					// The coupons array is read before errCode is checked, so a reply without it
					// also ends in the catch with -1.
					JSONArray array = obj.getJSONArray("coupons");
					if (errCode == 0){
						list = new ArrayList<Map<String,Object>>();
						if (array.length()>0){
							for (int i = 0; i < array.length(); i++) {
								JSONObject couponJsonObj = (JSONObject) array.get(i);
								Map<String, Object> couponMap = new HashMap<String, Object>();
								couponMap.put("id", couponJsonObj.get("id"));
								couponMap.put("createDate", couponJsonObj.get("createDate"));
								couponMap.put("code", couponJsonObj.get("code"));
								couponMap.put("used", couponJsonObj.get("used"));
								// Matches the text anywhere in the coupon's JSON, so usedDate is
								// copied only when it appears; otherwise the key is absent from
								// the map.
								if (couponJsonObj.toString().contains("usedDate")){
									couponMap.put("usedDate", couponJsonObj.get("usedDate"));
								}
								couponMap.put("expired", couponJsonObj.get("expired"));
								couponMap.put("type", couponJsonObj.get("type"));
								couponMap.put("couponId", couponJsonObj.get("couponId"));
								couponMap.put("couponName", couponJsonObj.get("couponName"));
								couponMap.put("priceOperator", couponJsonObj.get("priceOperator"));
								couponMap.put("priceValue", couponJsonObj.get("priceValue"));
								couponMap.put("condition", couponJsonObj.get("condition"));
								list.add(couponMap);
							}
						}else {  //array的长度为0而出现的提示
							errCode = 3;
						}
					}else {
						errCode = -1;
					}
				} catch (Exception e) {
					errCode = -1;
				}
			}else {  //优惠券为空时，服务器返回的data为空而出现错误提示
				errCode = 2;
			}
			// Example: a successful load of the used tab with two coupons sends what 0, arg1 2 and
			// a two-map list; parseInt succeeds because type is always one of the three digit
			// strings.
			getDatahandler.sendMessage(getDatahandler.obtainMessage(errCode, Integer.parseInt(type), 0, list));

		}
	};

	private Handler getDatahandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A load for a tab that is no longer selected is dropped; the selected tab's load follows.
			if (msg.arg1 != Integer.parseInt(Type)) {
				return;
			}
			// Set before what is checked, so an error message leaves contextList null while the
			// list view keeps its earlier adapter.
			contextList = (List<Map<String, Object>>) msg.obj;
			if (msg.what == 0) {  //数据返回正常
				Adapter = new CouponAdapter(CouponActivity.this, contextList);
				listview.setAdapter(Adapter);
				nodata.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			}else if (msg.what == 3){  //array的长度为0而出现的提示
				// An empty list still replaces the adapter, so the previous tab's coupons are
				// cleared beneath the no-coupon view.
				Adapter = new CouponAdapter(CouponActivity.this, contextList);
				listview.setAdapter(Adapter);
				nodata.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}else { //服务器返回的data为空或出错时的错误提示
				Toast.makeText(CouponActivity.this, "获取优惠券失败", Toast.LENGTH_SHORT).show();
				progress.setVisibility(View.GONE);
			}
			super.handleMessage(msg);
		}

	};

}
