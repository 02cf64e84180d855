/*
 * Shows a month-grid date picker inside a ViewPager of 100000 pages, where the middle page is the
 * current month and every other page is an offset in months from it. Each page is a RelativeLayout
 * of CellView day cells built by getSimpleMonthView. A tapped cell goes through selectDate, which
 * copies its date into the public year/month/date fields. One ViewContext is shared by every cell
 * and holds the lunar-visible and today-selected flags. The constructor needs a root view holding
 * every referenced id, and it calls init before any page exists.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class DatePickerView implements ViewPager.OnPageChangeListener, OnClickListener {

	public static final String TAG = "DatePickerView";

	private Context mContext;
	private View mView;
	/**
	 * The selected date is read from these fields; month is Calendar's 0-based month and -1 means
	 * unset. selectDate overwrites them each time a cell becomes selected.
	 */
	public int year = -1;
	public int month = -1;
	public int date = -1;
	private int mCellWidth;
	private int mCellHeight;
	/**
	 * Null until a page containing the selected date has been built. A rebuilt page replaces it
	 * with a new cell instance.
	 */
	private CellView mSelectedCellView;
	/**
	 * Every CellView holds this same instance, so flipping a flag here affects all cells the next
	 * time they draw.
	 */
	private ViewContext mViewContext = new ViewContext();
	private Calendar mTodayCal;
	private Calendar mDefaultCal;
	private String[] mNameOfWeek;
	private TextView mMonthTitle;
	private TextView mYearTitle;
	private View mLeapMonthLegend;
	private CalendarPageAdapter mPageAdapter;
	private ViewPager mCalendarPager;
	private ImageButton mTodayBtn;
	private ImageButton mPrevBtn;
	private ImageButton mNextBtn;
	private ImageButton mLunarBtn;
	
	/**
	 * Together with PAGE_INDEX_BASE (50000), this lets the pager reach about 4166 years before or
	 * after the current month.
	 */
	private static final int MAX_MONTHS = 100000;
	
	/**
	 * Cell ids start at 1, not 0, because RelativeLayout treats an anchor id of 0 as no anchor,
	 * which would break the RIGHT_OF/BELOW rules.
	 */
	private static final int ANCHOR_BASE_ID = 1;
	/**
	 * Tags today's cell so the today button can find it with findViewWithTag, without knowing
	 * which page holds it.
	 */
	private static final String TODAY_CELL_VIEW_TAG = "today_cell_view_tag";

	/**
	 * Stores the requested date and lunar flag, wires the four buttons to this listener, then runs
	 * init.
	 */
	public DatePickerView(Context context, View rootView, int year, int month, int date, boolean isLunarVisible) {
		mContext = context;
		mView = rootView;
		this.year = year;
		this.date = date;
		this.month = month;
		mViewContext.isLunarVisible = isLunarVisible;
		mLunarBtn = (ImageButton)mView.findViewById(R.id.show_lunar);
		mMonthTitle = (TextView)mView.findViewById(R.id.month_title);
		mYearTitle = (TextView)mView.findViewById(R.id.year_title);
		mTodayBtn = (ImageButton)mView.findViewById(R.id.today_btn);
		mPrevBtn = (ImageButton)mView.findViewById(R.id.view_btn_arr_prev);
		mNextBtn = (ImageButton)mView.findViewById(R.id.view_btn_arr_next);
		mLeapMonthLegend = mView.findViewById(R.id.leap_month_legend);
		
		mLunarBtn.setOnClickListener(this);
		mTodayBtn.setOnClickListener(this);
		mPrevBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		
		init();
	}

	public void init() {
		Context context = mContext;
		mTodayCal = new GregorianCalendar();
		mDefaultCal  = new GregorianCalendar();
		// The default is overridden only when all three parts are set; otherwise it stays at
		// today.
		if (year != -1 && month != -1 && date != -1) {
			mDefaultCal.set(Calendar.YEAR, year);
			mDefaultCal.set(Calendar.MONTH, month);
			mDefaultCal.set(Calendar.DATE, date);
		}
		
		// lunar 지원 부분 View 설정
		// offset이 0보다 크거나 같을 때 이면 unsupported가 아니어서 노출 
		mLunarBtn.setVisibility(TimeUtils.getOffsetForLunar(context) >= 0 ? View.VISIBLE : View.GONE);
		
		mCalendarPager = (ViewPager)mView.findViewById(R.id.calendar_view_pager);
		mCalendarPager.setOnPageChangeListener(this);
		mPageAdapter = new CalendarPageAdapter();
		mCalendarPager.setAdapter(mPageAdapter);
		// Month distance from today to the default date. For example, with today at month index 2
		// of year Y and a default at month index 10 of year Y-1: (-1*12)+(10-2) = -4, so the pager
		// opens on page 49996.
		int base2 = ((mDefaultCal.get(Calendar.YEAR)-mTodayCal.get(Calendar.YEAR)) * 12) + (mDefaultCal.get(Calendar.MONTH)-mTodayCal.get(Calendar.MONTH));
		// The adapter must be set before this call so the page index is valid; false jumps without
		// scrolling.
		mCalendarPager.setCurrentItem(base2 + CalendarPageAdapter.PAGE_INDEX_BASE, false);
		
		// Each cell is 32dp plus the picker margin wide and 45dp tall; getSimpleMonthView uses
		// these for every cell.
		mCellWidth = CommonUtils.convertDipToPixels(context, 32f);
		mCellWidth += (int)context.getResources().getDimension(R.dimen.time_picker_margin);
		mCellHeight = CommonUtils.convertDipToPixels(context, 45f);

		LinearLayout header = (LinearLayout)mView.findViewById(R.id.header_view);
		int fisrtDayOfWeek = PreferenceUtils.getFirstDayOfWeek(context); 
		String[] nameOfWeek = context.getResources().getStringArray(R.array.short_name_of_week);
		int len = nameOfWeek.length;
		for (int i=0;i<len;i++) {
			// Rotates the name array so column 0 is the configured first day. With Monday (2)
			// first, column 0 gives (0+2-1)%7 = 1 and column 6 gives 0. Index 0 is the Sunday
			// position, drawn in the holiday colour.
			int index = (i + fisrtDayOfWeek - Calendar.SUNDAY) % 7;
			TextView t = (TextView)header.getChildAt(i);
			t.setText(nameOfWeek[index]);
			t.setTextColor(index + 1 == Calendar.SUNDAY ? CellView.VALID_HOLIDAY_FOREGROUND : CellView.VALID_WEEKDAY_FOREGROUND);
		}
	}

	public void attachToRoot(ViewGroup rootView) {
		 rootView.addView(mView);
	}

	/**
	 * Builds one month page and reapplies the selection to it. The selected date comes from the
	 * today flag first, then the selected cell, then mDefaultCal.
	 */
	private Page getSimpleMonthView(int viewYear, int viewMonth) {
		
		int selectedYear = -1;
		int selectedMonth = -1;
		int selectedDate = -1;
		if (mSelectedCellView == null) {
			// 기본적으로 지정된 날짜를 사용 
			// 설정된 날짜가 없다면 오늘 날짜를 선택 
			selectedYear = mDefaultCal.get(Calendar.YEAR);
			selectedMonth = mDefaultCal.get(Calendar.MONTH);
			selectedDate = mDefaultCal.get(Calendar.DATE);
		} else {
			CellInfo cellInfo = mSelectedCellView.mCellInfo;
			selectedYear = cellInfo.year;
			selectedMonth = cellInfo.month;
			selectedDate = cellInfo.date;
		}
		int todayYear = mTodayCal.get(Calendar.YEAR);
		int todayMonth = mTodayCal.get(Calendar.MONTH);
		int todayDate = mTodayCal.get(Calendar.DATE);

		if (mViewContext.isTodaySelected) {
			selectedYear = todayYear;
			selectedMonth = todayMonth;
			selectedDate = todayDate;
		}
		
		// The column count comes from the week-name array; the BELOW rule below assumes it is 7.
		mNameOfWeek = mContext.getResources().getStringArray(R.array.short_name_of_week);
		final int numOfCols = mNameOfWeek.length;
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.YEAR, viewYear);
		cal.set(Calendar.MONTH, viewMonth);
		cal.set(Calendar.DATE, 1);
		// Moves back from the 1st to the configured first weekday, never forward. With Monday (2)
		// first and the 1st on Sunday (1), dummy is 1, becomes -6, and the grid starts six days
		// earlier. With the 1st on Wednesday (4), dummy is -2.
		int dummy = PreferenceUtils.getFirstDayOfWeek(mContext)-cal.get(Calendar.DAY_OF_WEEK);
		if (dummy > 0) { dummy -= 7; }
		cal.add(Calendar.DATE, dummy);
		
		Page container = new Page(mContext);
		container.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);
		int count = 0;
		int numOfWeeksInMonth = 0;
		// Must run before any cell draws, because the static text sizes, radius and baseline stay
		// zero until it does.
		CellView.injectContext(mContext); // CellView로딩과 동시에 첫번째 인자로 context를 받아 초기화를 진행한다. 최초 한번만 동작한다.
		boolean hasLeapMonth = false;
		// Emits one seven-day row per pass. The grid starts at most six days before the 1st, so
		// after the first row cal is always inside the viewed month and the loop cannot stop
		// early.
		for(;;) {
			for (int i=0;i<numOfCols;i++) {
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int date = cal.get(Calendar.DATE);
				RelativeLayout.LayoutParams cellParams = new RelativeLayout.LayoutParams(mCellWidth, mCellHeight);
				cellParams.setMargins(0, 0, 0, 0);
				// Ids run 1, 2, 3 across rows. A cell sits right of the previous id, and from the
				// second row on it also sits below the id seven back, the same column one row up.
				int id = count + ANCHOR_BASE_ID;
				if (i > 0) { cellParams.addRule(RelativeLayout.RIGHT_OF, id-1); }
				if (numOfWeeksInMonth > 0) { cellParams.addRule(RelativeLayout.BELOW, id-7); }
				// Only Sunday gets the holiday type. validDate marks cells whose month equals the
				// viewed month.
				CellInfo cellInfo = new CellInfo(year, month, date, cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY ? CellInfo.DATE_TYPE_HOLIDAY : CellInfo.DATE_TYPE_NORMAL, cal.get(Calendar.MONTH) == viewMonth);
				CellView cellView = new CellView(mContext, cellInfo, mViewContext);
				cellView.setOnClickListener(mCellOnClickListener);
				cellView.setId(id);
				if (!cellInfo.validDate) {
					// INVISIBLE keeps the cell's space, so the grid stays aligned, but hides it.
					cellView.setVisibility(View.INVISIBLE);
				}
				cellView.setLayoutParams(cellParams);
				container.addView(cellView);

				// 해당 Container(현재 Page)에 음력 평달/윤달 여부 체크
				if (!hasLeapMonth && cellView.mLunarDate != null && cellView.mLunarDate[3] != 0) {
					hasLeapMonth = true;
				}

				// Only a valid in-month cell of the selected month can be selected, so padding
				// days from neighbouring months never take the selection.
				if (viewYear == selectedYear && viewMonth == selectedMonth && date == selectedDate && cellInfo.validDate) {
					mSelectedCellView = cellView;
					selectDate(mSelectedCellView);
				}
				// Tags the in-month cell matching the calendar date held in mTodayCal.
				if (year == todayYear && month == todayMonth && date == todayDate && cellInfo.validDate) {
					cellView.setTag(TODAY_CELL_VIEW_TAG);
				}
				cal.add(Calendar.DATE, 1);
				count += 1;
			}
			numOfWeeksInMonth += 1;
			// Stops after the row in which cal left the viewed month, either to a later month or
			// into another year (the December to January case).
			if (cal.get(Calendar.MONTH) > viewMonth || viewYear != cal.get(Calendar.YEAR)) {
				break;
			}
		}
		container.hasLeapMonth = hasLeapMonth;
		return container;
	}
	
	/**
	 * Moves the selection: clears the today flag so rebuilt pages keep the tapped date, clears and
	 * redraws the old cell, selects the new one and plays its pop animation.
	 */
	private OnClickListener mCellOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mViewContext.isTodaySelected = false; // 유저가 다른 날짜를 클릭하면 Today 버튼을 통해 셀렉션된 것이 해제되어야 함
			CellView v = (CellView)view;
			mSelectedCellView.setSelected(false);
			mSelectedCellView.invalidate();
			mSelectedCellView = v;
			selectDate(v);
			v.startAnimation();
		}

	};

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// The page offset from PAGE_INDEX_BASE is applied to a copy of today, so mTodayCal is left
		// unchanged. For example, position 50003 shows the month three after today; the month
		// title is shown 1-based.
		int diff = position - CalendarPageAdapter.PAGE_INDEX_BASE;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(mTodayCal.getTimeInMillis());
		gc.add(Calendar.MONTH, diff);
		int y = gc.get(Calendar.YEAR);
		int m = gc.get(Calendar.MONTH);
		CommonUtils.setText(mYearTitle, String.valueOf(y));
		CommonUtils.setText(mMonthTitle, String.valueOf(m+1));
		Page page = mPageAdapter.getPage(position);
		// The page can be null if it was never built or its weak reference was cleared, and then
		// the legend hides.
		mLeapMonthLegend.setVisibility(mViewContext.isLunarVisible && page != null && page.hasLeapMonth ? View.VISIBLE : View.GONE);
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onClick(View view) {
		// Toggles lunar text and refreshes the legend for the current page. notifyDataSetChanged
		// rebuilds every page, because getItemPosition returns POSITION_NONE, so all cells redraw
		// with the new flag.
		if (view.getId() == R.id.show_lunar) {
			// lunar text visibility toggle
			mViewContext.isLunarVisible = !mViewContext.isLunarVisible;
			Page page = mPageAdapter.getPage(mCalendarPager.getCurrentItem());
			mLeapMonthLegend.setVisibility(!mViewContext.isLunarVisible || page == null || !page.hasLeapMonth ? View.GONE : View.VISIBLE);
			mPageAdapter.notifyDataSetChanged();
		} else if (view.getId() == R.id.today_btn) {
			// The flag is set before the jump so any page built afterwards selects today in
			// getSimpleMonthView. If today's page is not yet attached, the tag lookup returns null
			// and that rebuild does the selecting.
			mViewContext.isTodaySelected = true;
			if (mSelectedCellView != null) { mSelectedCellView.setSelected(false); }
			mCalendarPager.setCurrentItem(CalendarPageAdapter.PAGE_INDEX_BASE, false);
			// make today cell view selected
			CellView todayCellView = (CellView)mCalendarPager.findViewWithTag(TODAY_CELL_VIEW_TAG);
			if (todayCellView != null) {
				mSelectedCellView = todayCellView;
				selectDate(mSelectedCellView);
			}
		} else if(view.getId() == R.id.view_btn_arr_prev) {
			// Steps one month with a scroll; ViewPager clamps indexes outside 0 to MAX_MONTHS-1.
			int cur = mCalendarPager.getCurrentItem();
			mCalendarPager.setCurrentItem(cur-1, true);
		} else if(view.getId() == R.id.view_btn_arr_next) {
			int cur = mCalendarPager.getCurrentItem();
			mCalendarPager.setCurrentItem(cur+1, true);
		}
	}

	/**
	 * Marks the cell selected and publishes its date through the public fields; it does not clear
	 * the previously selected cell.
	 */
	private void selectDate(CellView cellView) {
		cellView.setSelected(true);
		CellInfo cellInfo = cellView.mCellInfo;
		this.year = cellInfo.year;
		this.month = cellInfo.month;
		this.date = cellInfo.date;
	}
	
	public class CalendarPageAdapter extends PagerAdapter {

		/**
		 * 50000 is the page for the current month; page positions map to month offsets relative to
		 * it.
		 */
		public static final int PAGE_INDEX_BASE = MAX_MONTHS / 2;
		/**
		 * Weak references let pages be collected, so getPage may return null; destroyItem removes
		 * each entry.
		 */
		private SparseArray<WeakReference<Page>> mPages = new SparseArray<WeakReference<Page>>();

		@Override
		public int getCount() {
			return MAX_MONTHS;
		}

			@Override
		public Object instantiateItem(ViewGroup container, int position) {
			DebugUtils.d(TAG, "instantiateItem: position = " +position);
			int diff = position - PAGE_INDEX_BASE;
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(mTodayCal.getTimeInMillis());
			gc.add(Calendar.MONTH, diff);
			int y = gc.get(Calendar.YEAR);
			int m = gc.get(Calendar.MONTH);
			Page page = getSimpleMonthView(y, m);
			container.addView(page);
			mPages.put(position, new WeakReference<Page>(page));
			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			return view == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which is
			// how the lunar toggle refreshes cells.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
			mPages.remove(position);
		}

		public Page getPage(int pagePosition) {
			WeakReference<Page> wr = mPages.get(pagePosition);
			return wr != null ? wr.get() : null;
		}
	}
	
	/**
	 * Holds the flags shared by the picker and every cell.
	 */
	private static class ViewContext {
		public boolean isLunarVisible = false;
		public boolean isTodaySelected = false; 
		
	}
	
	/**
	 * A month page; hasLeapMonth is set once all cells are added.
	 */
	private static class Page extends RelativeLayout {
		public boolean hasLeapMonth = false;
		
		public Page(Context context) {
			super(context);
		}
	}
	
	private static class CellInfo {
		
		/**
		 * These values are only compared for equality in onDraw.
		 */
		public static final int DATE_TYPE_HOLIDAY = 32;
		public static final int DATE_TYPE_NORMAL = 16;

		public final int year;
		public final int month;
		public final int date;
		public final int dateType;
		public final boolean validDate;
		
		public CellInfo(int y, int m, int d, int dateType, boolean validDate) {
			year = y;
			month = m;
			date = d;
			this.dateType = dateType;
			this.validDate = validDate;
		}
		
	}
	
	/**
	 * Draws one day: a selection circle that grows with an overshoot animation, the day number,
	 * and optionally lunar text with a leap-month marker. Paints and metrics are static, so all
	 * cells share them.
	 */
	private static class CellView extends View implements AnimatorUpdateListener {
		
		private static final Paint LUNAR_TEXT_PAINT = new Paint();
		private static final int VALID_HOLIDAY_FOREGROUND = 0xfff55353;
		private static final int INVALID_HOLIDAY_FOREGROUND = 0xfffbbaba;
		private static final int VALID_WEEKDAY_FOREGROUND = 0xff474747;
		private static final int INVALID_WEEKDAY_FOREGROUND = 0xffb5b5b5;
		private static final int DESELECTED_LUNAR_FOREGROUND = 0xffa3a3a3;
		private static final int SELECTED_LUNAR_FOREGROUND = 0xff5c95f3;
		private static final float LEAPMONTH_INDICATOR_HEIGHT_IN_DIP = 4.0f;
		
		private static final Paint TEXT_PAINT;
		private static final Paint CIRCLE_PAINT;
		
		/**
		 * These are set once by injectContext and stay zero until it runs.
		 */
		private static float BASELINE;
		private static int ORIGIN_Y_OFFSET;
		private static int BG_RADIUS;
		private static boolean isInjected = false;
		private static Bitmap LEAP_MONTH_LEGEND;
		static {
			LUNAR_TEXT_PAINT.setStyle(Style.FILL);
			LUNAR_TEXT_PAINT.setTextAlign(Align.CENTER);
			LUNAR_TEXT_PAINT.setAntiAlias(true);
			LUNAR_TEXT_PAINT.setAlpha(0xff);
			
			TEXT_PAINT = new Paint();
			TEXT_PAINT.setStyle(Style.FILL);
			TEXT_PAINT.setTextAlign(Align.CENTER);
			TEXT_PAINT.setAntiAlias(true);
			TEXT_PAINT.setAlpha(0xff);
			
			CIRCLE_PAINT = new Paint();
			CIRCLE_PAINT.setAntiAlias(true);
			CIRCLE_PAINT.setStyle(Style.FILL);
			CIRCLE_PAINT.setColor(SELECTED_LUNAR_FOREGROUND);
		}

        private ValueAnimator mValueAnimator;
        private float mAnimationFraction = 0f;
		private CellInfo mCellInfo;
		private ViewContext mViewContext;
		private int[] mLunarDate;

		public static void injectContext(Context context) {
			if (!isInjected) {
				LUNAR_TEXT_PAINT.setTextSize(CommonUtils.convertDipToPixels(context, 10f));
				TEXT_PAINT.setTextSize(CommonUtils.convertDipToPixels(context, 16.5f));
				ORIGIN_Y_OFFSET = CommonUtils.convertDipToPixels(context, LEAPMONTH_INDICATOR_HEIGHT_IN_DIP);
				BG_RADIUS = CommonUtils.convertDipToPixels(context, 16f);
				// Places the baseline half a text height below BG_RADIUS. For example, a 16px
				// radius and a 20px text height give 26.
				BASELINE = BG_RADIUS + (TEXT_PAINT.descent() - TEXT_PAINT.ascent()) / 2;
				LEAP_MONTH_LEGEND = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.comm_img_date_intercal)).getBitmap();
				isInjected = true;
			}
		}
		
		public CellView(Context context, CellInfo cellInfo, ViewContext viewContext) {
			super(context);
			mViewContext = viewContext;
			mCellInfo = cellInfo;
			// Only the interpolated fraction is used. OvershootInterpolator pushes it above 1
			// briefly, so the circle grows past BG_RADIUS before settling.
			mValueAnimator = ValueAnimator.ofInt(0, 10);
			mValueAnimator.setDuration(200);
			mValueAnimator.setInterpolator(new OvershootInterpolator());
			mValueAnimator.addUpdateListener(this);
			
			// lunar date info 설정
			float offsetForLunar = TimeUtils.getOffsetForLunar(context);
			// Lunar data is computed only where supported; the month is passed 1-based, after the
			// date and before the year.
			if (offsetForLunar >= 0) {
				// 음력 지원하는 국가일 때에만 set
				mLunarDate = LunarUtils.convertSolar2Lunar(
						cellInfo.date, cellInfo.month+1, cellInfo.year, offsetForLunar);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			Context context = getContext();
			CellInfo cellInfo = mCellInfo;
			int width = getWidth();
			int height = getHeight();

			int foreground = 0xffffffff;
			// A selected cell gets the circle and white text. A fraction of 0, which is the state
			// before any animation update, draws the full radius.
			if (isSelected()) {
				if (mAnimationFraction > 0) {
					canvas.drawCircle(width/2, ORIGIN_Y_OFFSET + BG_RADIUS, BG_RADIUS * mAnimationFraction, CIRCLE_PAINT);
				} else {
					canvas.drawCircle(width/2, ORIGIN_Y_OFFSET + BG_RADIUS, BG_RADIUS, CIRCLE_PAINT);
				}

			} else {
				if (cellInfo.dateType == CellInfo.DATE_TYPE_HOLIDAY) {
					foreground = cellInfo.validDate ? VALID_HOLIDAY_FOREGROUND : INVALID_HOLIDAY_FOREGROUND;
				} else {
					foreground = cellInfo.validDate ? VALID_WEEKDAY_FOREGROUND : INVALID_WEEKDAY_FOREGROUND;
				}
			}
			TEXT_PAINT.setColor(foreground);
			canvas.drawText(String.valueOf(cellInfo.date), width/2, BASELINE, TEXT_PAINT);

			int[] lunarDate = mLunarDate;
			// Lunar text is drawn only when enabled, the conversion ran, and element 2 is
			// positive. The text is element 1, a dot, then element 0.
			if (mViewContext.isLunarVisible && lunarDate != null && lunarDate[2] > 0) {	// 음력 날짜 존재	
				
				Paint paint = LUNAR_TEXT_PAINT;
				String text = lunarDate[1] + "." + lunarDate[0];
				float yOffset = (paint.descent() - paint.ascent()) / 2; // 음력 텍스트 및 leap month legend의 세로 기준 중간 좌표
				float x = width / 2.0f; // 음력 텍스트 및 leap month legend의 가로 기준 좌표
				// The text sits near the bottom edge; a selected cell pushes it 5dp lower instead
				// of 2dp.
				float y = height - yOffset; // 음력 텍스트 및 leap month legend의 세로 기준 좌표
				if (isSelected()) {
					y += CommonUtils.convertDipToPixels(context, 5f);
					paint.setColor(SELECTED_LUNAR_FOREGROUND);
				} else {
					y += CommonUtils.convertDipToPixels(context, 2f);
					paint.setColor(DESELECTED_LUNAR_FOREGROUND);
				}
				
				// draw lunar date text
				canvas.drawText(String.valueOf(text), x, y, paint);
				
				// draw leap month legend
				if (lunarDate[3] != 0) {
					// Draws the legend bitmap 6dp left of the text's left edge, with its top 2dp
					// above the text's vertical centre.
					canvas.drawBitmap(LEAP_MONTH_LEGEND, x - paint.measureText(text) / 2.0f - CommonUtils.convertDipToPixels(context, 6f), paint.ascent() / 2 + y + paint.descent() / 2 - CommonUtils.convertDipToPixels(context, 2f), null);
                }
			}
		}

		/**
		 * Restarts the circle from zero, gives a 10ms vibration, then starts the animator, whose
		 * updates drive onDraw.
		 */
		public void startAnimation() {
            mAnimationFraction = 0f;
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(10);
            mValueAnimator.start();
		}
		
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator) {
			// Each frame stores the fraction and redraws, so the circle radius follows the
			// animation.
			mAnimationFraction = valueAnimator.getAnimatedFraction();
	        invalidate();
		}

	}
}
