/*
 * Shows one image full screen from the intent's "URL" extra through the shared ImageLoader. A
 * loading dialog closes after a fixed two seconds, whether or not the load has finished, and any
 * touch that reaches the activity closes it.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.view.ImageLoadingDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageShowerActivity extends Activity {
	private ImageView img;
	private String URL;
	private ImageLoader newImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_showbigimg);
		newImageLoader = ImageLoader.getInstance();
		img = (ImageView) findViewById(R.id.img_showbigimg);
		URL = (String) getIntent().getSerializableExtra("URL");
		newImageLoader.displayImage(URL,img);
		final ImageLoadingDialog pd= new ImageLoadingDialog(this);
		// The dialog ignores outside taps, so it stays for the full two seconds.
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		Handler handler =new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				pd.dismiss();
			}
		}, 2000);
	
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		// Returning true consumes the touch after finishing.
		return true;
	}
	
	
}
