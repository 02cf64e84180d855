/*
 * Draws a month grid whose cells carry event bars, holiday highlights, stickers, lunar dates and
 * weather icons. startLoading must run before loadEvents, which requests the visible day range
 * from a CalendarLoader and passes the result through ComponentLoadCallback. setComponents sorts
 * the components into placement order and, once the grid is ready, calls layoutEvents.
 * layoutEvents packs each per-week span into bar slots tracked in cellOccupancy and adds EventBar
 * objects to one ComponentRow per grid row. Spans that do not fit may still take the reserved last
 * slot, or else mark their cells busy; onLayout then places each ComponentRow over its grid row.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.daum.android.solcalendar.CalendarLoader;
import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.EventLogger;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.ComponentEvent;
import net.daum.android.solcalendar.calendar.RecurringComponent;
import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.sticker.StickerInfo;
import net.daum.android.solcalendar.sticker.StickerStore;
import net.daum.android.solcalendar.util.DensityUtil;
import net.daum.android.solcalendar.util.LocaleUtil;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.LunarUtil;
import net.daum.android.solcalendar.util.TimeZoneUtil;
import net.daum.android.solcalendar.weather.WeatherIconHelper;
import net.daum.android.solcalendar.weather.WeatherInfo;
import net.daum.android.solcalendar.weather.WeatherManager;

public class ComponentCalendarView extends SplitCalendarView implements OnRowsListener, ViewLifecycle {
    /**
     * Set by the first setComponents call; onTimeChanged ignores time changes until then.
     */
    boolean dataLoaded = false;
    boolean rtlLayout = false;
    /**
     * When false, setShowOverflow makes the divider strips over highlighted cells visible.
     */
    private boolean showOverflow = true;
    private List<View> dividerViews = null;

    private CalendarLoader calendarLoader;
    /**
     * Cleared by destroy so that any later loadEvents call returns without touching the stopped
     * loader.
     */
    boolean alive = true;

    /**
     * Starts true so the first loadEvents call loads; refreshWeeks sets it again to force another
     * load.
     */
    private boolean dirty = true;
    Paint linePaint = new Paint();
    TextPaint textPaint = new TextPaint();
    /**
     * Ensures the fade-in in showComponents runs only on the first show.
     */
    boolean animated = false;

    final StickerStore stickerStore = StickerStore.getInstance(getContext());
    /**
     * One overlay per grid row, created in createRows; the index of an entry equals its grid row.
     */
    final List<ComponentRow> rows = new ArrayList<ComponentRow>();
    /**
     * Keyed by cell index row*7+column, each value maps a bar slot to true once a bar occupies it
     * in that cell.
     */
    final SparseArray<SparseBooleanArray> cellOccupancy = new SparseArray<SparseBooleanArray>();

    long lastClickTime;
    public ComponentCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScrollContainer(true);
        String language = LocaleUtil.getLanguage(context);
        // "iw" is the language code Java uses for Hebrew, so only that language switches the view
        // to right-to-left.
        if (language.equals("iw")) {
            rtlLayout = true;
        }
    }

    public ComponentCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentCalendarView(Context context) {
        this(context, null);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // UI 관련 설정
    // -----------------------------------------------------------------------------------------------------------------
    int gridTopMargin;
    int cellPadding;
    int cellHeight;
    int rowGap;
    int dividerHeight;
    int dayTextSize;
    int eventTextSize;
    int holidayPadding;
    int titleColor;
    int strokeWidth;
    int topTextOffset;
    int borderColor;
    int highlightColor;
    int dividerWidth;
    int innerPadding;
    int bottomPadding;
    int dateFontSize;
    int barMargin;
    Bitmap intercalBitmap;

    @Override
    protected void initAttributes(AttributeSet attrs) {
        super.initAttributes(attrs);
        // Zeroing topOffset puts the first component row flush with the top of the view unless
        // other code changes it later.
        topOffset = 0;
        gridTopMargin = DensityUtil.dpToPx(getContext(), 19.5f);
        cellPadding = DensityUtil.dpToPx(getContext(), 5f);
        cellHeight = DensityUtil.dpToPx(getContext(), 15.0f);
        // The gap between stacked bars is one raw pixel, not a dp value, so it does not scale with
        // density.
        rowGap = 1;
        dividerHeight = DensityUtil.dpToPx(getContext(), 1.5f);
        dayTextSize = DensityUtil.dpToPx(getContext(), 10f);
        eventTextSize = DensityUtil.dpToPx(getContext(), 10.5f);
        holidayPadding = DensityUtil.dpToPx(getContext(), 3.5f);
        titleColor = 0xFF4B4C4E;
        strokeWidth = DensityUtil.dpToPx(getContext(), 1f);
        topTextOffset = DensityUtil.dpToPx(getContext(), 10.5f);
        borderColor = 0xFF5C95F3;
        highlightColor = Color.WHITE;
        dividerWidth = DensityUtil.dpToPx(getContext(), 1f);
        innerPadding = DensityUtil.dpToPx(getContext(), 2f);
        dateFontSize = DensityUtil.dpToPx(getContext(), 12.25f);
        bottomPadding = DensityUtil.dpToPx(getContext(), 2f);
        barMargin = DensityUtil.dpToPx(getContext(), 4f);
        intercalBitmap = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.comm_img_date_intercal)).getBitmap();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // View Life Cycle
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    void setupViews() {
        // Grid and cells must exist before createRows, which adds one overlay for each of the
        // rowCount grid rows.
        initGrid();
        initCellViews();
        createRows();
    }

    public void startLoading() {
        calendarLoader = new CalendarLoader(getContext());
        calendarLoader.start();
    }

    public void destroy() {
        alive = false;
        if (calendarLoader != null) {
            calendarLoader.stop();
        }
    }

    /**
     * Marks the data stale and asks the week view to lay out again; the new load happens on the
     * next loadEvents call.
     */
    public void refreshWeeks() {
        dirty = true;
        WeekSplitView weekView = (WeekSplitView) getWeekView();
        weekView.refreshLayout();
    }

    /**
     * Requires startLoading to have run first, because calendarLoader is used without a null
     * check.
     */
    public void loadEvents() {
        if (!dirty) {
            Logger.d("this calendar view is clean.");
            return;
        }

        if (!alive) {
            Logger.d("this calendar view is killed.");
            return;
        }

        // Cleared before the load is issued, so a second call made before the callback arrives
        // does not load twice.
        dirty = false;

        Context context = getContext();
        Time time = new Time(TimeZoneUtil.getTimeZoneId(context));
        time.set(getMillis());
        // Converts the view's millis into a Julian day using the offset of the configured time
        // zone, so the first day matches what the grid shows locally.
        int startDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        // getDayOffset counts the days after the start day, so adding one gives an inclusive day
        // count.
        int numDays = getDayOffset() + 1;

        ArrayList<SimpleComponent> components = new ArrayList<SimpleComponent>();
        calendarLoader.load(components, startDay, numDays, new ComponentLoadCallback(this, components));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutComponents(changed, l, t, r, b);
    }

    void layoutComponents(boolean changed, int l, int t, int r, int b) {
        // The local cellHeight is taken from getCellWidth and hides the field of the same name
        // within this method.
        int cellHeight = getCellWidth();

        int row_index = 0;
        for (ComponentRow rowView : rows) {
            int topOffet = 0;
            if (needsOffset()) {
                // Rows after offsetRow move down by offsetPositive, while offsetRow and the rows
                // above it move up by offsetNegative.
                topOffet = (row_index > offsetRow) ? offsetPositive : -offsetNegative;
            }

            // For example, with a cell size of 100, cellPadding 5, topOffset 0 and no offset, row
            // 2 starts at 195 and, when not last, ends at 300.
            int top = topOffset + (row_index * cellHeight) - cellPadding + topOffet;
            int width = getMeasuredWidth();
            // The last row stretches to the bottom of the view while the grid is collapsed;
            // otherwise every row spans one cell plus padding.
            int height = row_index >= rowCount - 1 && !expanded
                    ? getMeasuredHeight() : top + cellHeight + cellPadding;
            rowView.measure(
                    MeasureSpec.makeMeasureSpec(width - 0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - top, MeasureSpec.EXACTLY));
            rowView.layout(0, top, width, height);
            row_index++;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Events with Components
    // -----------------------------------------------------------------------------------------------------------------
    private void clearComponents() {
        // Slot occupancy must be cleared along with the bars, or old events would keep their slots
        // in the next layout.
        cellOccupancy.clear();
        allComponents.clear();

        for (ComponentRow row : rows) {
            row.clear();
            row.invalidate();
        }

        for (View cellView : getCells()) {
            View cell = cellView;
            ((CalendarCell) cell).reset();
            cell.invalidate();
        }
    }

    boolean isPartialRow() {
        // True when the space left under the last full bar slot is larger than topTextOffset +
        // strokeWidth; e.g. 100 px of usable height with 16 px per slot leaves 4 px after 6 slots.
        return (getCellWidth() - gridTopMargin) % (cellHeight + rowGap) > topTextOffset + strokeWidth;
    }

    int getRowCount() {
        // Counts whole bar slots that fit below gridTopMargin, where each slot is cellHeight plus
        // rowGap; e.g. (120 - 20) / (15 + 1) = 6.
        return (getCellWidth() - gridTopMargin) / (cellHeight + rowGap);
    }

    public void setComponents(List<? extends SimpleComponent> components) {
        // A null list leaves the current bars in place and does not set dataLoaded.
        if (components == null) {
            return;
        }

        clearComponents();

        List<SimpleComponent> general = new ArrayList<SimpleComponent>();
        List<SimpleComponent> allDay = new ArrayList<SimpleComponent>();
        List<SimpleComponent> recurrent = new ArrayList<SimpleComponent>();
        for (SimpleComponent component : components) {
            // All-day or multi-day components go to the first or third list, depending on whether
            // they recur; timed components that start and end on the same Julian day go to the
            // middle one.
            if (component.isAllDay() || (component.getJulianStartDay() != component.getJulianEndDay())) {
                if (component instanceof RecurringComponent && ((RecurringComponent)component).isRecurring()) {
                    recurrent.add(component);
                } else {
                    general.add(component);
                }
            } else {
                allDay.add(component);
            }
        }

        // This order sets the placement priority in layoutEvents: non-recurring multi-day or
        // all-day bars claim slots first, recurring ones last.
        allComponents.addAll(general);
        allComponents.addAll(allDay);
        allComponents.addAll(recurrent);

        // Before the grid is ready the components are only stored; the layout depends on a later
        // call that uses allComponents.
        if (ready) {
            layoutEvents();
            requestLayout();
            showComponents();
        }

        dataLoaded = true;
    }

    public void showComponents() {
        for (ComponentRow row : rows) {
            row.setVisibility(VISIBLE);

            // Only the first show fades the rows in; later data loads appear without the
            // animation.
            if (!animated) {
                animateRows();
            }
        }

        animated = true;
    }

    void createRows() {
        for (int i = 0; i < rowCount; i++) {
            ComponentRow row = new ComponentRow(this, getContext(), i);
            rows.add(row);
            addView(row);
        }
    }

    void layoutEvents() {
        long start = getWeekStart(selectedDay);
        long end = getWeekEnd(start);
        int week = getRowCount();
        // Without a partial slot the last full slot is held back, so the first pass may only use
        // week - 1 slots and the pending pass decides who gets the last one.
        int visibleWeeks = isPartialRow() ? week : week - 1;
        List<EventSpan> pending = new ArrayList<EventSpan>();
        SparseArray<List<Long>> firstRowEvents = new SparseArray<List<Long>>();

        Context context = getContext();
        Calendar cal = new GregorianCalendar();
        Calendar calEnd = new GregorianCalendar();

        for (SimpleComponent component : allComponents) {
            component.getStartWithTimezone(context, cal);
            component.getEndWithTimezone(context, calEnd);
            // A timed event that ends on a later day has its end moved back 1 ms; e.g. one that
            // ends at 00:00 Wednesday then ends on Tuesday and does not cover Wednesday's cell.
            if (!component.isAllDay() && (component.getJulianStartDay() != component.getJulianEndDay() || cal.get(Calendar.DAY_OF_MONTH) != calEnd.get(Calendar.DAY_OF_MONTH))) {
                calEnd.setTimeInMillis(calEnd.getTimeInMillis() - 1);
            }

            CellPosition first = cellFor(
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));

            CellPosition last = cellFor(
                    calEnd.get(Calendar.YEAR),
                    calEnd.get(Calendar.MONTH),
                    calEnd.get(Calendar.DAY_OF_MONTH));

            // An event that starts before the shown range but still covers its start is clamped to
            // the first cell; the next check clamps the end the same way.
            if (first == null && (component.getStart() <= start && component.getEnd() >= start)) {
                first = positionOf(start);
            }
            if (last == null && (component.getStart() <= end && component.getEnd() >= end)) {
                last = positionOf(end);
            }

            // Events that lie entirely outside the grid, or that cannot be clamped, get no bar,
            // highlight or sticker.
            if (first == null || last == null) {
                continue;
            }

            // A span is built for each grid row the event crosses; e.g. an event from row 1 column
            // 5 to row 3 column 2 gives 5–6 in row 1, 0–6 in row 2 and 0–2 in row 3.
            for (int i = first.row; i <= last.row; i++) {
                EventSpan span = new EventSpan();
                span.component = component;
                if (first.row == last.row) {
                    span.start = first;
                    span.end = last;
                } else if (i == first.row) {
                    span.start = first;
                    span.end = cellAt(((i + 1) * 7) - 1);
                } else if (i == last.row) {
                    span.start = cellAt(i * 7);
                    span.end = last;
                } else {
                    span.start = cellAt(i * 7);
                    span.end = cellAt(((i + 1) * 7) - 1);
                }

                // Spans that fail the first pass are queued, and each cell they cover records the
                // component id so the second pass can see how many events compete there.
                if (!placeEvent(visibleWeeks, span)) {
                    pending.add(span);
                    int startCell = (span.start.row * 7) + span.start.column;
                    int endCell = (span.end.row * 7) + span.end.column;

                    for (int j = startCell; j <= endCell; j++) {
                        List<Long> first_row = firstRowEvents.get(j);
                        if (first_row == null) {
                            first_row = new ArrayList<Long>();
                            firstRowEvents.put(j, first_row);
                        }
                        first_row.add(component.getId());
                    }
                }
            }

            // 공휴일에 대한 하이라이트 체크
            if (component instanceof HolidayEvent) {
                HolidayEvent holidayEvent = (HolidayEvent)component;
                // Only holidays with dayOff equal to 1 highlight their cells, from first to last,
                // across rows.
                if (holidayEvent.dayOff == 1) {
                    int startCell = (first.row * 7) + first.column;
                    int endCell = (last.row * 7) + last.column;
                    for (int j = startCell; j <= endCell; j++) {
                        CalendarCell cell = (CalendarCell) cellAt(j).cell;
                        cell.setHighlighted(true);
                    }
                }
            }

            // 스티커 적용
            StickerInfo stickerInfo = StickerHelper.getSticker(component.getStickerId());
            if (stickerInfo != null) {
                // The sticker goes on the event's first cell only, even when the event covers
                // several cells.
                ComponentRow stickerRow = rows.get(first.row);
                if (stickerInfo.isAnimated()) {
                    stickerRow.addStickerAnimated(first.column, stickerInfo.getBitmap());
                } else {
                    stickerRow.addSticker(first.column, stickerInfo.getBitmap());
                }
            }

        }

        for (EventSpan component : pending) {
            // With a partial slot every slot was already offered in the first pass, so pending
            // spans only mark their cells busy without another try.
            if (visibleWeeks == week || !placeEventInRow(week, component, firstRowEvents)) {
                int startCell = (component.start.row * 7) + component.start.column;
                int endCell = (component.end.row * 7) + component.end.column;
                for (int j = startCell; j <= endCell; j++) {
                    CalendarCell cell = (CalendarCell) getCells().get(j);
                    cell.markBusy();
                }
            }
        }

        if (showCellRows) {
            for (int i = 0; i < getCellRows().size(); i++) {
                // Checks the first cell of each grid row: if its last slot is taken or it has
                // bars, the row is marked as not empty.
                SparseBooleanArray array = cellOccupancy.get(i * 7);
                int barCount = ((CalendarCell) getCells().get(i * 7)).getBarCount();
                if ((array != null && array.get(week - 1)) || barCount > 0) {
                    ((CellRow) getCellRows().get(i)).setEmpty(false);
                } else {
                    ((CellRow) getCellRows().get(i)).setEmpty(true);
                }
            }
        }
    }

    /**
     * Returns true once a bar is added to the overlay of the span's grid row at the first slot
     * below max_row free across its columns.
     */
    private boolean placeEvent(int max_row, EventSpan component) {
        SimpleComponent ev = component.component;
        CellPosition start = component.start;
        CellPosition end = component.end;

        boolean placed = false;
        int row = findFreeRow(start, end, max_row);
        if (row < max_row) {
            EventBar bar = buildEventBar(ev, start, end, row);
            rows.get(start.row).addBar(bar);
            placed = true;
        }

        return placed;
    }

    /**
     * Unlike placeEvent, this may hand out the reserved last slot, following the rules in
     * tryRowWithIds.
     */
    private boolean placeEventInRow(int max_row, EventSpan component, SparseArray<List<Long>> firstRowEvents) {
        SimpleComponent ev = component.component;
        CellPosition start = component.start;
        CellPosition end = component.end;

        boolean placed = false;
        int row = tryRowWithIds(ev, start, end, max_row, firstRowEvents);
        if (row < max_row) {
            EventBar bar = buildEventBar(ev, start, end, row);
            rows.get(start.row).addBar(bar);
            placed = true;
        }

        return placed;
    }

    private EventBar buildEventBar(SimpleComponent ev, CellPosition start, CellPosition end, int row) {
        EventBar bar = new EventBar(this);

        int columnWidth = getColumnWidth();
        int left = start.column * columnWidth;
        // Spans that end in the last column stretch to the right edge of the view, so any width
        // lost to rounding is absorbed; e.g. with column width 100, columns 1–3 give left 100 and
        // right 399.
        int right = end.column < 6
                ? left + (columnWidth * (end.column - start.column + 1)) - 1
                : getMeasuredWidth() - 1;

        // Spanning bars use highlightColor text; a timed event that fits in one cell uses
        // titleColor.
        boolean spanning = (ev.isAllDay()) || (start.column != end.column) || (ev.getJulianStartDay() != ev.getJulianEndDay());
        // Each slot below the first adds one rowGap; e.g. slot 2 starts at gridTopMargin +
        // 2*cellHeight + 2*rowGap.
        int top = gridTopMargin + (cellHeight * row) + (row > 0 ? (rowGap * row) : 0);
        int bottom = top + cellHeight;
        bar.rect = new Rect(left, top, right, bottom);
        String title = ev.getTitle();
        // When the title is null or fails the check on its trimmed text, the empty-title string
        // resource is shown instead.
        bar.title = (title == null || org.apache.commons.c.h.a((CharSequence) title.trim()))
                ? getContext().getString(R.string.event_title_empty) : title;
        bar.textColor = spanning ? highlightColor : titleColor;
        bar.holiday = false;
        bar.spanning = spanning;
        bar.color = DensityUtil.getBarColor(ev.getDisplayColor());

        // Holidays take their text color from the display color; only Event instances get an
        // eventId, and only other recurring components get the recurring flag.
        if (ev instanceof HolidayEvent) {
            bar.holiday = true;
            bar.textColor = DensityUtil.parseColor(ev.getDisplayColor());
        } else if (ev instanceof Event) {
            bar.eventId = ((Event) ev).eventId;
        } else if (ev instanceof RecurringComponent && ((RecurringComponent)ev).isRecurring()) {
            bar.recurring = true;
        }

        return bar;
    }

    @Override
    protected View createCell(Calendar time, int index, int weekday, boolean currentDay, float moonalt) {
        boolean highlight = false;
        String dateOrHoliday = null;

        // A lunar label is built only when moonalt is not negative, weekday is 0 and the index is
        // odd.
        if (moonalt >= 0 && weekday == 0 && index % 2 == 1) {
            // Calendar.MONTH is zero-based, hence the +1 before the month is passed.
            int[] lunarDate = LunarUtil.getLunarDate(
                    time.get(Calendar.DAY_OF_MONTH),
                    time.get(Calendar.MONTH)+1,
                    time.get(Calendar.YEAR),
                    moonalt);
            // The label joins element 1 and element 0 with a dot; a non-zero element 3 highlights
            // the label.
            dateOrHoliday = lunarDate[1] + "." + lunarDate[0];
            if (lunarDate[3] != 0) {
                highlight = true;
            }
        }

        CalendarCell cell = new CalendarCell(
                this, getContext(),
                time, index, currentDay,
                dateOrHoliday, highlight);
        cell.setBackgroundResource(R.drawable.calendar_cell_bg);
        return cell;
    }

    @Override
    public void onTimeChanged(long millis) {
        if (dataLoaded) {
            super.onTimeChanged(millis);
        }
    }

    @Override
    void postAction(Runnable action) {
        super.postAction(action);
        // Rows are shown again after the parent has run its action.
        setRowsVisible(rows, true);
    }

    @Override
    void postActionDelayed(Runnable action, boolean fullyExpand) {
        if (fullyExpand) {
            // Rows are hidden before a full expansion starts, so bars are not drawn during it.
            setRowsVisible(rows, false);
        }

        super.postActionDelayed(action, fullyExpand);
    }

    private int tryRowWithIds(ComponentEvent ev, CellPosition start, CellPosition end, int max_row, SparseArray<List<Long>> firstRowEvents) {
        // First tries every slot below the reserved one again, since earlier placements may have
        // left a gap.
        int row = findFreeRow(start, end, max_row - 1);
        if (row < max_row - 1) {
            return row;
        }

        int start_cell = (start.row * 7);
        for (int j = start.column; j <= end.column; j++) {
            List<Long> first_row = firstRowEvents.get(start_cell + j);
            // The reserved slot is refused if any covered cell has more than one pending entry or
            // an entry for another component, so that slot only ever shows an event that has the
            // cells to itself.
            if (first_row != null && (first_row.size() > 1 || (first_row.size() == 1 && first_row.get(0).longValue() != ev.getId()))) {
                return max_row;
            }
        }

        for (int j = start.column; j <= end.column; j++) {
            int index = start_cell + j;
            SparseBooleanArray array = cellOccupancy.get(index);
            if (array == null) {
                array = new SparseBooleanArray();
                cellOccupancy.put(index, array);
            }
            // Marks the reserved slot taken in every covered cell, so the overflow check in
            // layoutEvents sees it.
            array.put(max_row - 1, true);
        }

        return max_row - 1;
    }

    /**
     * Returns the first slot free in every column from start to end of the span's grid row and
     * marks it taken; when no slot is free it returns max_row, which callers treat as failure.
     */
    private int findFreeRow(CellPosition start, CellPosition end, int max_row) {
        int row_index;
        int startRow = start.row;
        for (row_index = 0; row_index < max_row; row_index++) {
            // try the current row
            boolean rowOpen = true;
            for (int j = start.column; j <= end.column; j++) {
                int startCell = (startRow * 7) + j;
                SparseBooleanArray array = cellOccupancy.get(startCell);
                if (array == null) {
                    // Missing maps are created here as well, so the marking loop below can use get
                    // without a null check.
                    array = new SparseBooleanArray();
                    cellOccupancy.put(startCell, array);
                }

                if (array.get(row_index)) {
                    // this row is taken
                    rowOpen = false;
                    break;
                }
            }
            if (rowOpen) {
                for (int j = start.column; j <= end.column; j++) {
                    cellOccupancy.get((startRow * 7) + j).put(row_index, true);
                }
                return row_index;
            }
        }
        return row_index;
    }

    void animateRows() {
        for (ComponentRow row : rows) {
            // Each row fades from transparent to opaque over 200 ms, speeding up as it goes.
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(200);
            anim.setInterpolator(new AccelerateInterpolator());
            row.startAnimation(anim);
        }
    }

    @Override
    public void setShowOverflow(boolean showOverflow) {
        this.showOverflow = showOverflow;
        // Dividers are built once, on the first call; later calls only switch their visibility.
        if (dividerViews == null) {
            Context context = getContext();

            SparseArray<Rect> map = new SparseArray<Rect>();
                    for (View cellView : getCells()) {
                        CalendarCell cell = (CalendarCell) cellView;
                        if (cell.highlighted) {
                            CellRow row = (CellRow) cell.getParent();
                            Rect rect = map.get(row.rowIndex);
                            if (rect == null) {
                                // One rectangle per grid row starts at the first highlighted cell
                                // and is widened to each later highlighted cell, so it spans from
                                // the leftmost to the rightmost one.
                                rect = new Rect(
                                        cell.getLeft(),
                                        row.getTop() + cell.getTop(),
                                        cell.getRight(),
                                        row.getTop() + cell.getBottom());
                                map.put(row.rowIndex, rect);
                            } else {
                                rect.right = cell.getRight();
                            }
                        }
                    }

            dividerViews = new ArrayList<View>(map.size());
            for (int i = 0; i < map.size(); i++) {
                View divider = new View(context);
                divider.setBackgroundColor(0xb3ffffff);
                Rect rect = map.get(map.keyAt(i));
                // Each divider is inset by 1 px at the top, right and bottom of its rectangle.
                divider.layout(rect.left, rect.top + 1, rect.right - 1, rect.bottom - 1);
                addView(divider);
                dividerViews.add(divider);
            }
        }

        for (View divider : dividerViews) {
            // Dividers show only when overflow is hidden.
            divider.setVisibility(this.showOverflow ? INVISIBLE : VISIBLE);
        }
    }

    public void refreshWeatherIcons() {
        List<View> views = getCells();
        for (int i = 0; i < views.size(); i ++) {
            CalendarCell cell = (CalendarCell) views.get(i);

            // The tag of each cell must be a Long; that value is the key for the weather lookup,
            // and a cell with no weather data has its icon cleared.
            WeatherInfo info = WeatherManager.getInstance().getWeather(((Long) cell.getTag()).longValue());
            if (info != null) {
                cell.setIcon(
                        WeatherIconHelper.getInstance().getIcon(getContext(),
                        R.array.weather_icon_for_month, info.iconIndex));
            } else {
                cell.setIcon(null);
            }

            // redraw
            cell.invalidate();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long clicks within 300 ms of lastClickTime are ignored.
        if ((System.currentTimeMillis() - lastClickTime) > 300L) {
            if (expanded) {
                collapse();
            }
            EventLogger.getInstance(getContext()).log(
                    1, 10, Long.parseLong(v.getTag().toString()));
        }

        // Returning false leaves the long click unconsumed.
        return false;
    }


}
