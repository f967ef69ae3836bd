/*
 * Turns vertical drags on a wrapped child view into a refresh gesture. onInterceptTouchEvent
 * watches each gesture from ACTION_DOWN. Once startPull sees a drag past the touch slop with the
 * child scrolled to its top (or to its bottom in Mode.BOTH), it takes the gesture from the child.
 * onTouchEvent then switches between PULL_TO_REFRESH and RELEASE_TO_REFRESH against a pull
 * threshold, and on lift either resets or enters REFRESHING and calls the listener. setState is
 * the one place that changes the state and the text of the active header or footer. While
 * REFRESHING, touches are ignored until onRefreshComplete.
 */
package cn.lorlavik.tekismmall.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout of a loading header, the refreshable view and a loading footer. Pulling down
 * at the top (or up at the bottom in Mode.BOTH) further than a threshold and releasing starts a
 * refresh: the state becomes REFRESHING and the listener is called. onRefreshComplete ends it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode { DISABLED, PULL_FROM_START, BOTH }

    public enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * A header or footer line: its text follows the state, with the last-updated label under it.
     */
    static class LoadingLayout extends TextView {
        private CharSequence pullLabel, releaseLabel, refreshingLabel, lastUpdatedLabel;

        LoadingLayout(Context context, String pull, String release, String refreshing) {
            super(context);
            pullLabel = pull;
            releaseLabel = release;
            refreshingLabel = refreshing;
            setGravity(Gravity.CENTER);
            // Padding of 10 dp in pixels; for example, density 2 gives 20 px on every side.
            int pad = (int) (10 * getResources().getDisplayMetrics().density);
            setPadding(pad, pad, pad, pad);
            // Starts hidden, so neither line takes space until a pull begins.
            setVisibility(GONE);
        }

        void show(State state) {
            if (state == State.RESET) {
                setVisibility(GONE);
                return;
            }
            // REFRESHING, and any state not matched above, shows the refreshing label.
            CharSequence label = state == State.PULL_TO_REFRESH ? pullLabel
                    : state == State.RELEASE_TO_REFRESH ? releaseLabel : refreshingLabel;
            // A null last-updated label shows only the state label; otherwise the time goes on a
            // second line.
            setText(lastUpdatedLabel == null ? label : label + "\n最后更新: " + lastUpdatedLabel);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Sets labels on every loading layout it was made for.
     */
    public static class LoadingLayoutProxy {
        private final LoadingLayout[] layouts;

        /**
         * A proxy with no layouts is allowed; its setters then change nothing.
         */
        LoadingLayoutProxy(LoadingLayout... layouts) {
            this.layouts = layouts;
        }

        /**
         * Only the field is set, so the new text appears at the layout's next show call, i.e. its
         * next state change.
         */
        public void setLastUpdatedLabel(CharSequence label) {
            for (LoadingLayout l : layouts) {
                l.lastUpdatedLabel = label;
            }
        }

        public void setReleaseLabel(CharSequence label) {
            for (LoadingLayout l : layouts) {
                l.releaseLabel = label;
            }
        }
    }

    private final T refreshableView;
    protected final FrameLayout refreshableWrapper;
    private final LoadingLayout header;
    private final LoadingLayout footer;
    /**
     * Minimum finger travel in pixels before a move counts as a pull.
     */
    private final int touchSlop;
    /**
     * Pull threshold of 60 dp in pixels; a pull distance above it means lifting the finger will
     * refresh.
     */
    private final int threshold;
    private Mode mode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private OnRefreshListener<T> onRefreshListener;
    /**
     * Y of the last ACTION_DOWN; every pull distance is measured from here.
     */
    private float downY;
    /** The header or footer of the pull in progress or the refresh running, else null. */
    private LoadingLayout active;
    /**
     * True from the moment startPull accepts a drag until the finger lifts or the gesture is
     * cancelled; while true, both touch handlers keep the gesture.
     */
    private boolean pulling;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        header = new LoadingLayout(context, "下拉刷新", "松开刷新", "正在刷新...");
        footer = new LoadingLayout(context, "上拉加载", "松开加载", "正在加载...");
        // Called from this constructor, before any subclass field initialisers run, so
        // implementations must not depend on subclass fields already being set.
        refreshableView = createRefreshableView(context);
        refreshableWrapper = new FrameLayout(context);
        refreshableWrapper.addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // super.addView: subclasses may redirect addView to the refreshable view.
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the wrapper fill whatever space the header and footer
        // leave.
        super.addView(refreshableWrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPullStart();

    /**
     * With this default, Mode.BOTH still never pulls from the end unless a subclass overrides it.
     */
    protected boolean isReadyForPullEnd() {
        return false;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final State getState() {
        return state;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /**
     * Has no effect unless a refresh is running, so an extra call is ignored.
     */
    public final void onRefreshComplete() {
        if (state == State.REFRESHING) {
            setState(State.RESET);
        }
    }

    public final LoadingLayoutProxy getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    public final LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        // Each call builds a new proxy; passing false for both gives a proxy over no layouts.
        if (includeStart && includeEnd) {
            return new LoadingLayoutProxy(header, footer);
        }
        return includeStart ? new LoadingLayoutProxy(header)
                : includeEnd ? new LoadingLayoutProxy(footer) : new LoadingLayoutProxy();
    }

    private void setState(State state) {
        this.state = state;
        // With no active line, only the state field changes.
        if (active != null) {
            active.show(state);
        }
        // show has already hidden the line on RESET; forgetting it lets the next pull pick the
        // header or footer again.
        if (state == State.RESET) {
            active = null;
        }
    }

    /**
     * Starts a pull when the finger has moved past the touch slop towards an end the mode allows
     * and the refreshable view is scrolled fully to that end.
     */
    private boolean startPull(float dy) {
        // Positive dy means the finger moved down. For example, with a slop of 16 px, dy 20 with
        // the child at its top selects the header, while dy -20 selects the footer only in
        // Mode.BOTH.
        if (dy > touchSlop && isReadyForPullStart()) {
            active = header;
        } else if (dy < -touchSlop && mode == Mode.BOTH && isReadyForPullEnd()) {
            active = footer;
        } else {
            return false;
        }
        pulling = true;
        setState(State.PULL_TO_REFRESH);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the events with the child, so no new pull can start during a
        // refresh.
        if (mode == Mode.DISABLED || state == State.REFRESHING) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The DOWN is recorded here because a child that consumes it may keep this view's
            // onTouchEvent from seeing it.
            downY = ev.getY();
            pulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !pulling) {
            // Returning true takes the rest of the gesture from the child; later events arrive in
            // onTouchEvent.
            return startPull(ev.getY() - downY);
        }
        // After a pull has started, events keep being intercepted until the next DOWN clears the
        // flag.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || state == State.REFRESHING) {
            return false;
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            pulling = false;
            // Consuming DOWN keeps the following moves coming here when no child took the gesture.
            return true;
        case MotionEvent.ACTION_MOVE:
            // For example, at density 3 the threshold is 180 px, so more than 360 px of travel
            // from downY shows the release label, and moving back below it returns to the pull
            // label.
            float dy = ev.getY() - downY;
            // startPull is also tried here, because a gesture no child consumed reaches this
            // method without interception.
            if (pulling || startPull(dy)) {
                // Half the finger's travel counts as the pull distance.
                setState(Math.abs(dy) / 2 > threshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (pulling) {
                pulling = false;
                // A cancelled gesture never refreshes, even past the threshold.
                if (state == State.RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
                    setState(State.REFRESHING);
                    // The listener is optional; the state stays REFRESHING either way until
                    // onRefreshComplete is called.
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    setState(State.RESET);
                }
            }
            return true;
        }
        // Any other action is consumed as well.
        return true;
    }
}
