/*
 * Opens the product detail screen for a single numeric path segment, passing a model that holds
 * only the id.
 */
package cn.lorlavik.tekismmall.instruction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.model.ProductDetailModel;

/**
 * 商品指令
 */
public class ProductInstruction extends ClientInstruction {
	
	private final static String TAG = ProductInstruction.class.getSimpleName();

	public void execute(Context context) throws InstructionException {
		String[] parts = getParts();
		if (parts.length != 1) {
			throw new InstructionException(this, "无效指令");
		}
		long product = 0;
		try {
			product = Long.valueOf(parts[0]);
		} catch (NumberFormatException e) {
			Log.e(TAG, "无效商品ID："+parts[0]);
		}
		// A parse failure leaves product at 0, so /abc and /0 both fail here; only 0 is rejected,
		// not negative ids.
		if(product == 0){
			throw new InstructionException(this, "无效指令参数: "+parts[0]);
		}
		
		Intent productIntent = new Intent(context, ProductDetailActivity.class);
		ProductDetailModel detail = new ProductDetailModel();
		detail.setId(product);
		Bundle productBundle = new Bundle();
		productBundle.putSerializable("PRODUCT_DETAIL_DATA", detail);
		productIntent.putExtras(productBundle);
		context.startActivity(productIntent);

	}

}
