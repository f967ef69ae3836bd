/*
 * Lets the user configure the order's invoice and returns it to the caller under result code 800.
 * A worker thread posts to the mall gateway for the account's VAT qualification and parses it into
 * a CompanyInfo. It then always posts a message to a main-thread handler, which fills the
 * qualification text views. The normal and VAT buttons set the invoice type to 0 or 1 and swap the
 * panels. The spinner sets the title type from its position, and confirm validates the input for
 * the chosen type before returning the invoice. companyInfo is shared between the worker thread
 * and the UI and stays null until a response with errCode 0 has been parsed.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.CompanyInfo;
import cn.lorlavik.tekismmall.order.OrderCreateModel;
import cn.lorlavik.tekismmall.order.OrderCreateModel.OrderInvoice;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderChooseInvoiceActivity extends Activity {

	private static final String TAG = OrderChooseInvoiceActivity.class.getSimpleName();

	private TextView tv_name_fd;
	private TextView tv_code_fd;
	private TextView tv_district_fd;
	private TextView tv_address_fd;
	private TextView tv_phone_fd;
	private TextView tv_bank_fd;
	private TextView tv_account_fd;

	private LinearLayout ll_normal;
	private LinearLayout ll_noinvoice;
	private LinearLayout ll_invoice;

	private Button btn_normal;
	private Button btn_vat;

	private EditText edt_head;
	private EditText edt_taxpayer;

	private Button ok;
	private ImageView back;

	/**
	 * Written by the worker thread and read by the handler and the VAT click paths, each of which
	 * treats null as no qualification.
	 */
	private CompanyInfo companyInfo;
	/**
	 * Mutated in place by every control and finally returned whole as the activity result.
	 */
	private OrderInvoice invoice;

	private ArrayAdapter<String> adapter;
	private Spinner spinner;
	/**
	 * Spinner positions double as title types: 0 is personal and 1 is company.
	 */
	private static final String[] invoiceTitleTypes = { "个人", "公司" };

	private CommonInvoiceContentView invoiceContentView = new CommonInvoiceContentView();

	/**
	 * Runs off the main thread because it makes a network call. The finish message is sent even on
	 * an empty reply or a parse error, so the handler always runs.
	 */
	private Runnable GetBillData = new Runnable() {

		@Override
		public void run() {
			String result = null;
			SharedPreferences sp = getSharedPreferences("SP",
					Context.MODE_PRIVATE);
			Map<String, String> params = new HashMap<String, String>();
			// Missing preferences put null values into the request parameters rather than skipping
			// them.
			params.put("device", sp.getString("device", null));
			params.put("token", sp.getString("token", null));
			result = HttpUtils.post(
					"https://api.shop.example/mall_v105/gateway.do?service=addtax_list",
					params, null);
			Log.d(TAG, String.valueOf(result));
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("errCode") == 0) {
						json = json.getJSONObject("addTax");
						if (json != null) {
							// The object is assigned before its fields are read, so a
							// JSONException partway through leaves a partly filled companyInfo
							// that is non-null.
							companyInfo = new CompanyInfo();
							companyInfo.setChecked(json.getBoolean("checked"));
							companyInfo.setCheckStatus(json
									.getInt("checkStatus"));
							companyInfo.setName(json.getString("company"));
							companyInfo.setCode(json.getString("idNumber"));
							companyInfo.setDistrict(json
									.getString("registerArea"));
							companyInfo.setDistrictID(json
									.getString("registerAreaId"));
							companyInfo.setAddress(json
									.getString("registerAddress"));
							companyInfo.setPhone(json.getString("registerTel"));
							companyInfo.setBank(json.getString("registerBank"));
							companyInfo.setAccount(json
									.getString("registerAccount"));
							companyInfo.setProvinceID(json
									.getString("area_tree"));
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "增票资质接口数据异常");
				}
			}
			// The handler was created with the activity on the main thread, so handleMessage runs
			// there and may touch views.
			Message msg = mHandler.obtainMessage();
			msg.what = MessageType.ADD_TAX_LOAD_FINISHED;
			mHandler.sendMessage(msg);
		}
	};
	/**
	 * 实现Handler异步加载
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// companyInfo stays null on failure or a non-zero errCode, and the views then keep
			// their layout text.
			case MessageType.ADD_TAX_LOAD_FINISHED: {
				// 当数据加载完成时，设置基本资质信息
				if (companyInfo != null) {
					tv_name_fd.setText(companyInfo.getName());
					tv_code_fd.setText(companyInfo.getCode());
					tv_district_fd.setText(companyInfo.getDistrict());
					tv_address_fd.setText(companyInfo.getAddress());
					tv_phone_fd.setText(companyInfo.getPhone());
					tv_bank_fd.setText(companyInfo.getBank());
					tv_account_fd.setText(companyInfo.getAccount());
				}
			}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	protected static class MessageType {
		/**
		 * Identifies the load-finished message sent by the worker thread to mHandler.
		 */
		public static final int ADD_TAX_LOAD_FINISHED = 19;
	}// end class

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_choose_invoice);
		invoice = (OrderInvoice) getIntent().getExtras().get("invoice");
		if (invoice == null) {
			// OrderInvoice is an inner class, so it needs a new enclosing OrderCreateModel
			// instance.
			invoice = new OrderCreateModel().new OrderInvoice();
		}
		// Starting the thread before findView is fine, because the finish message is handled on
		// the main looper only after onCreate returns and the views are bound.
		new Thread(GetBillData).start();
		findView();
		TextView tv_invoice_rule = (TextView) findViewById(R.id.tv_invoice_rule);
		tv_invoice_rule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderChooseInvoiceActivity.this,
						WebShowActivity.class);
				intent.putExtra("url",
						"http://m.shop.example/static/rules/invoice.htm");
				startActivity(intent);
			}
		});
	}

	private void findView() {
		spinner = (Spinner) findViewById(R.id.sp_invoice);
		// 将可选内容与ArrayAdapter连接起来
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, invoiceTitleTypes);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		spinner.setAdapter(adapter);

		// 添加事件Spinner事件监听
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Stores the position as the title type. Choosing "个人" locks the head field to that
			// text and hides the taxpayer field, while "公司" clears the head field and shows the
			// taxpayer field again.
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (invoice != null) {
					invoice.setTitleType(position);
					if (spinner.getSelectedItem().toString().equals("个人")) {
						edt_head.setText("个人");
						edt_head.setEnabled(false);
						edt_taxpayer.setVisibility(View.GONE);
					} else {
						edt_head.setText("");
						edt_head.setEnabled(true);
						edt_taxpayer.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		ll_normal = (LinearLayout) findViewById(R.id.ll_normalinvoice);
		ll_noinvoice = (LinearLayout) findViewById(R.id.ll_noinvoice);
		ll_invoice = (LinearLayout) findViewById(R.id.ll_viewqualification_invoice);

		tv_name_fd = (TextView) findViewById(R.id.tv_company);
		tv_code_fd = (TextView) findViewById(R.id.tv_id_number);
		tv_district_fd = (TextView) findViewById(R.id.tv_area);
		tv_address_fd = (TextView) findViewById(R.id.tv_address);
		tv_phone_fd = (TextView) findViewById(R.id.tv_phone);
		tv_bank_fd = (TextView) findViewById(R.id.tv_bank);
		tv_account_fd = (TextView) findViewById(R.id.tv_account);

		ok = (Button) findViewById(R.id.btn_ok_invoice);
		back = (ImageView) findViewById(R.id.img_back_invoice);

		btn_normal = (Button) findViewById(R.id.btn_normal_invoice);
		btn_vat = (Button) findViewById(R.id.btn_vat_invoice);

		edt_head = (EditText) findViewById(R.id.edt_head_invoice);
		edt_taxpayer = (EditText) findViewById(R.id.edt_taxpayer);

		// Only slot 0 exists. Its checkbox is stored as the row's tag so selection can find it
		// from the row.
		invoiceContentView.setContent(0,
				findViewById(R.id.ll_invoice_content1),
				findViewById(R.id.chk_invoice1));
		invoiceContentView.initView();

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OrderChooseInvoiceActivity.this.finish();
			}
		});
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// A VAT invoice needs a qualification that is both checked and has checkStatus 1,
				// and its title is then the company name. Otherwise a toast is shown and nothing
				// is returned.
				if (invoice.getType() == 1) {
					if (companyInfo != null && companyInfo.Checked
							&& companyInfo.getCheckStatus() == 1) {
						invoice.setTitle(companyInfo.getName());
					} else {
						Toast.makeText(OrderChooseInvoiceActivity.this,
								"目前你不能开增值税发票, 详情咨询商城客服", Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					// The title is built before validation from the head and taxpayer fields. A
					// hidden taxpayer field still contributes any text it held before being
					// hidden.
					invoice.setTitle("发票抬头："
							+ edt_head.getText().toString() + "  纳税人识别号:"
							+ edt_taxpayer.getText().toString());

					// Only the company title type is validated here: the head must be non-empty,
					// then the taxpayer number, since position 1 is "公司".
					if (invoice.getTitleType() == 1) {
						if (edt_head.getText().toString().equals("")) {
							Toast.makeText(OrderChooseInvoiceActivity.this,
									"请输入发票抬头", Toast.LENGTH_SHORT).show();
							return;
						} else {
							if (spinner.getSelectedItem().toString()
									.equals("公司")
									&& edt_taxpayer.getText().toString()
											.equals("")) {
								Toast.makeText(
										OrderChooseInvoiceActivity.this,
										"请输入纳税人识别号", Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
				}

				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("invoice", invoice);
				intent.putExtras(b);
				// The caller reads the updated invoice as a Serializable under "invoice" with
				// result code 800.
				setResult(800, intent);
				finish();
			}
		});

		btn_normal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ll_normal.setVisibility(View.VISIBLE);
				ll_noinvoice.setVisibility(View.GONE);
				ll_invoice.setVisibility(View.GONE);

				invoice.setType(0);
				initbtn();
				// initbtn resets both buttons to grey first, so only the pressed one stays red.
				btn_normal.setBackgroundResource(R.drawable.btn_border_red);
				btn_normal.setTextColor(Color.parseColor("#ffffff"));
				btn_normal.setPadding(calculateDpToPx(20),
						calculateDpToPx(10), calculateDpToPx(20),
						calculateDpToPx(10));
			}
		});

		btn_vat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ll_normal.setVisibility(View.GONE);
				invoice.setType(1);

				initbtn();
				btn_vat.setBackgroundResource(R.drawable.btn_border_red);
				btn_vat.setTextColor(Color.parseColor("#ffffff"));
				btn_vat.setPadding(calculateDpToPx(20), calculateDpToPx(10),
						calculateDpToPx(20), calculateDpToPx(10));

				// The panel reflects companyInfo at click time. If the load has not finished yet,
				// the no-qualification panel shows until the button is pressed again.
				if (companyInfo != null) {
					ll_invoice.setVisibility(View.VISIBLE);
					ll_noinvoice.setVisibility(View.GONE);
				} else {
					ll_noinvoice.setVisibility(View.VISIBLE);
					ll_invoice.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Restores both type buttons to the grey unselected style and padding.
	 */
	private void initbtn() {
		btn_normal.setBackgroundResource(R.drawable.btn_border_gry);
		btn_normal.setTextColor(Color.parseColor("#5a5a5a"));
		btn_normal.setPadding(calculateDpToPx(20), calculateDpToPx(10),
				calculateDpToPx(20), calculateDpToPx(10));

		btn_vat.setBackgroundResource(R.drawable.btn_border_gry);
		btn_vat.setTextColor(Color.parseColor("#5a5a5a"));
		btn_vat.setPadding(calculateDpToPx(20), calculateDpToPx(10),
				calculateDpToPx(20), calculateDpToPx(10));
	}

	/**
	 * Rounds half up: at density 1.33, 20dp gives 26.6 + 0.5 = 27.1, which becomes 27 pixels.
	 */
	public int calculateDpToPx(float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * A single-choice group of content rows, each holding its checkbox in its tag. selectItem
	 * indexes items, which holds only "明细".
	 */
	class CommonInvoiceContentView {
		private View[] contents;
		private String[] items;
		private int selectItem = 0;

		public CommonInvoiceContentView() {
			contents = new View[1];
			items = new String[1];
			items[0] = "明细";
		}

		/**
		 * Positions out of range are ignored, and the checkbox is kept as the row's tag for later
		 * lookup.
		 */
		public void setContent(int pos, View content, View cbxState) {
			if (pos >= 0 && pos < contents.length) {
				contents[pos] = content;
				contents[pos].setTag(cbxState);
			}
		}

		/**
		 * Every slot must have been set, since each row's tag is cast and used. All other
		 * checkboxes are unchecked and only pos is checked and recorded.
		 */
		public void selectContent(int pos) {
			if (pos >= 0 && pos < contents.length) {
				for (int i = 0; i < contents.length; i++) {
					CheckBox cbxState = (CheckBox) contents[i].getTag();
					if (i != pos) {
						cbxState.setChecked(false);
					} else {
						cbxState.setChecked(true);
						selectItem = pos;
					}
				}
			}
		}

		/**
		 * Both the row and its checkbox get a listener, so tapping either one selects that row.
		 */
		public void initView() {
			for (int i = 0; i < contents.length; i++) {
				if (contents[i] != null) {
					contents[i].setOnClickListener(new CheckBoxStateListener(i));
					CheckBox cbxState = (CheckBox) contents[i].getTag();
					if (cbxState != null) {
						cbxState.setOnClickListener(new CheckBoxStateListener(
								i));
					}
				}
			}
		}

		class CheckBoxStateListener implements View.OnClickListener {
			private int pos;

			CheckBoxStateListener(int pos) {
				this.pos = pos;
			}

			@Override
			public void onClick(View v) {
				selectContent(pos);
				// Copies the selected item's text into the invoice each time a row is tapped.
				invoice.setContent(getSelectItem());
			}
		}

		public String getSelectItem() {
			return items[selectItem];
		}
	}
}
