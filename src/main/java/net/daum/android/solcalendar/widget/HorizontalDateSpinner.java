package net.daum.android.solcalendar.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import net.daum.android.solcalendar.R;

/**
 * Date spinner implementation to facilitate selection of day of the month in a
 * horizontally scrolling view.
 */
public class HorizontalDateSpinner extends android.widget.HorizontalScrollView {
    int slotCount;
    DistributedLayout dateLayout;
    int selectedIndex;
    private OnDateChangeListener dateChangeListener;
    boolean flinging = false;
    private boolean active = false;
    private boolean pendingSelection = false;

    // Handle scrolling
    private Handler scrollHandler = new SpinnerHandler(this);

    /**
     * Text colours by distance from the centre slot, centre first. A distance above 3 would
     * overrun the array, so slotCount must stay at most 7.
     */
    private static final int[] dayTextColors = { 0xffffffff, 0xff474747, 0xcc474747, 0x7f474747 };

    private ValueAnimator bounceAnimator;

    public HorizontalDateSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selectedIndex = -1;
        DistributedLayout dateLayout = new DistributedLayout(context, attrs);
        View v;
        slotCount = dateLayout.getColumnCount();
        // Half a row of blank views on each side lets the first and last day reach the centre
        // slot. E.g. 7 slots give 3 + 32 + 3 children.
        int pads = slotCount / 2;
        for (int i = 0; i < pads; i++) {
            // First padding
            v = new View(context);
            dateLayout.addView(v);
        }
        // Days 1–31 plus one last-day entry at index 31. Each tag is the 0-based index.
        final int daysInMonth = 32;
        int day;
        TextView dayText;
        for (int i = 0; i < daysInMonth; i++) {
            dayText = new TextView(context);
            dayText.setTextColor(0xff474747);
            day = i + 1;
            if (i < 31) {
                dayText.setText(String.valueOf(day));
            } else {
                // Last of the month
                dayText.setText(context.getString(R.string.last_day));
            }
            dayText.setTag(i);
            dayText.setOnClickListener(new DateClickListener(this));
            dayText.setGravity(Gravity.CENTER);
            dateLayout.addView(dayText);
        }
        for (int i = 0; i < pads; i++) {
            // Second padding
            v = new View(context);
            dateLayout.addView(v);
        }

        this.addView(dateLayout);
        this.dateLayout = dateLayout;
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Selection animator.
        bounceAnimator = ValueAnimator.ofInt(10, 4);
        bounceAnimator.setDuration(200);
        bounceAnimator.setInterpolator(new OvershootInterpolator());
        bounceAnimator.addUpdateListener(new AnimationUpdateListener(this));
    }

    public HorizontalDateSpinner(Context context) {
        this(context, null);
    }

    public HorizontalDateSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed, lp.height);
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ensure that the parent is the content width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spinner measures as wide as the whole date row.
        setMeasuredDimension(dateLayout.getTotalWidth(), getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Applies a selection made before the first measure, now that child positions exist.
        if (pendingSelection) {
            setSelection(selectedIndex, true);
            pendingSelection = false;
        }
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        // While flinging, every scroll change pushes the snap back, so it runs only once scrolling
        // has paused for 100 ms.
        flinging = true;
        scheduleSnap(true);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (flinging) {
            scheduleSnap(true);
        }
        // Scrolling alone moves the selection, without starting a further scroll.
        int index = positionToIndex(x);
        if (index != selectedIndex) {
            setSelection(index, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch cancels any pending snap.
            scrollHandler.removeMessages(0);
            setActive(true);
            flinging = false;
            break;

        case MotionEvent.ACTION_UP:
            // A release without a fling snaps at once, while a fling waits for the scroll to
            // settle.
            if (!flinging) {
                scheduleSnap(false);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            setActive(true);
            break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Schedules a snap of the scroll position, using the scroll handler.
     *
     * @param longDelay true if the delay is a long delay, false for short
     */
    private void scheduleSnap(boolean longDelay) {
        // Only one snap message is ever pending.
        scrollHandler.removeMessages(0);
        scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(0), longDelay ? 100 : 0);
    }

    /**
     * Snap to the scroll position.
     *
     * @param x The scroll x position to snap to.
     */
    private void scrollToPosition(int x) {
        int index = positionToIndex(x);
        // Snap to it
        // 1. Get the child at that index.
        View child = dateLayout.getChildAt(index);
        if (child != null && child.getLeft() != x) {
            // 2. Scroll to that X position.
            smoothScrollTo(child.getLeft(), 0);
        }
    }

    /**
     * Maps a scroll x to a child index. Each child's zone extends half the spacing past its edges.
     * The first half of a zone selects that child and the second half the next one, wrapping to 0
     * after the last. E.g. spacing 10, child 0 at 0–40: zone 0–45, mid 22, so x 30 gives 1.
     * Positions outside every zone give 0.
     */
    private int positionToIndex(int x) {
        int index = 0;
        DistributedLayout layout = dateLayout;
        int spacing = layout.getItemSpacing();
        int count = layout.getChildCount();
        View v;
        int cStart, cEnd, mid;
        for (int i = 0; i < count; i++) {
            v = layout.getChildAt(i);
            if (v != null) {
                // Don't account for spacing if it's the first view.
                cStart = v.getLeft() - (i > 0 ? spacing / 2 : 0);
                // Don't account for spacing if it's last view.
                cEnd = v.getRight() + (i < count - 1 ? spacing / 2 : 0);
                // Check if the x position is between cStart and the middle of the view
                mid = cStart + (cEnd - cStart) / 2;
                if (x >= cStart && x < mid) {
                    return i;
                } else if (x >= mid && x < cEnd) {
                    // Select the next one.
                    return i < count - 1 ? i + 1 : 0;
                }
            }
        }
        return index;
    }

    /**
     * Select a day in the scroller.
     *
     * @param index the day to select.
     * @param scroll true if the scroll should smooth scroll to the item.
     */
    public void setSelection(int index, boolean scroll) {
        final int daysInMonth = 32;
        // Before the first measure, only store the index; onLayout applies it.
        if (getMeasuredWidth() == 0) {
            // Wait for initial layout before animating selection
            selectedIndex = index;
            pendingSelection = true;
        } else {
            // Converts the day index to a child index past the leading blanks. E.g. with 7 slots,
            // day 0 is child 3.
            int newPos = index + (slotCount / 2);
            int oldPos = selectedIndex + (slotCount / 2);

            // Indices outside 0–31, including -1, change nothing.
            if (index >= 0 && index < daysInMonth) {
                View v = dateLayout.getChildAt(oldPos);
                if (v != null) {
                    // Reset background to transparent
                    v.setBackgroundDrawable(null);
                }
                View child = dateLayout.getChildAt(newPos);
                if (child != null) {
                    if (scroll) {
                        // The child at the day index sits half a row before the selection, in the
                        // leftmost visible slot, so scrolling to its left edge puts the selection
                        // in the centre.
                        View first = dateLayout.getChildAt(index);
                        if (first != null) {
                            // Smooth scroll so the selected view item is visible
                            smoothScrollTo(first.getLeft(), 0);
                        }
                    }
                    child.setBackgroundResource(active ? R.drawable.comm_bg_repeat_date_selected : R.drawable.comm_bg_repeat_date_disabled);
                }
                // Also adjust the text colors of the visible views.
                int pos;
                // Walks children index to index + slotCount − 1, the visible window, where i ==
                // half is the selected child.
                for (int i = 0, half = slotCount / 2; i < slotCount; i++) {
                    pos = index + i;
                    v = dateLayout.getChildAt(pos);
                    if (v != null && v instanceof TextView) {
                        // Adjust text color based on distance from center;
                        ((TextView) v).setTextColor(dayTextColors[Math.abs(i - half)]);
                    }
                }
                selectedIndex = index;
                // Cancels a running bounce and resets the old child's scale, so it doesn't stay
                // mid-bounce.
                if (bounceAnimator.isRunning()) {
                    child = dateLayout.getChildAt(oldPos);
                    if (child != null) {
                        bounceAnimator.cancel();
                        child.setScaleX(1);
                        child.setScaleY(1);
                    }
                }

                bounceAnimator.start();

                // Only an active spinner notifies, so a programmatic selection while inactive
                // stays silent.
                if (active && dateChangeListener != null) {
                    dateChangeListener.onDateChanged(index);
                }
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Set the listener notified when the selected date changes while the
     * spinner is active.
     *
     * @param listener The callback.
     */
    public void setOnDateChangeListener(OnDateChangeListener listener) {
        this.dateChangeListener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
        // The child at selectedIndex plus the padding must exist.
        if (selectedIndex >= 0) {
            // Activate selected index view.
            View child = dateLayout.getChildAt(selectedIndex + (slotCount / 2));
            child.setBackgroundResource(active ? R.drawable.comm_bg_repeat_date_selected : R.drawable.comm_bg_repeat_date_disabled);
        }
    }

    public boolean isActive() {
        return active;
    }

}
