/*
 * Exposes contentList to a list view: the count is its size, each item is its row map and each id
 * is the position.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter {
	/**
	 * Held as passed in, not copied; getCount and getItem dereference it without a null check, so
	 * it must be non-null.
	 */
	private ArrayList<HashMap<String, Object>> contentList;
	private Context context;
	HashMap<String, Boolean> states = new HashMap<String, Boolean>();

	public ListViewAdapter(Context _context,ArrayList<HashMap<String, Object>> _contentList) {
		contentList = _contentList;
		context = _context;
	}

	@Override
	public int getCount() {
		return contentList.size();
	}

	@Override
	public Object getItem(int position) {
		return contentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Rows are not built here; the given convertView is returned unchanged.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> product = contentList.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);

		return convertView;
	}

	/**
	 * Holds two sets of price, name, id and thumbnail views, suffixed 1 and 2.
	 */
	private final class ViewHolder {
		TextView tvPrice1; // 价格
		TextView tvName1; // 商品名称
		TextView tvId1; // 商品ID
		TextView tvPrice2;
		TextView tvName2;
		TextView tvId2;
		ImageView image1; // 商品缩略图
		ImageView image2;
	}
}
