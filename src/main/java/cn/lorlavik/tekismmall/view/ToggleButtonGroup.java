/*
 * Keeps one checked state shared by a LinearLayout and every ToggleTextView and ToggleImageView
 * added to it, either directly or as a direct child of an added ViewGroup. addView collects these
 * views, gives them the group's current state and attaches an internal listener. When one of them
 * changes, that listener calls setChecked on the group. setChecked then pushes the new state to
 * the rest and finally notifies the external listener.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import cn.lorlavik.tekismmall.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Checkable 的ToggleTextView/ToggleImageView的集合，当其中一个选中状态改变时其余也跟着变化
 * 添加方式 ToggleTextView toggleTextView = 
 * new ToggleTextView(Context context)
 */
public class ToggleButtonGroup extends LinearLayout implements Checkable {

	public interface OnCheckedChangeListener {
		void onCheckedChange(ToggleButtonGroup toggleButtonGroup, boolean checked);
	}

	/**
	 * Shared state. It starts from the tbg_checked attribute and is copied onto each toggle view
	 * as addView collects it.
	 */
	private boolean checked = false;
	/**
	 * Filled only by addView; setChecked walks this list to sync text views.
	 */
	private List<ToggleTextView> buttons = new LinkedList<ToggleTextView>();
	private List<ToggleImageView> images = new LinkedList<ToggleImageView>();
	/**
	 * Forwards an image's change to the group. The inequality check skips the call when the group
	 * already holds that state, which is the case while setChecked is updating children.
	 */
	private ToggleImageView.OnCheckedChangeListener imageInternalCheckedChange = new ToggleImageView.OnCheckedChangeListener() {
		@Override
		public void onCheckedChange(ToggleImageView view, boolean isChecked) {
			if (checked != isChecked) {
				setChecked(isChecked);
			}
		}
	};
	/**
	 * Same forwarding for text views, with the same guard against re-entering setChecked.
	 */
	private ToggleTextView.OnCheckedChangeListener textInternalCheckedChange = new ToggleTextView.OnCheckedChangeListener() {
		@Override
		public void onCheckedChange(ToggleTextView view, boolean isChecked) {
			if (checked != isChecked) {
				setChecked(isChecked);
			}
		}
	};
	/**
	 * External listener, called once per real change of the group state, after every tracked child
	 * has been updated.
	 */
	private OnCheckedChangeListener onCheckedChangeListener;

	public ToggleButtonGroup(Context context) {
		this(context, null);
	}

	public ToggleButtonGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The shorter constructors delegate here with null attrs and defStyle 0. The state is read
	 * before inflated children arrive, so each child picks it up in addView.
	 */
	public ToggleButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ToggleButtonGroup);
		checked = ta.getBoolean(R.styleable.ToggleButtonGroup_tbg_checked, false);
		ta.recycle();
	}

	/**
	 * The other addView overloads funnel into this one, so every way of adding a child passes
	 * here. For a nested ViewGroup only the children it holds at this moment are collected, and
	 * only one level deep.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child instanceof ToggleTextView) {
			ToggleTextView button = (ToggleTextView) child;
			buttons.add(button);
			button.setChecked(checked);
			button.setOnCheckedChangeListener(textInternalCheckedChange);
		}else if (child instanceof ToggleImageView) {
			ToggleImageView image = (ToggleImageView) child;
			image.setChecked(checked);
			image.setOnCheckedChangeListener(imageInternalCheckedChange);
			images.add(image);
		} else if (child instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) child;
			List<ToggleTextView> list = findToggleTextView(g);
			if (!list.isEmpty()) {
				buttons.addAll(list);
				for (ToggleTextView b : list) {
					b.setChecked(checked);
					b.setOnCheckedChangeListener(textInternalCheckedChange);
				}
			}
			List<ToggleImageView> list2 = findToggleImages(g);
			if (!list2.isEmpty()) {
				images.addAll(list2);
				for (ToggleImageView b : list2) {
					b.setChecked(checked);
					b.setOnCheckedChangeListener(imageInternalCheckedChange);
				}
			}
		}
		super.addView(child, index, params);
	}

	/**
	 * Scans only the immediate children of vg in index order and never visits grandchildren; an
	 * empty group yields an empty list.
	 */
	protected List<ToggleTextView> findToggleTextView(ViewGroup vg) {
		List<ToggleTextView> list = new LinkedList<ToggleTextView>();
		int childCount = vg.getChildCount();
		View view;
		for (int i = 0; i < childCount; i++) {
			view = vg.getChildAt(i);
			if (view instanceof ToggleTextView) {
				list.add((ToggleTextView) view);
			}
		}
		return list;
	}
	/**
	 * Same one-level scan as findToggleTextView, but for image toggles.
	 */
	protected List<ToggleImageView> findToggleImages(ViewGroup vg){
		List<ToggleImageView> list = new LinkedList<ToggleImageView>();
		int childCount = vg.getChildCount();
		View view;
		for (int i = 0; i < childCount; i++) {
			view = vg.getChildAt(i);
			if (view instanceof ToggleImageView) {
				list.add((ToggleImageView) view);
			}
		}
		return list;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// A repeated call with the same value is a no-op, so neither children nor the external
		// listener are touched.
		if (this.checked != checked) {
			this.checked = checked;
			for (ToggleTextView button : buttons) {
				// Example: tapping one text view to true reaches here with that view already true,
				// so it is skipped. Every other view is set with its listener detached, so its
				// change does not call back into the group.
				if (button.isChecked() != checked) {
					button.setOnCheckedChangeListener(null);
					button.setChecked(checked);
					button.setOnCheckedChangeListener(textInternalCheckedChange);
				}
			}
			for (ToggleImageView image:images) {
				if (image.isChecked() != checked) {
					image.setOnCheckedChangeListener(null);
					image.setChecked(checked);
					image.setOnCheckedChangeListener(imageInternalCheckedChange);
				}
			}
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChange(this, this.checked);
			}
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}

}
