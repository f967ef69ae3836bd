/*
 * Screen for editing a list, where the finish button and the back image both close the activity
 * through one shared click listener.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.lorlavik.tekismmall.R;

public class EditListActivity extends Activity implements View.OnClickListener {

	private Button finish;
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editlist);
		FindView();
	}

	private void FindView() {
		finish = (Button) findViewById(R.id.btn_finish_editlist);
		back = (ImageView) findViewById(R.id.img_back_editlist);
		finish.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Both handled ids lead to the same finish call, and the finish button takes no other
		// action on this screen.
		switch (view.getId()) {
		case R.id.btn_finish_editlist:
			finish();
			break;
		case R.id.img_back_editlist:
			finish();
			break;
		default:
			break;
		}
	}

}
