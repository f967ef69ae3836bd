/*
 * A ViewFlipper that tells one optional listener when the shown child actually changes.
 * setDisplayedChild records the index before and after the superclass call and fires the listener
 * only when they differ, passing old and new indices. Only one listener is kept; setting another
 * replaces it, and null disables notification.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * 页面变化通知
 */
public class PageAwareViewFlipper extends ViewFlipper {

    private OnPageChangedListener onPageChangedListener;

    public PageAwareViewFlipper(Context context) {
        super(context);
    }

    public PageAwareViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
        this.onPageChangedListener = onPageChangedListener;
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // The index is captured before the change because the superclass overwrites it.
        int oldDisplayedChild = getDisplayedChild();
        super.setDisplayedChild(whichChild);
        // The index is read back after the call because ViewAnimator wraps out-of-range requests;
        // with 3 children showing index 2, a request for 3 lands on 0 and the listener gets (2,
        // 0).
        int currentDisplayedChild = getDisplayedChild();
        // Asking for the child already shown produces no callback.
        if(oldDisplayedChild != currentDisplayedChild && this.onPageChangedListener!=null)
            this.onPageChangedListener.onPageChanged(oldDisplayedChild , getDisplayedChild());
    }

    /**
     * Receives the previous and new child indices, both zero-based.
     */
    public interface OnPageChangedListener{
        void onPageChanged(int oldPageIndex  ,int newPageIndex);
    }
}
