/*
 * Lets the user enter how many beans to apply to an order and returns that count to the calling
 * screen. The caller passes the available total and the current count as extras. Confirm checks
 * the entry against the total and either shows a toast or returns the count. Back and cancel close
 * the screen without setting a result.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;

public class OrderBeansChooseActivity extends Activity{
	private ImageView back;
	private Button cancle;
	private EditText edt;
	private TextView tv_corebeans;
	private Button ok;
	
	/**
	 * Upper bound for the entry, read from the "availableCount" extra, which defaults to 0, so no
	 * positive count passes unless the caller sends it.
	 */
	private int totalAvailable ;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_bean_choose);
		
		Intent intent = getIntent();
		totalAvailable = intent.getIntExtra("availableCount", 0);
		int usecount = intent.getIntExtra("count", 0);
		
		back = (ImageView) findViewById(R.id.img_back_mycorebeans);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OrderBeansChooseActivity.this.finish();
			}
		});
		edt = (EditText) findViewById(R.id.num_mycorebeans);
		// Pre-fills the box with the count already chosen so reopening the screen shows the
		// earlier choice.
		edt.setText(usecount + "");

		cancle = (Button) findViewById(R.id.cancle_mycorebeans);
		
		tv_corebeans = (TextView) findViewById(R.id.tv_number_mycorebeans);
		tv_corebeans.setText(totalAvailable + "");
		
		ok = (Button) findViewById(R.id.ok_corebeans);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String str_count = edt.getText().toString();
				int count = 0;
				// An empty box counts as zero beans, which always passes the check below.
				if("".equals(str_count)){
					count = 0;
				}else{
					try {
						count = new Integer(str_count);
					} catch (NumberFormatException e) {
						// Too large for an int, so more than any available total.
						count = Integer.MAX_VALUE;
					}
				}
				// With 30 available, an entry of 31 shows the toast and the screen stays open,
				// while 30 or less is returned.
				if(count > totalAvailable){
					Toast.makeText(OrderBeansChooseActivity.this, "输入的芯豆数量不能大于可用芯豆数量", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent();
					intent.putExtra("number", count);
					// The caller reads the chosen count from the "number" extra under result code
					// 600.
					setResult(600, intent);
					finish();
				}
			}
		});
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderBeansChooseActivity.this.finish();
			}
		});
		
	}
}
