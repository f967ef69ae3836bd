/*
 * Loads bean records ten at a time from the bean_list service and shows them in a list that asks
 * for more when scrolled. GetMoreBeansData runs on a worker thread, builds the rows and posts them
 * to mHandle, which appends them to list on the main thread and calls setdata. setdata creates the
 * adapter and the load-more listener on the first non-empty page and afterwards only refreshes the
 * adapter. Page advances only after a successful page, so a later load requests the same page
 * again.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.CoreBeansAdapter;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.view.CustomizedListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreCoreBeansActivity extends Activity
{
	
	private CustomizedListView listView;
	private View progress;
	private List<Map<String, Object>> list;
	private CoreBeansAdapter adapter;
	/**
	 * Next page number to request, starting at 1.
	 */
	private int Page=1;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_corebeansmore);
		listView=(CustomizedListView) findViewById(R.id.lv_morecorebeans);
		progress=findViewById(R.id.progressbar_morebeans);
		list=new ArrayList<Map<String,Object>>();
		new Thread(GetMoreBeansData).start();
		findViewById(R.id.img_back_morebeans).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * With an empty list nothing happens: loadComplete isn't called and no load-more listener is
	 * attached until some page has returned rows.
	 */
	private void setdata(List<Map<String, Object>> list)
	{
		if(list.size()>0)
		{
			if(adapter==null)
			{
				adapter=new CoreBeansAdapter(this, list);
				listView.setAdapter(adapter);
				listView.setOnLoadMoreDateListener(new CustomizedListView.OnLoadMoreDataListener()
				{
					
					@Override
					public void onLoadMore()
					{
						new Thread(GetMoreBeansData).start();
					}
				});
			}else
			{
				adapter.notifyDataSetChanged();
			}
			listView.loadComplete();
		}
	}

	private Handler mHandle=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// obj holds the rows read, added here on the main thread. what is 0 only when the page
			// was read. The progress bar is hidden either way.
			list.addAll((List<Map<String, Object>>) msg.obj);
			if(msg.what==0)
			{
				setdata(list);
			}
			progress.setVisibility(View.GONE);
		}

	};
	/**
	 * Runs on a worker thread. Each call fetches one page of 10 rows and hands them to the handler,
	 * which appends them to list, the same list the adapter displays.
	 */
	private Runnable GetMoreBeansData=new Runnable()
	{
		
		@Override
		public void run()
		{
			int code=-1;
			List<Map<String, Object>> rows=new ArrayList<Map<String,Object>>();
			SharedPreferences shared=MoreCoreBeansActivity.this.getSharedPreferences("SP", MODE_PRIVATE);
			Map<String, String> params=new HashMap<String, String>();
			// The credentials come from the "SP" preferences; a missing key puts null into params.
			params.put("device", shared.getString("device", null));
			params.put("token", shared.getString("token", null));
			params.put("pageNumber", Page+"");
			params.put("pageSize", "10");
			params.put("type", "");
			String data=HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=bean_list", params, null);
			if(!TextUtils.isEmpty(data))
			{
				try
				{
					JSONObject json=new JSONObject(data);
					int errCode=json.getInt("errCode");
					if(errCode==0)
					{
						// Advanced only when errCode is 0; for example, after page 1 succeeds, the
						// next call asks for pageNumber 2.
						Page++;
						
						JSONArray array=json.getJSONArray("beans");
						// Each bean becomes a map of four string fields. A missing field throws,
						// which skips the remaining beans.
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject jsonob=array.getJSONObject(i);
							Map<String, Object> map=new HashMap<String, Object>();
							map.put("createDate", jsonob.getString("createDate"));
							map.put("opValue", jsonob.getString("opValue"));
							map.put("beanType", jsonob.getString("beanType"));
							map.put("memo", jsonob.getString("memo"));
							rows.add(map);
						}
					}
					// 只有整页解析成功才记录结果码
					code=errCode;
				}catch(Exception e){}
				
			}
			// Always sent so the handler hides the progress bar; what stays -1 for an empty body
			// or an exception.
			Message message=new Message();
			message.what=code;
			message.obj=rows;
			mHandle.sendMessage(message);
		}
	};
}
