/*
 * Shows the installed version and asks the server whether a newer one exists. onCreate fills the
 * current version and wires the buttons, then starts getDataThread. That thread posts the check
 * request with os=1, stores the reply fields in instance fields and sends a status code to the
 * handler. On success the handler shows the newest version and change text. The update button
 * compares the fetched versionCode with CurrentCode and either shows a toast or opens the download
 * dialog with downloadUrl.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.fragment.UpgradingDlgFragment;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.VersionUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingActivity extends Activity {

	private ImageView iv_back;
	private ImageView iv_logo;
	private TextView tv_copyright;
	private TextView tv_current;
	private TextView tv_changeInfo;
	private TextView tv_newest;
	private Button btn_update;
	/**
	 * Null when VersionUtils.getCurrentVersion throws in onCreate.
	 */
	private String CurrentCode;
	
	private String packageName;
	private String versionCode;
	private String versionName;
	private String downloadUrl;
	private String updateContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		iv_logo = (ImageView) findViewById(R.id.iv_logo_update);
		try {
			CurrentCode = VersionUtils.getCurrentVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		tv_copyright = (TextView) findViewById(R.id.tv_copyright_update);
		tv_current = (TextView) findViewById(R.id.tv_current);
		tv_current.setText(CurrentCode);
		tv_changeInfo = (TextView) findViewById(R.id.tv_changeInfo);
		tv_newest = (TextView) findViewById(R.id.tv_newest);

		btn_update = (Button) findViewById(R.id.btn_update);
		btn_update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// versionCode and downloadUrl are set by the worker thread. A compare result of
				// zero or less is treated as no newer version and only shows a toast.
				if (VersionUtils.compare(versionCode, CurrentCode) <= 0) {
					Toast.makeText(SettingActivity.this, "当前已是最高版本！", Toast.LENGTH_SHORT).show();					
				} else {
					UpgradingDlgFragment.showDownloading(getFragmentManager(), downloadUrl);
				}
			}
		});
		// Started after the button listener is set, so clicks before the reply arrive still see
		// the fields as they are.
		new Thread(getDataThread).start();
	}

	private Runnable getDataThread = new Runnable() {
		public void run() {
			// tag values: 1 when the server errCode is non-zero (the initial value), 0 on parsed
			// success, -1 on any exception, 2 on a null or empty reply.
			int errorCode = 0;
			int tag = 1;
			Map<String, String> params = new HashMap<String, String>();			
			params.put("os", "1");
			String response = HttpUtils.post("https://api.shop-backend.example/mall_v105/gateway.do?service=check_update", params,null);
			
			if(response != null && !("").equals(response) ){
				try {
					JSONObject json = new JSONObject(response);
					errorCode = json.getInt("errCode");
					if (errorCode==0) {
						// The contains checks search the whole JSON text, not just keys. A missing
						// versionCode falls back to the installed version, so the update button
						// then reports no newer version.
						if (json.toString().contains("versionCode")) {
							versionCode = json.getString("versionCode");
						}else{
							versionCode = VersionUtils.getCurrentVersion();
						}
						if (json.toString().contains("versionName")) {
							versionName = json.getString("versionName");
						}
						if (json.toString().contains("downloadUrl")) {
							downloadUrl = json.getString("downloadUrl");
						}
						// Read without a contains check, so a reply lacking packageName throws and
						// ends with tag -1.
						packageName = json.getString("packageName");
						if (json.toString().contains("updateContent")) {
							updateContent = json.getString("updateContent");
						}else{
							updateContent = "";
						}
						tag = 0;
					}
				} catch (Exception e) {
					tag = -1;
				}
			}else{
				tag = 2;
			}
			// The tag becomes msg.what, which the handler reads to pick its branch.
			handler.sendMessage(handler.obtainMessage(tag));
		}
	};
	
	/**
	 * Built with the no-argument constructor during activity construction, so it runs
	 * handleMessage on the main thread's looper and may touch views. Only what 0 updates the
	 * screen; every other tag is ignored.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				tv_newest.setText(versionCode);
				tv_changeInfo.setText(updateContent);
			}
		};
	};
	
}
