/*
 * A header of zero height sits above a frame that holds the ListView, and a downward drag makes
 * the header grow. onInterceptTouchEvent takes the gesture from the list once the finger has moved
 * down past the touch slop while the list is at its top. onTouchEvent then sizes the header to
 * half the drag and reports the progress to it. downY, pulling and refreshing are shared by both
 * handlers. After a refresh, callers must call onRefreshComplete to collapse the header, and no
 * new pull can start until they do.
 */
package net.daum.android.solcalendar.briefing.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.briefing.pulltorefresh.internal.LoadingLayout;
import net.daum.android.solcalendar.briefing.pulltorefresh.internal.RotateLoadingLayout;

/**
 * A list with a header that a pull down from its top (or from its empty view) opens; released
 * past the header's height it starts a refresh, which stays shown until onRefreshComplete.
 */
public class PullToRefreshListView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshListView view);
    }

    private final LoadingLayout header;
    private final FrameLayout body;
    private final ListView listView;
    /**
     * This is 60 dp in pixels. A release must reach this height to refresh, and the header keeps
     * this height while refreshing.
     */
    private final int refreshHeight;
    private final int touchSlop;
    private OnRefreshListener refreshListener;
    private float downY;
    private boolean pulling;
    private boolean refreshing;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        header = new RotateLoadingLayout(context, Mode.PULL_FROM_START, Orientation.VERTICAL, a);
        a.recycle();
        refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The header starts at height 0, and the body's weight of 1 gives it all of the remaining
        // height.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        listView = new ListView(context);
        body = new FrameLayout(context);
        body.addView(listView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public ListView getRefreshableView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(listener);
    }

    public void setItemsCanFocus(boolean itemsCanFocus) {
        listView.setItemsCanFocus(itemsCanFocus);
    }

    /** The empty view moves under the header, so a pull on it refreshes too. */
    public void setEmptyView(View emptyView) {
        // The empty view must already have a parent ViewGroup. Moving it into the body puts it
        // under this layout's touch handling.
        if (emptyView.getParent() != body) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            body.addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        listView.setEmptyView(emptyView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void onRefreshComplete() {
        // When no refresh is under way, the call leaves the header as it is.
        if (refreshing) {
            refreshing = false;
            header.reset();
            setHeaderHeight(0);
        }
    }

    private boolean isReadyForPull() {
        if (refreshing) {
            return false;
        }
        // An empty list, or one whose rows are not laid out yet, counts as scrolled to the top.
        if (listView.getCount() == 0 || listView.getChildCount() == 0) {
            return true;
        }
        // The list is at the top only when the first item is showing and its row has not scrolled
        // above the top padding.
        return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = height;
        header.requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling) {
            // Only downward movement counts. Once pulling becomes true, this returns true and the
            // rest of the gesture goes to onTouchEvent.
            pulling = ev.getY() - downY > touchSlop && isReadyForPull();
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This is half of the finger's travel, so the header grows at half speed: a 200 px drag
        // makes a 100 px header.
        int pulled = (int) ((ev.getY() - downY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Returning true keeps the following events of this gesture here, but only when a
                // pull could begin.
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    // This is the same test as in onInterceptTouchEvent, applied to gestures that
                    // arrive here directly.
                    pulling = pulled * 2 > touchSlop && isReadyForPull();
                }
                if (pulling) {
                    setHeaderHeight(Math.max(0, pulled));
                    // 1 means the header has reached refreshHeight; larger values are passed on
                    // unchanged.
                    header.onPull(Math.max(0, pulled) / (float) refreshHeight);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel never refreshes, even past the threshold; it only collapses the header.
                if (pulling && pulled >= refreshHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    // The header snaps to exactly refreshHeight and keeps that height until
                    // onRefreshComplete.
                    setHeaderHeight(refreshHeight);
                    header.refreshing();
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else if (pulling) {
                    header.reset();
                    setHeaderHeight(0);
                }
                pulling = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
