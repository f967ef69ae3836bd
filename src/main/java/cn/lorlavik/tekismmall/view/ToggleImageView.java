/*
 * Keeps a checked flag that shows in the drawable state as state_checked and is reported to one
 * optional listener. Any change, whether from setChecked or toggle, first updates the flag, then
 * refreshes the drawable state, then notifies the listener.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * The ImageView counterpart of ToggleTextView, for the tabs of a ToggleButtonGroup.
 */
public class ToggleImageView extends ImageView implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChange(ToggleImageView view, boolean isChecked);
    }

    /**
     * Merged into the drawable state so that state-list drawables show the checked look.
     */
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };
    private boolean checked = false;
    private OnCheckedChangeListener onCheckedChangeListener;

    public ToggleImageView(Context context) {
        super(context);
    }

    public ToggleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, which is merged in only while checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the drawable state and notifies the listener.
        if (this.checked != checked) {
            this.checked = checked;
            // Makes onCreateDrawableState run again with the new flag.
            refreshDrawableState();
            if (onCheckedChangeListener != null) {
                // The listener sees the updated value, so isChecked inside the callback agrees
                // with its argument.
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
        // Goes through setChecked, so a toggle also refreshes the look and notifies the listener.
        setChecked(!checked);
    }

    /**
     * Holds a single listener; null detaches it.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }
}
