/*
 * Shows the user's bean balance and the first page of bean history. onCreate wires the rules
 * button and the back and more views, then starts a worker thread. That worker posts the token and
 * device from the "SP" preferences to the bean_list service, asking for page 1 with 3 entries of
 * type 1. It stores the two totals in fields and adds one map per entry to list, then sends
 * mHandle a message whose what is the reply's errCode, or -1. mHandle runs on the main thread and
 * fills the list view and totals only when what is 0.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.CoreBeansAdapter;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreBeansActivity extends Activity implements View.OnClickListener {

	private CoreBeansAdapter adapter;
	private ListView listView;
	private TextView tv_totalbeans;// 返回的总余额
	private TextView tv_beanexpired;// 返回的累计到期豆子数量
	private List<Map<String, Object>> list;
	private String TotalBeans;
	private String BeanExpired;
	private String OutBeans;
	private int Flag = 1;
	private ImageView back;
	private FrameLayout fl_more;
	/**
	 * Rules page opened in WebShowActivity through the url extra when the help button is tapped.
	 */
	private static final String beanRules = "http://m.mall.example/static/rules/beans.htm";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_core_beans);
		Button btn = (Button) this.findViewById(R.id.btn_usehelp_beans);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 跳转到对应的网址
				Intent intent = new Intent(CoreBeansActivity.this, WebShowActivity.class);
				intent.putExtra("url", beanRules);
				startActivity(intent);
			}
		});

		// findView must run before the worker starts, because it creates list, and the worker adds
		// entries to list.
		findView();
		// 开启线程进行豆子信息请求
		new Thread(GetBeansData).start();
	}

	private void findView() {
		list = new ArrayList<Map<String, Object>>();
		listView = (ListView) this.findViewById(R.id.lv_beans);
		tv_totalbeans = (TextView) this.findViewById(R.id.tv_totalbeans_beans);
		back = (ImageView) this.findViewById(R.id.img_back_beans);
		back.setOnClickListener(this);
		fl_more = (FrameLayout) findViewById(R.id.fl_more_beans);
		fl_more.setOnClickListener(this);// 跳转到更多
		tv_beanexpired = (TextView) this.findViewById(R.id.tv_finishbeans_beans);
	}

	// 点击事件的监听
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back_beans:// 当用户点击返回的时候
			finish();
			break;
		case R.id.fl_more_beans:// 当用户点击更多的时候
			Intent intent = new Intent(CoreBeansActivity.this, MoreCoreBeansActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/*
	 * 豆子列表信息的请求使用mHandle
	 */
	private Handler mHandle = new Handler() {

		// Any nonzero what, whether a server errCode or a failed request or parse, leaves the
		// views unchanged.
		public void handleMessage(Message msg) {
			// 请求响应值，0为成功
			if (msg.what == 0) {
				// Built over the same list the worker filled, so it sees every map added before
				// the message was sent.
				adapter = new CoreBeansAdapter(CoreBeansActivity.this, list);
				listView.setAdapter(adapter);
				tv_totalbeans.setText(TotalBeans);
				tv_beanexpired.setText(BeanExpired);
			}
		}
	};

	// 请求豆子列表
	private Runnable GetBeansData = new Runnable() {

		@Override
		public void run() {
			// 每页数量
			String pageSize = "3";
			// 异常标识符，0正常
			int exceptionFlag = -1;
			String json;
			SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
			Map<String, String> beanData = new HashMap<String, String>();
			// 设置进入请求豆子列表
			beanData.put("device", sp.getString("device", null));// 设备标识
			beanData.put("token", sp.getString("token", null));// 用户token
			beanData.put("pageNumber", "1");
			beanData.put("pageSize", pageSize);// 请求固定分页条数
			beanData.put("type", "1");
			json = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=bean_list", beanData, null);
			// 进行判断返回指定json数据

			if (!TextUtils.isEmpty(json)) {

				try {
					JSONObject jsonObject = new JSONObject(json);
					exceptionFlag = jsonObject.getInt("errCode");// 错误标识符
					if (exceptionFlag == 0) {// 请求标识符为0表示正常
						TotalBeans = jsonObject.getString("beanTotal");// 返回的总余额
						BeanExpired = jsonObject.getString("beanExpiredTotal");
						JSONArray beanArray = jsonObject.getJSONArray("beans");
						// If an entry lacks any of the four keys, the catch sets -1; entries added
						// before it stay in list, but the handler does not display them.
						for (int i = 0; i < beanArray.length(); i++) {
							JSONObject beanObject = beanArray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("createDate", beanObject.getString("createDate"));// 日期
							map.put("opValue", beanObject.getString("opValue"));// 获取或减少的豆子
							map.put("beanType", beanObject.getString("beanType"));// 获取string类型的描述
							map.put("memo", beanObject.getString("memo"));
							list.add(map);
						}
					}
				} catch (Exception e) {
					exceptionFlag = -1;
				}
			}
			Message remessage = new Message();
			remessage.what = exceptionFlag;
			mHandle.sendMessage(remessage);
		}
	};

}
