/*
 * Second step of creating a list: the finish button just closes the screen, while the add button
 * opens AddGoodActivity and closes this one, so Back from there skips it.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.lorlavik.tekismmall.R;

public class CreatList2Activity extends Activity {

	private Button finish,add;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creatlist2);
		FindView();
	}

	private void FindView() {
		finish = (Button)findViewById(R.id.btn_finish_creatlist2);
		add = (Button)findViewById(R.id.btn_add_creatlist2);
		finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No extras are passed, so AddGoodActivity receives nothing from this screen.
				Intent intent = new Intent(CreatList2Activity.this,AddGoodActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
