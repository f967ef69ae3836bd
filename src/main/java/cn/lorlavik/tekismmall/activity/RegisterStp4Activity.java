/*
 * Final registration screen: it shows the completion layout and closes when its button is tapped.
 * The tab index is read only for logging, with 10 when absent.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.lorlavik.tekismmall.R;

public class RegisterStp4Activity extends Activity {
	private static final String TAG = RegisterStp4Activity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.setContentView(R.layout.register_stp4);

		int tabIndex = getIntent().getIntExtra("tabIndex", 10);	
		Log.d(TAG, "登录前选项卡: " + tabIndex);

		//开始使用
		Button btnNext = (Button)this.findViewById(R.id.register_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps 1 to 3 each finished themselves on success, so closing this screen returns
				// to whatever was below the registration flow.
				RegisterStp4Activity.this.finish();
			}
		});

	}
}
