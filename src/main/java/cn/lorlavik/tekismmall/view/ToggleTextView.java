/*
 * A TextView with a checked flag that is exposed as android's state_checked in its drawable state,
 * so state-list drawables and colours follow it. It also reports each real change of the flag to a
 * single listener.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

public class ToggleTextView extends TextView implements Checkable {

	public interface OnCheckedChangeListener {
		void onCheckedChange(ToggleTextView toggleButton, boolean checked);
	}

	/**
	 * Merged into the drawable state only while checked.
	 */
	private static int[] CHECKED_STATE_SET = {
		android.R.attr.state_checked
	};
	private boolean checked = false;
	private OnCheckedChangeListener onCheckedChangeListener;

	public ToggleTextView(Context context) {
		super(context);
	}

	public ToggleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Requests one extra slot so that mergeDrawableStates has room for state_checked.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the current value again does nothing, and the listener is not called.
		if (this.checked != checked) {
			this.checked = checked;
			// refreshDrawableState leads to onCreateDrawableState, so the new flag reaches
			// backgrounds and text colours.
			refreshDrawableState();
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChange(this, this.checked);
			}
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}

}
