/*
 * Hosts three tabs on one screen, each swapping a new fragment into ll_content: the order list for
 * starting an after-sales request, and the progress and record lists of service orders. Each tab's
 * click first restyles the three buttons through showButtonStyle and then replaces the fragment.
 * The new fragment gets the matching list from the shared ApplyListModel as a Serializable
 * argument. A result with request code 50 and result code 6001 relaunches the screen with its own
 * intent, which rebuilds the tabs.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.RoundImage.AutoClearEditText;
import cn.lorlavik.tekismmall.fragment.ApplyOrderListFragment;
import cn.lorlavik.tekismmall.fragment.ApplyServiceListFragment;
import cn.lorlavik.tekismmall.fragment.ApplyServiceListFragment.ListType;
import cn.lorlavik.tekismmall.model.ApplyListModel;
import cn.lorlavik.tekismmall.util.ViewUtils;

public class ApplyListActivity extends Activity {
	@SuppressWarnings("unused")
	private static final String TAG = ApplyListActivity.class.getSimpleName();
	/**
	 * Created once per activity instance; every fragment built here receives its lists from this
	 * same model.
	 */
	private ApplyListModel dataModel;  // 数据模型
	private AutoClearEditText search;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_list);

		// 初始化dataModel
		dataModel = new ApplyListModel();
		
		// The order tab is shown first, or the progress tab when "status" is "progress". Button
		// styling otherwise only changes once a tab is clicked.
		if ("progress".equals(getIntent().getStringExtra("status"))) {
			showButtonStyle(R.id.btn_progresssearch);
			showApplyProgressListUI(ApplyServiceListFragment.ListType.proglist);
		} else {
			showApplyOrderUI();
		}

		Button btn_service_service = (Button) findViewById(R.id.btn_service_service);
		btn_service_service.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent starter = new Intent(ApplyListActivity.this,
						WebShowActivity.class);
				// The page address reaches WebShowActivity through the "url" extra.
				starter.putExtra("url", "http://m.shop.example/static/rules/services.htm");
				startActivity(starter);
			}
		});

		// 申请售后
		Button btn = (Button) findViewById(R.id.btn_applyservice);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showButtonStyle(v.getId());
				
				showApplyOrderUI();
			}
		});

		// 进度查询
		btn = (Button) findViewById(R.id.btn_progresssearch);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showButtonStyle(v.getId());

				showApplyProgressListUI(ApplyServiceListFragment.ListType.proglist);
			}
		});

		// 记录查询
		btn = (Button) findViewById(R.id.btn_recordquery);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showButtonStyle(v.getId());

				showApplyProgressListUI(ApplyServiceListFragment.ListType.recordlist);
			}
		});

		// 添加返回按钮监听
		ImageView img_back = (ImageView) findViewById(R.id.img_back_customersv);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code comes from MessageType.apply_created, which is 50. Only that code with
		// result 6001 restarts the screen, and the relaunched intent keeps its "status" extra, so
		// "progress" opens the progress list again.
		if (requestCode == MessageType.apply_created.getCode()
				&& resultCode == 6001)
		{
			startActivity(getIntent());  // 重启activity
			finish();  // 销毁当前activity
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void findView() {
		search = (AutoClearEditText) findViewById(R.id.edt_search_service);
		// Both branches return true, so the editor action is always consumed; blank or
		// whitespace-only text such as "  " shows a prompt instead of the loading dialog.
		search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (search.getText().toString().trim().length() == 0) {
					Toast.makeText(ApplyListActivity.this, "请输入搜索关键字",
							Toast.LENGTH_SHORT).show();
					return true;
				}
				ViewUtils.showLoadingDlg(ApplyListActivity.this, true);
				return true;
			}
		});
	}

	/**
	 * 用于控制三个按钮的样式
	 * 
	 * @param pressedId
	 *            按下去的按钮id
	 */
	private void showButtonStyle(final int pressedId) {
		// 三个按钮id数组
		final int[] btnid = new int[] { R.id.btn_applyservice, R.id.btn_progresssearch, R.id.btn_recordquery };
		
		int foreground = Color.parseColor("#5a5a5a");
		int background = Color.parseColor("#ffffff");
		for (int i = 0; i < btnid.length; i++) {
			Button button = (Button) findViewById(btnid[i]);
			// The pressed button gets white text on the red-bordered background, and the other two
			// get gray text on the gray-bordered one.
			if (btnid[i] == pressedId) {
				button.setTextColor(background);
				button.setBackgroundResource(R.drawable.btn_border_red);
			} else {
				button.setTextColor(foreground);
				button.setBackgroundResource(R.drawable.btn_border_gry);
			}
			// Padding is set again after each background change, since setting a background
			// resource can replace a view's padding with the drawable's; 18dp by 8dp keeps the
			// three buttons the same size.
			button.setPadding(ViewUtils.calculateDpToPx(18), ViewUtils.calculateDpToPx(8),
					ViewUtils.calculateDpToPx(18), ViewUtils.calculateDpToPx(8));

		}
	}

	/**
	 * 显示申请售后界面
	 */
	protected void showApplyOrderUI(){
		FragmentManager manager = getFragmentManager();
		ApplyOrderListFragment orderFrag = new ApplyOrderListFragment();
		Bundle bundle = new Bundle();
		// A new fragment is built on each call and gets the model's order list through its
		// argument bundle.
		bundle.putSerializable("order_list", dataModel.getOrderList());
		orderFrag.setArguments(bundle);
		FragmentTransaction transaction = manager.beginTransaction();
		// replace removes whatever fragment ll_content holds, so only one tab's content is present
		// at a time.
		transaction.replace(R.id.ll_content, orderFrag);
		transaction.commit();
	}
	
	/**
	 * 显示申请服务界面
	 * @param listtype 显示的列表类型是进度列表还是记录列表
	 */
	protected void showApplyProgressListUI(ListType listtype){
		FragmentManager manager = getFragmentManager();
		ApplyServiceListFragment orderFrag = new ApplyServiceListFragment();
		// The list type is set on the fragment directly, apart from the argument bundle.
		orderFrag.setListType(listtype);
		
		Bundle bundle = new Bundle();
		// 根据类型，选择服务单列表
		if(listtype == ApplyServiceListFragment.ListType.proglist) {
			bundle.putSerializable("list_data", dataModel.getProgList());
		} else {
			bundle.putSerializable("list_data", dataModel.getRecordList());
		}
		orderFrag.setArguments(bundle);
		
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.ll_content, orderFrag);
		transaction.commit();
	}
	
	/************************************Enum Definition*****************************************/
	
	private enum MessageType{
		/**
		 * Its code is matched against the request code in onActivityResult.
		 */
		apply_created(50);
		
		private final int code;
		MessageType(int code){this.code = code;}
		
		public int getCode(){return this.code;}
	}
}
