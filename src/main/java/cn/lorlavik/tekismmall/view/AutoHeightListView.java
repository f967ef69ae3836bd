/*
 * Makes a ListView report the height of all its rows, so it can sit inside another scrolling list.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AutoHeightListView extends ListView {

    public AutoHeightListView(Context context) {
        super(context);
    }

    public AutoHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the size is capped at
        // Integer.MAX_VALUE >> 2 (536870911). AT_MOST with that bound lets every row be measured.
        int height = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        // 重新计算ListView的高度
        super.onMeasure(widthMeasureSpec, height);
    }

}
