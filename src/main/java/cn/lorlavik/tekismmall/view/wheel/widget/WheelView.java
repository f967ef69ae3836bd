/*
 * Draws a vertical picker whose rows come from a WheelViewAdapter, keeping a current item plus a
 * pixel offset. Drags and fling steps all go through scrollBy, which turns each whole row of
 * offset into an item change. settle then rounds the leftover offset to the nearest row. Every
 * item change passes through changeItem, which clamps the index and tells the changing listeners;
 * only setViewAdapter resets to item 0 without telling them.
 */
package cn.lorlavik.tekismmall.view.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import cn.lorlavik.tekismmall.adapter.WheelViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * Shows the current item between two lines in the middle of five rows. A vertical drag moves
 * through the items, a fling keeps them moving, and the wheel then settles on the nearest row.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter adapter;
    private int currentItem;
    /** How far the rows are dragged off their rest position; less than one row height. */
    private float offset;
    private final int itemHeight;
    /** Item views handed back to the adapter for reuse, one per drawn row. */
    private final View[] rows = new View[VISIBLE_ITEMS + 2];
    private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float lastY;
    private int lastFlingY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Each row is 40dp high.
        itemHeight = (int) (40 * density);
        linePaint.setColor(0xffcccccc);
        linePaint.setStrokeWidth(density);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    /**
     * A new adapter starts at its first item, without telling the listeners.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        // Stops a running fling, which would otherwise keep scrolling through the new adapter's
        // items.
        scroller.forceFinished(true);
        currentItem = 0;
        offset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * When the item changes, the changing listeners are told before this returns.
     */
    public void setCurrentItem(int index) {
        scroller.forceFinished(true);
        offset = 0;
        changeItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int count() {
        // With no adapter the wheel counts as empty, which also makes it ignore touches.
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeItem(int index) {
        // Clamped into 0..count-1, so 15 with 10 items becomes 9. With no items count-1 is -1 and
        // the index ends at 0.
        index = Math.max(0, Math.min(count() - 1, index));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener l : changingListeners) {
                l.onChanged(this, old, index);
            }
        }
    }

    /**
     * Moves the rows by dy pixels; each full row height passed moves the current item by one.
     */
    private void scrollBy(float dy) {
        offset += dy;
        // The cast truncates toward zero, so only whole rows change the item. Example with
        // itemHeight 120: offset 250 gives steps 2, the item drops by two (dragging down shows
        // earlier items), and offset becomes 250 - 240 = 10. If clamping stops the item sooner,
        // only the rows actually moved are subtracted.
        int steps = (int) (offset / itemHeight);
        if (steps != 0) {
            int old = currentItem;
            changeItem(currentItem - steps);
            offset -= (old - currentItem) * itemHeight;
        }
        // The first and last items do not move past the middle.
        if ((currentItem == 0 && offset > 0) || (currentItem >= count() - 1 && offset < 0)) {
            offset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    private void settle() {
        // More than half a row off rounds to the neighbour in that direction; otherwise the rows
        // spring back.
        if (offset > itemHeight / 2f) {
            changeItem(currentItem - 1);
        } else if (offset < -itemHeight / 2f) {
            changeItem(currentItem + 1);
        }
        offset = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            scroller.forceFinished(true);
            lastY = event.getY();
            // Keeps scrolling parents from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            scrollBy(event.getY() - lastY);
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Velocity in pixels per second, the unit minFlingVelocity is given in.
            velocityTracker.computeCurrentVelocity(1000);
            int velocity = (int) velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
            if (Math.abs(velocity) > minFlingVelocity) {
                // The fling starts at y 0, so computeScroll passes scrollBy the change since the
                // previous frame, measured from here.
                lastFlingY = 0;
                // Unbounded in y; the wheel's ends are enforced by scrollBy instead.
                scroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                invalidate();
            } else {
                settle();
            }
            break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollBy(y - lastFlingY);
            lastFlingY = y;
            // Also true when scrollBy stopped the scroller at an end, so the wheel settles there.
            if (scroller.isFinished()) {
                settle();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height asks for five rows, and width takes the default size.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        // Top edge of the middle row, the one holding the current item.
        float top = getHeight() / 2f - itemHeight / 2f;
        // One extra row on each side shows while the rows are dragged.
        int half = rows.length / 2;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count()) {
                continue;
            }
            // The slot's previous view is passed back for reuse, and the returned view replaces
            // it.
            View row = adapter.getItem(index, rows[i + half], null);
            rows[i + half] = row;
            // Rows are measured and laid out every frame at full width and one row height, because
            // they are drawn directly rather than added as children.
            row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            row.layout(0, 0, width, itemHeight);
            canvas.save();
            canvas.translate(0, top + i * itemHeight + offset);
            row.draw(canvas);
            canvas.restore();
        }
        // The two lines frame the selected middle row.
        canvas.drawLine(0, top, width, top, linePaint);
        canvas.drawLine(0, top + itemHeight, width, top + itemHeight, linePaint);
    }
}
