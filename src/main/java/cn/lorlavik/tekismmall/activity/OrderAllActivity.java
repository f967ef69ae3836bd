/*
 * Shows the user's orders as five swipeable OrderListFragment pages (all, awaiting payment,
 * shipping, receipt, comment) under a row of toggle buttons kept in step with the ViewPager.
 * Checking a button unchecks the others and moves the pager, and swiping to a page checks the
 * button at that position. The starting tab comes from the intent's "status" extra, matched by
 * NavTab.findTab.
 */
package cn.lorlavik.tekismmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.FragmentAdapter;
import cn.lorlavik.tekismmall.fragment.OrderListFragment;
import cn.lorlavik.tekismmall.view.ToggleButtonGroup;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class OrderAllActivity extends AppCompatActivity {

	private static final String TAG = "OrderAllActivity";
	
	/**
	 * Each constant pairs a button/page index with the order status passed to OrderListFragment;
	 * every constant has the two values equal.
	 */
	public enum NavTab {
		
		all(0, 0),
		
		waitPay(1, 1),
		
		waitShipping(2, 2),
		
		waitRecieve(3, 3),
		 
		waitComment(4, 4);
		
		private final int tab;
		
		private final int status;
		
		private NavTab(int tab, int status) {
			this.tab = tab;
			this.status = status;
		}
		
		public int tab() {
			return this.tab;
		}
		
		public int status() {
			return this.status;
		}
		
		/**
		 * Returns the first constant whose tab index equals the argument, or null if none does;
		 * for example, 3 gives waitRecieve and 9 gives null.
		 */
		public static NavTab findTab(int status) {
			NavTab result = null;
			for(NavTab tab : NavTab.values()) {
				if(tab.tab == status) {
					result = tab;
					break;
				}
			}
			return result;
		}
		
	}
	
	private ToggleButtonGroup[] navs;
	
	private ViewPager vfPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_all);
		findViewByIdSetting();
	}

	private void findViewByIdSetting(){
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The order must match the NavTab tab indexes, because navs position i and pager page i
		// are treated as the same tab.
		navs = new ToggleButtonGroup[]{
			(ToggleButtonGroup)findViewById(R.id.ll_all),
			(ToggleButtonGroup)findViewById(R.id.ll_wait_pay),
			(ToggleButtonGroup)findViewById(R.id.ll_wait_shipping),
			(ToggleButtonGroup)findViewById(R.id.ll_wait_recieve),
			(ToggleButtonGroup)findViewById(R.id.ll_wait_comment)
		};
		
		for(ToggleButtonGroup nav : navs) {
			NavTabListener listener = new NavTabListener();
			nav.setOnCheckedChangeListener(listener);
			nav.setOnClickListener(listener);
		}
		
		// Pages are in the same order as navs, each built with its NavTab status.
		List<OrderListFragment> fragments = new LinkedList<OrderListFragment>();
		Collections.addAll(fragments, 
				OrderListFragment.newInstance(NavTab.all.status()),
				OrderListFragment.newInstance(NavTab.waitPay.status()),
				OrderListFragment.newInstance(NavTab.waitShipping.status()),
				OrderListFragment.newInstance(NavTab.waitRecieve.status()),
				OrderListFragment.newInstance(NavTab.waitComment.status())
		);
		vfPager = (ViewPager) findViewById(R.id.vp_pager);
		FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), (List) fragments);
		vfPager.setAdapter(fragmentAdapter);
		vfPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// 5 is the number of buttons in navs, so position always indexes a valid button.
				if(position >= 0 && position < 5) {
					navs[position].setChecked(true);
				}
			}
			
		});
		Intent intent = getIntent();
		// A missing extra defaults to 0, which selects all; an unmatched value leaves no button
		// checked.
		NavTab tab = NavTab.findTab(intent.getIntExtra("status", 0));
		if(tab != null) {
			navs[tab.tab()].setChecked(true);
		}
	}
	
	/**
	 * One instance per button; it keeps no state of its own and works only through navs and
	 * vfPager.
	 */
	private class NavTabListener implements ToggleButtonGroup.OnCheckedChangeListener, View.OnClickListener {

		@Override
		public void onCheckedChange(ToggleButtonGroup ck, boolean isChecked) {
			if(isChecked) {
				// The checked button's index becomes the pager's current item, and every other
				// button is unchecked.
				for(int index = 0; index < navs.length; ++index) {
					if(ck != navs[index]) {
						navs[index].setChecked(false);
					} else {
						vfPager.setCurrentItem(index);
					}
				}
			}
		}

		@Override
		public void onClick(View v) {
			// Only checks an unchecked button, so tapping the current tab does nothing.
			if(v instanceof ToggleButtonGroup) {
				ToggleButtonGroup nav = (ToggleButtonGroup)v;
				if(!nav.isChecked()) {
					nav.setChecked(true);
				}
			}
		}

	}

}
