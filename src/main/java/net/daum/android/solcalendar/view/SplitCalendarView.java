/*
 * Draws a month grid whose tapped week can open a detail panel, the split view, beneath it. The
 * rows above the panel slide up and the rows below slide down, then layout takes over from the
 * animation. open and the gesture code decide when to expand or collapse. expandRow works out two
 * offsets, which onLayoutSplitView, onLayoutCell and startTransAnimation all read. mIsExpand holds
 * the target state and mIsExpanding holds whether a slide is still running, and isExpand combines
 * the two. The running animations are tracked in mPlayingSet, and the listener is notified only
 * after the last one ends.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.MonthlyFragment;
import net.daum.android.solcalendar.R;

public class SplitCalendarView extends CalendarView implements
		GestureDetector.OnGestureListener {

	private static final String TAG = SplitCalendarView.class.getSimpleName();
	private static final int VIEW_SPLIT_ANIMATE_DURATION = 200;

	public interface OnStatusChangeListener {
		void onStatusChange(SplitCalendarView calendarView, int status);
	}

	public static final int STATE_MODE_EXPANDED = 1;
	public static final int STATE_MODE_COLLAPSED = 2;

	/**
	 * One third of the screen height, set in initView; it is the split view's fixed height and the
	 * total vertical space opened between rows.
	 */
	int mSplitViewHeight;
	int mExpandedRow;
	int mExpandedCol;
	/**
	 * Pixels the rows up to mExpandedRow move up, so the panel fits on screen; the rows after it
	 * move down by mExpandedDownOffset, and the two add up to mSplitViewHeight.
	 */
	int mExpandedUpOffset;
	int mExpandedDownOffset;
	int mExpandedRoundColor;

	long mSelectedDate;

    private float mEventXWhenDown;
    private float mEventYWhenDown;
    private MonthlyFragment.InvokePopupViewListener mQuickButtonViewListener;

	private final int FLING_MIN_DISTANCE;
	private final int FLING_THRESHOLD_VELOCITY;

	private final GestureDetector mGestureDetector;

	View mSplitView;
	OnStatusChangeListener mOnStatusChangeListener;
	/**
	 * Animations that have started but not yet ended; when it becomes empty, the slide is
	 * finished.
	 */
	private final List<Animation> mPlayingSet;
	/**
	 * mIsExpand is the requested state and mIsExpanding is true while rows are sliding; expand and
	 * collapse ignore calls while it is true.
	 */
	boolean mIsExpand;
	boolean mIsExpanding;
	final Paint mExpandLinePaint;
	final Paint mExpandRoundPaint;
	boolean mEnableFlingUp = false;

	Handler mHandler = new Handler();
	Runnable mExpandAfterAction;
	Runnable mCollapseAfterAction;

	public SplitCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final ViewConfiguration vc = ViewConfiguration.get(getContext());
		// A fling counts only if it travels farther than the touch slop and is faster than the
		// system minimum fling velocity.
		FLING_MIN_DISTANCE = vc.getScaledTouchSlop();
		FLING_THRESHOLD_VELOCITY = vc.getScaledMinimumFlingVelocity();
		mGestureDetector = new GestureDetector(getContext(), this);
		mPlayingSet = new ArrayList<Animation>();
		mExpandLinePaint = new Paint();
		mExpandLinePaint.setColor(mExpandedRoundColor);
		mExpandRoundPaint = new Paint();
		mExpandRoundPaint.setColor(mExpandedRoundColor);
		mExpandRoundPaint.setStyle(Paint.Style.STROKE);
		mExpandRoundPaint.setStrokeWidth(1);
		mIsExpand = false;
		mIsExpanding = false;
	}

	public SplitCalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SplitCalendarView(Context context) {
		this(context, null);
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;

        // Touches are intercepted only while fully expanded; during a slide isExpand is false, so
        // children get every event.
        if (mSplitView != null && isExpand()) {

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mEventXWhenDown = ev.getRawX();
                mEventYWhenDown = ev.getRawY();
                if (mQuickButtonViewListener != null) {
                    mQuickButtonViewListener.setTouchPosition(ev.getRawX(), ev.getRawY());
                }

                Rect splitViewBounds = new Rect();
                mSplitView.getHitRect(splitViewBounds);
                // The flag is set only on ACTION_DOWN and holds for the rest of that gesture, so a
                // drag that starts inside the split view is never taken as a fling.
                if (splitViewBounds.contains((int) ev.getX(), (int) ev.getY())) {
                    mEnableFlingUp = false;
                } else {
                    mEnableFlingUp = true;
                    if (mQuickButtonViewListener != null) {
                        mQuickButtonViewListener.dismiss();
                    }
                }
            }

            if (mEnableFlingUp) {
                // onFling alone returns true, and only when it collapses, so the event stream is
                // taken from children just for a collapsing fling.
                ret = mGestureDetector.onTouchEvent(ev);
            }
        }

        return ret;
    }

	@Override
	protected void initView(AttributeSet attrs) {
		super.initView(attrs);
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		mSplitViewHeight = dm.heightPixels / 3;
		mExpandedRoundColor = 0xffbed4e5;
	}

	@Override
	void createAndAddView() {
		// The split view is added first, so by default drawing order it is drawn beneath the rows
		// and header added after it.
		createAndAddSplitView();
		createAndAddCellView();
		createAndAddHeaderView();
	}

	void createAndAddSplitView() {
		if(mSplitView != null) {
			addView(mSplitView);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		onLayoutSplitView(mExpandedRow, mExpandedUpOffset);
	}

	void onLayoutSplitView(int expandedRow_, int expandedUpOffset_) {
		if (mSplitView != null) {
			int left = 0;
			int right = getMeasuredWidth();
			// The panel's top is the bottom of the expanded row after that row moves up by the up
			// offset.
			int top = mHeaderHeight + getRowTop(expandedRow_ + 1)
					- expandedUpOffset_;

			int bottom = top + mSplitViewHeight;

			mSplitView.measure(
					MeasureSpec.makeMeasureSpec(right - left,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top,
							MeasureSpec.EXACTLY));
			mSplitView.layout(left, top, right, bottom);
		}
	}

	@Override
	void onLayoutCell(boolean changed, int l, int t, int r, int b) {
		int tmpRowHeight = getCellHeight();

		List<ViewGroup> rowViews = getRowViews();
		for (int i = 0; i < rowViews.size(); i++) {
			ViewGroup rowView = rowViews.get(i);

			int offset = 0;
			if (isExpand()) {
				// The expanded row itself moves up with the rows above it; the offsets apply only
				// once the slide has finished, since isExpand is false during it.
				if (i > mExpandedRow) {
					offset = mExpandedDownOffset;
				} else {
					offset = -mExpandedUpOffset;
				}
			}

			int left = 0;
			// Every row after the first starts one pixel higher and ends one pixel lower, so
			// neighbouring borders overlap. Example: with a cell height of 100 and a header of 50,
			// row 1 spans 149 to 250.
			int offsetY = i != 0 ? -1 : 0; // 겹치는 영역만큼 top 작업
			int top = i * tmpRowHeight + mHeaderHeight + offset + offsetY;
			int right = getMeasuredWidth();
			int bottom;
			
			// When collapsed, the last row stretches to the view's bottom to take up any remaining
			// height.
			if ( i >= mRowNumberOfCell - 1 && !isExpand()) {
				bottom = getMeasuredHeight();
			} else {
				bottom = top + tmpRowHeight + (i != 0 ? 1 : 0); // bottom 겹치기 위해 +1 작업
			}
			rowView.measure(MeasureSpec.makeMeasureSpec(right - left,
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom
					- top, MeasureSpec.EXACTLY));

			rowView.layout(left, top, right, bottom);
		}
	}

	public boolean isExpand() {
		return !mIsExpanding && mIsExpand;
	}

	public int getRowTop(int row) {
		return getCellHeight() * row;
	}

	public int getExpandedRow() {
		return isExpand() ? mExpandedRow : -1;
	}

	public void open(final long date) {
		unSelection();

		// Same cell toggles closed; another cell in the same row just moves the selection; a cell
		// in another row first collapses, then expands from the completion callback.
		if (!isExpand()) {
			expand(date);
		} else {
			CellInfo cellInfo = findCellByDate(date);
			if (cellInfo.row == mExpandedRow) {
				if (cellInfo.col == mExpandedCol) {
					collapse();
				} else {
					expand(date);
				}
			} else if (cellInfo.row != mExpandedRow) {
				collapse(new Runnable() {
					@Override
					public void run() {
						expand(date);
					}
				});
			}
		}
	}

	public void expand(long date) {
		if (mIsExpanding)
			return;

		setSelection(date);
		callSplitView(date);

		// If already expanded in this row, only the selection and split view date change, with no
		// new slide.
		if (!mIsExpand) {
			mIsExpanding = true;
			mIsExpand = true;
			expandRow(null);
		}
	}

	void callSplitView(long date) {
		if (mSplitView != null && mSplitView instanceof ICalendar) {
			((ICalendar) mSplitView).setDate(date);
		}
	}

	public void setSelection(long date) {
		mSelectedDate = date;
		unSelection();
		CellInfo cellInfo = findCellByDate(date);
		if (cellInfo != null) {
			mExpandedRow = cellInfo.row;
			mExpandedCol = cellInfo.col;
			// Selection state lives in cell backgrounds; the row views are invalidated so that
			// drawCellWrap can redraw the highlight frame.
			cellInfo.view.setBackgroundResource(R.drawable.calendar_cell_selected_bg);

			for (ViewGroup rowView : getRowViews()) {
				rowView.invalidate();
			}
		}
	}

	public long getSelection() {
		return mSelectedDate;
	}

	public void unSelection() {
		// Cells are indexed row-major with seven per week, so row 2, col 3 is position 17.
		CellInfo cellInfo = findCellByPosition(mExpandedRow * 7 + mExpandedCol);
		if (cellInfo != null) {
			cellInfo.view.setBackgroundResource(R.drawable.calendar_cell_bg);

			for (ViewGroup rowView : getRowViews()) {
				rowView.invalidate();
			}
		}
	}
	
	public void collapse() {
		collapse(null, true);
	}

	public void collapse(boolean smoothCollapse) {
		collapse(null, smoothCollapse);
	}

	public void collapse(Runnable afterAction) {
		collapse(afterAction, true);
	}

	public void collapse(Runnable afterAction, boolean smoothCollapse) {
		if (mIsExpanding) {
			return;
		}

		mIsExpanding = true;

		mIsExpand = false;
		unSelection();
		collapseRow(afterAction, smoothCollapse);
	}

	void expandRow(final Runnable afterAction) {
		List<ViewGroup> rowViews = getRowViews();
		int expandedRow = mExpandedRow;
		// The content must fit the expanded row, the panel, and one more row below it, unless the
		// expanded row is the last one.
		int bottomOffset = expandedRow == mRowNumberOfCell - 1 ? 1 : 2;

		int contentBottom = mHeaderHeight + getRowTop(expandedRow + bottomOffset)
				+ mSplitViewHeight;

		// Example: header 50, cell 100, panel 300, height 650, row 2 of 6: contentBottom =
		// 50+400+300 = 750, up offset 100, down offset 200; the panel spans 250 to 550.
		mExpandedUpOffset = contentBottom - getMeasuredHeight();
		if (mExpandedUpOffset < 0) {
			mExpandedUpOffset = 0;
		}

		mExpandedDownOffset = mSplitViewHeight - mExpandedUpOffset;

		onLayoutSplitView(mExpandedRow, mExpandedUpOffset);

		mExpandAfterAction = new Runnable() {
			@Override
			public void run() {
				if (mOnStatusChangeListener != null) {
					mOnStatusChangeListener.onStatusChange(
							SplitCalendarView.this, STATE_MODE_EXPANDED);
				}
				if (afterAction != null) {
					afterAction.run();
				}
			}
		};

		startTransAnimation(rowViews, true);
	}

	void collapseRow(final Runnable afterAction, boolean smoothCollapse) {
		// The completion runnable is stored in the field that startTransAnimator's listener posts
		// when the last animation ends.
		mExpandAfterAction = new Runnable() {
			@Override
			public void run() {
				if (mOnStatusChangeListener != null) {
					mOnStatusChangeListener.onStatusChange(
							SplitCalendarView.this, STATE_MODE_COLLAPSED);
				}
				if (afterAction != null) {
					afterAction.run();
				}
			}
		};
		
		if(smoothCollapse) {
			startTransAnimation(getRowViews(), false);
		} else {
			// Without animation, the state is cleared before layout so onLayoutCell uses the
			// collapsed positions, and the callback runs at once.
			mIsExpanding = false;
			requestLayout();
			mExpandAfterAction.run();
		}

		// The slide animations are already built with the old offsets before they are zeroed here.
		mExpandedUpOffset = 0;
		mExpandedDownOffset = 0;
	}

	void startTransAnimation(List<? extends View> rowViews,
			final boolean isExpand) {
		for (int i = 0; i < rowViews.size(); i++) {
			// Rows after the expanded one move by the down offset and the rest by the up offset;
			// rows whose offset is zero get no animation and so are not counted in mPlayingSet.
			if (i > mExpandedRow && mExpandedDownOffset != 0) {
				startTransAnimator(rowViews.get(i),
						isExpand ? mExpandedDownOffset : -mExpandedDownOffset);
			} else if (i <= mExpandedRow && mExpandedUpOffset != 0) {
				startTransAnimator(rowViews.get(i),
						isExpand ? -mExpandedUpOffset : mExpandedUpOffset);
			}
		}
	}

	void startTransAnimator(final View view, final int toY) {
		Animation trans = new TranslateAnimation(0, 0, 1, toY);
		trans.setDuration(VIEW_SPLIT_ANIMATE_DURATION);
		// Fill-after holds each row at its moved spot until the last animation ends; then
		// clearAnimation plus requestLayout place it there for real through onLayoutCell.
		trans.setFillAfter(true);
		trans.setFillEnabled(true);
		trans.setInterpolator(new AccelerateInterpolator());
		trans.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mPlayingSet.add(animation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mPlayingSet.remove(animation);
				view.clearAnimation();
				if (mPlayingSet.size() == 0) {
					requestLayout();

					mIsExpanding = false;
					if (mExpandAfterAction != null) {
						// Posting runs the callback after this animation callback returns, so a
						// chained expand from open starts only after collapse has fully settled.
						mHandler.post(mExpandAfterAction);
					}
				}
			}
		});
		view.startAnimation(trans);
	}

	public void setSplitView(View view) {
		mSplitView = view;
	}

	public View getSplitView() {
		return mSplitView;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(mSplitView != null){
			((WeekSplitView)mSplitView).examGuideView();
			// The clicked cell's tag holds its date in milliseconds, which open uses to toggle or
			// move the panel.
			open((Long)v.getTag());
		}
	}
	
	public void setOnStatusChangeListener(
			OnStatusChangeListener onStatusChangeListener) {
		this.mOnStatusChangeListener = onStatusChangeListener;
	}

	@Override
	void drawCellWrap(View rootView, Canvas wrapCanvas, int row,
			boolean showWeekOfYear) {
		super.drawCellWrap(rootView, wrapCanvas, row, showWeekOfYear);

		wrapCanvas.save();

		if (mIsExpand) {
			if (mExpandedRow == row) {
				int top = 0;
				int bottom = wrapCanvas.getHeight() - 1;
				// One pixel to the left so the frame covers the shared border; example: col 2,
				// width 60 gives 119 to 179. The last column (index 6) runs to the canvas edge.
				int left = getCellWidth() * mExpandedCol - 1;
				int right = mExpandedCol < 6 ? left + getCellWidth() : wrapCanvas.getWidth();
				wrapCanvas.drawRect(left, top, right, bottom, mExpandRoundPaint);
				// A strip from the frame's bottom edge to the canvas bottom is filled across the
				// whole row, and the next row draws a one-pixel line at its top, marking the edges
				// of the panel.
				wrapCanvas.drawRect(0, bottom, wrapCanvas.getWidth(), wrapCanvas.getHeight(), mExpandLinePaint);
			} else if (mExpandedRow + 1 == row) {
				wrapCanvas.drawRect(0, 0, wrapCanvas.getWidth(), 1, mExpandLinePaint);
			}
		}

		wrapCanvas.restore();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Gesture
	//
	// //////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean ret = false;
		// A fling in either vertical direction past the slop and velocity limits collapses the
		// panel.
		if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE
				&& Math.abs(velocityY) > FLING_THRESHOLD_VELOCITY) { // down up
			collapse();
			ret = true;
		} else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE
				&& Math.abs(velocityY) > FLING_THRESHOLD_VELOCITY) { // up down
			collapse();
			ret = true;
		}
		return ret;
	}

	public void setDialogQuickButtonViewListnener(MonthlyFragment.InvokePopupViewListener quickButtonViewListener) {
		this.mQuickButtonViewListener = quickButtonViewListener;
	}
}
