/*
 * Hosts the three bottom tabs (home, cart, account) as fragments in one container, and routes tab
 * changes, toasts, the back-to-exit timer and update results through one main-thread Handler.
 * Checking a ToggleButtonGroup fires NavTabCheckedChangeListener, which unchecks the other tabs
 * and swaps the visible fragment. For the account tab, a user who is not logged in is sent to
 * LoginActivity instead, and onActivityResult checks the returned tab afterwards. NAV_ACTION and
 * MESSAGE_ACTION broadcasts, and the version-check thread, post Messages to handler instead of
 * changing views directly. Both receivers are registered in onCreate and unregistered in
 * onDestroy.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.config.AppConfig;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.fragment.AccountFragment;
import cn.lorlavik.tekismmall.fragment.CartFragment;
import cn.lorlavik.tekismmall.fragment.HomeFragmentV2;
import cn.lorlavik.tekismmall.fragment.UpgradeDlgFragment;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.VersionUtils;
import cn.lorlavik.tekismmall.view.ToggleButtonGroup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	
	/**
	 * Broadcast action that switches tabs; its "tab" extra must be a NavTab constant name such as
	 * "cart".
	 */
	public static final String NAV_ACTION = "cn.lorlavik.mall.nav_action";
	
	/**
	 * Broadcast action whose non-empty "message" extra is shown as a short toast.
	 */
	public static final String MESSAGE_ACTION = "cn.lorlavik.mall.message_show";
	
	/**
	 * Static, so the double-back state is shared by every instance of this activity; the first
	 * back press sets it and READY_TO_EXIT clears it two seconds later.
	 */
	private static Boolean isExit = false;
	
	/**
	 * Indexed by NavTab.index(): 0 home, 1 cart, 2 account; filled in initViews.
	 */
	private ToggleButtonGroup[] navs = new ToggleButtonGroup[3];
	
	private ToggleButtonGroup cartLayout, accountLayout, homeLayout;

	private static int REQUEST_LOGIN = 1000;

	private HomeFragmentV2 homeFragment;

	private CartFragment cartFragment;

	private AccountFragment accountFragment;

	private FragmentManager fragmentManager;

	/**
	 * Read from the "flag" extra in onCreate and updated by TAB_CHANGED; the fragment shown
	 * follows whichever nav is checked.
	 */
	private NavTab currentTab = NavTab.home;

	/**
	 * Tab index returned by LoginActivity; it is 0 when the extra is absent.
	 */
	private int tabIndex = 0;


	/**
	 * Turns a NAV_ACTION broadcast into a TAB_CHANGED message. An unknown name such as "shop"
	 * makes valueOf throw, and the name is only logged.
	 */
	private BroadcastReceiver navActionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String tab = intent.getStringExtra("tab");
			if(tab != null) {
				try {
					NavTab navTab = NavTab.valueOf(tab);
					Message message = handler.obtainMessage(MessageType.TAB_CHANGED);
					message.obj = navTab;
					handler.sendMessage(message);
				} catch (IllegalArgumentException e) {					
					Log.e(TAG, "非法导航参数:" + tab);
				}
			}
		}
	};

	/**
	 * Forwards the broadcast text to the handler for display; null and empty strings are dropped
	 * here.
	 */
	private BroadcastReceiver messageReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("message");
			if (msg != null && !"".equals(msg)) {
				Message message = handler.obtainMessage(MessageType.SHORT_MESSAGE_RECIEVED);
				message.obj = msg;
				handler.sendMessage(message);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// 登录状态检测
		new LoginStatusCheck().start();
		new LoginStatusCheck().start();

		// initViews and the fragmentManager assignment both run before any setChecked call,
		// because checking a nav fires the listener that reads navs and begins a transaction on
		// fragmentManager.
		initViews();
		fragmentManager = getFragmentManager();
		// The "flag" extra picks the starting tab by NavTab name. An invalid name is logged, and
		// currentTab keeps its default, home. Checking the nav then performs the fragment switch
		// through NavTabCheckedChangeListener.
		String flag = (String)getIntent().getSerializableExtra("flag");
		if(flag != null) {
			try {
				currentTab = NavTab.valueOf(flag);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "非法选项卡参数:" + flag);
			}
			if(currentTab != null) {
				int tab = currentTab.index();
				navs[tab].setChecked(true);				
			} else {
				navs[0].setChecked(true);
			}
		} else {
			navs[0].setChecked(true);
		}
		//检测更新
		new Thread(latestVersionQueryTask).start();
		
		// Both receivers stay registered until onDestroy unregisters them.
		registerReceiver(navActionReceiver, new IntentFilter(NAV_ACTION));
		registerReceiver(messageReciever, new IntentFilter(MESSAGE_ACTION));
	}

	private void initViews() {
		homeLayout = (ToggleButtonGroup) findViewById(R.id.btn_home);
		cartLayout = (ToggleButtonGroup) findViewById(R.id.btn_cart);
		accountLayout = (ToggleButtonGroup) findViewById(R.id.btn_my);
		navs[0] = homeLayout;
		navs[1] = cartLayout;
		navs[2] = accountLayout;
		
		for (int i = 0; i < navs.length; i++) {
			navs[i].setOnCheckedChangeListener(new NavTabCheckedChangeListener(i));
			navs[i].setOnClickListener(new NavTabClickListener(i));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For result code 2000, the returned tabIndex is checked. This reruns the tab listener,
		// which shows the fragment if the user is now logged in.
		if(requestCode == REQUEST_LOGIN) {
			if(resultCode == 2000) {
				tabIndex = data.getIntExtra("tabIndex", 0);
				if(tabIndex >= 0 && tabIndex <=3)
					navs[tabIndex].setChecked(true);
			}
		} else if(resultCode == 100 && cartFragment != null) {
			// 购物车商品详情返回(ShoppingCartListViewAdapter以本Activity启动), 由CartFragment重新加载
			cartFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(navActionReceiver);
		navActionReceiver = null;
		unregisterReceiver(messageReciever);
		messageReciever = null;
		super.onDestroy();
	}

	/**
	 * Hides every fragment created so far in the given transaction; the caller then adds or shows
	 * one fragment and commits.
	 */
	public void hideFragments(FragmentTransaction transaction) {
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (cartFragment != null) {
			transaction.hide(cartFragment);
		}
		if (accountFragment != null) {
			transaction.hide(accountFragment);
		}
	}


	/**
	 * Runs the check on its own thread. When a stored login exists, it posts device, token and
	 * client details to login_check and clears the stored status on any non-zero errCode. An empty
	 * response or invalid JSON leaves the status as it was.
	 */
	class LoginStatusCheck extends Thread {

		@Override
		public void run() {
			LoginStatusUtils utils = LoginStatusUtils.getInstance();
			if(utils.isLogin()) {
				Map<String, String> params = new HashMap<String, String>();
				AuthorityInfo info = utils.getLoginInfo();
				params.put("device", info.getDevice());
				params.put("token", info.getToken());
				params.put("client", VersionUtils.getCurrentVersion());
				params.put("os", VersionUtils.getOSVersion());
				params.put("model", VersionUtils.getDeviceModel());
				params.put("api", AppConfig.Services.api_version);
				String authResult = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=login_check", params, null);
				if(authResult != null && !"".equals(authResult)) {
					try {
						JSONObject result = new JSONObject(authResult);
						int errCode = result.getInt("errCode");
						if(errCode != 0) {
							// 登录状态失效
							utils.clearStatus();
							Log.i(TAG, "登录状态失效");
						} else {
							// 登录状态有效
							Log.d(TAG, "登录状态有效");
						}
					} catch (JSONException e) {
						Log.e(TAG, "登录检测接口数据异常");
					}
				}
			}
		}
	}

	/**
	 * Unchecks every nav except showTab; for example, showTab 1 unchecks home and account if they
	 * are checked.
	 */
	private void clearSelection(int showTab) {
		for (int i = 0; i < navs.length; i++) {
			if(showTab != i && navs[i].isChecked()) {
				navs[i].setChecked(false);
			}
		}
	}

	/**
	 * Values of Message.what handled by handler.
	 */
	protected class MessageType {

		private static final int TAB_CHANGED = 0x01;

		private static final int SHORT_MESSAGE_RECIEVED = 0x02;

		private static final int READY_TO_EXIT = 0x03;

		private static final int VERION_INFO_LOADED = 0x04;

	}

	/**
	 * Back never reaches the default handling; exit() decides whether to finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first press shows a toast and schedules READY_TO_EXIT in 2000 ms. A second press before
	 * that finishes the activity and ends the process.
	 */
	private void exit(){
		if( !isExit){
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessageDelayed(MessageType.READY_TO_EXIT, 2000);
		}else{
			finish();
			System.exit(0);
		}
	}

	private String versionCode;
	
	/**
	 * Created with the activity on the main thread, so every case runs there and may touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MessageType.SHORT_MESSAGE_RECIEVED:
				String message = (String)msg.obj;
				if (message != null) {
					Toast.makeText(MallApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
				}
				break;
			// Checking the nav fires NavTabCheckedChangeListener, which does the actual fragment
			// switch.
			case MessageType.TAB_CHANGED:
				NavTab tab = (NavTab)msg.obj;
				if(tab != null) {
					currentTab = tab;
					navs[currentTab.index()].setChecked(true);
				}
				break;
			case MessageType.READY_TO_EXIT:
				isExit = false;
				break;
				
			// latestVersionQueryTask sets versionCode only when errCode is 0. compare > 0 means
			// the server version is newer, and msg.obj carries the download URL passed to the
			// dialog.
			case MessageType.VERION_INFO_LOADED:
				String localVersion = VersionUtils.getCurrentVersion();
				if(VersionUtils.compare(versionCode, localVersion) > 0) {
					// 有可用更新
					VersionUtils.doUpgrade(MainActivity.this);				
					UpgradeDlgFragment.showUpgradeDlg(getFragmentManager(), "目前有新版程序发布, 是否对软件进行升级?", (String)msg.obj);
				} else {
					Log.d(TAG, "当前版本(" + localVersion + ")已经是最新");
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Queries check_update with os "1". When the body is non-empty, it posts VERION_INFO_LOADED
	 * with arg1 holding errCode, or -1 if parsing fails. An empty response sends nothing.
	 */
	private Runnable latestVersionQueryTask = new Runnable() {

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("os", "1");
			Message msg = handler.obtainMessage(MessageType.VERION_INFO_LOADED);
			String result = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=check_update", params, null);
			if(result != null && !"".equals(result)) {
				try {
					JSONObject response = new JSONObject(result);
					msg.arg1 = response.getInt("errCode");
					if(msg.arg1 == 0) {
						versionCode = response.getString("versionCode");
						msg.obj = response.getString("downloadUrl");
					}
				} catch (Exception e) {
					msg.arg1 = -1;
				}
				handler.sendMessage(msg);
			}
		}

	};


	/**
	 * Clicking an already checked tab does nothing, so a tab can't be unchecked by tapping it.
	 */
	private class NavTabClickListener implements View.OnClickListener {

		private int tab = 0;

		public NavTabClickListener(int tab) {
			this.tab = tab;
		}

		@Override
		public void onClick(View v) {
			if(v instanceof ToggleButtonGroup) {
				if(!((ToggleButtonGroup)v).isChecked()) {
					clearSelection(this.tab);
					navs[this.tab].setChecked(true);
				}
			}
		}

	}

	/**
	 * Acts only when a nav becomes checked: unchecks the others, hides every fragment, then adds
	 * or shows the fragment for this index in R.id.ll_content and commits, allowing state loss.
	 */
	private class NavTabCheckedChangeListener implements ToggleButtonGroup.OnCheckedChangeListener {

		private int tab = 0;

		public NavTabCheckedChangeListener(int tab) {
			this.tab = tab;
		}

		@Override
		public void onCheckedChange(ToggleButtonGroup ck,
				boolean isChecked) {
			if(isChecked) {
				clearSelection(this.tab);
				LoginStatusUtils utils = LoginStatusUtils.getInstance();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				hideFragments(transaction);
				// For the account tab without a login, the transaction is never committed, so the
				// previous fragment stays visible. LoginActivity is opened with this index, and
				// toggle() unchecks the account nav again.
				if(this.tab == NavTab.account.index() && !utils.isLogin()) {
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					intent.putExtra("tabIndex", this.tab);
					startActivityForResult(intent, REQUEST_LOGIN);
					navs[this.tab].toggle();
					return;
				} else {
					switch (this.tab) {
					// The cart fragment is removed and replaced by a new CartFragment on every
					// selection, while the home and account instances are kept and shown again.
					case 1:
						if (cartFragment == null) {
							cartFragment = new CartFragment();
							transaction.add(R.id.ll_content, cartFragment);
						} else {
							transaction.remove(cartFragment);
							cartFragment = new CartFragment();
							transaction.add(R.id.ll_content, cartFragment);
						}
						break;
					case 2:
						if (accountFragment == null) {
							accountFragment = new AccountFragment();
							transaction.add(R.id.ll_content, accountFragment);
						} else {
							transaction.show(accountFragment);
						}
						break;
					default:
						if (homeFragment == null) {
							homeFragment = new HomeFragmentV2();
							transaction.add(R.id.ll_content, homeFragment);
						} else {
							transaction.show(homeFragment);
						}
						break;
					}
				}

				transaction.commitAllowingStateLoss();
			}
		}

	}

	/**
	 * Tab names accepted in the "flag" and "tab" extras; index is the position in navs.
	 */
	public enum NavTab {
		
		home(0),
		
		cart(1),
		
		account(2);
		
		private final int index;
		
		private NavTab(int index) {
			this.index = index;
		}
		
		public int index() {
			return this.index;
		}
	}
}
