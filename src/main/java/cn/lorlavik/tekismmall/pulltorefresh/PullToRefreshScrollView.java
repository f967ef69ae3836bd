/*
 * Places a ScrollView in the pull-to-refresh frame; it is ready to pull down whenever its scroll
 * offset is zero and never pulls up from the end.
 */
package cn.lorlavik.tekismmall.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() == 0;
    }

    /**
     * The child declared in XML goes into the ScrollView.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The base constructor adds its own children through super.addView, so only later
        // additions, such as inflated XML children, land in the ScrollView.
        getRefreshableView().addView(child, index, params);
    }
}
