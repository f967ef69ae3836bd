/*
 * Shows one product's detail screen inside ProductDetailActivity and wires its buttons for buying,
 * adding to the cart, opening the cart, favoriting and changing the quantity. onCreateView builds
 * a ProductFragmentView over the inflated layout. onActivityCreated then takes the activity's
 * ProductDetailModel and hooks up the listeners, so it relies on ui already being set. Network
 * work runs on plain threads that post form requests through HttpUtils, write parsed fields
 * straight into the shared model, and send a Message to the handler, which updates the view or
 * shows a toast. The model must already carry the product id, because the first query posts it.
 */
package cn.lorlavik.tekismmall.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.ProductDetailModel;
import cn.lorlavik.tekismmall.order.OrderCreateActivity;
import cn.lorlavik.tekismmall.order.OrderCreateModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.view.ProductFragmentView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFragment extends Fragment {

	private static final String TAG = "ProductFragment";

	/**
	 * View helper created in onCreateView; the listeners and the handler reach the screen only
	 * through it.
	 */
	private ProductFragmentView ui;
	/**
	 * The same model object the hosting activity returns, so writes from the worker threads show
	 * up there too; null until onActivityCreated runs.
	 */
	private ProductDetailModel dataModel;
	
	public static final String action = "FinishProDetailActivity";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.activity_product_detail, container,false);
		// The cast assumes the host is always ProductDetailActivity; any other host throws
		// ClassCastException here.
		ui = new ProductFragmentView((ProductDetailActivity)this.getActivity(), this, rootView);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Every listener and task below dereferences dataModel, so it is assigned before any of
		// them is attached or started.
		dataModel = ((ProductDetailActivity)getActivity()).getDataModel();
		
		ui.getBuyButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An id of 0 is treated as no product, so the tap is ignored.
				if(dataModel.getId() == 0l)
					return;
				
				if(dataModel.getStock()<1){
					Toast.makeText(MallApplication.getAppContext(), "商品库存不足", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// A null token means not logged in, and the user is sent to LoginActivity instead
				// of ordering.
				AuthorityInfo loginfo = LoginStatusUtils.getInstance().getLoginInfo();
				if(loginfo.getToken() == null) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					ProductFragment.this.startActivity(intent);
				}
				else {
					// Builds a one-item product order from the current model (chosen spec values,
					// price, selected quantity, stock and main image) and passes it to
					// OrderCreateActivity as a Serializable extra under ORDER_CREATE_MODEL.
					OrderCreateModel model = new OrderCreateModel();
					model.setOrderType(OrderCreateModel.OrderType.product);
					
					// OrderCreateItem is an inner class, so it needs model.new to bind it to its
					// order.
					OrderCreateModel.OrderCreateItem item = model.new OrderCreateItem();
					item.setProductId(dataModel.getId());
					item.setProductName(dataModel.getName());
					item.setSpecs(dataModel.getMySpecValue());
					item.setPrice(dataModel.getPrice());
					item.setQuantity(dataModel.getCount());
					item.setStock(dataModel.getStock());
					item.setThumbnail(dataModel.getMainImage());
					
					model.getItems().add(item);
					
					Intent intent = new Intent(getActivity(), OrderCreateActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("ORDER_CREATE_MODEL", model);
					intent.putExtras(bundle);
					ProductFragment.this.startActivity(intent);
				}
			}
		});
		
		ui.getAddCartButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dataModel.getId() == 0l)
					return;
				
				if(dataModel.getStock()<1){
					Toast.makeText(MallApplication.getAppContext(), "库存不足，无法加入购物车！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				AuthorityInfo loginfo = LoginStatusUtils.getInstance().getLoginInfo();
				if(loginfo.getToken() == null) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					ProductFragment.this.startActivity(intent);
				}
				else {
					// The cart request runs off the main thread, and its result comes back as
					// PRODUCT_ADDED_TO_CART.
					new Thread(addProduct2CartTask).start();
				}
			}
		});
		
        ui.getCartLinkButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("flag", "cart");
				intent.putExtras(bundle);
				// CLEAR_TOP brings back an existing MainActivity in the stack and removes the
				// screens above it; the extra passes flag=cart.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ProductFragment.this.startActivity(intent);
			}
		});
        
        ui.getFavoriteButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike buy and cart, no id, stock or login check comes before the favorite
				// request.
				new Thread(addProduct2FavoritesTask).start();
			}
		});
		
		ui.getCountAddButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Quantity is capped at stock: with stock 5 and count 5 the tap computes 6 > 5, so
				// a toast shows the maximum of 5 and the count stays.
				int count = dataModel.getCount()+1; 
				
				if(count > dataModel.getStock())
					Toast.makeText(MallApplication.getAppContext(), "最大可购买数量为"+dataModel.getStock(), Toast.LENGTH_SHORT).show();
				else {
					dataModel.setCount(count);
					ui.updateCount();
				}
			}
		});
		
		ui.getCountDecreaseButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Count never drops below 1: from 1 the tap computes 0, shows the minimum-of-1
				// toast and leaves the model unchanged.
				int count = dataModel.getCount()-1;
				if(count<=0)
					Toast.makeText(MallApplication.getAppContext(), "最小选择数量为1", Toast.LENGTH_SHORT).show();
				else {
					dataModel.setCount(count);
					ui.updateCount();
				}
			}
		});

        // The spinner stays visible until PRODUCT_BASIC_INFO_LOADED is handled.
        ui.showProgessBar(true);
		new Thread(loadProductInfoTask).start();
	}
	
	/**
	 * Starts checkProductExists on a new thread to look up the product that matches the currently
	 * selected spec values.
	 */
	public void updateSilbingProduct() {
		new Thread(checkProductExists).start();
	}
	
	// ----------获取商品详细信息--------------------
	private Runnable loadProductInfoTask = new Runnable() {
		@Override
		public void run() {
			// Token and device are sent even when not logged in; HashMap stores a null token as
			// is.
			AuthorityInfo loginfo = LoginStatusUtils.getInstance().getLoginInfo();

			Map<String,String> params = new HashMap<>();
			params.put("productId", dataModel.getId() + "");
			params.put("token", loginfo.getToken());
			params.put("device", loginfo.getDevice());
			
			String post = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=product_query", params, null);
			Log.d(TAG, String.valueOf(post));
			// A null or empty reply ends the task with no message sent.
			if(post == null || "".equals(post))
				return;

			Message msg = new Message();
			msg.what = MessageType.PRODUCT_BASIC_INFO_LOADED;
			
			try {
				JSONObject jo = new JSONObject(post);
				// errCode goes into msg.obj even when non-zero, so the handler can tell success
				// from the no-product case.
				int errCode = (Integer) jo.get("errCode");
				msg.obj = errCode;
				if(errCode == 0) {
					JSONObject product = jo.getJSONObject("product");
					dataModel.setId(product.getLong("id"));
					dataModel.setName(product.getString("name"));
					dataModel.setMainImage(product.getString("mainImage"));
					dataModel.setPrice(product.getDouble("price"));
					dataModel.setMarketPrice(product.getDouble("marketPrice"));
					dataModel.setDescription(product.getString("description"));
					dataModel.setStock(product.getInt("stock"));
					
					// 商品详细图
					JSONArray jArrayImages = product.getJSONArray("images");
					// The gallery list is rebuilt with the main image first and the detail images
					// after it, so a main image plus 3 images gives 4 entries.
					dataModel.getImages().clear();
					dataModel.getImages().add(dataModel.getMainImage());
					for(int i=0; i<jArrayImages.length(); i++) 
						dataModel.getImages().add(jArrayImages.getString(i));
					
					// 商品规格
					JSONArray jArraySpec = product.getJSONArray("specs");
					// Specs are rebuilt from scratch, and each value records its owning spec id so
					// selections can be grouped per spec.
					dataModel.getSpecs().clear();
					
					for(int i=0; i<jArraySpec.length(); i++) {
						JSONObject joSpec = jArraySpec.getJSONObject(i);
						ProductDetailModel.Specification spec = dataModel.new Specification();
						spec.setId(joSpec.getLong("id"));
						spec.setName(joSpec.getString("name"));
						
						JSONArray jArrayValue = joSpec.getJSONArray("values");
						
						for(int m=0; m<jArrayValue.length(); m++) {
							JSONObject joValue = jArrayValue.getJSONObject(m);

							long valueId = joValue.getLong("id");
							String value = joValue.getString("value");
							ProductDetailModel.SpecificationValue sv = dataModel.new SpecificationValue(valueId, value);
							sv.setSpec(spec.getId());
							spec.getValues().add(sv);
						}
						
						dataModel.getSpecs().add(spec);
					}
					
					// 商品规格选择
					JSONArray jArraySpcValues = product.getJSONArray("spcvalues");
					// Each preset value in spcvalues is matched to its spec by value id, and the
					// labelled break stops at the first match. A value found in no spec gets no
					// spec id here. Every preset value is both stored and marked as selected.
					dataModel.getMySpecs().clear();
					for(int i=0; i<jArraySpcValues.length(); i++) {
						JSONObject joSpecValue = jArraySpcValues.getJSONObject(i);
						long spvId = joSpecValue.getLong("id");
						String spvValue = joSpecValue.getString("name");
						ProductDetailModel.SpecificationValue spv = dataModel.new SpecificationValue(spvId, spvValue);
						Loop1:
						for(ProductDetailModel.Specification spec : dataModel.getSpecs()) {
							for(ProductDetailModel.SpecificationValue value : spec.getValues()) {
								if(value.getId() == spvId) {
									spv.setSpec(spec.getId());
									break Loop1;
								}
							}
						}
						
						dataModel.getMySpecs().add(spv);
						dataModel.addSelectSpecValue(spv);
					}
				}
				
				// Sent only after the whole product has parsed; a JSON error above skips it and is
				// only logged.
				handler.sendMessage(msg);

			}
			catch(Exception ex) {
				Log.e(TAG, "商品详情查询接口数据异常");
			}
		}
	};
	
	// ----------加入购物车--------------------
	private Runnable addProduct2CartTask = new Runnable() {
		@Override
		public void run() {
			AuthorityInfo loginfo = LoginStatusUtils.getInstance().getLoginInfo();
			
			JSONObject jo;
			Map<String,String> params = new HashMap<>();
			params.put("productId", dataModel.getId()+"");
			// The quantity is the count set with the plus and minus buttons.
			params.put("quantity", dataModel.getCount()+"");
			params.put("token", loginfo.getToken());
			params.put("device", loginfo.getDevice());
			
			String post = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=cart_add", params, null);
			Log.d(TAG, String.valueOf(post));
			if(post == null || "".equals(post))
				return;

			try {
				jo = new JSONObject(post);
				int errCode = jo.getInt("errCode");
				
				Message msg = new Message();
				msg.what = MessageType.PRODUCT_ADDED_TO_CART;
				msg.obj = errCode;
				handler.sendMessage(msg);
			}
			catch(Exception ex) {
				Log.e(TAG, "加入购物车接口数据异常");
			}
		}
	};
	
	// ----------检测商品是否存在--------------------
	private Runnable checkProductExists = new Runnable() {

		@Override
		public void run() {
			
			// Joins the selected value ids with commas by putting a comma before each id and then
			// deleting the first character, so ids 3 and 7 give "3,7" and no selection gives an
			// empty string.
			StringBuffer values = new StringBuffer();
			for(ProductDetailModel.SpecificationValue value : dataModel.getSelected()) {
				values.append(",");
				values.append(value.getId());
			}
			if(values.length() > 0)
				values.deleteCharAt(0);
			
			Map<String,String> params = new HashMap<>();
			params.put("product", dataModel.getId() + "");
			params.put("values", values.toString());
			
			String post = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=siblings_check", params, null);
			Log.d(TAG, String.valueOf(post));
			// Unlike the other tasks, this one also treats a reply of only whitespace as empty.
			if(post != null && post.trim().length() > 0) {

				Message msg = new Message();
				msg.what = MessageType.SIBLING_CHECKED;
				
				try {
					JSONObject result = new JSONObject(post);
					int errCode = result.getInt("errCode");
					boolean exist = result.getBoolean("exist");
					// Only a reported existing sibling replaces id, name, price, stock and market
					// price; images and specs keep their old values.
					if(errCode == 0 && exist) {
						
						JSONObject jsonSiblings = result.getJSONObject("silbings");
						dataModel.setId(jsonSiblings.getLong("id"));
						dataModel.setName(jsonSiblings.getString("name"));
						dataModel.setPrice(jsonSiblings.getDouble("price"));
						dataModel.setStock(jsonSiblings.getInt("stock"));
						dataModel.setMarketPrice(jsonSiblings.getDouble("marketPrice"));
					}
					// obj carries the current id, new or unchanged, but the SIBLING_CHECKED case
					// does not read it.
					msg.obj = dataModel.getId();
					
				}
				catch(JSONException ex) {
					Log.e(TAG, "兄弟商品检测接口数据异常");
				}
				
				// Sent even when parsing failed, so the view is redrawn from the model as it
				// stands.
				handler.sendMessage(msg);
			}
		}
	};
	
	// ----------加入收藏夹--------------------
	private Runnable addProduct2FavoritesTask = new Runnable() {
		@Override
		public void run() {
			AuthorityInfo loginfo = LoginStatusUtils.getInstance().getLoginInfo();

			Map<String,String> params = new HashMap<>();
			params.put("productId", dataModel.getId() + "");
			params.put("token", loginfo.getToken());
			params.put("device", loginfo.getDevice());
			
			String post = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=member_favourite_add", params, null);
			Log.d(TAG, String.valueOf(post));
			if(post == null || "".equals(post))
				return;

			Message msg = new Message();
			msg.what = MessageType.PRODUCT_ADDED_TO_FAVORITES;
			// A reply without a readable errCode counts as a failure.
			msg.obj = -1;
			try {
				JSONObject jo = new JSONObject(post);
				msg.obj = jo.getInt("errCode");
			} catch (Exception e) {
				Log.e(TAG, "商品收藏接口数据异常");
			}
			
			handler.sendMessage(msg);

		}
	};
	
	// 控制参数
	protected class MessageType {
		public static final int PRODUCT_ADDED_TO_CART = 32;
		public static final int PRODUCT_ADDED_TO_FAVORITES = 33;
		public static final int SIBLING_CHECKED = 31;
		public static final int PRODUCT_BASIC_INFO_LOADED = 30;
	}
	
	// UI更新
	private Handler handler=new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			// The no-argument Handler binds to the looper of the thread that constructed the
			// fragment, and messages from the worker threads are handled there.
			switch(msg.what) {
			
				case MessageType.PRODUCT_BASIC_INFO_LOADED:
					ui.showProgessBar(false);
					// obj is the Integer errCode; any non-zero value shows the no-product state.
					if((Integer)msg.obj == 0)
						ui.showBasicInfo();
					else
						ui.showNoProduct(true);
					break;
					
				case MessageType.SIBLING_CHECKED:
					// Redraws from the model, which the sibling check may just have updated.
					ui.showBasicInfo();
					break;
					
				case MessageType.PRODUCT_ADDED_TO_CART:
					if((Integer)msg.obj == 0)
						Toast.makeText(MallApplication.getAppContext(), "加入购物车成功", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(MallApplication.getAppContext(), "加入购物车失败", Toast.LENGTH_SHORT).show();
					break;
				case MessageType.PRODUCT_ADDED_TO_FAVORITES: 
					int errCode = (Integer)msg.obj;
					if(errCode == 0) 
						Toast.makeText(MallApplication.getAppContext(), "添加收藏成功", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(MallApplication.getAppContext(), "添加收藏失败", Toast.LENGTH_SHORT).show();
					
					// The favorite button is updated from errCode whatever the outcome, including
					// -1 for an unreadable reply.
					ui.updateFavoriteButton(errCode);
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	
}
