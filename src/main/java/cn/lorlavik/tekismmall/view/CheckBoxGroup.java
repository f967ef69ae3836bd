/*
 * A LinearLayout that, each time it is laid out, records every CheckBox among its direct children
 * and can return those that are currently checked.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CheckBoxGroup extends LinearLayout {

	/**
	 * Entries are only ever added here. The HashSet keeps each CheckBox once across repeated
	 * layout passes.
	 */
	private Set<CheckBox> checkBoxes = new HashSet<CheckBox>();

	public CheckBoxGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			if (child instanceof CheckBox) {
				CheckBox checkBox = (CheckBox) child;
				checkBoxes.add(checkBox);
			}
		}
	}

	/**
	 * Checked boxes come back in the set's iteration order, not in child order.
	 */
	public List<CheckBox> getSelected() {
		List<CheckBox> selected = new LinkedList<CheckBox>();
		for (CheckBox checkBox : checkBoxes) {
			if (checkBox.isChecked())
				selected.add(checkBox);
		}
		return selected;
	}
}
