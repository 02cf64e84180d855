/*
 * Shows one month as a grid of day cells in week rows and lets the user pick a week, which opens a
 * split view of that week. On the first layout after construction or setDate, buildCells creates
 * one cell per day, from the grid start computed by getWeekStartFor, and adds them row by row. The
 * rowCount it leaves behind drives row height, the days in view and the range handed to the
 * EventLoader. Event components go through TouchHandler and CalendarController. The dirty and
 * alive flags decide when loadEvents actually queries.
 */
package net.daum.android.solcalendar.view.calendar;

import android.content.Context;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.ActionDispatcher;
import net.daum.android.solcalendar.EventLoader;
import net.daum.android.solcalendar.Kor2015.HolidayChecker;
import net.daum.android.solcalendar.QuickButtonListener;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.i.LunarCalendar;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.view.CalendarCallback;
import net.daum.android.solcalendar.view.DividerController;
import net.daum.android.solcalendar.view.ViewStateListener;
import net.daum.android.solcalendar.view.WeekSplitView;
import net.daum.android.solcalendar.weather.WeatherIcons;
import net.daum.android.solcalendar.weather.WeatherInfo;
import net.daum.android.solcalendar.weather.WeatherManager;

public class CalendarView extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, DividerController, ViewStateListener, CalendarCallback {

	boolean showWeekOfYear = false;
	private List<View> dividers = null;
    boolean alive = true;

    /**
     * dirty marks that events must be loaded again, and laidOut marks that the cells for
     * selectedTime exist. interceptingTouch holds the decision made on the last ACTION_DOWN.
     */
    private boolean dirty = true, laidOut = false,
            interceptingTouch = false, hasComponents = false,
            fillSixWeeks = false;
    private int firstDayOfWeek = Calendar.SUNDAY;
    int rowCount;
    private Calendar tempCalendar;
    private List<CalendarCell> cells;
    private List<ViewGroup> weekRows;
    private SparseArray<CalendarCell> cellsByDate;
    /**
     * selectedTime is any instant in the shown month. lastLongClickTime is kept to ignore long
     * clicks that come close together.
     */
    private long selectedTime, lastLongClickTime;
    private EventLoader eventLoader;

    CalendarController controller;
    CellSelector cellSelector;
    TouchHandler touchHandler;
    private GestureDetector gestureDetector;
    private QuickButtonListener quickButtonListener;

    public CalendarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// tempCalendar is shared scratch space for getWeekStartFor, getWeekEndFor and
		// getCellAtMillis, so its value is overwritten by each of those calls.
		tempCalendar = new GregorianCalendar(TimeZone.getTimeZone(TimeZoneUtils.getTimeZoneId(context)));
		cells = new ArrayList<>();
		weekRows = new ArrayList<>();
		cellsByDate = new SparseArray<>();
        controller = new CalendarController(this);
        // The selector is given the same weekRows list that addCellToRow fills and clearCells
        // empties, so it always sees the current rows.
        cellSelector = new CellSelector(weekRows);
        touchHandler = new TouchHandler(this);
        gestureDetector = new GestureDetector(getContext(), new CalendarGestureListener(this));
        setScrollContainer(true);
	}

	public CalendarView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CalendarView(Context context)
	{
		this(context, null);
	}

	public void setSplitView(View view)
    {
        controller.splitView = (WeekSplitView) view;
    }

    public View getSplitView()
    {
        return controller.splitView;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener)
    {
        controller.setOnStatusChangeListener(listener);
    }

    List<CalendarCell> getCells()
    {
        return cells;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Cells are built only on the first layout for a month; later layouts just position the
        // split view and touch handler.
        if (!laidOut)
        {
            if (controller.splitView != null)
                addView(controller.splitView);

            buildCells();
            touchHandler.init();
            laidOut = true;
        }
        controller.layoutSplitView();
        touchHandler.layout();
    }

    @Override
    public void onClick(View v)
	{
        if (controller.splitView != null)
        {
            controller.splitView.reset();
            // The cell tag is the start-of-day millis set in buildCells, and notifySelection does
            // nothing until components have been set.
            notifySelection(((Long)v.getTag()).longValue());
        }
    }
	
	@Override
	public boolean onLongClick(View v)
	{
		long now = System.currentTimeMillis();
		// Long clicks within 300 ms of the previous one are ignored, and the timestamp is updated
		// either way, so a burst of them stays suppressed. Returning false leaves the long press
		// unconsumed.
		if (now - lastLongClickTime > 300)
		{
            if (controller.isOpen())
                clearSelection();

            ActionDispatcher.getInstance(getContext()).dispatch(1, 10, Long.parseLong(v.getTag().toString()));
		}

        lastLongClickTime = now;
		return false;
	}

	public void setFirstDayOfWeek(int day)
    {
        firstDayOfWeek = day;
    }

	public void setShowWeekOfYear(boolean show)
	{
        showWeekOfYear = show;
    }

	/**
	 * Calling this before the first layout only stores the time. After a layout, it also discards
	 * the views and dividers so onLayout rebuilds the grid.
	 */
	public void setDate(long date)
	{
        clearCells();
        selectedTime = date;
        if (laidOut)
        {
            // The cells of the old month go, and the next layout builds the new month's.
            removeAllViews();
            dividers = null;
            laidOut = false;
            requestLayout();
        }
    }

    public int getCellWidth()
    {
        return getMeasuredWidth() / 7;
    }

    public int getRowHeight()
    {
        // rowCount is set by buildCells, so this must only run after the first layout, because a
        // zero rowCount divides by zero.
        return getMeasuredHeight() / rowCount;
    }

    public int getRowTopOffset(int row) {
        return getRowHeight() * row;
    }

    // number of event lines that fit below the cell header
    int getEventRowHeight() {
		return (getRowHeight() - CellMetrics.headerHeight) / (CellMetrics.eventHeight + 1);
	}

	boolean hasExtraRow() {
		// True when the pixels left over after the whole event lines are more than the "more"
		// label height plus its margin. With the numbers above, 80 % 16 leaves 0, so there is no
		// extra row.
		return (getRowHeight() - CellMetrics.headerHeight) % (CellMetrics.eventHeight + 1) > CellMetrics.moreLabelHeight + CellMetrics.moreLabelMargin;
	}

	public long getWeekStartMillis()
	{
		return getWeekStartFor(selectedTime);
	}

	/**
	 * Returns the first day of the grid holding the month of time, not the week of time itself. It
	 * takes the 1st of the month at midnight and steps back to firstDayOfWeek. Example: a 1st on
	 * Wednesday (4) with Sunday (1) first gives diff -3. A 1st on Sunday with Monday (2) first
	 * gives +1, which is changed to -6.
	 */
	public long getWeekStartFor(long time)
	{
		Calendar calendar = tempCalendar;
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
	    int diff = (-dayOfWeek + firstDayOfWeek);
	    diff = diff > 0 ? diff - 7 : diff;
		calendar.add(Calendar.DAY_OF_MONTH, diff);
	    return calendar.getTimeInMillis();
	}
	
	/**
	 * Expects a grid start at midnight. It adds the grid's day count, and in the lenient calendar,
	 * setting milliseconds to -1 steps back to the last millisecond of the final shown day.
	 */
	public long getWeekEndFor(long time)
	{
		Calendar calendar = tempCalendar;
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.DAY_OF_MONTH, (7 * rowCount));
	    calendar.set(Calendar.MILLISECOND, -1);
	    return calendar.getTimeInMillis();
	}

	public int getDaysInView()
    {
        return 7 * rowCount;
    }

	private CalendarCell createCell(Calendar day, int week, int dayOfWeek, boolean outOfMonth, float timeZone)
	{
        boolean lunarHoliday = false;
            String lunarString = null;
            // Lunar labels are computed only for a non-negative offset and only in the first
            // column of odd rows (1, 3, 5). The label joins the second and first entries of the
            // solar-to-lunar result, and a nonzero fourth entry flags a lunar holiday.
            if (timeZone >= 0 && dayOfWeek == 0 && (week % 2) == 1)
            {
                int[] result = LunarCalendar.solarToLunar(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR), timeZone);
                lunarString = result[1] + "." + result[0];
                lunarHoliday = result[3] != 0;
            }

		return new CalendarCell(getContext(), day, week, dayOfWeek, outOfMonth, lunarString, lunarHoliday);
	}

	private void buildCells()
	{
		Context context = getContext();
		Calendar day = new GregorianCalendar(TimeZone.getTimeZone(TimeZoneUtils.getTimeZoneId(context)));
		day.setTimeInMillis(selectedTime);
		day.set(Calendar.DAY_OF_MONTH, 1);
		// month is the zero-based month of selectedTime, which decides out-of-month dimming and
		// when the loop stops.
		int month = day.get(Calendar.MONTH);

		day.setTimeInMillis(getWeekStartFor(selectedTime));
		int week = 0;

        Calendar now = new GregorianCalendar(TimeZone.getTimeZone(TimeZoneUtils.getTimeZoneId(context)));

        float timeZone = TimeZoneUtils.getTimeZoneOffset(context);
        boolean holidays = HolidayChecker.isEnabled(context);

        do
        {
            // The week-of-year label is taken from the row's first day and shared by the whole
            // row.
            int woy = day.get(Calendar.WEEK_OF_YEAR);
            String woyString = String.format(getContext().getResources().getQuantityString(R.plurals.NweekShort, woy), woy);
            for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++)
            {
                boolean outOfMonth = day.get(Calendar.MONTH) != month;
                CalendarCell cell = createCell(day, week, dayOfWeek, outOfMonth, timeZone);
                cell.setFocusable(true);
                cell.setClickable(true);
                cell.setOnClickListener(this);
                cell.setOnLongClickListener(this);
                cell.setTag(day.getTimeInMillis());
                cell.setDrawingCacheEnabled(true);

                applyCellBackground(cell, day, holidays);
                cells.add(cell);
                addCellToRow(cell, week, woyString);
                cellsByDate.put(dateKey(day), cell);
                // Today's cell is found by comparing year, month and day with the current time in
                // the same zone.
                if (day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.MONTH) == now.get(Calendar.MONTH) && day.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH))
                    cellSelector.markToday(cell);

                day.add(Calendar.DAY_OF_MONTH, 1);
            }

            week++;
            // rowCount is updated after each row, so it equals the number of rows once the loop
            // ends.
            rowCount = week;
        }
		while ((fillSixWeeks && week < 6) || (month == day.get(Calendar.MONTH)));
    }

	/**
	 * Rows are created on demand in week order, so week must be at most one past the last existing
	 * row.
	 */
	private void addCellToRow(View cell, int week, String woy)
	{
        ViewGroup row;
		if (weekRows.size() > week)
		{
			row = weekRows.get(week);
		}
		else
		{
			row = new WeekRow(getContext(), this, week, woy);
			weekRows.add(row);
			addView(row);
		}
		row.addView(cell);
	}

	List<ViewGroup> getWeekRows()
	{
		return weekRows;
	}

    /**
     * Only clears the lists; removing child views is left to setDate.
     */
    public void clearCells()
    {
        cellsByDate.clear();
        cells.clear();
        weekRows.clear();
    }

	// key in the form yyyyMMdd
	public static int dateKey(Calendar day)
	{
		return day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * month is zero-based, as in Calendar.MONTH; it returns null for days outside the grid.
	 */
	public CalendarCell getCell(int year, int month, int day)
	{
		int key = year * 10000 + (month + 1) * 100 + day;
		return cellsByDate.get(key);
	}
	
	public CalendarCell getCellAtMillis(long timeInMillis) {
		Calendar cal = tempCalendar;
		cal.setTimeInMillis(timeInMillis);
		return cellsByDate.get(dateKey(cal));
	}

	public CalendarCell getCellAt(int index)
    {
        return (index >= 0 && index < cells.size()) ? cells.get(index) : null;
    }

	public boolean isInSelection(Calendar day)
	{
		return cellSelector.contains(day);
	}

	public boolean isSplitViewShowing()
	{
		return controller.isOpen();
	}

    public void notifySelection(long weekTime)
    {
        if (hasComponents)
            controller.select(weekTime, touchHandler.selectionListener);
    }

    public void setSelection(long weekTime)
    {
        controller.setSelection(weekTime);
    }

    public long getSelection()
    {
        return controller.selectionTime;
    }

	public void clearSelection()
    {
        controller.clearSelection((Runnable)null);
	}

	public void runAfterSelection(Runnable runOnEnd) {
		controller.clearSelection(runOnEnd);
	}

    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Touches are intercepted only while the split view is open; otherwise every event reaches
		// the cells.
		if (controller.splitView != null && isSplitViewShowing() == true)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				if(this.quickButtonListener!= null)
				{
					quickButtonListener.onTouchDown(ev.getRawX(), ev.getRawY());
				}
				Rect r = new Rect();
				controller.splitView.getHitRect(r);
				// The choice made on ACTION_DOWN is kept in interceptingTouch for the rest of the
				// gesture. Touches inside the split view pass through, and touches outside go to
				// the gesture detector and dismiss the quick button.
				if (r.contains((int)ev.getX(), (int)ev.getY()))
					interceptingTouch = false;
				else
				{
					interceptingTouch = true;
					if (quickButtonListener != null)
						quickButtonListener.dismiss();
				}
			}

			return interceptingTouch ? gestureDetector.onTouchEvent(ev) : false;
		}
		else
		{
			return false;
		}
	}

	public void setDialogQuickButtonViewListnener(QuickButtonListener l)
	{
		quickButtonListener = l;
	}

    @Override
    public void setDividersVisible(boolean visible)
    {
        // Dividers are built once per grid, and setDate clears them. Each row's dimmed cells get
        // one rectangle, running from the first dimmed cell's left to the last one's right, in
        // this view's coordinates.
        if (dividers == null)
        {
            Context cx = getContext();
            SparseArray<Rect> bounds = new SparseArray<Rect>();
            for (CalendarCell cell : getCells())
            {
                if (cell.isDimmed())
                {
                    WeekRow row = (WeekRow) cell.getParent();
                    Rect rect = bounds.get(row.week);
                    if (rect == null)
                    {
                        int left = cell.getLeft();
                        int top = row.getTop() + cell.getTop();
                        int right = cell.getRight();
                        int bottom = row.getTop() + cell.getBottom();
                        rect = new Rect(left, top, right, bottom);
                        bounds.put(row.week, rect);
                    }
                    else
                    {
                        rect.right = cell.getRight();
                    }
                }
            }

            int size = bounds.size();
            dividers = new ArrayList<View>(size);
            for (int i = 0; i < bounds.size(); i++)
            {
                View hr = new View(cx);
                hr.setBackgroundColor(0xB3FFFFFF);

                Rect rect = bounds.get(bounds.keyAt(i));
                // The divider is inset by one pixel at the top, right and bottom. It is laid out
                // directly, since onLayout does not position these views.
                hr.layout(rect.left, rect.top + 1, rect.right - 1, rect.bottom - 1);
                addView(hr);
                dividers.add(hr);
            }
        }

        for (View v : dividers)
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void refreshWeather()
    {
        for (CalendarCell cell : getCells())
        {
            // Weather is looked up by the cell's start-of-day millis tag; a missing entry clears
            // the icon.
            WeatherInfo weather = WeatherManager.getInstance().getWeather((Long)cell.getTag());
            if (weather != null)
                cell.setWeatherIcon(WeatherIcons.getInstance().getIcon(getContext(), weather.code));
            else
                cell.setWeatherIcon(null);

            cell.invalidate();
        }
    }

    public void startWeatherLoad()
    {
        // This creates the EventLoader that loadEvents, pauseLoading and resumeView use, so it
        // must run before loadEvents.
        eventLoader = new EventLoader(getContext());
        eventLoader.start();
    }

    public void pauseLoading()
    {
        // Once alive is false, loadEvents returns early until resumeView sets it back to true.
        alive = false;
        if (eventLoader != null)
            eventLoader.stop();
    }

    public void resumeView()
    {
        dirty = true;
        alive = true;
        if (eventLoader != null)
            eventLoader.start();
        ((WeekSplitView)getSplitView()).refresh();
    }

    ////// events and components

	public void loadEvents() {
        // A query runs at most once per dirty period: clearing dirty first means repeated calls do
        // nothing until resumeView sets it again.
        if (!dirty)
        {
            Logger.debug("this calendar view is clean.");
            return;
        }
        if (!alive)
        {
            Logger.debug("this calendar view is killed.");
            return;
        }

        dirty = false;

        Context context = getContext();
        Time start = new Time(TimeZoneUtils.getTimeZoneId(context));
        start.set(getWeekStartMillis());

        // The range starts at the grid's Julian day, using the zone's offset, and spans every
        // shown day plus one.
        int startDay = Time.getJulianDay(start.toMillis(false), start.gmtoff);
        int numDays = getDaysInView() + 1;
        ArrayList<SimpleComponent> events = new ArrayList<>();
        eventLoader.load(events, startDay, numDays, new CellRefreshCallback(this, events));
	}

    /**
     * A null list is ignored. Otherwise, old events are cleared from every cell before the new
     * components go to the touch handler. hasComponents is set here, which enables
     * notifySelection.
     */
    public void setComponents(List<? extends SimpleComponent> components)
    {
        if (components != null)
        {
            touchHandler.clear();

            for (CalendarCell cell : getCells())
            {
                cell.clearEvents();
                cell.invalidate();
            }

            touchHandler.setComponents(components);

            // Before the first layout, onLayout's init and layout place the components instead.
            if (laidOut)
            {
                touchHandler.setDate(selectedTime);
                requestLayout();
                touchHandler.refresh();
            }

            hasComponents = true;
        }
    }

    public void refreshHolidays()
	{
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(TimeZoneUtils.getTimeZoneId(getContext())));
        cal.setTimeInMillis(getWeekStartFor(selectedTime));
		boolean holidays = HolidayChecker.isEnabled(getContext());
        // Walks the cells in their build order, one day per cell from the grid start, so each cell
        // gets its own date.
        for (CalendarCell cell : cells)
        {
            applyCellBackground(cell, cal, holidays);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
	}

	private void applyCellBackground(CalendarCell cell, Calendar date, boolean holidays)
	{
		if (holidays && HolidayChecker.isHoliday(date))
		{
            cell.setBackgroundResource(R.drawable.calendar_holyday_cell_bg);
		}
		else
		{
			cell.setBackgroundResource(R.drawable.calendar_cell_bg);
		}
	}
}
