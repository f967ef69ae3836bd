/*
 * Shows each URL in list as an image loaded by the shared universal-image-loader instance with the
 * app's display options. Each cell fills the parent's width and is held at 86dp high.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lorlavik.tekismmall.entity.MallApplication;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImageGridviewAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> list;
	private ImageLoader newImageLoader = ImageLoader.getInstance();

	public ImageGridviewAdapter(Context c, List<String> list) {
		mContext = c;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call allocates a new view and starts a new load.
		ImageView imageView = new ImageView(mContext);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// Raw pixels, not converted through calculateDpToPx.
		layout.leftMargin = 20;
		imageView.setLayoutParams(layout);
		imageView.setMinimumHeight(calculateDpToPx(86));
		imageView.setMaxHeight(calculateDpToPx(86));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		newImageLoader.displayImage(list.get(position), imageView,MallApplication.displayImageOptions);

		return imageView;
	}

	/**
	 * Scales dp by screen density and adds 0.5 before truncating, which rounds the result; for
	 * example, 86dp at density 2.75 gives 236.5 + 0.5 = 237 px.
	 */
	public int calculateDpToPx(float padding_in_dp) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (padding_in_dp * scale + 0.5f);
	}
}
