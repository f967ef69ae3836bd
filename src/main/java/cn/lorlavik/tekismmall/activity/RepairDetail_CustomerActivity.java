/*
 * Shows the amount and detail of one application, identified by the "sn" intent extra. onCreate
 * calls findView first so SN and the TextViews are set, then starts GetDataThread. That thread
 * posts sn with the stored token and device. On errCode 0 it fills DataMap from the "repair"
 * object and sends 0 to mHandle, which writes the values into the TextViews on the main thread.
 * Any other outcome, including an unparseable response, leaves the screen unchanged.
 */
package cn.lorlavik.tekismmall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//申请详情
public class RepairDetail_CustomerActivity extends Activity
{
	private ImageView back;
	private String SN;
	private TextView money;//金额
	private TextView detail;//详情
	/**
	 * Written on the worker thread before the message is sent and read only when what is 0, so it
	 * is filled by then.
	 */
	private Map DataMap;

	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		this.setContentView(R.layout.repairdetail_customer);
		findView();
		new Thread(GetDataThread).start();
	} 

	private void findView() 
	{
		SN=this.getIntent().getStringExtra("sn");
		
		back=(ImageView)this.findViewById(R.id.img_back_repairdetail);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				RepairDetail_CustomerActivity.this.finish();
			}

		});
		money=(TextView)this.findViewById(R.id.tv_money_repairdetail);
		detail=(TextView)this.findViewById(R.id.tv_repairdetail_repairdetail);
	}
	
	private Runnable GetDataThread = new Runnable() {

		@Override
		public void run() 
		{
			int errCode=-1;
			// Token and device come from the private "SP" preferences and are null when not
			// stored.
			SharedPreferences sp = RepairDetail_CustomerActivity.this.getSharedPreferences("SP", Context.MODE_PRIVATE);
			String url = "https://api.shop.example/mall_v105/gateway.do?service=apply_view";
			Map<String,String>  data = new HashMap<String, String>();
			data.put("token", sp.getString("token", null));
			data.put("device", sp.getString("device", null));
			data.put("sn", SN);
			String response = HttpUtils.post(url, data, null);
			try
			{
				// A response that is not JSON throws JSONException and ends with errCode -1.
				JSONObject object =new JSONObject(response);
				errCode=object.getInt("errCode");
				if(errCode==0)
				{
					DataMap=new HashMap();
					JSONObject repair=object.getJSONObject("repair");
					DataMap.put("amount", repair.getString("amount"));
					DataMap.put("detail", repair.getString("amount"));
					
				}

			} catch (JSONException e)
			{
				e.printStackTrace();
				// Reset because errCode may already be 0 when "repair" is missing. Without the
				// reset, the handler would read a DataMap that was never filled.
				errCode=-1;
			}   
			Message msg = new Message();
			msg.what = errCode;
			mHandle.sendMessage(msg);
		}
	};

	@SuppressLint("HandlerLeak") 
	private Handler mHandle = new Handler() 
	{
		@Override 
		public void handleMessage(Message msg) 
		{
			if (msg.what == 0)
			{  
				// Adds a "￥" prefix to the amount string exactly as the server returned it.
				money.setText("￥"+DataMap.get("amount").toString());
				detail.setText(DataMap.get("detail").toString());

			}
			super.handleMessage(msg); 
		} 
	}; 

}
