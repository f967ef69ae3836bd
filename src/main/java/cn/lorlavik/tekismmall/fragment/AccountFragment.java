/*
 * Shows the signed-in member's account page. A background fetch posts the stored token and device
 * to the member-center service, saves the name, avatar URL, rank text and rank level into fields,
 * and passes a result code to the handler. On code 0 the handler fills the header and closes the
 * loading dialog; on any other code it clears the login state, opens the login screen for a result
 * and disables six entries. onActivityResult re-enables those entries and runs the same fetch
 * again after a successful login. The click listeners only open other screens, passing order
 * filters or the fetched name and avatar URL.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.AccountAddressActivity;
import cn.lorlavik.tekismmall.activity.AccountCollectionActivity;
import cn.lorlavik.tekismmall.activity.ApplyListActivity;
import cn.lorlavik.tekismmall.activity.BrowseHistoryActivity;
import cn.lorlavik.tekismmall.activity.CoreBeansActivity;
import cn.lorlavik.tekismmall.activity.CouponActivity;
import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.OrderAllActivity;
import cn.lorlavik.tekismmall.activity.Setting;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;
import cn.lorlavik.tekismmall.view.RoundImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountFragment extends Fragment {
    private Context mContext;

	private LinearLayout ll_paying;
	private LinearLayout ll_shipping;
	private LinearLayout ll_receiving;
	private LinearLayout ll_collection;
	private LinearLayout ll_commenting;
	private LinearLayout ly_aftersale;
	private LinearLayout ly_peas;
	private LinearLayout ly_account;
	private LinearLayout ly_discount;

	private FrameLayout ll_orderall;
	private ImageView img_level;
	private ImageView iv_setting ;
	private RoundImageView iv_userHead;
	private LinearLayout ly_browsinghistory;
	private TextView tv_username;
	private TextView tv_level;
	/**
	 * These four strings are written by getDataThread on its worker thread, and only when errCode
	 * is 0. The handler and the settings listener read them, and they are null until a fetch
	 * succeeds.
	 */
	private String username;
	private String headurl;
	private String level;
	private String rank_level;
	private ImageLoader newImageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		newImageLoader = ImageLoader.getInstance();
		// The fetch starts as soon as the fragment is created, and its result reaches the views
		// only through the handler.
		new Thread(getDataThread).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_account, container, false);
		iv_setting = (ImageView)v.findViewById(R.id.iv_setting) ;
		iv_userHead = (RoundImageView) v.findViewById(R.id.iv_userHead);
		tv_username = (TextView) v.findViewById(R.id.tv_username);

		ll_collection = (LinearLayout) v.findViewById(R.id.ll_collection);
		tv_level = (TextView) v.findViewById(R.id.tv_level_pc);
		img_level = (ImageView) v.findViewById(R.id.img_level);

		ll_orderall = (FrameLayout) v.findViewById(R.id.ll_orderall);
		ll_paying = (LinearLayout) v.findViewById(R.id.ll_paying);
		ll_shipping = (LinearLayout) v.findViewById(R.id.ll_shipping);
		ll_receiving = (LinearLayout) v.findViewById(R.id.ll_receiving);
		ll_commenting = (LinearLayout) v.findViewById(R.id.ll_commenting);
		ly_browsinghistory = (LinearLayout)v.findViewById(R.id.ly_browsinghistory);
		ly_peas = (LinearLayout)v.findViewById(R.id.ly_peas);
		ly_aftersale = (LinearLayout)v.findViewById(R.id.ly_aftersale);
		ly_account = (LinearLayout)v.findViewById(R.id.ly_account);
		ly_discount=(LinearLayout)v.findViewById(R.id.ly_discount);
		setClickListenerSetting();
		// The loading dialog opened here is closed by the handler.
		ViewUtils.showLoadingDlg(getActivity(), true);
		return v;
	}

	/**
	 * The five order entries all open OrderAllActivity and differ only in the int "status" extra:
	 * 0 for the whole-order frame, then 1 to 4 for the paying, shipping, receiving and commenting
	 * panels.
	 */
	private void setClickListenerSetting() {
		ll_paying.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, OrderAllActivity.class);
				intent.putExtra("status", 1);
				startActivity(intent);
			}
		});

		ll_shipping.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, OrderAllActivity.class);
				intent.putExtra("status", 2);
				startActivity(intent);
			}
		});

		ll_receiving.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, OrderAllActivity.class);
				intent.putExtra("status", 3);
				startActivity(intent);
			}
		});

		ll_commenting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, OrderAllActivity.class);
				intent.putExtra("status", 4);
				startActivity(intent);
			}
		});

		ll_orderall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, OrderAllActivity.class);
				intent.putExtra("status", 0);
				startActivity(intent);
			}
		});
		ll_collection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AccountCollectionActivity.class);
				startActivity(intent);
			}
		});
		iv_setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, Setting.class);
				intent.putExtra("username", username);
				intent.putExtra("headurl", headurl);
				startActivity(intent); 
			}
		});
		ly_browsinghistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,BrowseHistoryActivity.class);
				startActivity(intent); 
			}
		});
		ly_peas.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,CoreBeansActivity .class);
				startActivity(intent);
			}
		});
		// Unlike the order entries, this one sends "status" as the String "apply", so the
		// receiving screen has to read it as a String extra.
		ly_aftersale.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ApplyListActivity.class);
				intent.putExtra("status", "apply");
				startActivity(intent);
			}
		});
		ly_account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,AccountAddressActivity.class);
				startActivity(intent);
			}
		});
		ly_discount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,CouponActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}



	/**
	 * The no-argument constructor binds this handler to the looper of the thread that constructs
	 * the fragment, so getDataThread's result is handled there and not on the worker thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// msg.what is the code from getDataThread. It is 0 only when the server returned
			// errCode 0 and all four fields parsed; any other value, such as 2 for an empty reply
			// or -1 for bad JSON, goes to default.
			switch (msg.what) {
				case 0:
					// A null or empty avatar URL falls back to the bundled img_head drawable
					// without calling the image loader.
					if (headurl != null
							&& !headurl.isEmpty()) {
						newImageLoader.displayImage(
								headurl,
								iv_userHead,
								MallApplication.displayImageOptions);
					} else {
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.img_head);
						iv_userHead.setImageBitmap(bitmap);
					}
					// Rank levels "1" to "5" map to the normal, copper, silver, gold and diamond
					// badges, so "3" shows silver. Any other value leaves the badge as it was.
					// rank_level is non-null here because case 0 follows only a successful read of
					// it.
					if(rank_level.equals("1")){
						img_level.setImageResource(R.drawable.normal);
					}else if(rank_level.equals("2")){
						img_level.setImageResource(R.drawable.copper);
					}else if(rank_level.equals("3")){
						img_level.setImageResource(R.drawable.silver);
					}else if(rank_level.equals("4")){
						img_level.setImageResource(R.drawable.gold);
					}else if(rank_level.equals("5")){
						img_level.setImageResource(R.drawable.diamond);
					}
					tv_username.setText(username);
					tv_level.setText(level);
					ViewUtils.showLoadingDlg(getActivity(), false);
					break;

				default:
					// 登录失效或请求失败：清除登录状态并跳转登录页
					if(getActivity() == null)return;
					ViewUtils.showLoadingDlg(getActivity(), false);
					LoginStatusUtils.getInstance().clearStatus();
					Toast.makeText(mContext, "登录超时或获取数据异常",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("tabIndex", MainActivity.NavTab.account.index());
					// Request code 1000 is the one onActivityResult checks before it re-enables
					// the entries.
					startActivityForResult(intent, 1000);
					// Only these six entries are disabled; iv_setting, ly_browsinghistory,
					// ly_peas, ly_aftersale, ly_account and ly_discount stay clickable.
					ll_collection.setEnabled(false);
					ll_orderall.setEnabled(false);
					ll_paying.setEnabled(false);
					ll_shipping.setEnabled(false);
					ll_receiving.setEnabled(false);
					ll_commenting.setEnabled(false);
					break;
			}

			super.handleMessage(msg);
		}

	};
	/**
	 * 登录失效提示启动的登录成功后: 重新加载会员信息, 恢复被禁用的六个入口
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must match: 1000 is the request the handler sent, and only result code 2000
		// counts as a successful login. Any other result leaves the six entries disabled.
		if (requestCode == 1000 && resultCode == 2000) {
			ll_collection.setEnabled(true);
			ll_orderall.setEnabled(true);
			ll_paying.setEnabled(true);
			ll_shipping.setEnabled(true);
			ll_receiving.setEnabled(true);
			ll_commenting.setEnabled(true);
			// This reload uses the same fetch and handler path as onCreate, but it does not reopen
			// the loading dialog.
			new Thread(getDataThread).start();
		}
	}

	private Runnable getDataThread = new Runnable() {
		@Override
		public void run() {
			int msgType = -1;
			AuthorityInfo loginInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", loginInfo.getToken());
			params.put("device", loginInfo.getDevice());
			String url = "https://api.mall.example/mall_v105/gateway.do?service=member_center";
			String data = HttpUtils.post(url, params, null);
			// A null or blank body, for example "  " after trim, becomes code 2, which the handler
			// treats like an expired login.
			if(data == null || "".equals(data.trim()))
			{
				msgType = 2;
			}
			else
			{
				try {
					JSONObject json = new JSONObject(data);
					int errCode = json.getInt("errCode");
					// Fields are copied only for errCode 0. If one of the four keys is missing,
					// getString throws after the earlier keys were assigned, and the catch turns
					// the result into -1.
					if(errCode == 0){
						username = json.getString("username");
						headurl = json.getString("headurl");
						level = json.getString("rank");
						rank_level = json.getString("rank_level");
					}
					// The server's errCode is passed through unchanged, so any nonzero code, for
					// example 7, lands in the handler's default branch and sends the user to
					// login.
					msgType = errCode;
				} catch (Exception e) {
					msgType = -1;
				}
			}
			// This post is the only way the worker thread's result reaches the views.
			handler.sendMessage(handler.obtainMessage(msgType));
		}
	};

	
}
