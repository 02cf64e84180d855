/*
 * Builds and draws a month grid for a calendar widget: a header band of mHeaderHeight pixels on
 * top, then week rows of seven cells. initView must run first, because it fills colors, sizes and
 * paints from mWidgetResource. createAndAddCellView then walks the dates from the first shown day
 * and gets each cell view from the subclass's createCellView. It groups the cells into one row
 * container per week and indexes them by position and by a year-month-day key. onMeasure and
 * onLayoutCell stack the rows under the header, and each row places its cells; onDraw paints the
 * rounded background, and each row draws the today outline over its cells.
 */
package net.daum.android.solcalendar.appwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;

/**
 * Subclasses supply each cell through createCellView. Cell sizes are derived from mViewWidth and
 * mViewHeight, which this class only reads.
 */
public abstract class CalendarWidgetAbstractView extends ViewGroup {

	private static final String TAG = CalendarWidgetAbstractView.class.getSimpleName();

	/**
	 * Used in layout to find the last column, which is stretched to the full row width.
	 */
	public static final int COLUMN_NUMBER_OF_CELL = 7;
	public static final int MAX_ROW_NUMBER_OF_CELL = 6;

	protected int mDefaultTextColor;
	protected int mSaturdayTextColor;
	protected int mHolydayTextColor;
	protected int mLunaTextColor;

	protected int mCellBackground;
	protected int mCellBottomLeftBackground;
	protected int mCellBottomRightBackground;
	protected int mCellBorderWidth;
	protected int mTodayLineColor;
	protected int mTodayLineWidth;
	protected Paint mTodayPaint;
	protected Paint mWeekPaint;
	protected int mWeekTextColor;
	protected int mWeekTextSize;
	protected int mWeekTextMarginLeft;
	protected int mWeekTextMarginBottom;

	protected int mLunaTextSize;

	/**
	 * Any instant in the month to show; grid building uses only its month, via the 1st of that
	 * month.
	 */
	protected long mCurrent;
	/**
	 * Set by createAndAddCellView to the cell whose year, month and day match today in the app
	 * time zone; stays null when today is not in the grid.
	 */
	protected CellInfo mTodayCell;
	
	protected boolean mIsCreatedView = false;
	
	private float mCornerRadius;
	/**
	 * Each radius array holds eight values, x/y pairs for top-left, top-right, bottom-right and
	 * bottom-left, the order Path.addRoundRect expects.
	 */
	private float[] mTopRoundedCorners;
	private float[] mBottomRoundedCorners;
	private float[] mAllRoundedCorners;
	private Paint mTilePaint;
	private Paint mTransparentPaint;
	
	/**
	 * Alpha from 0 to 255 applied only to the background paints in onDraw; 255 is opaque.
	 */
	private int mAlpha = 255;

	protected int mViewHeight;
	protected int mViewWidth;
	protected int mHeaderHeight;
	protected float mLunarOffset;
	/**
	 * When true, the grid always gets six rows; otherwise it stops after the last week that holds
	 * a day of the month.
	 */
	protected boolean mFixedLayout;

	protected int mFirstDayOfWeek;
	protected boolean mShowWeekOfYear;

	/**
	 * Count of week rows built, kept up to date row by row in createAndAddCellView. getCellHeight
	 * divides by it, so it must be non-zero before measuring.
	 */
	protected int mRowNumberOfCell;
	/**
	 * mCellViews and mCellInfos share the creation order, so index row * 7 + col holds the same
	 * cell in both. mCellRowViews and mNumberOfWeek hold one entry per row.
	 */
	final List<View> mCellViews;
	final List<ViewGroup> mCellRowViews;
	final List<String> mNumberOfWeek;
	final List<CellInfo> mCellInfos;
	final SparseArray<CellInfo> mCellInfoMapWithDate;

	protected final String[] mNameOfWeek;

	protected MonthlyWidgetResourceFactory.MonthlyWidgetResource mWidgetResource;

	@SuppressLint("UseSparseArrays")
	public CalendarWidgetAbstractView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLunarOffset = TimeUtils.getOffsetForLunar(context);

		mFixedLayout = false;
		
		// Compared against Calendar.DAY_OF_WEEK, so it uses Calendar's day numbering.
		mFirstDayOfWeek = PreferenceUtils.getFirstDayOfWeek(getContext());
		mShowWeekOfYear = false;

		mCellViews = new ArrayList<View>();
		mCellRowViews = new ArrayList<ViewGroup>();
		mNumberOfWeek = new ArrayList<String>();
		mCellInfos = new ArrayList<CellInfo>();
		mCellInfoMapWithDate = new SparseArray<CellInfo>();

		mNameOfWeek = getContext().getResources().getStringArray(R.array.short_name_of_week);
	}

	public CalendarWidgetAbstractView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CalendarWidgetAbstractView(Context context) {
		this(context, (AttributeSet) null);
	}

	/**
	 * Only this constructor sets mWidgetResource, which initView and onDraw dereference.
	 */
	public CalendarWidgetAbstractView(Context context,
			MonthlyWidgetResourceFactory.MonthlyWidgetResource widgetResource) {
		this(context);
		mWidgetResource = widgetResource;
	}

	
	/**
	 * Converts dp sizes to pixels for the current display; for example, the header is 52 dp tall.
	 */
	public void initView(long targetTimeInMillis) {
		mCurrent = targetTimeInMillis;
		mHeaderHeight = CommonUtils.convertDipToPixels(getContext(), 52);

		mCellBackground = mWidgetResource.getCellLineDrawableResource();
		mCellBottomLeftBackground = mWidgetResource.getCellLineBottomLeftDrawableResource();
		mCellBottomRightBackground = mWidgetResource.getCellLineBottomRightDrawableResource();
		// Adjacent cells and rows overlap by this many pixels, so a shared border line is drawn
		// once rather than twice.
		mCellBorderWidth = 1;

		mHolydayTextColor = 0xffef3a41;
		mSaturdayTextColor = mWidgetResource.getDefaultTextColor();
		mDefaultTextColor = mWidgetResource.getDefaultTextColor();

		mTodayLineColor = mWidgetResource.getTodayLineColor();
		mTodayLineWidth = CommonUtils.convertDipToPixels(getContext(), 2);
		
		mWeekTextSize = CommonUtils.convertDipToPixels(getContext(), 9.75f);
		mWeekTextColor = 0xff8d8d90;
		mWeekTextMarginLeft = CommonUtils.convertDipToPixels(getContext(), 4);
		mWeekTextMarginBottom = CommonUtils.convertDipToPixels(getContext(), 5);
		
		mLunaTextSize = CommonUtils.convertDipToPixels(getContext(), 9);
		mLunaTextColor = mWidgetResource.getDefaultTextColor();

		mTodayPaint = new Paint();
		mTodayPaint.setColor(mTodayLineColor);
		mTodayPaint.setStyle(Paint.Style.STROKE);
		mTodayPaint.setStrokeWidth(mTodayLineWidth);
		
		mWeekPaint = new Paint();
		mWeekPaint.setAntiAlias(true);
		mWeekPaint.setColor(mWeekTextColor);
		mWeekPaint.setTextSize(mWeekTextSize);
		// for main background paint
		mCornerRadius = CommonUtils.convertDipToPixels(getContext(), 10);
		mTopRoundedCorners = new float[] {mCornerRadius,mCornerRadius,mCornerRadius,mCornerRadius,0,0,0,0};
		mBottomRoundedCorners = new float[] {0,0,0,0,mCornerRadius,mCornerRadius,mCornerRadius,mCornerRadius};
		mAllRoundedCorners = new float[] {mCornerRadius,mCornerRadius,mCornerRadius,mCornerRadius,mCornerRadius,mCornerRadius,mCornerRadius,mCornerRadius};
		
		mTilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		mTransparentPaint = new Paint();
		
		mIsCreatedView = true;
	}

	List<View> getCell() {
		return mCellViews;
	}

	/**
	 * An int overload, separate from View.setAlpha(float). It leaves the view's own alpha alone
	 * and does not invalidate, so the value shows on the next onDraw.
	 */
	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		onLayoutCell(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);

		final int cellHeight = getCellHeight();

		List<ViewGroup> rows = getRowViews();
		for (int i = 0; i < rows.size(); i++) {
			View child = rows.get(i);
			int left = 0;
			// Rows overlap by mCellBorderWidth. With cellHeight 100, header 156 and border 1, row
			// 2 gets top 200 - 2 + 156 = 354 and bottom 454.
			int top = i * cellHeight - mCellBorderWidth * i + mHeaderHeight;
			int right = getMeasuredWidth();
			int bottom;

			// The last row runs to the measured height minus one, which absorbs the rounding left
			// over by getCellHeight's integer division.
			if (i < mRowNumberOfCell - 1) {
				bottom = (i + 1) * cellHeight - mCellBorderWidth * i + mHeaderHeight;
			} else {
				bottom = getMeasuredHeight() - 1;
			}

			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
			        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Uses the same row geometry as onMeasure; the two must be changed together, or rows get laid
	 * out at sizes other than those they were measured at.
	 */
	void onLayoutCell(boolean changed, int l, int t, int r, int b) {
		final int cellHeight = getCellHeight();

		List<ViewGroup> rows = getRowViews();
		for (int i = 0; i < rows.size(); i++) {
			View child = rows.get(i);
			int left = 0;
			int top = i * cellHeight - mCellBorderWidth * i + mHeaderHeight;
			int right = getMeasuredWidth();
			int bottom;

			if (i < mRowNumberOfCell - 1) {
				bottom = (i + 1) * cellHeight - mCellBorderWidth * i + mHeaderHeight;
			} else {
				bottom = getMeasuredHeight() - 1;
			}

			child.layout(left, top, right, bottom);
		}

	}

	public void setFirstDayOfWeek(int firstDayOfWeek) {
		mFirstDayOfWeek = firstDayOfWeek;
	}

	public void setShowWeekOfYear(boolean show) {
		mShowWeekOfYear = show;
	}

	public void setDate(long date) {
		mCurrent = date;
	}

	public long getDate() {
		return mCurrent;
	}

	public int getCellWidth() {
		// Widens each cell so that seven cells overlapping by the border fill the width. With
		// width 701 and border 1: (701 + 6) / 7 = 101, giving columns at 0, 100, ..., 600, and the
		// last column is stretched to 701.
		return (mViewWidth + mCellBorderWidth * 6) / 7;
	}

	public int getLeftCellFromColIndex(int colIndex) {
		return getCellWidth() * colIndex - mCellBorderWidth * colIndex;
	}

	public int getCellHeight() {
		// Example: view height 556, header 156, five rows, border 1 gives (556 - 156 + 4) / 5 =
		// 80, with the integer remainder dropped.
		return (mViewHeight - mHeaderHeight + mCellBorderWidth * (mRowNumberOfCell - 1)) / mRowNumberOfCell;
	}

	public long getFirstDayOfMonth() {
		return getFirstDayOfMonth(mCurrent);
	}

	/**
	 * Returns the first day shown in the grid, which is the start of the week that holds the 1st,
	 * using the default time zone.
	 */
	public long getFirstDayOfMonth(long date) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// set time 00:00
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);

		// Days to step back from the 1st. If the 1st is DAY_OF_WEEK 4 and the week starts at 1,
		// the result is -3. If the 1st is 1 and the week starts at 2, the result is 1, which
		// becomes 1 - 7 = -6. When the two are equal, it is 0 and the grid starts on the 1st.
		int preDayLength = -cal.get(Calendar.DAY_OF_WEEK) + mFirstDayOfWeek;

		if (preDayLength > 0) {
			preDayLength = preDayLength - 7;
		}

		cal.add(Calendar.DAY_OF_MONTH, preDayLength);
		return cal.getTimeInMillis();
	}

	public long getLastDayOfMonthByFirstDay(long firstDate) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(firstDate);
		cal.add(Calendar.DAY_OF_MONTH, mRowNumberOfCell * 7);
		// A MILLISECOND of -1 is rolled back into the previous second by the lenient calendar. The
		// result lands just before the same time of day, rows * 7 days after firstDate.
		cal.set(Calendar.MILLISECOND, -1);
		return cal.getTimeInMillis();
	}

	public int getCellCount() {
		return mRowNumberOfCell * 7;
	}

	/**
	 * Appends to the cell lists rather than replacing them, so call clear() first when rebuilding.
	 */
	protected void createAndAddCellView() {
		Calendar cal = new GregorianCalendar();

		cal.setTimeInMillis(mCurrent);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// The month of mCurrent, used both to flag cells that belong to other months and to decide
		// when to stop adding rows.
		int oldMonth = cal.get(Calendar.MONTH);

		cal.setTimeInMillis(getFirstDayOfMonth(mCurrent));

		// Today is read in the app's configured time zone, while cal uses the default one; only
		// their year, month and day fields are compared.
		Calendar today = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getContext())));

		int row = 0;
		do {
			int numberOfWeek = cal.get(Calendar.WEEK_OF_YEAR);
			// The plural form is chosen by the week number, which is also the value formatted into
			// the label; the week comes from the row's first day.
			mNumberOfWeek.add(String.format(getContext().getResources().getQuantityString(R.plurals.NweekShort,
			        numberOfWeek), numberOfWeek));
			for (int i = 0; i < 7; ++i) {
				View view = createCellView(cal, row, i, cal.get(Calendar.MONTH) != oldMonth, mLunarOffset);
				
				view.setFocusable(true);
				view.setClickable(true);
				
				// The tag holds the cell's start instant in milliseconds for later lookup.
				view.setTag(Long.valueOf(cal.getTimeInMillis()));
				view.setDrawingCacheEnabled(true);
				
				mCellViews.add(view);
				addCellView(view, row, i);

				CellInfo cellInfo = new CellInfo(view, row, i);
				mCellInfos.add(cellInfo);
				mCellInfoMapWithDate.put(getDateKey(cal), cellInfo);

				if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				        && cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)
				        && cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
					mTodayCell = cellInfo;
				}
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}

			row++;
			mRowNumberOfCell = row;
		} while ((mFixedLayout && row < 6) || oldMonth == cal.get(Calendar.MONTH));
	}

	abstract protected View createCellView(Calendar cal, int row, int column, boolean otherMonth, float lunarOffset);

	/**
	 * A new row container is appended whenever row is not yet present. Rows are added in ascending
	 * order, so each container's index matches its row.
	 */
	protected void addCellView(View cell, int row, int col) {
		ViewGroup parent = null;
		if (mCellRowViews.size() > row) {
			parent = mCellRowViews.get(row);
		} else {
			parent = new RowWraper(getContext(), row);
			mCellRowViews.add(parent);
			addView(parent);
		}

		parent.addView(cell);
	}

	protected List<ViewGroup> getRowViews() {
		return mCellRowViews;
	}

	public void clear() {
		mCellInfoMapWithDate.clear();
		mCellInfos.clear();
		mCellViews.clear();
		mCellRowViews.clear();
	}

	public int getDateKey(Calendar cal) {
		// Packs the date into one int as year * 10000 + (zero-based month + 1) * 100 + day; month
		// index 0 and day 5 of year Y give Y * 10000 + 105.
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	OnDateSelectListener mOnDateSelectListener;

	/**
	 * This overload takes a different parameter type from View.setOnClickListener and only stores
	 * the listener.
	 */
	public void setOnClickListener(OnDateSelectListener lis) {
		mOnDateSelectListener = lis;
	}

	public static interface OnDateSelectListener {
		void onDateSelect(int year, int month, int day);
	}

	public CellInfo findCellByDate(int year, int month, int day) {
		// month is zero-based, as in Calendar.MONTH. The call returns null when the date is not in
		// the grid.
		int key = year * 10000 + (month + 1) * 100 + day;
		return mCellInfoMapWithDate.get(key);
	}

	public CellInfo findCellByDate(long time) {
		// Builds the key in the default time zone, matching the calendar used by
		// createAndAddCellView.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		int key = getDateKey(cal);

		return mCellInfoMapWithDate.get(key);
	}

	/**
	 * position is row * 7 + col. An out-of-range position makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	public CellInfo findCellByPosition(int position) {
		CellInfo cell = mCellInfos.get(position);
		return cell;
	}

	/**
	 * One container per week row. It keeps its row index so that it can pick the corner
	 * backgrounds and find today's cell.
	 */
	class RowWraper extends ViewGroup {
		int mRow;

		public RowWraper(Context context, int row) {
			super(context);
			mRow = row;
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int rowWidth = getMeasuredWidth();
			int rowHeight = getMeasuredHeight();

			int width = getCellWidth();

			for (int i = 0; i < getChildCount(); ++i) {
				View child = getChildAt(i);
				int col = i;
				
				// In the bottom row, the first and last columns get the dedicated corner
				// backgrounds. Backgrounds are reassigned on every layout pass, so they follow
				// mRowNumberOfCell.
				if(mRow == mRowNumberOfCell - 1) {
					if(col == 0){
						child.setBackgroundResource(mCellBottomLeftBackground);
					} else if(col == 6) {
						child.setBackgroundResource(mCellBottomRightBackground);
					} else {
						child.setBackgroundResource(mCellBackground);
					}
				} else {
					child.setBackgroundResource(mCellBackground);
				}
				
				// Same overlap rule as getLeftCellFromColIndex; the last column ends at the row
				// width instead, absorbing any rounding remainder.
				int left = col * width - mCellBorderWidth * col;
				int right;

				if (col < COLUMN_NUMBER_OF_CELL - 1) {
					right = left + width;
				} else {
					right = rowWidth;
				}
				child.layout(left, 0, right, rowHeight);
			}
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// Children are drawn first, so the today outline lands on top of the cell contents.
			super.dispatchDraw(canvas);
			drawCellWrap(canvas, mRow);
		}

		// draws the today outline when today's cell lies in this row
		protected void drawCellWrap(Canvas canvas, int row) {
			canvas.save();
			int top = 0;
			int bottom = getCellHeight();

			if (mTodayCell != null && mTodayCell.row == row) {
				// The stroke is centered on the rectangle edge, so insetting by half its width
				// keeps it inside the cell; a 2-pixel line is inset by 1.
				int halfLineWidth = mTodayLineWidth / 2;

				int width = getCellWidth();
				int col = mTodayCell.col;

				int left = col * width - mCellBorderWidth * col;
				int right;

				if (col < COLUMN_NUMBER_OF_CELL - 1) {
					right = left + width;
				} else {
					right = getMeasuredWidth();
				}
				left += halfLineWidth;
				top += halfLineWidth;
				right -= halfLineWidth;
				bottom -= halfLineWidth;

				canvas.drawRect(left, top, right, bottom, mTodayPaint);
			}
			canvas.restore();
		}
	}
	
	/**
	 * Links a cell view to its grid position for lookup by date or by index.
	 */
	public class CellInfo {
		public int row;
		public int col;
		public View view;
		
		public CellInfo(View cellView,int row, int col) {
			this.row = row;
			this.col = col;
			this.view = cellView;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		
		int topBackgroundResource = mWidgetResource.getHeaderResourceId(getContext());
		int contentBackgroundColor = mWidgetResource.getContentBgColor();
		
		// A positive header resource id draws a tiled header with rounded top corners above a
		// content area with rounded bottom corners. Otherwise one rectangle, rounded on all
		// corners, fills the canvas.
		if(topBackgroundResource > 0) {
			Rect topRect = new Rect(0, 0, width, mHeaderHeight);
			RectF rectF = new RectF(topRect);
			// The cast requires the header resource to be a bitmap drawable.
			BitmapDrawable topDrawable = (BitmapDrawable) getResources().getDrawable(topBackgroundResource);
	
	        Bitmap tileBitmap = topDrawable.getBitmap();
	        // REPEAT in both directions tiles the bitmap across the whole header path.
	        BitmapShader shader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        mTilePaint.setShader(shader);
	        mTilePaint.setAntiAlias(true);
	        mTilePaint.setAlpha(mAlpha);
			Path path = new Path();
			path.addRoundRect(rectF, mTopRoundedCorners, Path.Direction.CW);
			canvas.drawPath(path, mTilePaint);
			
			Paint backgroundPaint = new Paint();
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setColor(contentBackgroundColor);			
			backgroundPaint.setAlpha(mAlpha);
			Rect bottomRect = new Rect(0, mHeaderHeight, width, canvas.getHeight());
			RectF bottomRectF = new RectF(bottomRect);
			Path path1 = new Path();
			path1.addRoundRect(bottomRectF, mBottomRoundedCorners, Path.Direction.CW);
			canvas.drawPath(path1, backgroundPaint);
		} else {
			Paint backgroundPaint = new Paint();
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setColor(contentBackgroundColor);			
			backgroundPaint.setAlpha(mAlpha);
			Rect bottomRect = new Rect(0, 0, width, height);
			RectF bottomRectF = new RectF(bottomRect);
			Path path1 = new Path();
			path1.addRoundRect(bottomRectF, mAllRoundedCorners, Path.Direction.CW);
			canvas.drawPath(path1, backgroundPaint);
		}

	}
}
