/*
 * Sizes a RelativeLayout so that one side is derived from the other by a ratio. onMeasure takes
 * the driving side from its measure spec, multiplies it by w_h_ratio to get the other side, and
 * hands both to the superclass as exact specs. The ratio comes from the sl_ratio attribute or from
 * setW_h_ratio, and fixWidth picks which side drives.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.lorlavik.tekismmall.R;

/**
 * 根据宽度（或高度）按比例确定另一边
 */
public class SquareLayout extends RelativeLayout {
	
	/**
	 * Multiplier applied to the driving side to get the other side; 1 gives a square.
	 */
	private float w_h_ratio = 1;
	/**
	 * True makes width drive height; false makes height drive width.
	 */
	private boolean fixWidth = true;
	
	public SquareLayout(Context context) {
		super(context);
	}
	
	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SquareLayout);
		// Reads sl_ratio. It falls back to 1 when the attribute is absent.
		this.w_h_ratio = ta.getFloat(R.styleable.SquareLayout_sl_ratio, 1);
		ta.recycle();
	}
	
	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SquareLayout);
		this.w_h_ratio = ta.getFloat(R.styleable.SquareLayout_sl_ratio, 1);
		ta.recycle();
	}
	
	/**
	 * Calls requestLayout so the next measure pass uses the new ratio, then returns this for
	 * chaining.
	 */
	public SquareLayout setW_h_ratio(float w_h_ratio) {
		this.w_h_ratio = w_h_ratio;
		requestLayout();
		return this;
	}
	
	/**
	 * Only stores the flag; it is read on the next measure pass.
	 */
	public SquareLayout setFixWidth(boolean isFixed) {
		this.fixWidth = isFixed;
		return this;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a default of 0, getDefaultSize yields the spec size for EXACTLY and AT_MOST but 0
		// for UNSPECIFIED, so an unbounded driving side gives 0 for both sides.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		int childWidthMS, childHeightMS;
		// Example: width 300 with ratio 1.5 gives an exact height of 450; the int cast truncates,
		// so 333 at 0.5 gives 166.
		if (fixWidth) {
			childWidthMS = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			childHeightMS = MeasureSpec.makeMeasureSpec((int) (width * w_h_ratio), MeasureSpec.EXACTLY);
		} else {
			childWidthMS = MeasureSpec.makeMeasureSpec((int) (height * w_h_ratio), MeasureSpec.EXACTLY);
			childHeightMS = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		// The superclass measures the children against both exact specs and records its own
		// measured size, which replaces the size set above.
		super.onMeasure(childWidthMS, childHeightMS);
	}

}
