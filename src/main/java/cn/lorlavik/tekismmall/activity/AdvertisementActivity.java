/*
 * Shows a splash ad image read from the ad photo directory and moves on to MainActivity after 4
 * seconds through a delayed callback on handler. Tapping the image cancels that timer and starts
 * MainActivity, then a queued runnable opens the ad target: a web page when the product id is 0,
 * otherwise that product's detail page. The skip text runs the same callback at once, and
 * onDestroy removes it so it cannot fire after the screen is gone.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.model.AdModel;
import cn.lorlavik.tekismmall.util.FileUtil;

/**
 * 
 * @Description 广告页
 * 
 */
public class AdvertisementActivity extends Activity {

	/**
	 * Read from the "ad" extra; the click listener is attached only when it is present.
	 */
	private AdModel ad;
	private Handler handler;
	private Runnable callback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement);

		ImageView img_ad = (ImageView) findViewById(R.id.img_ad);
		img_ad.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        img_ad.getMeasuredWidth();
        img_ad.getMeasuredHeight(); 

		Intent intent = getIntent();
		handler = new Handler();
		callback = new Runnable(){
			@Override
			public void run() {
				Intent intent =new Intent();
	            intent.setClass(AdvertisementActivity.this,MainActivity.class);
	            startActivity(intent);
	            AdvertisementActivity.this.finish();
			}
		};
		// After 4 seconds MainActivity opens unless a tap or leaving the ad removes this callback
		// first.
		handler.postDelayed(callback, 4000);
		if (null != intent) {
			ad = (AdModel) intent.getExtras().getSerializable("ad");
			if(ad!=null){
				img_ad.setImageBitmap(BitmapFactory.decodeFile(FileUtil.getAdPhotoDir()+"user_photo_ad.jpg"));
				img_ad.setOnClickListener(new View.OnClickListener() {
					// 给到一个商品ID、URL
					@Override
					public void onClick(View v) {
						// Removing the timer first keeps MainActivity from being launched a second
						// time by the delayed callback.
						handler.removeCallbacks(callback);
						// This runnable runs after the click handler returns, so the ad target is
						// launched after MainActivity and sits above it.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (ad.getProduct() == 0) {
									Intent intent = new Intent(AdvertisementActivity.this,WebShowActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("url", ad.getUrl());
									intent.putExtras(bundle);
									startActivity(intent);
								} else {
									Intent intent = new Intent(AdvertisementActivity.this,ProductDetailActivity.class);
									Bundle bundle = new Bundle();
									// The id is passed as a String, the same form
									// ProductDetailActivity receives from the favorites list.
									bundle.putSerializable("proId", ""+ad.getProduct());
									intent.putExtras(bundle);
									startActivity(intent);
								}
							}
						});
						Intent mainIntent = new Intent(AdvertisementActivity.this,MainActivity.class);
						startActivity(mainIntent);
						AdvertisementActivity.this.finish();
					}
				});
			}
			
			((TextView) findViewById(R.id.tv_jump)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.removeCallbacks(callback);
					// Posting runs the jump on the next main-loop pass instead of waiting out the
					// remaining delay.
					v.post(callback);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Leaving the ad cancels the timed jump.
		handler.removeCallbacks(callback);
		super.onDestroy();
	}
	
}
