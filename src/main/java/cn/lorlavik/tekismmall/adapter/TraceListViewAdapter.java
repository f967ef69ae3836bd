/*
 * Adapter over a list of maps that reports one row for every two entries, rounding up. Item
 * lookups return null and ids are 0.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TraceListViewAdapter extends BaseAdapter{
	protected LayoutInflater mInflater=null;
	protected Context mcontext;
	public List<Map<String,Object>> dataList=new ArrayList<Map<String,Object>>();
	public TraceListViewAdapter(Context mcontext, List<Map<String,Object>> dataList) {
		this.mcontext=mcontext;
		// Replaces the empty default list; a null argument makes getCount fail.
		this.dataList=dataList;
		this.mInflater=LayoutInflater.from(mcontext);
	}
	public int getCount() {
		// Pairs rounded up: 4 entries give 2 rows, 5 give 3.
		if(dataList.size()%2==0)
			return dataList.size()/2;
		else 
			return dataList.size()/2+1;
	}
	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int position) {
		return 0;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
}
