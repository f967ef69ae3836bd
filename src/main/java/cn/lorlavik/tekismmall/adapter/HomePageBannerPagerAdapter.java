/*
 * Pages a fixed array of image views in a ViewPager, using each view itself as the page key.
 * instantiateItem adds the view at that position to the container and returns it, isViewFromObject
 * matches by identity, and destroyItem removes the same view.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class HomePageBannerPagerAdapter extends PagerAdapter{
	private ImageView[] tips;
	private ImageView[] mImageViews;
	private Context context;
	
	
	public HomePageBannerPagerAdapter(ImageView[] mImageViews){
		this.mImageViews = mImageViews;
	}
	
    @Override
    public int getCount() {
            // Count equals the array length; an empty array gives 0.
            return mImageViews.length == 0 ? 0 : mImageViews.length;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    	container.removeView(mImageViews[position]);
    }

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		
        mImageViews[position].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
			}
		});
		
		container.addView(mImageViews[position], 0);
		return mImageViews[position];
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
	    return view == object;
	}
}
