/*
 * A settings screen whose rows each open another screen through the shared onClick switch, while
 * the back button and the logout button have their own listeners. onCreate keeps the launching
 * intent, wires the views in FindView, then starts the Cleardata runnable on a worker thread. That
 * runnable measures the cache and posts the size back to tv_set_cleardata on the UI thread.
 * Confirming the clear-cache dialog empties the cache and overwrites that label. Confirming logout
 * wipes the "SP" preferences and returns to MainActivity.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.DataCleanManager;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.fragment.WarnDialogFragment;
import cn.lorlavik.tekismmall.util.VersionUtils;

public class Setting extends Activity implements View.OnClickListener
{
	private ImageView back;
	private LinearLayout address;
	private LinearLayout ll_bill;
	private LinearLayout ll_clear;
	private LinearLayout ll_about;
	private LinearLayout question;
	private LinearLayout ll_personalinfo;
	private TextView Code;
	private String currentcode;
	private TextView tv_set_cleardata;
	private Button btn_logout;
	/**
	 * Keeps the launching intent so onClick can forward its username and headurl extras to the
	 * personal-info screen.
	 */
	Intent intentdata;
	  
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		intentdata = getIntent();
		FindView();
		// Started after FindView because the runnable writes to tv_set_cleardata, which FindView
		// assigns; running it on its own thread keeps the size computation off the UI thread.
		new Thread(Cleardata).start();
	}

	private void FindView ()
	{
		ll_personalinfo = (LinearLayout) findViewById(R.id.ll_personalinfo);
		ll_personalinfo.setOnClickListener(this);
		ll_clear = (LinearLayout) findViewById(R.id.ll_clear);
		ll_clear.setOnClickListener(this);
		ll_about = (LinearLayout) findViewById(R.id.ll_about);
		ll_about.setOnClickListener(this);
		address = (LinearLayout) findViewById(R.id.ll_addreaa_set);
		address.setOnClickListener(this);
		ll_bill = (LinearLayout) findViewById(R.id.ll_bill_set);
		ll_bill.setOnClickListener(this);

		back = (ImageView) findViewById(R.id.img_back_set);
		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick (View v)
			{
				Intent intent = new Intent(Setting.this,MainActivity.class);
				Bundle bundle=new Bundle();
				// The "flag" extra with value "account" goes to MainActivity.
				// FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity instance the top of the
				// task and removes activities above it.
				bundle.putSerializable("flag", "account");
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		question = (LinearLayout) findViewById(R.id.ll_question);
		question.setOnClickListener(this);
		
		btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick (View v)
			{
				WarnDialogFragment.newInstance("确定要退出当前账号?",new WarnDialogFragment.OnOkListener(){

					@Override
					public void onOk ()
					{
						// Clears every key in the "SP" file, the same file other screens read
						// token and device from. commit writes synchronously, so the preferences
						// are empty before MainActivity starts.
						SharedPreferences sp = getSharedPreferences("SP",MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.clear();
						editor.commit();
						Intent intent = new Intent(Setting.this,MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}).show(getFragmentManager().beginTransaction(),"WARN_DIALOG_FRAGMENT");
			}
		});

		Code = (TextView) findViewById(R.id.code_setting);

		
		// If the version lookup throws, currentcode stays null and the label gets no version text.
		try {
			currentcode = VersionUtils.getCurrentVersion();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Code.setText(currentcode);
		
		tv_set_cleardata = (TextView) findViewById(R.id.tv_set_cleardata);
	}
	/**
	 * Cache is cleared only when the user confirms. The application context is passed so the clear
	 * does not depend on this activity.
	 */
	private void Dialog ()
	{
		WarnDialogFragment.newInstance("是否要清空程序缓存?",new WarnDialogFragment.OnOkListener(){

			@Override
			public void onOk ()
			{
				DataCleanManager.clearAllCache(MallApplication.getAppContext());
				tv_set_cleardata.setText("0K");
				Toast.makeText(Setting.this, "成功清除缓存！", Toast.LENGTH_SHORT).show();
			}
		}).show(getFragmentManager().beginTransaction(),"WARN_DIALOG_FRAGMENT");
	}
	private Runnable Cleardata = new Runnable()
	{
		
		@Override
		public void run ()
		{
			DataCleanManager	manager = new DataCleanManager();
			try {
				final String cacheSize = manager.getTotalCacheSize(Setting.this);
				// TextView changes must happen on the UI thread, hence runOnUiThread; cacheSize is
				// final so the inner runnable can capture it.
				runOnUiThread(new Runnable() {
					@Override
					public void run () {
						tv_set_cleardata.setText(cacheSize);
					}
				});
			} catch (Exception e) {
				// On failure the label keeps whatever text the layout gave it.
				e.printStackTrace();
			}
		}
	};


	/**
	 * Handles only the five rows registered with this listener in FindView; back and logout never
	 * reach this switch.
	 */
	@Override
	public void onClick (View v)
	{
		Intent intent;
		switch(v.getId())
		{
			case R.id.ll_clear:
				Dialog();
				break;
			case R.id.ll_addreaa_set:
				startActivity(new Intent(Setting.this,AccountAddressActivity.class));
				break;
			case R.id.ll_bill_set:
				startActivity(new Intent(Setting.this,AddBillActivity.class));
				break;
			case R.id.ll_about:
				startActivity(new Intent(Setting.this,SettingActivity.class));
				break;
			case R.id.ll_question:
				startActivity(new Intent(Setting.this,QuestionActivity.class));
				break;
			case R.id.ll_personalinfo:
				intent = new Intent(Setting.this, AccountDataActivity.class);
				// Missing extras in the launching intent are forwarded as null values.
				intent.putExtra("username", intentdata.getStringExtra("username"));
				intent.putExtra("headurl", intentdata.getStringExtra("headurl"));
				startActivity(intent);
				break;
		}
		
	}
}
