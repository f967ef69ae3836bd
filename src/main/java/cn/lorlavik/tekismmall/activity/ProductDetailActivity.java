/*
 * Shows one product in four swipeable tabs held by a ViewPager. onCreate gets the product model
 * from the intent, either whole or rebuilt from a product id, and getDataModel exposes it. Tapping
 * a tab layout moves the pager; the pager's callbacks recolor the tab labels, show the selected
 * tab's image and slide an indicator line, using currentIndex to tell which way a swipe is going.
 */
package cn.lorlavik.tekismmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.FragmentAdapter;
import cn.lorlavik.tekismmall.fragment.CommentFragment;
import cn.lorlavik.tekismmall.fragment.DetailFragment;
import cn.lorlavik.tekismmall.fragment.ParameterFragment;
import cn.lorlavik.tekismmall.fragment.ProductFragment;
import cn.lorlavik.tekismmall.model.ProductDetailModel;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 商品详情页
 */
public class ProductDetailActivity extends FragmentActivity {
	
	private static final String TAG = ProductDetailActivity.class.getSimpleName();
	
	private ViewPager mPageVp;
	/**
	 * The three arrays are parallel and indexed by page position, so entry i of each belongs to
	 * page i.
	 */
	private int[] tabs = new int[]{
		R.id.iv_tab1,
		R.id.iv_tab2,
		R.id.iv_tab3,
		R.id.iv_tab4
	};
	private int[] tabTexts = new int[]{
		R.id.tv_tab1,
		R.id.tv_tab2,
		R.id.tv_tab3,
		R.id.tv_tab4
	};
	private int[] buttons = new int[]{
		R.id.ll_tab1,
		R.id.ll_tab2,
		R.id.ll_tab3,
		R.id.ll_tab4
	};
	
	// 用来存放被激活的Tabs对应的索引
	private int currentIndex = 0;
	/**
	 * Read once in onCreate; the indicator math moves the line by a third of it per page.
	 */
	private int screenWidth;
	private ProductDetailModel dataModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.productdetail);
		Intent intent  =this.getIntent();
		// getExtras() must not be null. When no model was passed, proId must hold a decimal
		// number, since new Long throws otherwise.
		dataModel = (ProductDetailModel) intent.getExtras().getSerializable("PRODUCT_DETAIL_DATA");
		if(dataModel==null){
			
			dataModel = new ProductDetailModel();
			dataModel.setId(new Long(intent.getStringExtra("proId")));
			
		}
		screenWidth = ViewUtils.getScreenWidth();
		findView();
		init();
	}
	
	private void findView() {
		((ImageView) findViewById(R.id.iv_back2List)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves with result code 100 and an empty intent.
				ProductDetailActivity.this.setResult(100, new Intent());
				ProductDetailActivity.this.finish();
			}
			
		});
		
		mPageVp = (ViewPager) findViewById(R.id.id_page_vp);

		// Each tab layout gets a listener holding its own index, matching the page order set in
		// init.
		for (int i = 0; i < buttons.length; i++) {
			((LinearLayout) findViewById(buttons[i]))
					.setOnClickListener(new TabClickListener(i));
		}
	}

	private void init() {
		List<Fragment> fragmentList = new LinkedList<Fragment>();
		ProductFragment fragment1 = new ProductFragment();
		DetailFragment fragment2 = new DetailFragment();
		ParameterFragment fragment3 = new ParameterFragment();
		CommentFragment fragment4 = new CommentFragment();

		// The add order fixes page indices 0 to 3 and must match the order of the tab arrays.
		fragmentList.add(fragment1);
		fragmentList.add(fragment2);
		fragmentList.add(fragment3);
		fragmentList.add(fragment4);

		FragmentAdapter adapter = new FragmentAdapter(
				getSupportFragmentManager(), fragmentList);
		mPageVp.setAdapter(adapter);
		mPageVp.setCurrentItem(0);
		mPageVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				ImageView img_Avtive = (ImageView) findViewById(R.id.id_tab_line_iv);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img_Avtive
						.getLayoutParams();
				/*
				 * float user swipe from 第一个 page 到第二个 page ,position : 0-->
				 * positionOffset: 0 -> 1 从第二个 page 到第一个 page positionOffset: 1 ->
				 * 0 position: 0 从第二个 page 到第三个 page , position: 1 --> positionOffset:
				 * 0 -> 1 从第三个 page 到第二个 page, positionOffset: 1 -> 0
				 */
				Log.e("offset:", positionOffset + "");
				// Each branch pairs the last selected page with the page reported here to pick a
				// direction; a pair matched by no branch leaves the margin as it was. With
				// screenWidth 1080, moving off page 0 at positionOffset 0.5 gives 0.5 × 360 + 0 =
				// 180; returning from page 1 at offset 0.25 gives -0.75 × 360 + 360 = 90.
				if (currentIndex == 0 && position == 0)// 0 -> 1
				{
					lp.leftMargin = (int) (positionOffset * (screenWidth * 1.0 / 3) + currentIndex
							* (screenWidth / 3));

				} else if (currentIndex == 1 && position == 0) // 1 -> 0
				{
					lp.leftMargin = (int) (-(1 - positionOffset)
							* (screenWidth * 1.0 / 3) + currentIndex
							* (screenWidth / 3));

				} else if (currentIndex == 1 && position == 1) { // 1 -> 2
					lp.leftMargin = (int) (positionOffset * (screenWidth * 1.0 / 3) + currentIndex
							* (screenWidth / 3));

				} else if (currentIndex == 2 && position == 1) { // 2 -> 1
					lp.leftMargin = (int) (-(1 - positionOffset)
							* (screenWidth * 1.0 / 3) + currentIndex
							* (screenWidth / 3));

				} else if (currentIndex == 2 && position == 1) {// 2 -> 3

					lp.leftMargin = (int) (positionOffset * (screenWidth * 1.0 / 3) + currentIndex
							* (screenWidth / 3));

				} else if (currentIndex == 3 && position == 1) // 3 -> 2
				{
					lp.leftMargin = (int) (-(1 - positionOffset)
							* (screenWidth * 1.0 / 3) + currentIndex
							* (screenWidth / 3));

				}
				img_Avtive.setLayoutParams(lp);
			}

			@Override
			public void onPageSelected(int position) {
				// Clears every tab first, then highlights the selected one, so exactly one label
				// is orange.
				resetTextView();
				((ImageView) findViewById(tabs[position])).setVisibility(View.VISIBLE);
				((TextView) findViewById(tabTexts[position])) // 动态的改变 被选中的textview
						.setTextColor(getResources().getColor(R.color.orange));
				// Updated only when a new page is selected; until then currentIndex names the page
				// the swipe started from.
				currentIndex = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	class TabClickListener implements View.OnClickListener {

		private int position = 0;

		public TabClickListener(int i) {
			position = i;
		}

		@Override
		public void onClick(View v) {
			// Moving the pager fires onPageSelected when the page changes, which does the
			// highlighting; this listener changes no views itself.
			mPageVp.setCurrentItem(position);
		}

	}
	
	private void resetTextView() { // 动态的改变字体颜色
		for (int i = 0; i < tabTexts.length; i++) {

			((TextView) findViewById(tabTexts[i]))
					.setTextColor(getResources().getColor(R.color.black));//黑
			((ImageView) findViewById(tabs[i])).setVisibility(View.INVISIBLE);
		}
	}
	
/****************************get&set方法***********************************/
	public ProductDetailModel getDataModel() {
		// Returns the live model instance, not a copy.
		return this.dataModel;
	}
	
}
