/*
 * Shows a product's picture-and-text details as a list of images. onActivityCreated takes the
 * product id from the host ProductDetailActivity, looks up the views, then starts getDataThread.
 * That thread posts the id with the stored token and device, splits the product description on
 * commas into image URLs, and sends message 0 whatever the outcome. The handler then either binds
 * ProductDetailAdapterPictureWord or shows the no-data view, hiding the progress bar in both
 * cases. The two parameter adapters build a grouped name/value list in which each group row nests
 * its own ListView.
 */
package cn.lorlavik.tekismmall.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.ProductDetailModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//商品的详情，分为参数和图文详情
public class DetailFragment extends Fragment{
	
	//图文详情
	private ListView lv_images;
	/**
	 * Root view from onCreateView; findViewsById reads child views through it.
	 */
	View view;
	/**
	 * Written by the worker thread and read by the handler. It stays null when the request fails
	 * or errCode is not 0, and the handler treats that as no data.
	 */
	private ArrayList<String> images;
	private List<Map<String,Object>> listTradeRecode;
	//常用变量
	FragmentManager fm ;
	private LayoutInflater mInflater;
	private Context mContext;
	private ProductDetailModel dataModel;
	private String proId ;
	private ImageLoader newImageLoader;
	private ProductDetailAdapterPictureWord pictureWordAdapter;
	private ProductDetailParametersAdapter parametersAdapter;
	private boolean scrollFlag = false;
	
	//框架
	private View no_data;
	private View frame_progressbar;
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// what is always 0 here, since getDataThread sends nothing else.
			if(msg.what==0)
			{
				if(images!=null&&images.size()>0)
				{
					pictureWordAdapter = new ProductDetailAdapterPictureWord(images);
					lv_images.setAdapter(pictureWordAdapter);
					no_data.setVisibility(View.GONE);
					frame_progressbar.setVisibility(View.GONE);
				}else
				{
					lv_images.setVisibility(View.GONE);
					no_data.setVisibility(View.VISIBLE);
					frame_progressbar.setVisibility(View.GONE);
				}
			}
			super.handleMessage(msg);
		}
	};
	
	private Runnable getDataThread = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Token and device come from the "SP" preferences; a missing key is sent as null.
			SharedPreferences spPreferences=mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
			// 设置请求参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("productId", proId);
			params.put("token", spPreferences.getString("token", null));
			params.put("device", spPreferences.getString("device", null));
			String result = HttpUtils
					.post("https://api.shop.example/mall_v105/gateway.do?service=product_query",
							params, null);// 发送请求
			if(result != null)
			{
				JSONObject json;
				// Any exception is swallowed, leaving images null, empty or partly filled; the
				// handler message is still sent afterwards.
				try {
					json = new JSONObject(result);
					// The cast requires errCode to arrive as a JSON integer.
					int code = (Integer)json.get("errCode");
					if(code == 0)
					{
						// A fresh list replaces any earlier one before the description is parsed.
						images = new ArrayList<String>();
						String proStr = json.getJSONObject("product").getString("description");
						if(proStr != null && proStr.trim().length() > 0)
						{
							// Example: "a.jpg,b.jpg," gives two URLs, because String.split drops
							// trailing empty strings. Pieces are not trimmed, so "a.jpg, b.jpg"
							// keeps a leading space on the second URL. A blank description leaves
							// the list empty.
							String[] array = proStr.split(",");
							for(int i = 0 ;i < array.length ; i++)
							{
								images.add(array[i]);
							}
						}
					}
				} catch (Exception e) 
				{
				}
			}
			// Sent whether or not the request succeeded, so the progress bar is always cleared.
			Message msg = handler.obtainMessage();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.activity_product_detail_more_info, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		mContext = this.getActivity();
		dataModel = ((ProductDetailActivity) this.getActivity()).getDataModel();
		fm = this.getFragmentManager();
		// 获取商品编号
		proId = "" + dataModel.getId();
		// Views are found before the thread starts because the handler uses lv_images, no_data and
		// frame_progressbar as soon as the reply arrives.
		findViewsById();
		new Thread(getDataThread).start();
	}
	
	private void findViewsById()
	{
		no_data = view.findViewById(R.id.no_data);
		frame_progressbar = view.findViewById(R.id.frame_progressbar);
		// The progress bar stays visible until the handler hides it.
		frame_progressbar.setVisibility(View.VISIBLE);
		newImageLoader = ImageLoader.getInstance();
		// mInflater is shared by all three adapters below, so none of them can inflate rows before
		// this runs.
		mInflater = LayoutInflater.from(mContext);
		//图文详情
		lv_images = (ListView) view.findViewById(R.id.lv_images);
	}
	
	//商品详情的参数，在ListView中；
	public class ProductDetailParameterGroupAdapter extends BaseAdapter
	{
		private List<Map<String,Object>> listParameterGroup;
		
		/**
		 * Each element must hold "groupName", since a missing key makes toString throw. It must
		 * also hold "parameters" as a list of maps keyed "parameterName" and "parameterValue".
		 */
		public ProductDetailParameterGroupAdapter(List<Map<String,Object>> listParameterGroup) 
		{
			this.listParameterGroup = listParameterGroup;
		}
		
		@Override
		public int getCount() {
			return listParameterGroup.size();
		}

		@Override
		public Object getItem(int position) {
			return listParameterGroup.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			GroupViewHolder holder;
			// View-holder reuse: a recycled row carries its holder in the tag, so findViewById
			// runs only when a row is first inflated.
			if(convertView == null)
			{
				holder = new GroupViewHolder();
				convertView = mInflater.inflate(R.layout.productdetail_moreinfo_parameters_group, null);
				holder.tv_groupName = (TextView) convertView.findViewById(R.id.tv_groupName);
				holder.lv_parameters = (ListView) convertView.findViewById(R.id.lv_parameters);
				convertView.setTag(holder);
			}else
			{
				holder = (GroupViewHolder) convertView.getTag();
			}
			
			Map<String,Object> map = listParameterGroup.get(position);
			String groupName = map.get("groupName").toString();
			List<Map<String,String>> listParameter = (List<Map<String, String>>) map.get("parameters");
			holder.tv_groupName.setText(groupName);
			// A new inner adapter is built on every bind. It is set before ViewUtils sizes
			// the nested list, so the sizing sees the new rows.
			parametersAdapter = new ProductDetailParametersAdapter(listParameter);
			holder.lv_parameters.setAdapter(parametersAdapter);
			ViewUtils.ajustListViewHeight(holder.lv_parameters);
			return convertView;
		}
		
		private class GroupViewHolder
		{
			TextView tv_groupName;
			ListView lv_parameters;
		}
	}

	//参数组中各项参数的Adapter，由参数组的ListView项生成
	public class ProductDetailParametersAdapter extends BaseAdapter
	{
		private List<Map<String,String>> listParameter;
		
		public ProductDetailParametersAdapter(List<Map<String,String>> listParameter) 
		{
			this.listParameter = listParameter;
		}
		
		@Override
		public int getCount() {
			return listParameter.size();
		}

		@Override
		public Object getItem(int position) {
			return listParameter.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null)
			{
				holder  = new ViewHolder();
				convertView = mInflater.inflate(R.layout.productdetail_moreinfo_parameters_group_item, null);
				holder.tv_paramName = (TextView) convertView.findViewById(R.id.tv_paramName);
				holder.tv_paramValue = (TextView) convertView.findViewById(R.id.tv_paramValue);
				convertView.setTag(holder);
			}else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// A missing key gives null from the map, which is passed straight to setText.
			Map<String,String> map = listParameter.get(position);
			holder.tv_paramName.setText(map.get("parameterName"));
			holder.tv_paramValue.setText(map.get("parameterValue"));
			return convertView;
		}
		
		private class ViewHolder
		{
			TextView tv_paramName;
			TextView tv_paramValue;
		}
	}
	
	//图文详情的Adapter，集合是JSON字符串解析的集合；
	public class ProductDetailAdapterPictureWord extends BaseAdapter
	{

		private ArrayList<String> images;
		
		/**
		 * Holds the list the worker built; the handler creates this adapter only when that list is
		 * non-empty.
		 */
		public ProductDetailAdapterPictureWord(ArrayList<String> images)
		{
			this.images = images;
		}
		
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			PictureWordViewHolder holder ;
			if(convertView == null)
			{
				holder = new PictureWordViewHolder();
				convertView = mInflater.inflate(R.layout.productdetail_moreinfo_prictureword_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.iv_product_detail);
				convertView.setTag(holder);
			}else
			{
				holder = (PictureWordViewHolder) convertView.getTag();
			}
			String imgUrl = images.get(position);
			// ImageLoader loads each URL into the row's ImageView using the app-wide display
			// options. A recycled row is handed the new URL on every bind.
			newImageLoader.displayImage(imgUrl, holder.imageView, MallApplication.displayImageOptions);
			return convertView;
		}
		
		public final class PictureWordViewHolder
		{
			ImageView imageView;
		}
	}

}
