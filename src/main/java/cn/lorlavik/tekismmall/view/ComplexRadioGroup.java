/*
 * A RadioGroup that treats RadioButtons placed one level down, inside a child ViewGroup, as
 * members of the group. A hierarchy listener gives such buttons ids and hooks them to RadioGroup's
 * own checked-change listener, and addView makes a pre-checked nested button the group's checked
 * one. Both rely on reflection into RadioGroup's private field and methods. Each lookup catches
 * its own exceptions, so a failure leaves the group's state as it was.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class ComplexRadioGroup extends RadioGroup {

	public ComplexRadioGroup(Context context) {
		super(context);
		init();
	}

	public ComplexRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Installed through RadioGroup's setter, so it is told of each child added or removed.
		super.setOnHierarchyChangeListener(new PassThroughHierarchyChangeListener());
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Runs before super.addView, and only the direct children of the added ViewGroup are
		// searched. For example, with button A checked, adding a layout holding checked button B
		// unchecks A and makes B the checked id. If several nested buttons are checked, the last
		// one wins.
		if (child instanceof ViewGroup) {
			List<RadioButton> radios = findRadioButton((ViewGroup) child);
			if (!radios.isEmpty()) {
				for (RadioButton radio : radios) {
					if (radio.isChecked()) {
						// The protect flag is raised while A is unchecked, so the group's listener
						// ignores that change, then lowered before the new id is recorded.
						setCheckedChange(true);
						int oldId = super.getCheckedRadioButtonId();

						if (oldId != View.NO_ID) {
							setCheckedStateForView(oldId, false);
						}

						setCheckedChange(false);
						setCheckedId(radio.getId());
					}
				}
			}
		}

		super.addView(child, index, params);
	}

	protected List<RadioButton> findRadioButton(ViewGroup viewGroup) {
		List<RadioButton> result = new LinkedList<RadioButton>();
		int count = viewGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof RadioButton) {
				result.add((RadioButton) child);
			}
		}
		return result;
	}

	private void setCheckedChange(boolean value) {
		try {
			// Any failure, including a missing field, is swallowed and the flag stays as it was.
			Field field = RadioGroup.class.getDeclaredField("mProtectFromCheckedChange");
			if (field != null) {
				field.setAccessible(true);
				field.set(this, value);
			}
		} catch (Exception e) {
		}
	}

	private void setCheckedStateForView(int viewId, boolean checked) {
		try {
			Method method = RadioGroup.class.getDeclaredMethod("setCheckedStateForView", int.class, boolean.class);
			if (method != null) {
				method.setAccessible(true);
				method.invoke(this, viewId, checked);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setCheckedId(int viewId) {
		try {
			Method method = RadioGroup.class.getDeclaredMethod("setCheckedId", int.class);
			if (method != null) {
				method.setAccessible(true);
				method.invoke(this, viewId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private CompoundButton.OnCheckedChangeListener getChildOnCheckedChangeListener() {
		Field field;
		CompoundButton.OnCheckedChangeListener listener = null;
		try {
			// Returns null if the field cannot be read, in which case nested buttons get no
			// listener.
			field = RadioGroup.class.getDeclaredField("mChildOnCheckedChangeListener");
			field.setAccessible(true);
			listener = (CompoundButton.OnCheckedChangeListener) field.get(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listener;
	}

	private class PassThroughHierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {

		private ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener;

		@Override
		public void onChildViewAdded(View parent, View child) {
			CompoundButton.OnCheckedChangeListener listener = getChildOnCheckedChangeListener();
			if (parent == ComplexRadioGroup.this) {
				if (child instanceof RadioButton) {
					// RadioGroup tracks the checked button by id, so a button without one is given
					// a generated id.
					if (child.getId() == View.NO_ID) {
						child.setId(View.generateViewId());
					}
					((RadioButton) child).setOnCheckedChangeListener(listener);
				} else if (child instanceof ViewGroup) {
					List<RadioButton> radios = findRadioButton((ViewGroup) child);
					for (RadioButton radio : radios) {
						if (radio.getId() == View.NO_ID) {
							radio.setId(View.generateViewId());
						}
						radio.setOnCheckedChangeListener(listener);
					}
				}
			}

			if (onHierarchyChangeListener != null) {
				onHierarchyChangeListener.onChildViewAdded(parent, child);
			}
		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
			// Removed buttons lose the listener, so their later clicks no longer reach this group.
			if (parent == ComplexRadioGroup.this) {
				if (child instanceof RadioButton) {
					((RadioButton) child).setOnCheckedChangeListener(null);
				} else if (child instanceof ViewGroup) {
					List<RadioButton> radios = findRadioButton((ViewGroup) child);
					for (RadioButton radio : radios) {
						radio.setOnCheckedChangeListener(null);
					}
				}
			}

			if (onHierarchyChangeListener != null) {
				onHierarchyChangeListener.onChildViewRemoved(parent, child);
			}
		}
	}
}
