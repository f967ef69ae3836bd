/*
 * First step of creating a list: the next button checks that a name was typed. If so, it opens
 * CreatList2Activity and closes itself, so Back skips this step; if not, it shows a toast.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;

public class CreatListActivity extends Activity {

	private Button next;
	private EditText name,description;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creatlist);
		FindView();
	}

	private void FindView() {
		next = (Button)findViewById(R.id.btn_next_creatlist);
		name = (EditText)findViewById(R.id.edt_name_creatlist);
		description = (EditText)findViewById(R.id.edt_description_creatlist);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an empty string is rejected; a name made only of spaces passes, and the
				// description is never checked.
				if (name.getText().toString().equals(""))
					Toast.makeText(CreatListActivity.this,"请输入名称",Toast.LENGTH_SHORT).show();
				else {
					// Neither the typed name nor the description is put into this intent.
					Intent intent = new Intent(CreatListActivity.this,CreatList2Activity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}
}
