/*
 * Draws a month-grid calendar widget: per-day cells showing the date number, weekday label, lunar
 * date, weather icon and holiday colouring, plus one overlay view per grid row that paints event
 * bars and stickers. initView builds the cells and the row overlays. setEvent then appends event
 * models and runs createAndAddEventView, which splits each event into one bar per week row and
 * gives each bar the lowest free vertical slot using the shared mCellEventPositions map. Bars that
 * do not fit are counted into each covered cell's "+N" label. Cells must exist before events are
 * set, and setLayoutInfo supplies the pixel size used by doLayout, onMeasure and onLayout.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CalendarContract.Attendees;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherModel;

import org.apache.commons.lang.StringUtils;

public class MonthlyWidgetView extends CalendarWidgetAbstractView {

	private static final String TAG = "MonthlyWidgetView";

	/**
	 * Keyed by cell position (row * 7 + col); each SparseBooleanArray marks which vertical slot
	 * indexes in that cell already hold an event bar. getEventViewOffset fills it lazily and
	 * clearEventView empties it.
	 */
	protected SparseArray<SparseBooleanArray> mCellEventPositions;

	/**
	 * setEvent appends to this list rather than replacing it; only clearEventView empties it.
	 */
	protected List<AbstractEventModel> mEvents;
	/**
	 * One overlay per grid row, indexed by row number; createAndAddEventWrap creates
	 * mRowNumberOfCell of them.
	 */
	protected List<EventRowView> mEventRowViews;
	/**
	 * Pixel distance from a cell's top to its first event slot, which leaves room for the day
	 * number.
	 */
	protected int mEventOffsetTop;
	protected int mEventLayoutPaddingTop;
	/**
	 * Gap between stacked slots, kept in raw pixels; unlike the sizes set in initView, it is not
	 * converted from dp.
	 */
	protected int mEventLayoutMarginVertical = 1;
	protected int mEventLayoutHeight;
	protected int mEventBarWidth;
	protected int mEventBarHeight;
	protected int mEventTextSize;
	protected int mEventTextMarginLeft;
	protected int mEventTextColor;
	protected int mAlldayEventTextColor;
	protected int mLeftEventCountMarginTop;
	protected int mLeftEventCountTextSize;
	protected int mLeftEventCountTextColor;

	protected int mWeatherIconTopPadding;
	protected int mWeatherIconRightPadding;
	
	protected int mCellTextSize;
	protected int mCellPaddingTop;
	protected int mCellPadding;

	/**
	 * Parses sticker names out of event descriptions and supplies the sticker bitmaps drawn by
	 * EventRowView.
	 */
	private final StickerHelper mStickerHelper = StickerHelper.getInstance(getContext());
	private Bitmap mLeapMonthBitmap;
	
	public MonthlyWidgetView(Context context, MonthlyWidgetResourceFactory.MonthlyWidgetResource widgetResource){
		super(context, widgetResource);
		// Marker bitmap drawn beside the lunar text of a cell whose lunar month is a leap month.
		mLeapMonthBitmap = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.comm_img_date_intercal)).getBitmap();
	}

	/**
	 * 뷰의 기본정보를 설정한다.
	 */
	@Override
	public void initView(long targetTimeInMillis) {
		// After the base setup, every size below is converted from dp to pixels for the current
		// screen density.
		super.initView(targetTimeInMillis);

		// DEFAULT DATA
		mEvents = new ArrayList<AbstractEventModel>();
		// Fresh lists on each initView, so state from an earlier initView does not carry into
		// these collections.
		mEventRowViews = new ArrayList<EventRowView>();
		mCellEventPositions = new SparseArray<SparseBooleanArray>();

		mEventOffsetTop = CommonUtils.convertDipToPixels(getContext(), 18);
		mEventLayoutPaddingTop = CommonUtils.convertDipToPixels(getContext(), 5);
		mEventLayoutHeight = CommonUtils.convertDipToPixels(getContext(), 15);
		mEventBarWidth = CommonUtils.convertDipToPixels(getContext(), 2);
		mEventBarHeight = CommonUtils.convertDipToPixels(getContext(), 10);
		mEventTextSize = CommonUtils.convertDipToPixels(getContext(), 9.5f);
		mEventTextMarginLeft = CommonUtils.convertDipToPixels(getContext(), 3.5f);
		mEventTextColor = mWidgetResource.getEventTextColor();
		mAlldayEventTextColor = mWidgetResource.getAllDayEventTextColor();
		mLeftEventCountMarginTop = CommonUtils.convertDipToPixels(getContext(), 1);
		mLeftEventCountTextSize = CommonUtils.convertDipToPixels(getContext(), 10.5f);
		mLeftEventCountTextColor = mWidgetResource.getDefaultTextColor();
		mWeatherIconTopPadding = CommonUtils.convertDipToPixels(getContext(), 1.0f);
		mWeatherIconRightPadding = CommonUtils.convertDipToPixels(getContext(), 2.0f);

		mCellTextSize = CommonUtils.convertDipToPixels(getContext(), 10.5f);
		mCellPaddingTop = CommonUtils.convertDipToPixels(getContext(), 2);
		mCellPadding = CommonUtils.convertDipToPixels(getContext(), 4);

		// Cells are created first, then one event row overlay for each row of cells.
		createAndAddCellView();
		createAndAddEventWrap();
	}

	/**
	 * Returns the number of cells (rows * 7) needed to show the month holding timeMillis, starting from the
	 * configured first day of the week. For example, a 31-day month whose 1st is a Wednesday, with
	 * Sunday as the first day, needs 3 leading days plus 31 days, so 5 rows and 35 cells.
	 */
	public static int getCellNumbers(Context context, long timeMillis){
		Calendar standardCal = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(context)));
		
		standardCal.setTimeInMillis(timeMillis);
		long standardTimeMillis = standardCal.getTimeInMillis();
		Calendar tmpCal = new GregorianCalendar();
		tmpCal.setTimeInMillis(standardTimeMillis);
		tmpCal.set(Calendar.DAY_OF_MONTH, 1);
		// The target month; the row-counting loop below stops once the grid leaves it.
		int exceptMonth = tmpCal.get(Calendar.MONTH);
		
		
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(standardTimeMillis);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		
		// Days to step back from the 1st to reach the first day of the week, with the preference
		// compared as a Calendar day constant. For a Wednesday 1st (4) with Sunday first (1): -4 +
		// 1 = -3. For a Sunday 1st (1) with Monday first (2): -1 + 2 = 1, which is positive, so it
		// becomes 1 - 7 = -6, six days back to the Monday before.
		int preDayLength = -(calendar.get(Calendar.DAY_OF_WEEK)) + PreferenceUtils.getFirstDayOfWeek(context);
        if (preDayLength > 0) preDayLength = preDayLength - 7;
		
		calendar.add(Calendar.DATE,preDayLength);
	
		tmpCal.setTimeInMillis(calendar.getTimeInMillis());
		int row = 0;
		// Each pass advances seven days and counts one row; the check looks at the first day of
		// the next row. For the doc example, the grid starts at day -3, and after five passes the
		// date reaches the 2nd of the next month, so the loop stops at 5 rows.
		do{
			for (int col = 0; col < 7; col++) {
				tmpCal.add(Calendar.DATE, 1);
			}
			
			row++;
		}while(exceptMonth == tmpCal.get(Calendar.MONTH));
		return row * 7;
	}

	/**
	 * 보여지는 레이아웃의 사이즈로 measure와 layout을 수행한다.
	 */
	public void doLayout() {
		// Uses the size stored by setLayoutInfo, so that must be called first.
		measure(mViewWidth, mViewHeight);
		layout(0, 0, mViewWidth, mViewHeight);
	}

	@Override
	protected View createCellView(Calendar cal, int row, int col, boolean extraMonth, float wcNo) {
		String lunar = null;
		boolean mIsLeapMonth = false;
		// Only column 0 of odd rows (1, 3, 5) gets a lunar label, and only when wcNo is
		// non-negative. The text is element 1, a dot, then element 0 of the conversion result, and
		// a nonzero element 3 marks a leap month.
		if (wcNo >= 0 && col == 0 && row%2 == 1) {
			int[] lunarDate = LunarUtils.convertSolar2Lunar(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), wcNo);
			lunar = lunarDate[1] + "." + lunarDate[0];
			if(lunarDate[3] != 0){ //윤달
				mIsLeapMonth = true;
			}else{
				mIsLeapMonth = false;
			}
		}
		EventCellView view = new EventCellView(getContext(), cal, row, extraMonth, lunar, mIsLeapMonth);
		return view;
	}

	/**
	 * Cell에 Event 정보를 설정한다. 반드시 Cell정보가 모두 완료 된 이후에 설정해야한다.
	 * @param events EventModel List
	 */
	public void setEvent(List<AbstractEventModel> events) {
		// A null list is ignored. Otherwise the events are appended and the bar layout runs over
		// the whole of mEvents.
		if (events != null) {
			mEvents.addAll(events);
			createAndAddEventView();
		}
	}

	public void setLayoutInfo(int viewWidth, int viewHeight) {
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
	}

	// Month Layout의 사이즈를 넘어오는 body계산식을 이용해서 보이는 사이즈로 변경함
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int rowHeight = getCellHeight();
		List<EventRowView> children = mEventRowViews;
		for (int i = 0; i < children.size(); i++) {
			View child = children.get(i);
			int viewLeft = 0;
			// Each overlay starts rowHeight * i below the header and is lifted by
			// mEventLayoutPaddingTop, which EventRowView.onDraw adds back by translating down.
			// Rows other than the last are rowHeight + padding + header tall, and the last row
			// stretches to the view bottom. With rowHeight 60, padding 5 and header 20, row 1
			// spans 75 to 160.
			int viewTop = rowHeight * i - mEventLayoutPaddingTop + mHeaderHeight;
			int viewRight = mViewWidth;
			int viewBottom = (i < (mRowNumberOfCell - 1)) ? viewTop + rowHeight + mEventLayoutPaddingTop + mHeaderHeight : mViewHeight;

			child.measure(MeasureSpec.makeMeasureSpec(viewRight - viewLeft, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewBottom - viewTop, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int rowHeight = getCellHeight();
		List<EventRowView> children = mEventRowViews;
		for (int i = 0; i < children.size(); i++) {
			View child = children.get(i);
			int cl = 0;
			// These bounds repeat onMeasure's formula; both must change together or the measured
			// and laid-out sizes differ.
			int ct = rowHeight * i - mEventLayoutPaddingTop + mHeaderHeight;
			int cr = mViewWidth;
			int cb = (i < (mRowNumberOfCell - 1)) ? ct + rowHeight + mEventLayoutPaddingTop + mHeaderHeight : mViewHeight;
			child.layout(cl, ct, cr, cb);
		}
	}

	public void showEvent() {
		for (EventRowView eventRowView : mEventRowViews) {
			eventRowView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the slot map, the events, and each row overlay's bars and stickers.
	 */
	private void clearEventView() {
		mCellEventPositions.clear();
		mEvents.clear();
		for (EventRowView eventView : mEventRowViews) {
			eventView.clear();
		}
	}
	
	private int getMaxEventSize(){
		// Number of whole slots that fit below the offset. With cell height 80, offset 18, slot
		// height 15 and gap 1: (80 - 18) / 16 = 3.
		return (getCellHeight()-mEventOffsetTop) / (mEventLayoutHeight+mEventLayoutMarginVertical);		
	}
	
	private boolean isPossibleAppendLeftEventCount(){
		int cellHeight = getCellHeight();
		// True when the leftover height under the last slot can hold the "+N" text. With the
		// numbers above, the remainder is 62 % 16 = 14, so the check passes if text size + margin
		// is under 14.
		return ((cellHeight-mEventOffsetTop)%(mEventLayoutHeight+mEventLayoutMarginVertical)) > mLeftEventCountTextSize+mLeftEventCountMarginTop;
	}

	void createAndAddEventView() {
		// Millis of the month's first and last day, used to anchor events that run past either
		// edge when their own dates have no cell.
		long startDate = getFirstDayOfMonth(mCurrent);
		long endDate = getLastDayOfMonthByFirstDay(startDate);
		
		int maxEventSize = getMaxEventSize();
		// Without room for the "+N" line, one slot row is held back; the second pass below may
		// still hand that last slot to an overflow bar.
		if (isPossibleAppendLeftEventCount() == false) {
			maxEventSize--; // 남은 Event갯수를 표시할 영역이 부족하면 한 줄을 비워둔다.
		}
		
		// flagbars holds week segments that found no slot in the first pass; eventIdsOfCell lists,
		// per cell position, the ids of events whose segments overflowed there.
		List<EventBarModel> flagbars = new ArrayList<EventBarModel>(); // 표시하지 못한 Event bar
		SparseArray<List<Long>> eventIdsOfCell = new SparseArray<List<Long>>();
		
		
		for (AbstractEventModel event : mEvents) {
			Calendar startDateCalendar = event.getStartTimeWithTimezone(getContext());
			Calendar endDateCalendar = event.getEndTimeWithTimezone(getContext());
			// A timed event that crosses days loses 1 ms at the end, so one ending exactly at
			// midnight does not claim the next day's cell. For example, 22:00 to 00:00 ends on
			// 23:59:59.999 of the start day.
			if (event.allDay == false && (event.startDay  != event.endDay || startDateCalendar.get(Calendar.DAY_OF_MONTH) != endDateCalendar.get(Calendar.DAY_OF_MONTH))) { // 종일이 아니고 시작일과 종료일이 다를 때는 종료시간에서 1ms를 뺀다.
				endDateCalendar.setTimeInMillis(endDateCalendar.getTimeInMillis()-1);
			}	 
			
			String stickerName = null;
			if(event instanceof Event){
				Event nativeEvent = (Event) event;
				// The second element of the parse result of the description is taken as the
				// sticker name.
				stickerName = (String) mStickerHelper.parseTitleWithSticker(nativeEvent.description).second;
			}
			
			CellInfo firstCell = findCellByDate(startDateCalendar.get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH), startDateCalendar.get(Calendar.DAY_OF_MONTH));
			CellInfo lastCell = findCellByDate(endDateCalendar.get(Calendar.YEAR), endDateCalendar.get(Calendar.MONTH), endDateCalendar.get(Calendar.DAY_OF_MONTH));
			
			// An event that began before the month but is still running at its start is anchored
			// to the first-day cell; the next check does the same for the month's end.
			if (firstCell == null && event.startMillis <= startDate && event.endMillis >= startDate) {
				firstCell = findCellByDate(startDate);
			}
			if ((lastCell == null) && event.startMillis <= endDate && event.endMillis >= endDate) {
				lastCell = findCellByDate(endDate);
			}

			// If either end still has no cell, the event gets no bar, holiday colouring or
			// sticker.
			if (firstCell == null || lastCell == null) {
				continue;
			}
			
			// Splits the event into one segment per week row. The first row runs to column 6
			// ((i+1)*7-1), middle rows span columns 0 to 6, and the last row starts at column 0.
			// From (row 1, col 4) to (row 3, col 2) this gives 1:4-6, 2:0-6 and 3:0-2.
			for (int i=firstCell.row; i<=lastCell.row; i++) { // i 는 주에 해당
				EventBarModel ebm = new EventBarModel();
				ebm.event = event;

				if (firstCell.row == lastCell.row) {
					ebm.start = firstCell;
					ebm.end = lastCell;
				}
				else if (i == firstCell.row) {
					ebm.start = firstCell;
					ebm.end = findCellByPosition(((i + 1) * 7) - 1);
					
				}
				else if (i == lastCell.row) {
					ebm.start = findCellByPosition(i * 7);
					ebm.end = lastCell;
				}
				else {
					ebm.start = findCellByPosition(i * 7);
					ebm.end = findCellByPosition(((i + 1) * 7) - 1);
				}
				// A segment with no free slot is deferred, and its event id is recorded in every
				// cell it covers for the second pass.
				if (!appendEventView(maxEventSize, ebm)) {
					flagbars.add(ebm);
					for (int c = (ebm.start.row * 7 + ebm.start.col),d = (ebm.end.row * 7 + ebm.end.col); c <= d; c++) {
						List<Long> list = eventIdsOfCell.get(c);
						if(list == null){
							list = new ArrayList<Long>();
							eventIdsOfCell.put(c, list);
						}
						list.add(event.id);
					}					
				}
			}
			
			// A day-off holiday recolours the day number of every cell between its first and last
			// positions, counting linearly across rows.
			if (event instanceof HolidayEvent) {
				HolidayEvent holiday = (HolidayEvent)event;
				if (holiday.dayOff == 1) {
					int sPosition = firstCell.col + (firstCell.row * 7);
					int ePosition = lastCell.col + (lastCell.row * 7);
					for (int i= sPosition; i <= ePosition; i++) {
						EventCellView cellView = (EventCellView)findCellByPosition(i).view;
						cellView.setHoliday(true);
					}
				}
			}
			
			// The sticker goes to the first cell's column in the first row; putSticker keeps
			// whichever name reaches a column first.
			if (StringUtils.isEmpty(stickerName) == false ) {
				EventRowView wrapView = mEventRowViews.get(firstCell.row);
				wrapView.putSticker(firstCell.col, stickerName);
			}
		}
		
		// When no slot was held back, each deferred segment increments the "+N" count of every
		// cell it covers. Otherwise fillLastEventView tries to place it first, and the counts rise
		// only if that fails.
		for(EventBarModel flagbar : flagbars){
			if (maxEventSize == (getMaxEventSize()) || !fillLastEventView(getMaxEventSize(), flagbar, eventIdsOfCell)) {
				for (int c = (flagbar.start.row * 7 + flagbar.start.col),d = (flagbar.end.row * 7 + flagbar.end.col); c <= d; c++) {
					EventCellView cellView = (EventCellView) getCell().get(c);
					cellView.incLeftEventCount();
				}
			}			
		}
	}
	
	class EventBarModel{
		AbstractEventModel event;
		CellInfo start;
		CellInfo end;
	}

	/**
	 * Returns false when no slot below maxEventSize is free in every covered column. On success,
	 * getEventViewOffset has already marked the slot.
	 */
	private boolean appendEventView(int maxEventSize, EventBarModel ebm) {
		AbstractEventModel event = ebm.event;
		CellInfo firstCell = ebm.start;
		CellInfo lastCell = ebm.end;
		int offsetIndex = getEventViewOffset(firstCell, lastCell, maxEventSize);
		
		if (offsetIndex < maxEventSize) {
			EventBarInfo barInfo = generateEventBarInfo(event, firstCell, lastCell, offsetIndex);
			EventRowView wrapView = mEventRowViews.get(firstCell.row);
			wrapView.addEventBar(barInfo);
			return true;
		}
		
		return false;
	}
	
	private boolean fillLastEventView(int maxEventSize, EventBarModel ebm, SparseArray<List<Long>> eventIdsOfCell) {
		AbstractEventModel event = ebm.event;
		CellInfo firstCell = ebm.start;
		CellInfo lastCell = ebm.end;
		int offsetIndex = getLastEventViewOffset(event, firstCell, lastCell, maxEventSize, eventIdsOfCell);
		
		if (offsetIndex < maxEventSize) {
			EventBarInfo barInfo = generateEventBarInfo(event, firstCell, lastCell, offsetIndex);
			EventRowView wrapView = mEventRowViews.get(firstCell.row);
			wrapView.addEventBar(barInfo);
			return true;
		}
		else 
		return false;
	}

	/**
	 * Tries the slots below the held-back one first. If they are full, it looks at each covered
	 * cell: if any cell lists another deferred event, it returns maxEventSize, which means
	 * failure. Otherwise it grants the last slot without marking it in mCellEventPositions. For
	 * example, with max 3 and slots 0 and 1 full, a cell list of only this id yields slot 2, and a
	 * list of two ids yields failure.
	 */
	private int getLastEventViewOffset(AbstractEventModel event, CellInfo firstCell, CellInfo lastCell, int maxEventSize, SparseArray<List<Long>> eventIdsOfCell) {
		int index = getEventViewOffset(firstCell, lastCell, maxEventSize-1);
		if (index >= maxEventSize-1) {
			int rowColumnNumber = (firstCell.row * 7);
			for (int column=firstCell.col; column <= lastCell.col; column++) {
				int cell = rowColumnNumber + column;
				List<Long> eventIds = eventIdsOfCell.get(cell);
				if(eventIds != null && (eventIds.size() > 1 || (eventIds.size() == 1 && eventIds.get(0) != event.id))){ //1개이면서 자신이 아닐경우 혹은 1개 이상
					return maxEventSize;
				}
			}
			return maxEventSize-1;
		}
		return index;
	}


	private EventBarInfo generateEventBarInfo(AbstractEventModel event, CellInfo firstCell, CellInfo lastCell, int offsetIndex) {
		EventBarInfo barInfo = new EventBarInfo();
		int itemWidth = getCellWidth();
		boolean allday = true;
		// Only a timed event that stays in one column and starts and ends on the same day is drawn
		// as a thin side bar; everything else gets a filled bar.
		if ((event.allDay == false) && (firstCell.col == lastCell.col && event.startDay == event.endDay)) {
			allday = false;
		}
		
		// Left edge sits 1 px inside the cell. Columns before 6 end at the cell's right minus the
		// border, and column 6 runs to the view width minus the border.
		int cl = getLeftCellFromColIndex(firstCell.col) + 1;
		int cr = (lastCell.col < 6) ? getLeftCellFromColIndex(lastCell.col)  + itemWidth - mCellBorderWidth : mViewWidth - mCellBorderWidth;
		// Slot top is offset + index * (height + gap); for index 0 the gap term is 0 either way.
		// With offset 18, height 15 and gap 1, index 2 spans 50 to 65.
		int ct = mEventOffsetTop + (mEventLayoutHeight * offsetIndex) + ((offsetIndex > 0) ? mEventLayoutMarginVertical * offsetIndex : 0);
		int cb = ct + mEventLayoutHeight;

		barInfo.rect = new Rect(cl, ct, cr, cb);

		String title = event.title;
		// Null, empty or whitespace-only titles are replaced by the empty-title string resource.
		if ((title == null) || StringUtils.isEmpty(title.trim())) {
			title = getContext().getString(R.string.event_title_empty);
		}
		barInfo.text = title;
		barInfo.textColor = (allday) ? mAlldayEventTextColor : mEventTextColor; // 라벨
		barInfo.holiday = false;
		barInfo.allday = allday;
		barInfo.color = CommonUtils.convertCalendarColor(event.color);
		// Holiday bars skip the background in EventRowView. A day-off holiday's text takes the
		// event colour, and other holidays use the widget's holiday text colour.
		if (event instanceof HolidayEvent) {
			barInfo.holiday = true;
			HolidayEvent holiday = (HolidayEvent)event;
			if (holiday.dayOff == 1) {
				barInfo.textColor = CommonUtils.getHexColor(event.color);
			} else {
				barInfo.textColor = mWidgetResource.getHolidayTextColor();
			}
		}else if(event instanceof Event){
			barInfo.attendeeStatus = ((Event) event).selfAttendeeStatus;
		}
		return barInfo;
	}

	private void createAndAddEventWrap() {
		// Each overlay's row index is its position in mEventRowViews, which the bar and sticker
		// code relies on.
		for (int position = 0; position < mRowNumberOfCell; position++) {
			EventRowView wrapView = new EventRowView(getContext(), position);
			mEventRowViews.add(wrapView);
			addView(wrapView);
		}
	}

	/**
	 * First fit: returns the lowest slot free in every cell from start.col to end.col of start's
	 * row, marking it as taken in all of them. If none is free, the loop ends and maxEventSize is
	 * returned. For columns 2 to 4 with slot 0 taken only in column 3, the result is 1.
	 */
	private int getEventViewOffset(CellInfo start, CellInfo end, int maxEventSize) {
		int row = start.row;
		int col1 = start.col;
		int col2 = end.col;

		int offset;
		for (offset = 0; offset < maxEventSize; offset++) {
			boolean valid = true; // Fill OK
			for (int col = col1; col <= col2; col++) {
				int position = row * 7 + col;
				SparseBooleanArray array = mCellEventPositions.get(position);
				if (array == null) {
					array = new SparseBooleanArray();
					mCellEventPositions.put(position, array);
				}
				if (array.get(offset)) {
					valid = false;

					break;
				}
			}
			if (valid) {
				for (int col = col1; col <= col2; col++) {
					int position = row * 7 + col;
					SparseBooleanArray array = mCellEventPositions.get(position);
					array.put(offset, true);
				}
				return offset;
			}
		}

		return offset;
	}

	/**
	 * One grid day; leftEventCount is the "+N" of bars that could not be shown in this cell.
	 */
	protected class EventCellView extends View {
		String mDay;
		String mWeek;
		String mLunaText;
		boolean mIsLeapMonth;
		boolean isHeader;
		int leftEventCount = 0;

		TextPaint mNumberPaint;
		TextPaint mWeekPaint;
		TextPaint mLunaPaint;
		TextPaint mLeftEventCountPaint;
		Bitmap mWeatherIconBitmap;

		public EventCellView(Context context, Calendar cal, int row, boolean extraMonth, String lunaText, boolean isLeapMonth) {
			super(context);
			mDay = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
			// mNameOfWeek is indexed by DAY_OF_WEEK - 1, so Sunday maps to 0 and Saturday to 6.
			// Only row 0 counts as a header and shows the weekday label.
			mWeek = mNameOfWeek[cal.get(Calendar.DAY_OF_WEEK) - 1];
			isHeader = (row == 0) ? true : false;
			mLunaText = lunaText;
			mIsLeapMonth=isLeapMonth;

			mNumberPaint = new TextPaint();
			mNumberPaint.setTextSize(mCellTextSize);
			mNumberPaint.setAntiAlias(true);

			mWeekPaint = new TextPaint();
			mWeekPaint.setTextSize(mWeekTextSize);
			mWeekPaint.setAntiAlias(true);

			mLunaPaint = new TextPaint();
			mLunaPaint.setTextSize(mLunaTextSize);
			mLunaPaint.setColor(mLunaTextColor);			
			mLunaPaint.setAlpha(178);
			mLunaPaint.setAntiAlias(true);
			
			mLeftEventCountPaint = new TextPaint();
			mLeftEventCountPaint.setTextSize(mLeftEventCountTextSize);
			mLeftEventCountPaint.setColor(mLeftEventCountTextColor);
			mLeftEventCountPaint.setAlpha(178);
			mLeftEventCountPaint.setAntiAlias(true);
			
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				mNumberPaint.setColor(mHolydayTextColor);
				mWeekPaint.setColor(mHolydayTextColor);
				break;
			case Calendar.SATURDAY:
				mNumberPaint.setColor(mSaturdayTextColor);
				mWeekPaint.setColor(mSaturdayTextColor);
				break;
			default:
				mNumberPaint.setColor(mDefaultTextColor);
				mWeekPaint.setColor(mDefaultTextColor);

				break;
			}
			mWeekPaint.setAlpha(178);

			// Days outside the shown month get a half-transparent date number.
			if (extraMonth) { 
				mNumberPaint.setAlpha(128);
			}
			
			WeatherModel weatherModel = WeatherCache.getInstance().get(cal.getTimeInMillis());
			if (weatherModel != null) {
				int weatherIconArrayResourceId = R.array.weather_icon_for_widget_black_px32;
				int theme = mWidgetResource.getThemeType();
				
				// The icon set follows theme types 0 to 3; any other value keeps the black set.
				switch (theme) {
				case 0:
					weatherIconArrayResourceId = R.array.weather_icon_for_widget_black_px32;
					break;
				case 1:
					weatherIconArrayResourceId = R.array.weather_icon_for_widget_white_px32;
					break;
				case 2:
					weatherIconArrayResourceId = R.array.weather_icon_for_widget_yellow_px32;
					break;
					
				case 3:
					weatherIconArrayResourceId = R.array.weather_icon_for_widget_blue_px32;
					break;
				}
				
				Bitmap weatherIconBitmap = WeatherHelper.getInstance().getBitmap(getContext(), weatherIconArrayResourceId, weatherModel.type);
				setWeatherIcon(weatherIconBitmap);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = canvas.getWidth();
			canvas.save();
			canvas.translate(mCellPadding, mCellPaddingTop);
			
			StaticLayout mNumberLayout = new StaticLayout(mDay, mNumberPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			mNumberLayout.draw(canvas);
			// The header row draws the weekday right-aligned on the date line. Other rows show
			// lunar text only when the cell has no weather icon.
			if (isHeader) {
				canvas.translate(0, 1);
				StaticLayout mWeekLayout = new StaticLayout(mWeek, mWeekPaint, width - mCellPadding - mCellPadding, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
				mWeekLayout.draw(canvas);
			} else if(mWeatherIconBitmap == null && mLunaText != null){
				TextPaint paint = mLunaPaint;
				// Shifts down by half the size difference so the smaller lunar text sits centred
				// beside the day number.
				canvas.translate(0, (mCellTextSize - mLunaTextSize + 0.5f)/2 );
				StaticLayout mLuanLayout = new StaticLayout(mLunaText, paint, width - mCellPadding - mCellPadding, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
				mLuanLayout.draw(canvas);
				if(mIsLeapMonth){
					Bitmap b = mLeapMonthBitmap; 
					// Places the leap marker left of the right-aligned lunar text with a 2 dp gap,
					// centred on the text height.
					float left = width-mCellPadding*2-paint.measureText(mLunaText)-b.getWidth()-CommonUtils.convertDipToPixels(getContext(), 2);
					float top = ((paint.descent()-paint.ascent())/2) - (b.getHeight()/2.0f);
					canvas.drawBitmap(b, left, top, null);
				}
			}
			
			canvas.restore();
			
			canvas.save();
			if (leftEventCount > 0) {
				mLunaPaint.getTextSize();
				// Draws "+N" below the last usable slot, using the same hold-back rule as
				// createAndAddEventView. With 3 slots and one held back, top = 18 + 2 * 16 + 1 =
				// 51.
				int eventSize = getMaxEventSize()-(isPossibleAppendLeftEventCount() ? 0 : 1);
				int top = mEventOffsetTop+(eventSize*(mEventLayoutHeight+mEventLayoutMarginVertical))+mLeftEventCountMarginTop;
				canvas.translate(mCellPadding, top);
				StaticLayout leftCountLayout = new StaticLayout("+"+leftEventCount, mLeftEventCountPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				leftCountLayout.draw(canvas);
				canvas.restore();	
				canvas.save();
			}

			if (mWeatherIconBitmap != null) {
				Bitmap bitmap = mWeatherIconBitmap;
				int bitmapWidth = bitmap.getWidth();

				Matrix matrix = new Matrix();

				if (isHeader) {
					// The header row centres the weather icon, and other rows align it to the
					// right edge with padding.
					matrix.postTranslate((width / 2) - (bitmapWidth / 2), mWeatherIconTopPadding);
				}
				else {
					matrix.postTranslate(width - bitmapWidth - mWeatherIconRightPadding, mWeatherIconTopPadding);
				}
				canvas.drawBitmap(bitmap, matrix, null);
			}

			canvas.restore();
			
			canvas.save();

		}

		public void setWeatherIcon(Bitmap bitmap) {
			mWeatherIconBitmap = bitmap;
		}

		/**
		 * Passing false leaves the colour unchanged; this only switches the date to the holiday
		 * colour.
		 */
		public void setHoliday(boolean holiday) {
			if (holiday) {
				mNumberPaint.setColor(mHolydayTextColor);
				invalidate();
			}
		}

		public void incLeftEventCount() {
			this.leftEventCount++;
		}

		public void clear() {
			this.leftEventCount = 0;
		}
	}

	/**
	 * Overlay for one grid row that paints its event bars and up to one sticker per column.
	 */
	protected class EventRowView extends View {
		final List<EventBarInfo> mBars = new ArrayList<EventBarInfo>();
		Paint mPaint = new Paint();
		TextPaint mTextPaint = new TextPaint();
		int mRow;
		String[] mStickers = new String[7];
		
		public EventRowView(Context context, int row) {
			super(context);
			mRow = row;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.save();
			// Adds back the padding that onMeasure and onLayout subtracted from this view's top.
			canvas.translate(0, mEventLayoutPaddingTop);
			for (EventBarInfo barInfo : mBars) {
				mPaint.reset();

				canvas.save();
				// Clipping keeps a bar's text, icon and wash inside its rectangle.
				canvas.clipRect(barInfo.rect);
				
				int height = barInfo.rect.bottom - barInfo.rect.top;
				
				if (!barInfo.holiday) {
					int marginTop = 0;
					// White is painted first so a translucent event colour blends over white
					// rather than the cell beneath.
					if (barInfo.allday == true) {
						mPaint.setColor(Color.WHITE);
						canvas.drawRect(barInfo.rect.left, barInfo.rect.top, barInfo.rect.right, barInfo.rect.bottom, mPaint);
						mPaint.setColor(barInfo.color);
						canvas.drawRect(barInfo.rect.left, barInfo.rect.top, barInfo.rect.right, barInfo.rect.bottom, mPaint);
					} else {
						// Timed bars are a narrow strip mEventBarWidth wide and vertically
						// centred. Slot height 15 and bar height 10 give a margin of 5 / 2 = 2 px.
						marginTop = (mEventLayoutHeight - mEventBarHeight) / 2;
						mPaint.setColor(Color.WHITE);
						canvas.drawRect(barInfo.rect.left, barInfo.rect.top + marginTop, barInfo.rect.left + mEventBarWidth, barInfo.rect.bottom - marginTop, mPaint);
						mPaint.setColor(barInfo.color);
						canvas.drawRect(barInfo.rect.left, barInfo.rect.top + marginTop, barInfo.rect.left + mEventBarWidth, barInfo.rect.bottom - marginTop, mPaint);
					}
					
				}
				Bitmap bitmap = null;
				// Invitations still awaiting an answer get a leading icon, and their title is
				// drawn in fake bold.
				if (barInfo.attendeeStatus == Attendees.ATTENDEE_STATUS_INVITED) {
					if (barInfo.allday) {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.view_ico_noanswer_all);
					} else {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.view_ico_noanswer_time);
					}
					canvas.drawBitmap(bitmap, barInfo.rect.left + mEventTextMarginLeft, barInfo.rect.top + ((height - bitmap.getHeight()) / 2), null);
				} 
				
				mTextPaint.setColor(barInfo.textColor);
				mTextPaint.setTextSize(mEventTextSize);
				mTextPaint.setAntiAlias(true);
				if (barInfo.holiday) {
					mTextPaint.setAlpha(216);
				} 
				if (barInfo.attendeeStatus == Attendees.ATTENDEE_STATUS_INVITED) {
					mTextPaint.setFakeBoldText(true);
				}else{
					mTextPaint.setFakeBoldText(false);
				}
				
				// Baseline for vertical centring: since ascent is negative, subtracting (descent +
				// ascent) / 2 lowers the text to the bar's middle.
				int yPosText = barInfo.rect.top + (height / 2) - (int)(mTextPaint.descent() + mTextPaint.ascent()) / 2;
				
				mTextPaint.setTextAlign(Paint.Align.LEFT);
				int left = barInfo.rect.left;
				// Text starts after the margin, plus the icon width and 2 dp when an icon was
				// drawn.
				int xPosText = left + mEventTextMarginLeft + ((bitmap == null) ? 0 : bitmap.getWidth() + CommonUtils.convertDipToPixels(getContext(), 2));
				
				float textWith = mTextPaint.measureText(barInfo.text);
				int cellWith = barInfo.rect.right - xPosText;
			    // Titles wider than the space are cut at the last character breakText fits, with
			    // no ellipsis.
			    if(textWith > cellWith){
			    	int breakIndex = mTextPaint.breakText(barInfo.text, true, cellWith, null);
			    	canvas.drawText(barInfo.text, 0, breakIndex, xPosText, yPosText, mTextPaint);
			    }else{
			    	canvas.drawText(barInfo.text, xPosText, yPosText, mTextPaint);
			    }
			    
				// Declined events get a half-transparent white wash over the whole bar.
				if (barInfo.attendeeStatus == Attendees.ATTENDEE_STATUS_DECLINED) {
					mPaint.setColor(0x7FFFFFFF);
					canvas.drawRect(barInfo.rect.left, barInfo.rect.top, barInfo.rect.right, barInfo.rect.bottom, mPaint);
				}
				canvas.restore();
			}
			
			int columWidth = getCellWidth();
			int columHeight = getCellHeight();
			for (int col = 0; col < mStickers.length; col++) {
				String stickerName = mStickers[col];
				if (StringUtils.isEmpty(stickerName) == false) {
					// Stickers are drawn at 70% size in the bottom-right of their column;
					// subtracting mCellBorderWidth * col follows the border-adjusted column
					// positions.
					Bitmap stickerBitmap = mStickerHelper.getStickerBitmapByKey(39, stickerName);
					if (stickerBitmap != null) {
						float factor = 0.7f;
						int width = (int) (stickerBitmap.getWidth() * factor);
						int height = (int) (stickerBitmap.getHeight() * factor);
						int left = (columWidth * col) + (columWidth - width) - (mCellBorderWidth * col);
						int top = columHeight-height;

						try {
							canvas.drawBitmap(Bitmap.createScaledBitmap(stickerBitmap, width, height, false), left, top, null);

						} catch (IllegalArgumentException e) {
							// An IllegalArgumentException from scaling is logged, and that sticker
							// is skipped.
							DebugUtils.e(TAG, e.getCause(), e.getMessage());

						}
					}
				}
			}
		}

		/**
		 * A null bar is ignored, and a null text becomes "" so the text measuring and drawing
		 * calls in onDraw always get a string.
		 */
		public void addEventBar(EventBarInfo barInfo) {
			if (barInfo != null) {
				mBars.add(barInfo);
				if (barInfo.text == null) {
					barInfo.text = "";
				}
			}
		}
		
		public void putSticker(int index, String stickerName) {

			// The first sticker put into a column stays until clear.
			if(StringUtils.isEmpty(mStickers[index])) {
				mStickers[index] = stickerName;
			}
		}
		public void clear() {
			mBars.clear();
			mStickers = new String[7];
		}
	}

	/**
	 * Rect is in row-overlay coordinates, before onDraw's padding translation.
	 */
	protected class EventBarInfo {
		public Rect rect;
		public boolean holiday;
		public boolean allday;
		public int color;
		public int attendeeStatus;
		public int textColor;
		public String text;
	}
}
