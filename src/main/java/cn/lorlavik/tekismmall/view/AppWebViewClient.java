/*
 * Routes links clicked in a WebView: app instruction URLs are executed, product links open the
 * native product detail screen, and anything else is left to the default WebViewClient handling.
 * Returning true stops the WebView from loading the URL itself.
 */
package cn.lorlavik.tekismmall.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.instruction.ClientInstruction;
import cn.lorlavik.tekismmall.instruction.InstructionException;

// 自定义客户端
public class AppWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Context context = view.getContext();
		// With no context nothing can be opened, so the link is swallowed.
		if (context == null)
			return true;
		ClientInstruction instruction = ClientInstruction.parse(url);
		if (instruction != null) {
			try {
				instruction.execute(context);
			} catch (InstructionException e) {
				e.printStackTrace();
			}
			// An instruction URL is consumed even when executing it fails.
			return true;
		}
		// 商品详情链接，打开商品详情页
		if (url.contains("product/product!") && context instanceof Activity) {
			Activity mActivity = (Activity) context;
			int start = url.lastIndexOf("!");
			int end = url.lastIndexOf(".");

			// The id lies between the last '!' and the last '.', e.g. "product!123.html" gives
			// "123"; at least one character is required between them.
			if (start < end - 1) {
				// substring 的参数的范围 如 a[] start >= 0 && end < a.length && start <= end
				String proId = url.substring(start + 1, end);
				Intent intent = new Intent(context, ProductDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("proId", proId);
				intent.putExtras(bundle);
				mActivity.startActivity(intent);
				return true;
			}
		}

		// Other links, and product links with no id, get the default WebView handling.
		return super.shouldOverrideUrlLoading(view, url);
	}
}
