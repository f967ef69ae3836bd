/*
 * Supplies a fixed list of fragments to a ViewPager by index; positions outside the list give
 * null, and a null list gives a count of zero.
 */
package cn.lorlavik.tekismmall.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * 用于分页存入viewpager的view，加载到分页卡
 * 
 */
public class FragmentAdapter extends FragmentStatePagerAdapter {
	private List<Fragment> fragments;

	public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int i) {
		return i >= 0 && i < getCount() ? fragments.get(i) : null;
	}

	@Override
	public int getCount() {
		return fragments != null ? fragments.size() : 0;
	}

}
