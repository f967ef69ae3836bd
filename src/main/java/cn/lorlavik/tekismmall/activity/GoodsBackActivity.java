/*
 * Collects a return, exchange or repair request for one order sn, showing the sn and a label for
 * the intent's type. It fetches the delivery company list on a background thread and lets the user
 * pick a company and enter freight, tracking number and memo. Both background runnables report to
 * one handler: what 0 carries the list fetch result and preselects the first company, and what 1
 * carries the submit result and, on success, opens ApplyListActivity. The workers, the handler and
 * the picker all share deliveryCorps and deliveryCorp, and deliveryCorp stays null until the list
 * loads or the user picks.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsBackActivity extends Activity {
	private ImageView back;
	private EditText memo;
	private EditText trans;
	private EditText freight;
	private String deliveryCorp;
	private TextView tv_trans_goodsback;
	private LayoutInflater inflater;
	private String SN;
	private List<Map<String, String>> deliveryCorps = null;
	private Button ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_goods_back);
		// A missing extra defaults to 1, so the screen shows the return label.
		int type = getIntent().getIntExtra("type", 1);
		inflater = LayoutInflater.from(this);
		findView();
		// The company list loads in the background while the rest of the screen is set up. Its
		// result reaches the handler as what 0.
		new Thread(getShippingThread).start();
		TextView tv = (TextView) findViewById(R.id.tv_apply_reason);
		tv.setText(type2String(type));
	}

	private void findView() {
		// SN is read once here and later sent by the submit thread. Without the "sn" extra it is
		// null.
		SN = getIntent().getStringExtra("sn");
		memo = (EditText) findViewById(R.id.edt_memo_goodsback);
		trans = (EditText) findViewById(R.id.edt_trans_goodsback);
		freight = (EditText) findViewById(R.id.edt_freight_goodsback);
		tv_trans_goodsback = (TextView) findViewById(R.id.tv_trans_goodsback);
		back = (ImageView) findViewById(R.id.img_back_goodsback);
		TextView tv_sn = (TextView) findViewById(R.id.tv_apply_sn);
		tv_sn.setText(SN);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ok = (Button) findViewById(R.id.btn_ok_backgoogs);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Freight is checked before the tracking number, so only the first empty field is
				// reported. Text made only of spaces counts as filled.
				if (freight.getText().toString().equals("")) {
					Toast.makeText(GoodsBackActivity.this, "请输入运费",
							Toast.LENGTH_SHORT).show();
				} else if (trans.getText().toString().equals("")) {
					Toast.makeText(GoodsBackActivity.this, "请输入运单号",
							Toast.LENGTH_SHORT).show();
				} else {
					// Each tap that passes both checks starts a new submit thread.
					new Thread(SendData).start();
				}

			}
		});
		tv_trans_goodsback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectFreight();
			}
		});
	}

	/**
	 * Runs off the main thread. It reports the server's error field to the handler as what==1,
	 * where arg1 0 means success and -1 a reply without a readable error field.
	 */
	Runnable SendData = new Runnable() {

		public void run() {
			int error = -1;
			SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
			Map<String, String> params = new HashMap<String, String>();
			// Token and device come from the "SP" preferences. A missing key puts null into the
			// map.
			params.put("token", sp.getString("token", null));
			params.put("device", sp.getString("device", null));
			params.put("sn", SN);
			// This holds whatever company the handler preselected or the user picked. It is null
			// if neither has happened yet.
			params.put("deliveryCorp", deliveryCorp);
			params.put("freight", freight.getText().toString());
			params.put("trackingNo", trans.getText().toString());
			params.put("memo", memo.getText().toString());
			String jsonstr = HttpUtils
					.post("https://api.mallhost.example/mall_v105/gateway.do?service=apply_return",
							params, null);
			JSONObject jsonobject;
			try {
				jsonobject = new JSONObject(jsonstr);
				error = jsonobject.getInt("error");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.arg1 = error;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Created with the activity, so both workers' messages are handled on the main thread, where
	 * the views may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				if (msg.arg1 == 0) {
					Toast.makeText(GoodsBackActivity.this, "操作成功",
							Toast.LENGTH_SHORT).show();

					Intent intent = new Intent(GoodsBackActivity.this,
							ApplyListActivity.class);
					intent.putExtra("status", "progress");
					// CLEAR_TOP drops the activities above an existing ApplyListActivity in the
					// task, so that list shows the "progress" status instead of a new copy being
					// stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(GoodsBackActivity.this, "操作失败",
							Toast.LENGTH_SHORT).show();
				}

			}

			else if (msg.what == 0) {
				// Only flag 0 preselects. Flag -1 (parse failure) or 2 (blank reply) leaves the
				// label and deliveryCorp untouched. For example, a first entry with id "5" sets
				// deliveryCorp to "5" and shows its name.
				if (msg.arg1 == 0) {
					// A reply whose errCode is not 0 still ends with flag 0 but an empty list, so
					// nothing is preselected.
					if (deliveryCorps.size() > 0) {
						deliveryCorp = deliveryCorps.get(0).get("id");
						tv_trans_goodsback.setText(deliveryCorps.get(0).get(
								"name"));
					}
				}

			}
			super.handleMessage(msg);
		}
	};

	@SuppressWarnings("unchecked")
	private Runnable getShippingThread = new Runnable() {
		@Override
		public void run() {
			String str = HttpUtils
					.post("https://api.mallhost.example/mall_v105/gateway.do?service=apply_deliveryCorp_list",
							null, null);
			int flag;
			if (str != null && str.trim().length() > 0) {
				flag = -1;
				try {
					// The list is replaced before parsing. If parsing fails partway, the entries
					// added so far stay in it and the picker can show them, while the flag remains
					// -1.
					deliveryCorps = new ArrayList<Map<String, String>>();
					JSONObject obj = new JSONObject(str);
					if (obj.getInt("errCode") == 0) {
						JSONArray arr = obj.getJSONArray("deliveryCorps");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jsonObject = arr.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							// Each company is stored as strings under its JSON field names. A
							// missing field makes get throw, which ends the loop with flag -1.
							map.put("id", jsonObject.get("id").toString());
							map.put("createDate",
									jsonObject.get("createDate").toString());
							map.put("name", jsonObject.get("name").toString());
							map.put("orders", jsonObject.get("orders")
									.toString());
							map.put("code", jsonObject.get("code").toString());
							map.put("url", jsonObject.get("url").toString());
							deliveryCorps.add(map);
						}
					}
					flag = 0;
				} catch (Exception e) {
				}
			} else {
				// Flag 2 marks a null or blank reply, and deliveryCorps keeps its previous value.
				flag = 2;
			}
			Message message = new Message();
			message.what = 0;
			message.arg1 = flag;
			handler.sendMessage(message);
		}
	};

	/**
	 * Maps 1, 2 and 3 to the return, exchange and repair labels. Any other value gets the unknown
	 * label.
	 */
	private String type2String(int type) {
		switch (type) {
		case 1:
			return "退货";
		case 2:
			return "换货";
		case 3:
			return "维修";
		default:
			return "未知";
		}
	}

	private void SelectFreight() {
		// The picker opens only once a fetch has begun filling the list. Names go into s in list
		// order, so a click position indexes deliveryCorps directly.
		if (deliveryCorps != null) {
			String s[] = new String[deliveryCorps.size()];
			for (int i = 0; i < deliveryCorps.size(); i++) {
				s[i] = deliveryCorps.get(i).get("name");
			}
			// The dialog is built before the item listener so the listener can dismiss it through
			// this final reference.
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			// The payment method layout is reused, with its title replaced by the logistics
			// heading.
			View view = inflater.inflate(
					R.layout.choose_payment_method, null);
			TextView title_text = (TextView) view.findViewById(R.id.tv_listtile_cpm);
			title_text.setText("物流选择");
			ListView lv = (ListView) view.findViewById(R.id.lv_payment);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					GoodsBackActivity.this, R.layout.choose_payment_method_item,
					s);
			lv.setAdapter(adapter);
			/**
			 * 设置条目点击监听
			 */
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					tv_trans_goodsback.setText(deliveryCorps.get(position).get(
							"name"));
					// A pick overwrites any company the handler preselected. Both the shown name
					// and the id sent on submit come from the same entry.
					deliveryCorp = deliveryCorps.get(position).get("id");
					alertDialog.dismiss();
				}
			});
			// Zero spacing lets the inflated view fill the dialog.
			alertDialog.setView(view, 0, 0, 0, 0);
			alertDialog.show();
		}
	}

}
