/*
 * Turns a ListView into a drag-to-reorder list. A long-press listener and a scroll listener are
 * installed at construction. While a drag is active, a bordered snapshot of the dragged row is
 * drawn over the children and follows the tracked pointer. Each move compares the snapshot's top
 * with the tops of the rows holding the neighbouring adapter ids. On crossing one, the list
 * reports both positions to the DropListener, refreshes the adapter and hands the rest to a
 * pre-draw listener. Near either edge the list scrolls by a small step, and on release the
 * snapshot animates back to its row once scrolling is idle.
 */
package net.daum.android.solcalendar.widget;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import net.daum.android.solcalendar.util.Logger;

public class DynamicListView extends ListView {

    /**
     * Used as the reset value for the three item ids, so an id of -1 means no row.
     */
    private final int invalidPosition = -1;
    private final int invalidPointerId = -1;

    private final int defaultGap = 15;

    private final int animationDuration = 150;

    // Width of hover item border line.
    private final int lineWidth = 15;

    /**
     * Last y of the tracked pointer; downY is the reference point, and it is reset after each swap
     * so later deltas count from the swap.
     */
    private int currentY = -1;
    int downY = -1;
    int downX = -1;

    // Vertical offset added to the hover drawable position while dragging.
    int hoverOffset = 0;

    BitmapDrawable dragDrawable;

    /**
     * With an ArrayAdapter the item id equals the position. At the first row aboveItemId becomes
     * -1, and at the last row belowItemId equals the item count. Neither matches a visible child,
     * so no swap goes past either end.
     */
    long aboveItemId = -1;
    long mobileItemId = -1;
    long belowItemId = -1;

    private int scrollStep = 0;
    private DropListener dropListener;
    private Rect hoverRect;
    boolean isDragging = false;
    private Rect originalRect;

    boolean isAutoScrolling = false;

    private int activePointerId = invalidPointerId;

    /**
     * Set when a release arrives while the list is still scrolling, so a later stopDragging call
     * still finishes the drop even though isDragging is already false.
     */
    boolean isWaitingForScrollEnd = false;

    // Current scroll state of the list.
    int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Package-level static entry points to the private drawable and neighbour helpers, for classes
     * that only hold a reference to the list.
     */
    static BitmapDrawable buildHoverDrawable(DynamicListView listView, View view) {
        return listView.createHoverDrawable(view);
    }

    static void refreshNeighborItemIds(DynamicListView listView, long itemId) {
        listView.updateNeighborItemIds(itemId);
    }

    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        setOnItemLongClickListener(longPressListener);
        setOnScrollListener(scrollListener);

        // Divides the 15 px gap by density, so denser screens get a smaller step: density 2 gives
        // 7 px, density 3 gives 5 px.
        scrollStep = (int) (defaultGap / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Records the row's rectangle twice. originalRect stays fixed as the drag origin, while
     * hoverRect is moved and used as the drawable's bounds. Both must exist before any move or
     * stop handling, which read them.
     */
    private BitmapDrawable createHoverDrawable(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        int top = v.getTop();
        int left = v.getLeft();

        final Bitmap bitmap = createBitmapWithBorder(v);
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        originalRect = new Rect(left, top, left + w, top + h);
        hoverRect = new Rect(originalRect);
        drawable.setBounds(hoverRect);
        return drawable;
    }

    private Bitmap createBitmapWithBorder(View v) {
        final Bitmap bitmap = createViewBitmap(v);
        final Canvas canvas = new Canvas(bitmap);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        final Paint paint = new Paint();

        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the bitmap edge, so only about half of its 15 px shows inside
        // the snapshot.
        paint.setStrokeWidth(lineWidth);
        paint.setColor(Color.BLACK);

        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawRect(rect, paint);

        return bitmap;
    }

    private Bitmap createViewBitmap(View v) {
        // The row must already be laid out; a zero width or height makes Bitmap.createBitmap
        // throw.
        final Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    private void updateNeighborItemIds(long selectedItemId) {
        int selectedIndex = getPositionForId(selectedItemId);
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) getAdapter();

        aboveItemId = adapter.getItemId(selectedIndex - 1);
        belowItemId = adapter.getItemId(selectedIndex + 1);
        Logger.debug("mBelowItemId=" + belowItemId);
    }

    public View getViewForId(long itemId) {
        int firstVisiblePosition = getFirstVisiblePosition();
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) getAdapter();

        // Only visible children are searched, comparing the adapter id at firstVisiblePosition
        // plus the child index; rows off screen give null.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            long id = adapter.getItemId(firstVisiblePosition + i);

            if (id == itemId) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the row for the id is not visible.
     */
    public int getPositionForId(long itemId) {
        View v = getViewForId(itemId);
        if (v == null) {
            return -1;
        } else {
            return getPositionForView(v);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The hover drawable is drawn after the children so the snapshot stays on top.
        super.dispatchDraw(canvas);
        if (dragDrawable != null) {
            dragDrawable.draw(canvas);
        }
    }

    /**
     * 드래그시 아이템 이동을 처리하고 리프레시 시키는 메서드
     * 
     * 드래그 위치가 아래 아이템의 top보다 아래이거나 위 아이템의 top보다 위일 때 이동
     * 아이템 이동 후 mobileView, DownY, 변경된 아이템 아이디 다시 셋팅
     */
    final void updateDragPosition() {
        // deltaYTotal is where the snapshot's top now is. Example: a row whose original top is
        // 100, with no hover offset, dragged down 70 px gives 170. If the row below starts at 160,
        // it has been crossed and a swap follows.
        int deltaY = currentY - downY;
        int deltaYTotal = originalRect.top + hoverOffset + deltaY;

        View belowView = getViewForId(belowItemId);
        View mobileView = getViewForId(mobileItemId);
        View aboveView = getViewForId(aboveItemId);

        if (belowView != null && aboveView != null) {
            Logger.debug(DynamicListView.class.getSimpleName(), "deltaYTotal - belowView.getTop="
                    + (deltaYTotal - belowView.getTop()) + ", aboveView.getTop - detalYTotal="
                    + (aboveView.getTop() - deltaYTotal));
        }
        boolean hasAbove = false;
        boolean hasBelow = false;
        if (belowView != null && (deltaYTotal > belowView.getTop())) {
            hasBelow = true;
        }
        if (aboveView != null && (deltaYTotal < aboveView.getTop())) {
            hasAbove = true;
        }

        Logger.debug("isBelow=" + hasBelow + ", isAbove=" + hasAbove);

        if (hasBelow || hasAbove) {
            // Swap elements
            long switchViewId = hasBelow ? belowItemId : aboveItemId;
            View switchView = hasBelow ? belowView : aboveView;
            // The source position is read before notifyDataSetChanged, so it reflects the layout
            // the user saw.
            final int originalItem = getPositionForView(mobileView);
            if (switchView == null) {
                updateNeighborItemIds(mobileItemId);
            } else {
                // The listener gets source and target positions; this class never changes the
                // adapter data itself.
                if (dropListener != null) {
                    dropListener.onDrop(originalItem, getPositionForView(switchView));
                }

                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                // Resetting downY makes the next move measure from this swap point instead of from
                // the original touch.
                downY = currentY;
                // The target row's top is captured before the layout pass that the refresh
                // triggers. It is handed to the pre-draw listener with deltaY, so the pre-swap
                // values are still at hand when the new layout is ready.
                int switchViewStartTop = switchView.getTop();
                mobileView.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.INVISIBLE);

                updateNeighborItemIds(mobileItemId);
                final ViewTreeObserver observer = getViewTreeObserver();
                observer.addOnPreDrawListener(new DragPreDrawListener(this, observer, switchViewId, deltaY,
                        switchViewStartTop));
            }
        }
    }

    /**
     * Resets all the appropriate fields to a default state while also animating
     * the hover drawable back to its correct location.
     */
    final void stopDragging() {

        final View mobileView = getViewForId(mobileItemId);
        if (isDragging || isWaitingForScrollEnd) {
            isDragging = false;
            isWaitingForScrollEnd = false;
            isAutoScrolling = false;
            activePointerId = invalidPointerId;

            // If the autoscroller has not completed scrolling, we need to wait
            // for it to
            // finish in order to determine the final location of where the
            // hover drawable
            // should end up
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                isWaitingForScrollEnd = true;
                return;
            }

            // The target keeps the original left and takes the dragged row's current top, so the
            // snapshot slides onto wherever the row sits after swaps and scrolling.
            hoverRect.offsetTo(originalRect.left, mobileView.getTop());
            ObjectAnimator hoverAnimator = ObjectAnimator.ofObject(dragDrawable, "bounds", RECT_EVALUATOR, hoverRect);
            hoverAnimator.addUpdateListener(new BoundsUpdateListener(this));
            hoverAnimator.addListener(new DragAnimatorListener(this, mobileView));
            hoverAnimator.start();

        } else {
            // With no drag in progress, only the pointer and scroll flags are cleared.
            resetDragState();
        }
    }

    /**
     * 드래그 중 해제(Hover state 벗어날 시)시 드래그 관련 셋팅들을 초기화 시킴
     */
    private void resetDragState() {
        View mobileView = getViewForId(mobileItemId);

        // The ids and the snapshot are cleared only when a drag was active; the dragged row is
        // made visible again, and invalidate drops the snapshot from the next draw.
        if (isDragging) {
            // Reset the fields associated with this drag
            aboveItemId = invalidPosition;
            mobileItemId = invalidPosition;
            belowItemId = invalidPosition;
            mobileView.setVisibility(View.VISIBLE);
            dragDrawable = null;
            invalidate();
        }
        isDragging = false;
        isAutoScrolling = false;
        activePointerId = invalidPointerId;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        final int action = ev.getAction();

        // ACTION_MASK strips the pointer index so the multi-touch variants match these cases.
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                // Only the first pointer is tracked; moves of other pointers are ignored.
                activePointerId = ev.getPointerId(0);
                break;

            case MotionEvent.ACTION_CANCEL:
                resetDragState();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Index of the pointer that went up, taken from the action bits; the drag stops
                // only if it is the tracked pointer.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    stopDragging();
                }
                break;

            case MotionEvent.ACTION_UP:
                stopDragging();
                break;

            case MotionEvent.ACTION_MOVE:
                // Find the index of the active pointer and fetch its position
                if (activePointerId != invalidPointerId) {

                    // findPointerIndex maps the tracked id to its index in this event, since
                    // indices shift as other pointers come and go.
                    final int pointerIndex1 = ev.findPointerIndex(activePointerId);

                    currentY = (int) ev.getY(pointerIndex1);
                    int deltaYTotal = currentY - downY;

                    if (isDragging) {
                        // The snapshot follows the finger vertically from its original top plus
                        // hoverOffset; its x position stays fixed.
                        hoverRect.offsetTo(originalRect.left, deltaYTotal + originalRect.top + hoverOffset);
                        dragDrawable.setBounds(hoverRect);
                        invalidate();
                        updateDragPosition();
                        isAutoScrolling = false;
                        checkAutoScroll();
                        // Returning here without calling super keeps ListView from handling the
                        // move itself.
                        return handled;
                    }
                }
                break;
        }

        handled = super.onTouchEvent(ev);
        return handled;
    }

    final void checkAutoScroll() {
        isAutoScrolling = autoScroll(hoverRect);
    }

    /**
     * Scrolls up by scrollStep when the rectangle's top is at or above the list's top and the list
     * is not at its start. It scrolls down when the bottom is at or below the list's height and
     * offset plus extent is still short of the full range. Returns whether a scroll was started.
     */
    public boolean autoScroll(Rect r) {
        int currentVerticalScroll = computeVerticalScrollOffset();
        int totalScrollRange = computeVerticalScrollRange();
        int height = getHeight();
        int extraScroll = computeVerticalScrollExtent();
        final int top = r.top;
        final int bottom = top + r.height();
        boolean scrolled = false;

        if (top <= 0 && currentVerticalScroll > 0) {
            smoothScrollBy(-scrollStep, 0);
            scrolled = true;
        } else if (bottom >= height && currentVerticalScroll + extraScroll < totalScrollRange) {
            smoothScrollBy(scrollStep, 0);
            scrolled = true;
        }

        return scrolled;
    }

    /**
     * Interface to listen for a move changes
     */
    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /**
     * Callback invoked when an item is long pressed
     */
    private OnItemLongClickListener longPressListener = new LongPressListener(this);

    /**
     * DynamicListView에서 scroll이 발생하였음을 알리는 ScrollListener
     */
    private OnScrollListener scrollListener = new ScrollListener(this);

    /**
     * Interpolates the hover Rect for the return animation.
     */
    private static final TypeEvaluator<Rect> RECT_EVALUATOR = new RectEvaluator();

}
