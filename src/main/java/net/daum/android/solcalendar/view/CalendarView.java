/*
 * Shows one month as a grid: a header row of weekday names above rows of clickable day cells. The
 * header and cells are built on the first layout after the view is created or after setDate, and
 * they are kept in several parallel lists plus a date-keyed map. Each grid row sits in a
 * RowWraper, which places its cells and then calls drawCellWrap to draw today's outline and the
 * optional week-of-year label on top. focusToday starts an animator whose update listener stores
 * its value and invalidates every row, so the outline grows and fades in. A click reads the cell's
 * millisecond tag and reports year, month and day to the listener.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class CalendarView extends ViewGroup implements ICalendar, View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = CalendarView.class.getSimpleName();

	public static final int COLUMN_NUMBER_OF_CELL = 7;
	public static final int MAX_ROW_NUMBER_OF_CELL = 6;

	public interface OnDateSelectListener {
		public void onDateSelect(int year, int month, int dayOfMonth);
	}

	/**
	 * Lays out one grid row at a fixed cell width. Rows are placed at left 0, so r equals the row
	 * width and the seventh cell takes the remainder of the division. Example: width 1000 gives
	 * cells 142 wide, and the last one spans 852 to 1000.
	 */
	class RowWraper extends ViewGroup {
		boolean mShowWeek;
		int mRow;

		public RowWraper(Context context, int row, boolean show) {
			super(context);
			mShowWeek = show;
			mRow = row;
		}

		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = getCellWidth();
			int h = getMeasuredHeight();
			for (int i = 0; i < getChildCount(); ++i) {
				View v = getChildAt(i);
				int ll = i * w;
				v.layout(ll, 0, (i < 6 ? ll + w : r), h);
			}
		}

		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			// Drawn after the children, so the outline and week label sit on top of the cell
			// backgrounds.
			drawCellWrap(this, canvas, mRow, mShowWeek);
		}

		public void setShowWeekOfYear(boolean weekOfYear) {
			mShowWeek = weekOfYear;
			this.invalidate();
		}
	}

	/**
	 * Stored twice, once in creation order (index row*7+col) and once in a map keyed by
	 * getDateKey.
	 */
	public class CellInfo {
		int row;
		int col;
		View view;

		public CellInfo(View view, int row, int col) {
			super();
			this.row = row;
			this.col = col;
			this.view = view;
		}
	}

	/**
	 * Guards the lazy build in onLayout; setDate resets it so the grid for the new month is built
	 * on the next layout.
	 */
	boolean mIsCreatedView = false;

	OnDateSelectListener mOnDateSelectListener;
	Paint mTodayPaint;
	Paint mWeekPaint;
	float mAnimationFraction = 0f;
	int mAnimationValue = 0;
	private ValueAnimator mValueAnimator;
	/**
	 * Copies the animator's state into fields read by drawCellWrap, then invalidates each row so
	 * the outline is redrawn with those values.
	 */
	ValueAnimator.AnimatorUpdateListener mTodayAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			mAnimationFraction = animation.getAnimatedFraction();
			mAnimationValue = (Integer) animation.getAnimatedValue();
			for (ViewGroup row : getRowViews()) {
				row.invalidate();
			}
		}
	};

	/**
	 * Any instant within the month to show; only its year and month matter for the grid.
	 */
	long mCurrent;
	/**
	 * When true, createAndAddCellView keeps adding rows until there are six, even after the month
	 * has ended.
	 */
	boolean mFixedLayout = false;
	int mFirstDayOfWeek = Calendar.SUNDAY;
	int mCellBackground;
	int mHeaderBackground;
	int mHolydayTextColor;
	int mSaturdayTextColor;
	int mDefaultTextColor;
	int mTodayLineColor;
	int mTodayLineWidth;
	int mWeekTextSize;
	int mWeekTextColor;
	int mWeekTextMarginLeft;
	int mWeekTextMarginBottom;
	int mLunaTextSize;
	int mLunaTextColor;
	boolean mShowWeekOfYear = false;
	float mLunarOffset;
	int mHeaderHeight;
	/**
	 * Set while the cells are built and zero before that; getCellHeight divides by it, so it needs
	 * a built grid.
	 */
	int mRowNumberOfCell;
	int mViewHeight;
	int mViewWidth;
	CellInfo mTodayCell;

	final List<View> mHeaderViews;
	final List<View> mCellViews;
	final List<ViewGroup> mCellRowViews;
	final List<String> mNumberOfWeek;
	final List<CellInfo> mCellInfos;
	final SparseArray<CellInfo> mCellInfoMapWithDate;
	final String[] mNameOfWeek;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CalendarView(Context context, AttributeSet attrs, int def) {
		super(context, attrs, def);

		mLunarOffset = TimeUtils.getOffsetForLunar(context);

		mHeaderViews = new ArrayList<View>();
		mCellViews = new ArrayList<View>();
		mCellRowViews = new ArrayList<ViewGroup>();
		mNumberOfWeek = new ArrayList<String>();
		mCellInfos = new ArrayList<CellInfo>();
		mCellInfoMapWithDate = new SparseArray<CellInfo>();
		// Indexed by Calendar day-of-week minus one, so Sunday is entry 0.
		mNameOfWeek = getContext().getResources().getStringArray(R.array.short_name_of_week);
		initView(attrs);

		mTodayPaint = new Paint();
		mTodayPaint.setColor(mTodayLineColor);
		mTodayPaint.setStyle(Paint.Style.STROKE);
		mTodayPaint.setStrokeWidth(mTodayLineWidth);

		mWeekPaint = new Paint();
		mWeekPaint.setColor(mWeekTextColor);
		mWeekPaint.setTextSize(mWeekTextSize);
		mWeekPaint.setAntiAlias(true);

		// Width keyframes 0 → 15 px → mTodayLineWidth over 600 ms, so the outline swells and then
		// settles to its resting width.
		mValueAnimator = ValueAnimator.ofInt(0, 15, mTodayLineWidth);
		mValueAnimator.setDuration(600);
		mValueAnimator.setInterpolator(new LinearInterpolator());
		mValueAnimator.addUpdateListener(mTodayAnimatorUpdateListener);
	}

	/**
	 * Runs inside the constructor before the paints are made, and the paints take their color,
	 * width and text size from these values.
	 */
	protected void initView(AttributeSet attrs) {
		mHeaderHeight = CommonUtils.convertDipToPixels(getContext(), 20f);
		mHeaderBackground = R.drawable.calendar_header_bg;
		mCellBackground = R.drawable.calendar_cell_bg;
		mHolydayTextColor = 0xFFF55353;
		mSaturdayTextColor = 0xFF1E1F22;
		mDefaultTextColor = 0xFF1E1F22;
		mTodayLineColor = 0xFF90B7F7;
		mTodayLineWidth = CommonUtils.convertDipToPixels(getContext(), 2f);
		mWeekTextSize = CommonUtils.convertDipToPixels(getContext(), 11.25f);
		mWeekTextColor = 0xFF8D8D90;
		mWeekTextMarginLeft = CommonUtils.convertDipToPixels(getContext(), 4f);
		mWeekTextMarginBottom = CommonUtils.convertDipToPixels(getContext(), 5f);
		mLunaTextSize = CommonUtils.convertDipToPixels(getContext(), 9f);
		mLunaTextColor = 0xFF828F90;
	}

	/**
	 * The boolean is true when curDay falls outside the displayed month (see the caller); this
	 * base version ignores it and the lunar offset and colors the text by weekday.
	 */
	protected View createCellView(Calendar curDay, int row, int col, boolean isFirstDay, float offsetForLunar) {

		TextView tv = new TextView(getContext());
		tv.setText(Integer.toString(curDay.get(Calendar.DAY_OF_MONTH)));
		tv.setGravity(Gravity.LEFT);
		switch (curDay.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			tv.setTextColor(mHolydayTextColor);
			break;
		case Calendar.SATURDAY:
			tv.setTextColor(mSaturdayTextColor);
			break;
		default:
			tv.setTextColor(mDefaultTextColor);
		}
		tv.setBackgroundResource(mCellBackground);
		return tv;
	}

	/**
	 * Only Sunday and Saturday get a color here; other weekdays keep the TextView's default text
	 * color.
	 */
	protected void decorateHeader(TextView tv, int week) {
		switch (week) {
		case Calendar.SUNDAY:
			tv.setTextColor(mHolydayTextColor);
			break;
		case Calendar.SATURDAY:
			tv.setTextColor(mSaturdayTextColor);
			break;
		}
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(mHeaderBackground);
	}

	private List<View> getHeader() {
		return mHeaderViews;
	}

	List<View> getCell() {
		return mCellViews;
	}

	/**
	 * Views are made here, not in the constructor, so that setDate can set the month first.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!mIsCreatedView) {
			createAndAddView();
			mIsCreatedView = true;
		}

		onLayoutHeader(changed, l, t, r, b);
		onLayoutCell(changed, l, t, r, b);
	}

	void onLayoutHeader(boolean changed, int l, int t, int r, int b) {
		// Layout Heade Cell.
		int hh = mHeaderHeight;
		// The last header stretches to r - l so it takes the remainder of the division by seven.
		int w = (r - l) / 7;
		List<View> headers = getHeader();
		for (int i = 0; i < headers.size(); ++i) {
			View v = headers.get(i);
			v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hh, MeasureSpec.EXACTLY));
			v.layout(i * w, 0, i < 6 ? i * w + w : r - l, hh);
		}
	}

	void onLayoutCell(boolean changed, int l, int t, int r, int b) {
		// Layout Cell.
		int ch = getCellHeight();
		List<ViewGroup> cellRows = getRowViews();
		for (int i = 0; i < cellRows.size(); ++i) {
			View v = cellRows.get(i);
			int cell_l = 0;
			// Each row after the first starts 1 px higher and ends 1 px lower, so the borders of
			// adjacent rows overlap, and the last row runs to the bottom of the view. Example:
			// height 620, header 20, 6 rows gives ch 100, and row 1 covers 119 to 220.
			int cell_t = mHeaderHeight + i * ch + (i != 0 ? -1 : 0);
			int cell_r = getMeasuredWidth();
			int cell_b;
			if (i < mRowNumberOfCell - 1) {
				cell_b = cell_t + ch + (i != 0 ? 1 : 0);
			} else {
				cell_b = getMeasuredHeight();
			}
			v.measure(MeasureSpec.makeMeasureSpec(cell_r - cell_l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cell_b - cell_t, MeasureSpec.EXACTLY));
			v.layout(cell_l, cell_t, cell_r, cell_b);
		}
	}

	@Override
	public void onClick(View v) {
		if (mOnDateSelectListener != null) {
			// The tag is the cell's midnight in milliseconds, set in createAndAddCellView, and is
			// read back in the app's time zone.
			Time time = new Time(TimeUtils.getTimeZone(getContext()));
			time.set((Long) v.getTag());
			mOnDateSelectListener.onDateSelect(time.year, time.month, time.monthDay);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returns false, so the long press is not consumed.
		return false;
	}

	@Override
	public void setFirstDayOfWeek(int firstDayOfWeek) {
		mFirstDayOfWeek = firstDayOfWeek;
	}

	@Override
	public void setShowWeekOfYear(boolean show) {
		// Sets the flag for rows created later; existing RowWraper rows keep their own flag.
		mShowWeekOfYear = show;
	}

	/**
	 * clear empties the bookkeeping lists, and removeAllViews detaches the old month's views.
	 */
	public void setDate(long date) {
		clear();
		mCurrent = date;
		if (mIsCreatedView) {
			// The cells of the old month go, and the next layout builds the new month's.
			removeAllViews();
			mIsCreatedView = false;
			requestLayout();
		}
	}

	public long getDate() {
		return mCurrent;
	}

	public int getCellWidth() {
		// A nonzero mViewWidth or mViewHeight overrides the measured size.
		int vw = mViewWidth == 0 ? getMeasuredWidth() : mViewWidth;
		return vw / 7;
	}

	public int getCellHeight() {
		int vh = mViewHeight == 0 ? getMeasuredHeight() : mViewHeight;
		// Example: height 620, header 20 and 5 rows gives 120.
		return (vh - mHeaderHeight) / mRowNumberOfCell;
	}

	public long getFirstDayOfMonth() {
		return getFirstDayOfMonth(mCurrent);
	}

	public long getFirstDayOfMonth(long date) {
		Calendar firstDayCalendar = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getContext())));
		firstDayCalendar.setTimeInMillis(date);
		firstDayCalendar.set(Calendar.DAY_OF_MONTH, 1);
		firstDayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		firstDayCalendar.set(Calendar.MINUTE, 0);
		firstDayCalendar.set(Calendar.SECOND, 0);
		firstDayCalendar.set(Calendar.MILLISECOND, 0);
		// Steps back to the first grid day on or before the 1st. Example: the 1st is a Wednesday
		// (4) and weeks start on Sunday (1), so -4+1 = -3 days. If weeks start on Monday (2) and
		// the 1st is a Sunday (1), 1 is positive and becomes -6.
		int firstDayOfWeek = -firstDayCalendar.get(Calendar.DAY_OF_WEEK) + mFirstDayOfWeek;
		if (firstDayOfWeek > 0) {
			firstDayOfWeek -= 7;
		}
		firstDayCalendar.add(Calendar.DATE, firstDayOfWeek);

		return firstDayCalendar.getTimeInMillis();
	}

	public long getLastDayOfMonthByFirstDay(long firstDayOfFirstWeek) {
		Calendar lastDayCalendar = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getContext())));
		lastDayCalendar.setTimeInMillis(firstDayOfFirstWeek);
		// Adds rows*7 days. Setting MILLISECOND to -1 then rolls back to the last millisecond of
		// the final cell's day, because the input is at midnight.
		lastDayCalendar.add(Calendar.DATE, (mRowNumberOfCell * COLUMN_NUMBER_OF_CELL));
		lastDayCalendar.set(Calendar.MILLISECOND, -1);

		return lastDayCalendar.getTimeInMillis();
	}

	public int getCellCount() {
		// Equal to mRowNumberOfCell * 7.
		int stackCellCount = (mRowNumberOfCell - 1) * COLUMN_NUMBER_OF_CELL;
		int exCellCount = COLUMN_NUMBER_OF_CELL;
		return stackCellCount + exCellCount;
	}

	void createAndAddView() {
		createAndAddHeaderView();
		createAndAddCellView();
	}

	void createAndAddHeaderView() {
		for (int i = 0; i < COLUMN_NUMBER_OF_CELL; ++i) {
			// Rotates to Calendar's 1..7 range. Example: first day Monday (2), i = 6 gives
			// (2+6-1)%7+1 = 1, Sunday.
			int cur = (mFirstDayOfWeek + i - 1) % 7 + 1;
			TextView tv = new TextView(getContext());
			tv.setText(mNameOfWeek[cur - 1]);
			decorateHeader(tv, cur);

			mHeaderViews.add(tv);
			addView(tv);
		}
	}

	/**
	 * The cursor starts at the first grid day and moves one day per cell. Rows are added while the
	 * cursor is still in the displayed month, or while the fixed layout has fewer than six rows.
	 */
	void createAndAddCellView() {
		// month / year setting
		Calendar tomorrow = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getContext())));
		tomorrow.setTimeInMillis(mCurrent);
		tomorrow.set(Calendar.DAY_OF_MONTH, 1);
		int curMonth = tomorrow.get(Calendar.MONTH);

		tomorrow.setTimeInMillis(getFirstDayOfMonth(mCurrent));

		int row = 0;
		Calendar today = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getContext())));
		do {
			// WEEK_OF_YEAR of the row's first cell follows the Calendar's own locale week rules,
			// not mFirstDayOfWeek.
			int week = tomorrow.get(Calendar.WEEK_OF_YEAR);
			mNumberOfWeek.add(String.format(getContext().getResources().getQuantityString(R.plurals.NweekShort, week), week));

			for (int col = 0; col < COLUMN_NUMBER_OF_CELL; ++col) {

				View cell = createCellView(tomorrow, row, col, tomorrow.get(Calendar.MONTH) != curMonth, mLunarOffset);
				cell.setFocusable(true);
				cell.setClickable(true);
				cell.setOnClickListener(this);
				cell.setOnLongClickListener(this);
				// The tag is this day's midnight in the app's time zone, because
				// getFirstDayOfMonth cleared the time and adding whole days keeps it.
				cell.setTag(tomorrow.getTimeInMillis());
				cell.setDrawingCacheEnabled(true);
				mCellViews.add(cell);

				addCellView(cell, row, col);

				CellInfo cellInfo = new CellInfo(cell, row, col);
				mCellInfos.add(cellInfo);
				mCellInfoMapWithDate.put(getDateKey(tomorrow), cellInfo);

				// today holds the current instant in the same zone, so only the date fields are
				// compared.
				if (tomorrow.get(Calendar.YEAR) == today.get(Calendar.YEAR) && tomorrow.get(Calendar.MONTH) == today.get(Calendar.MONTH)
						&& tomorrow.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
					mTodayCell = cellInfo;
				}
				tomorrow.add(Calendar.DATE, 1);
			}
			++row;
			// Updated after every row, so after the loop it holds the row count.
			mRowNumberOfCell = row;
		} while (((mFixedLayout && row < 6) ? true : false) || (curMonth == tomorrow.get(Calendar.MONTH)));
	}

	/**
	 * Creates a row wrapper the first time a row index appears, which needs rows to be filled in
	 * ascending order.
	 */
	void addCellView(View cell, int row, int col) {
		ViewGroup rowView;
		if (mCellRowViews.size() > row) {
			rowView = mCellRowViews.get(row);
		} else {
			rowView = new RowWraper(getContext(), row, mShowWeekOfYear);
			mCellRowViews.add(rowView);
			addView(rowView);
		}
		rowView.addView(cell);
	}

	List<ViewGroup> getRowViews() {
		return mCellRowViews;
	}

	/**
	 * Only empties the lists; mTodayCell is left as it is, and focusToday therefore checks the
	 * date again.
	 */
	public void clear() {
		mCellInfoMapWithDate.clear();
		mCellInfos.clear();
		mCellViews.clear();
		mCellRowViews.clear();
		mHeaderViews.clear();
		mNumberOfWeek.clear();
	}

	public int getDateKey(Calendar target) {
		// Packs the date into one int with a one-based month. Example: year 10, month index 2, day
		// 7 gives 100307.
		return (target.get(Calendar.YEAR) * 10000 + (target.get(Calendar.MONTH) + 1) * 100 + target.get(Calendar.DAY_OF_MONTH));
	}

	public void setOnClickListener(OnDateSelectListener listener) {
		mOnDateSelectListener = listener;
	}

	// mCellInfoMapWithDate
	public CellInfo findCellByDate(int year, int month, int day) {
		// month is zero-based as in Calendar.MONTH and gets the same packing as getDateKey.
		int key = (year * 10000 + (month + 1) * 100 + day);
		return mCellInfoMapWithDate.get(key);
	}

	public CellInfo findCellByDate(long day) {
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getContext())));
		calendar.setTimeInMillis(day);

		int key = getDateKey(calendar);
		return mCellInfoMapWithDate.get(key);
	}

	// mCellInfos
	public CellInfo findCellByPosition(int position) {
		// Positions follow creation order, row*7+col, and anything out of range gives null.
		if (position >= 0 && position < mCellInfos.size()) {
			return mCellInfos.get(position);
		} else {
			return null;
		}
	}

	public boolean focusToday(Calendar today) {
		boolean isTodayShowing;
		CellInfo curCell = mTodayCell;

		int todayKey = getDateKey(today);
		if (curCell == null) { // mTodayCell is null (ie today is not showing.)
			isTodayShowing = false;
		} else { // mTodayCell is not null

			// visibility check : check again
			Calendar temp = new GregorianCalendar(today.getTimeZone());
			// Converts the cell's tag in today's time zone and compares it with today, so a stale
			// mTodayCell from an earlier build does not trigger the animation.
			temp.setTimeInMillis((Long) curCell.view.getTag());
			final int tempKey = getDateKey(temp);
			
			isTodayShowing = (todayKey == tempKey) ? true : false;
		}

		if (isTodayShowing) {
			mAnimationFraction = 0;
			mValueAnimator.start();
		}

		return isTodayShowing;
	}

	void drawCellWrap(View view, Canvas canvas, int row, boolean showWeekOfYear) {
		canvas.save();

		if (mTodayCell != null && mTodayCell.row == row) {
			int line_width = 0;
			// At the animator's first frame the value is 0, so the resting width is used then.
			if (mAnimationValue > 0) {
				line_width = mAnimationValue;
			} else {
				line_width = mTodayLineWidth;
			}
			// The fraction fades the outline in, for example 0.5 gives alpha 127; at 0 or 1 the
			// outline is fully opaque.
			int color_alpha = (int) (mAnimationFraction > 0f && mAnimationFraction < 1f ? mAnimationFraction * 255 : 255);

			mTodayPaint.setStrokeWidth(line_width);
			mTodayPaint.setAlpha(color_alpha);

			// Insets by half the stroke, rounded, so the stroke stays inside the row. Example:
			// width 3 gives 2.
			int topOffset = (int) (line_width / 2f + 0.5f);
			int tl = topOffset;
			int tt = topOffset;
			int tr = (mTodayCell.col < 6 ? getCellWidth() * mTodayCell.col + getCellWidth() : canvas.getWidth()) - topOffset;
			int tb = view.getMeasuredHeight() - topOffset;

			// borderwidth - 'topOffset' and 'left' and 'right' values are not
			// same when border width is 2 or 3
			int cw = getCellWidth();
			// Columns after the first start 1 px further left, over the shared border. Example:
			// col 2, cell width 142, offset 1 gives 284.
			tl = mTodayCell.col * cw - (mTodayCell.col == 0 ? 0 : 1) + topOffset;

			canvas.drawRect(tl, tt, tr, tb, mTodayPaint);
		}
		// week of year
		if (showWeekOfYear) {
			int wx = mWeekTextMarginLeft;
			int wy = getCellHeight() - mWeekTextMarginBottom;
			// mNumberOfWeek has one entry per row, added in row order during the build.
			canvas.drawText(mNumberOfWeek.get(row), wx, wy, mWeekPaint);
		}
		canvas.restore();
	}
}
