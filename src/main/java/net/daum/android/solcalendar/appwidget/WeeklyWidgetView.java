/*
 * Renders one week of a calendar as a home-screen widget image: a 2 x 4 grid whose first cell is a
 * month/year header and whose other seven cells are consecutive days, starting at the configured
 * first weekday of the week that contains the construction time. Callers must run the constructor,
 * then setLayoutInfo, then initView, which builds the cell rows and then one event overlay per
 * row, then setEvent, then doLayout, and only then draw. setEvent places each event as a bar in
 * per-row EventRowView overlays. It reserves vertical slots per cell in mCellEventPositions and
 * turns bars that do not fit into a "+N" count on each covered EventCellView. onDraw paints the
 * rounded background, header tile and character image behind all children, and each RowWraper
 * draws the today frame over its cells.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CalendarContract.Attendees;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherModel;

import org.apache.commons.lang.StringUtils;

/**
 * Children are added in order: the cell rows first, then the event overlays, so the overlays are
 * drawn over the cells. Grid positions are always row * COLUMN_NUMBER_OF_CELL + col, and position
 * 0 is the header.
 */
public class WeeklyWidgetView extends ViewGroup {

    protected int mViewWidth;
    protected int mViewHeight;
    /**
     * Time of construction in the widget's time zone; the week shown is the one that contains this
     * moment.
     */
    protected long mCurrent;
    /**
     * Stays null when no day cell's year, month and day match today in the widget's time zone.
     */
    protected CellInfo mTodayCell;
    protected Paint mTodayPaint;

	public static final int COLUMN_NUMBER_OF_CELL = 4;
	public static final int MAX_ROW_NUMBER_OF_CELL = 2;
    protected int mRowNumberOfCell;
    /**
     * Compared directly with Calendar.DAY_OF_WEEK values in getFirstDateOfWeek.
     */
    protected int mFirstDayOfWeek;
    /**
     * Indexed by grid position. Entry 0 is the HeaderView and every other entry is an
     * EventCellView, which createAndAddEventView relies on when it casts.
     */
    final List<View> mCellViews;
    private final StickerHelper mStickerHelper;
	protected boolean mShowWeekOfYear;
    protected WeeklyWidgetResourceFactory.WeeklyWidgetResource mWidgetResource;

    final List<ViewGroup> mCellRowViews;
    final List<String> mNumberOfWeek;
    /**
     * Same indexing as mCellViews; findCellByPosition reads it to get the first or last cell of a
     * row.
     */
    final List<CellInfo> mCellInfos;

    /**
     * Keyed by the year * 10000 + month * 100 + day integer from getDateKey, with month counted
     * from 1; only day cells are entered.
     */
    final SparseArray<CellInfo> mCellInfoMapWithDate;
    /**
     * One overlay per grid row, indexed by row, so a bar is always added to the overlay of its
     * start cell's row.
     */
    protected List<EventRowView> mEventRowViews;
    protected List<AbstractEventModel> mEvents;
    /**
     * Slot occupancy per cell: grid position maps to a set of taken vertical slot indices.
     * getEventViewOffset fills it, and slots are never released.
     */
    protected SparseArray<SparseBooleanArray> mCellEventPositions;

    protected Paint mWeekPaint;

    protected int mTodayLineColor;
    protected int mTodayLineWidth;
    protected int mCellBackground;
    protected int mCellBottomLeftBackground;
    protected int mCellBottomRightBackground;
    protected int mCellTopLeftBackground;
    protected int mCellTopRightBackground;

    /**
     * Adjacent cells overlap by this many pixels, so neighbouring cell borders share one line.
     */
    protected int mCellBorderWidth;

    protected int mHolydayTextColor;
    protected int mDefaultTextColor;
    protected int mSaturdayTextColor;

    protected int mWeekTextSize;
    protected int mWeekTextColor;

    /**
     * Distance from a cell's top to the first event slot; it leaves room for the day number and
     * weekday name.
     */
    protected int mEventOffsetTop;
    /**
     * Each event overlay starts this far above its cell row, and its onDraw translates back by the
     * same amount, so bar coordinates are measured from the cell top.
     */
    protected int mEventLayoutPaddingTop;
    protected int mEventLayoutHeight;
    /**
     * Gap between stacked slots; one slot therefore takes mEventLayoutHeight +
     * mEventLayoutMarginVertical pixels.
     */
    protected int mEventLayoutMarginVertical;
    protected int mEventBarWidth;
    protected int mEventBarHeight;
    protected int mEventTextColor;
    protected int mAlldayEventTextColor;
    protected int mEventTextSize;
    protected int mEventTextMarginLeft;

    protected int mCellPaddingTop;
    protected int mCellPadding;
    protected int mLeftEventCountMarginTop;
    protected int mLeftEventCountTextSize;
    protected int mLeftEventCountTextColor;
    protected int mCellTextSize;

    /**
     * Opacity applied in onDraw to the background, the header tile and the character image; child
     * views do not use it.
     */
    private int mAlpha = 0xff;
    private Paint mTilePaint;
    private Paint mTransparentPaint;
    private float mCornerRadius;
    /**
     * Radii come in x,y pairs for the top-left, top-right, bottom-right and bottom-left corners,
     * so the header tile rounds only its top-left corner while the background rounds all four.
     */
    private float[] mHeaderRoundedCorners;
    private float[] mBottomRoundedCorners;

    protected final String[] mNameOfWeek;

    /**
     * Only resolves the time, first weekday, sticker helper and weekday names here. The grid and
     * the event lists exist only after initView.
     */
    public WeeklyWidgetView(Context context, WeeklyWidgetResourceFactory.WeeklyWidgetResource widgetResource) {
        super(context);

        mWidgetResource = widgetResource;
        // The calendar's time zone comes from the widget's setting rather than the device default.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(context)));
        mCurrent = cal.getTimeInMillis();
        mFirstDayOfWeek = PreferenceUtils.getFirstDayOfWeek(getContext());
        mShowWeekOfYear = false;

        mCellViews = new ArrayList<View>();
        mCellRowViews = new ArrayList<ViewGroup>();
        mNumberOfWeek = new ArrayList<String>();
        mCellInfos = new ArrayList<CellInfo>();
        mCellInfoMapWithDate = new SparseArray<CellInfo>();

        mStickerHelper = StickerHelper.getInstance(getContext());
        // Indexed by Calendar.DAY_OF_WEEK - 1 in EventCellView, so Sunday must come first in this
        // array.
        mNameOfWeek = getContext().getResources().getStringArray(R.array.short_name_of_week);
	}

    /**
     * Uses the resource set that the factory builds for argument 0.
     */
    public WeeklyWidgetView(Context context) {
        this(context, WeeklyWidgetResourceFactory.createWeeklyWidgetResource(0));
    }

    /**
     * Sets the sizes that getCellWidth and getCellHeight divide. They must be set before setEvent,
     * because the overflow limits in createAndAddEventView depend on the cell height.
     */
    public void setLayoutInfo(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    /**
     * The result depends only on the loop counts: two rows times COLUMN_NUMBER_OF_CELL gives 8,
     * header cell included. The calendar moved inside the loop does not affect it.
     */
    public static int getCellNumbers() {
        Calendar cal = new GregorianCalendar();
        int rows = 0;
        do {
            for (int i = 0; i < 4; i++) {
                cal.add(Calendar.DATE, 1);
            }
            rows++;
        } while (rows < 2);

        int cells = rows * COLUMN_NUMBER_OF_CELL;
        return cells;
    }

    /**
     * Builds the cells row by row and column by column. Each position gets its view, a CellInfo in
     * mCellInfos and, for day cells, a date key, so list index and grid position always agree.
     */
    protected void createAndAddCellView() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(mCurrent);
        // The month of mCurrent is recorded so that days from a neighbouring month can be drawn
        // faded.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int oldMonth = cal.get(Calendar.MONTH);
        // The calendar is moved one day before the week start. The increment at the end of the
        // header's iteration then lands on the first weekday in column 1.
        long firstDayOfWeekInMillis = getFirstDateOfWeek(mCurrent, mFirstDayOfWeek);
        cal.setTimeInMillis(firstDayOfWeekInMillis);
        cal.add(Calendar.DATE, -1);
        Calendar today = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getContext())));

        CellInfo cellInfo = null;
        View view = null;
        int row = 0;

        do {
            for (int i = 0; i < COLUMN_NUMBER_OF_CELL; i++) {
                // Position 0 holds the header instead of a date, so only seven days are shown.
                if (row == 0 && i == 0) {
                    view = new HeaderView(getContext());
                    view.setDrawingCacheEnabled(true);
                    view.setFocusable(false);
                    mCellViews.add(view);
                    addCellView(view, row);
                    cellInfo = new CellInfo(view, row, i);
                    mCellInfos.add(cellInfo);
                }
                else {
                    // For example, a week that runs into the next month fades the day numbers
                    // after the month changes.
                    boolean extraMonth = cal.get(Calendar.MONTH) != oldMonth;
                    view = createCellView(cal, extraMonth);
                    view.setFocusable(true);
                    // The tag holds the cell's start-of-day millis in the default time zone.
                    view.setTag(cal.getTimeInMillis());
                    view.setDrawingCacheEnabled(true);

                    mCellViews.add(view);
                    addCellView(view, row);
                    cellInfo = new CellInfo(view, row, i);
                    mCellInfos.add(cellInfo);
                    mCellInfoMapWithDate.put(getDateKey(cal), cellInfo);

                    // Today is compared by year, month and date. The time zone is the widget's,
                    // while cal uses the default zone.
                    if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                            && cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                            && cal.get(Calendar.DATE) == today.get(Calendar.DATE)) {
                        mTodayCell = cellInfo;
                    }
                }

                // This runs for the header too, which is why cal starts one day early.
                cal.add(Calendar.DATE, 1);
            }

            row++;
            // After the loop mRowNumberOfCell is MAX_ROW_NUMBER_OF_CELL, which getCellHeight and
            // createAndAddEventWrap depend on.
            mRowNumberOfCell = row;

        } while (row < MAX_ROW_NUMBER_OF_CELL);
    }

    /**
     * Loads colours and pixel sizes, creates the event containers and builds the views. It must
     * run before setEvent, because mEvents and mEventRowViews are null until this method assigns
     * them.
     */
    public void initView() {
        mCellBackground = mWidgetResource.getCellLineDrawableResource();
        mCellBottomLeftBackground = mWidgetResource.getCellLineBottomLeftDrawableResource();
        mCellBottomRightBackground = mWidgetResource.getCellLineBottomRightDrawableResource();
        mCellTopLeftBackground = mWidgetResource.getCellLineTopLeftDrawableResource();
        mCellTopRightBackground = mWidgetResource.getCellLineTopRightDrawableResource();
        mCellBorderWidth = 1;
        mHolydayTextColor = 0xffef3a41;
        mSaturdayTextColor = mWidgetResource.getDefaultTextColor();
        mDefaultTextColor = mWidgetResource.getDefaultTextColor();
        mTodayLineColor = mWidgetResource.getTodayLineColor();
        // Even stroke width: drawCellWrap insets the frame by half of it so the stroke stays
        // inside the cell.
        mTodayLineWidth = 4;

        mWeekTextSize = CommonUtils.convertDipToPixels(getContext(), 9.75f);
        mWeekTextColor = 0xff8d8d90;
        mTodayPaint = new Paint();
        mTodayPaint.setColor(mTodayLineColor);
        mTodayPaint.setStyle(Paint.Style.STROKE);
        mTodayPaint.setStrokeWidth(mTodayLineWidth);
        mWeekPaint = new Paint();
        mWeekPaint.setAntiAlias(true);
        mWeekPaint.setColor(mWeekTextColor);
        mWeekPaint.setTextSize(mWeekTextSize);

        mEvents = new ArrayList<AbstractEventModel>();
        mEventRowViews = new ArrayList<EventRowView>();
        mCellEventPositions = new SparseArray<SparseBooleanArray>();

        mEventOffsetTop = CommonUtils.convertDipToPixels(getContext(), 21f);//21dip
        mEventLayoutPaddingTop = CommonUtils.convertDipToPixels(getContext(), 7f);
        mEventLayoutHeight = CommonUtils.convertDipToPixels(getContext(), 15f);
        mEventBarWidth = CommonUtils.convertDipToPixels(getContext(), 2f);
        mEventBarHeight = CommonUtils.convertDipToPixels(getContext(), 10f);
        mEventTextSize = CommonUtils.convertDipToPixels(getContext(), 10.5f);
        mEventTextMarginLeft = CommonUtils.convertDipToPixels(getContext(), 3.5f);
        mEventTextColor = mWidgetResource.getEventTextColor();
        mAlldayEventTextColor = mWidgetResource.getAllDayEventTextColor();

        // This is one raw pixel; it is not converted from dip.
        mEventLayoutMarginVertical = 1;

        mLeftEventCountMarginTop = CommonUtils.convertDipToPixels(getContext(), 1f);//1dip
        mLeftEventCountTextSize = CommonUtils.convertDipToPixels(getContext(), 10.5f);
        mLeftEventCountTextColor = mWidgetResource.getDefaultTextColor();

        mCellTextSize = CommonUtils.convertDipToPixels(getContext(), 10.5f);
        mCellPaddingTop = CommonUtils.convertDipToPixels(getContext(), 3f);//3dip
        mCellPadding = CommonUtils.convertDipToPixels(getContext(), 4f);//4dip

        mTilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mTransparentPaint = new Paint();
        mCornerRadius = CommonUtils.convertDipToPixels(getContext(), 10f);
        // Only the first x,y pair is non-zero, so only the top-left corner of the header tile is
        // rounded.
        mHeaderRoundedCorners = new float[] { mCornerRadius, mCornerRadius, 0, 0, 0, 0, 0, 0 };
        mBottomRoundedCorners = new float[] { mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius,
                mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius };

        // Cells must be built first. createAndAddEventWrap creates one overlay per row and needs
        // the row count that cell creation sets.
        createAndAddCellView();
        createAndAddEventWrap();
    }

    /**
     * Adds back the shared border pixels before dividing. For example, width 400 with border 1
     * gives (400 + 3) / 4 = 100, and four cells offset by 99 each end at 397 + 100 - 1... the last
     * column is stretched to the full width anyway.
     */
    public int getCellWidth() {
        return (mViewWidth + mCellBorderWidth * (COLUMN_NUMBER_OF_CELL - 1)) / COLUMN_NUMBER_OF_CELL;
    }

	/**
	 * Throws ArithmeticException while mRowNumberOfCell is still 0, that is, before initView. For
	 * example, height 200 with two rows gives (200 + 1) / 2 = 100.
	 */
	public int getCellHeight() {
		return (mViewHeight + mCellBorderWidth * (mRowNumberOfCell - 1)) / mRowNumberOfCell;
	}

    public int getCellCount() {
        return mRowNumberOfCell * COLUMN_NUMBER_OF_CELL;
    }

    /**
     * Each column starts one border width earlier than a plain multiple. With width 100, column 2
     * starts at 2 * 99 = 198.
     */
    public int getLeftCellFromColIndex(int colIndex) {
        return getCellWidth() * colIndex - mCellBorderWidth * colIndex;
    }

    /**
     * Steps back to the given first weekday. For example, Wednesday (4) with Sunday (1) gives diff
     * 3, so three days back. Sunday (1) with Monday (2) gives -1, which wraps to 6, so back to the
     * previous Monday. Hour, minute and second are cleared but milliseconds are not.
     */
    public static long getFirstDateOfWeek(long timeInMillis, int firstDayOfWeek) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int diff = dayOfWeek - firstDayOfWeek;
        if (diff < 0) {
            diff += 7;
        }

        cal.add(Calendar.DAY_OF_MONTH, -diff);

        return cal.getTimeInMillis();
    }

    private long getLastDayByFirstDay(long fisrtDay) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(fisrtDay);
        // The header takes one cell, so a 2 x 4 grid shows 7 days: adds 7 days and steps back to
        // the last millisecond of the last shown day.
        cal.add(Calendar.DAY_OF_MONTH, mRowNumberOfCell * COLUMN_NUMBER_OF_CELL - 1);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTimeInMillis();
    }

    /**
     * A null list is ignored. createAndAddEventView walks the whole accumulated mEvents, so each
     * call places every event added so far. Cell height must already be known through
     * setLayoutInfo.
     */
    public void setEvent(List<AbstractEventModel> events) {
        if (events != null) {
            mEvents.addAll(events);
            createAndAddEventView();
        }
    }

    /**
     * Only stored; it takes effect at the next onDraw.
     */
    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

	/**
	 * The raw pixel sizes are passed as measure specs. onMeasure reads only the size part of a
	 * spec, so the sizes are used as given.
	 */
	public void doLayout() {
        measure(mViewWidth, mViewHeight);
        layout(0, 0, mViewWidth, mViewHeight);
    }

    /**
     * Counts the whole slots that fit below mEventOffsetTop. If one dip were one pixel, a
     * 100-pixel cell gives (100 - 21) / (15 + 1) = 4.
     */
    private int getMaxEventSize() {
        int maxEventSize = (getCellHeight() - mEventOffsetTop) / (mEventLayoutHeight + mEventLayoutMarginVertical);
        return maxEventSize;
    }

    /**
     * Checks whether the space left under the last whole slot can hold the "+N" line. In the
     * 100-pixel case, 79 % 16 = 15 pixels remain, and these are compared with the text size plus
     * its top margin.
     */
    private boolean isPossibleAppendLeftEventCount() {
        boolean fillLeftEventSizeText = ((getCellHeight() - mEventOffsetTop)
                        % (mEventLayoutHeight + mEventLayoutMarginVertical)) > mLeftEventCountTextSize + mLeftEventCountMarginTop;
        return fillLeftEventSizeText;
    }

    /**
     * Runs two passes. The first splits each event into one bar per grid row it covers and stacks
     * it in the lowest free slot, up to the limit that keeps room for "+N". Bars that do not fit
     * are collected. The second pass either fills the last reserved slot with such a bar or
     * increments the "+N" count of every cell it covers.
     */
    protected void createAndAddEventView() {
        AbstractEventModel event;
        CellInfo start;
        CellInfo end;

        // The visible span runs from the start of the week's first day to the last millisecond of
        // its seventh day.
        long firstDation = getFirstDateOfWeek(mCurrent, mFirstDayOfWeek);
        long lastDation = getLastDayByFirstDay(firstDation);
        int maxEventSize = getMaxEventSize();
        // When "+N" does not fit under the bars, one slot is held back for it. For example, 4
        // slots then allow only 3 bars in the first pass.
        int maxEventSizeWithoutLeftCount = isPossibleAppendLeftEventCount() ? maxEventSize : maxEventSize - 1;
        List<EventBarModel> leftBarModels = new ArrayList<EventBarModel>();
        // For each grid position, this records the ids of the events that overflowed there. The
        // second pass reads it to decide who may take the reserved slot.
        SparseArray<List<Long>> leftEventIdsOfCell = new SparseArray<List<Long>>();

        for (int i = 0, size = mEvents.size(); i < size; i++) {
            event = mEvents.get(i);

            Calendar start_calendar = event.getStartTimeWithTimezone(getContext());
            Calendar end_calendar = event.getEndTimeWithTimezone(getContext());

            // A timed event that ends exactly at midnight would otherwise reach into the next
            // day's cell. Moving the end 1 ms back keeps a 22:00 to 00:00 event inside its start
            // day.
            if (!event.allDay && (event.startDay != event.endDay || start_calendar.get(Calendar.DAY_OF_MONTH) != end_calendar.get(Calendar.DAY_OF_MONTH))) {
                end_calendar.setTimeInMillis(end_calendar.getTimeInMillis() - 1);
            }

            String sticker = null;
            // Only Event instances carry a sticker in their description; holiday events never do.
            if (event instanceof Event) {//just canlendar event not include holiday
                sticker = mStickerHelper.parseTitleWithSticker(((Event) event).description).second;
            }

            start = findCellByDate(start_calendar.get(Calendar.YEAR), start_calendar.get(Calendar.MONTH),
                    start_calendar.get(Calendar.DAY_OF_MONTH));
            end = findCellByDate(end_calendar.get(Calendar.YEAR), end_calendar.get(Calendar.MONTH),
                    end_calendar.get(Calendar.DAY_OF_MONTH));

            // An event that began before the week but is still running on its first day is clipped
            // to the first day's cell. The same is done for the last day below.
            if (start == null && event.startMillis <= firstDation && event.endMillis >= firstDation) {
                start = findCellByDate(firstDation);
            }

            if (end == null && event.startMillis <= lastDation && event.endMillis >= lastDation) {
                end = findCellByDate(lastDation);
            }

        	// Events that fall entirely outside the seven days, or whose clipped ends still have
        	// no cell, are skipped.
        	if(start == null || end == null) continue;

            // Each row gets its own bar model. A bar that starts in row 0 and ends in row 1
            // becomes one bar from the start cell to column 3 and one from column 0 of row 1 to
            // the end cell.
            for (int row = start.row; row <= end.row; row++) {
                EventBarModel eventBarModel = new EventBarModel();
                eventBarModel.event = event;

                //set start, end
                if (start.row == end.row) {
                    eventBarModel.start = start;
                    eventBarModel.end = end;
                } else if(row == start.row) {
                    eventBarModel.start = start;
                    eventBarModel.end = findCellByPosition((row+1) * COLUMN_NUMBER_OF_CELL - 1);//마지막 column
                } else if(row == end.row) {
                    eventBarModel.start = findCellByPosition(row * COLUMN_NUMBER_OF_CELL);//첫번째 column
                    eventBarModel.end = end;
                } else {
                    eventBarModel.start = findCellByPosition(row * COLUMN_NUMBER_OF_CELL);//첫번째 column
                    eventBarModel.end = findCellByPosition((row+1) * COLUMN_NUMBER_OF_CELL - 1);//마지막 column
                }

                // The first pass uses the reduced limit, so the reserved slot is never taken here.
                if(!appendEventView(maxEventSizeWithoutLeftCount, eventBarModel)) {
                    leftBarModels.add(eventBarModel);

                    // Every covered cell records this event's id, so a later check can tell
                    // whether anyone else overflowed there too.
                    int cellStartPosition = eventBarModel.start.row * COLUMN_NUMBER_OF_CELL + eventBarModel.start.col;
                    int cellEndPosition = eventBarModel.end.row * COLUMN_NUMBER_OF_CELL + eventBarModel.end.col;
                    while (cellStartPosition <= cellEndPosition) {
                        List<Long> leftEventIds = leftEventIdsOfCell.get(cellStartPosition);
                        if (leftEventIds == null) {
                            leftEventIds = new ArrayList<Long>();
                            leftEventIdsOfCell.put(cellStartPosition, leftEventIds);
                        }
                        leftEventIds.add(event.id);
                        cellStartPosition++;
                    }
                }
            }

            // A holiday with dayOff 1 turns the day numbers of every cell from start to end red,
            // across rows as well.
            if (event instanceof HolidayEvent && ((HolidayEvent) event).dayOff == 1) {
                int startPosition = start.col + start.row * COLUMN_NUMBER_OF_CELL;
                int endPosition = end.col + end.row * COLUMN_NUMBER_OF_CELL;
                for(int j = startPosition; j<= endPosition; j++) {
                    EventCellView v = (EventCellView) findCellByPosition(j).view;
                    v.setHoliday(true);
                }
            }

            // The sticker goes to the event's start cell only; putSticker keeps the first sticker
            // a cell receives.
            if (!StringUtils.isEmpty(sticker)) {
                EventRowView wrap = mEventRowViews.get(start.row);
                wrap.putSticker(start.col, sticker);
            }
        }

        for(EventBarModel barModel : leftBarModels) {
            // If "+N" already has its own space, nothing is reserved and every overflowed bar
            // counts. Otherwise a bar that fillLastEventView cannot place adds one to the count of
            // each cell it covers.
            if((maxEventSizeWithoutLeftCount == maxEventSize) || (!fillLastEventView(maxEventSize, barModel, leftEventIdsOfCell))) {

                int cellStartPosition = barModel.start.row * COLUMN_NUMBER_OF_CELL + barModel.start.col;
                int cellEndPosition = barModel.end.row * COLUMN_NUMBER_OF_CELL + barModel.end.col;
                while (cellStartPosition <= cellEndPosition) {
                    // The casts hold because a bar's cells are always day cells, never position 0.
                    EventCellView cell = (EventCellView) mCellViews.get(cellStartPosition);
                    cell.incLeftEventCount();
                    cellStartPosition++;
                }
            }
        }
    }

    /**
     * Asks getEventViewOffset for the lowest slot that is free in all covered cells and, if it is
     * below maxEventSize, builds the bar there. When it returns false, no bar has been added.
     */
    private boolean appendEventView(int maxEventSize, EventBarModel eventBarModel) {
        AbstractEventModel event = eventBarModel.event;
        CellInfo start = eventBarModel.start;
        CellInfo end = eventBarModel.end;

        boolean appendEventView = false;
        int index = getEventViewOffset(start, end, maxEventSize);
        if(index < maxEventSize) {//append event
            EventBarInfo mod = generateEventBarInfo(event, start, end, index);

            EventRowView wrap = mEventRowViews.get(start.row);
            wrap.addEventBar(mod);

            appendEventView = true;
        }
        return appendEventView;
    }

    /**
     * Second-pass placement into the last slot. A bar is added to its row's overlay only when
     * getLastEventViewOffset returns an index below maxEventSize.
     */
    private boolean fillLastEventView(int maxEventSize, EventBarModel eventBarModel, SparseArray<List<Long>> leftEventIdsOfCell) {
        AbstractEventModel event = eventBarModel.event;
        CellInfo start = eventBarModel.start;
        CellInfo end = eventBarModel.end;

        boolean appendEventView = false;
        int index = getLastEventViewOffset(event, start, end, maxEventSize, leftEventIdsOfCell);

        if(index < maxEventSize) {//last open fill this
            EventBarInfo mod = generateEventBarInfo(event, start, end, index);

            EventRowView wrap = mEventRowViews.get(start.row);
            wrap.addEventBar(mod);

            appendEventView = true;
        }
        return appendEventView;
    }

    /**
     * Returns a free lower slot if one exists. Otherwise it returns the last slot (maxEventSize -
     * 1) only when this event is the sole overflowed event in every cell the bar covers, and
     * returns maxEventSize to mean failure. The last slot is thus either one bar or the "+N" text,
     * never both.
     */
    private int getLastEventViewOffset(AbstractEventModel event, CellInfo start, CellInfo end, int maxEventSize, SparseArray<List<Long>> leftEventIdsOfCell) {
        // This call claims the slot in mCellEventPositions when it finds one. Slot maxEventSize -
        // 1 itself is never marked.
        int index = getEventViewOffset(start, end, maxEventSize - 1);
        if(index >= maxEventSize - 1) {//max -1
            int row = start.row;
            int rowPosition = row * COLUMN_NUMBER_OF_CELL;
            for(int col = start.col; col<=end.col; col++) {
                int cellPosition = rowPosition + col;

                //if this cell left only event this event
                List<Long> leftEventIds = leftEventIdsOfCell.get(cellPosition);
                if(leftEventIds != null) {
                    // Another event's id in any covered cell means that cell needs "+N", so the
                    // slot stays free for the count.
                    if(leftEventIds.size() > 1 || (leftEventIds.size() == 1 && leftEventIds.get(0) != event.id)) {//max size
                        index = maxEventSize;//fail view append, bacuse left events exist without this event
                        return index;
                    }
                }
            }
            index = maxEventSize - 1;
        }
        return index;
    }

    /**
     * Converts a bar model into drawing data. The rect is in overlay coordinates measured from the
     * cell top, because EventRowView translates by mEventLayoutPaddingTop before drawing.
     */
    private EventBarInfo generateEventBarInfo(AbstractEventModel event, CellInfo start, CellInfo end, int barOffsetIndex) {
        EventBarInfo eventBarInfo = new EventBarInfo();
		int w = getCellWidth();

		// Counts as multi-day when the event is all-day, spans more than one column, or has
		// different start and end days. Such bars get a full filled background in EventRowView.
		boolean multiDay = event.allDay || start.col != end.col || event.startDay != event.endDay;

		int startX = 0;
		int startY = 0;
		int endX = 0;
		int endY = 0;

		// The extra pixel keeps the bar clear of the cell's left border line.
		startX = getLeftCellFromColIndex(start.col) + 1;

		// The last column runs to the view's right edge minus the border, matching how the last
		// cell is stretched to the full width.
		if (end.col < COLUMN_NUMBER_OF_CELL -1) {
			endX = getLeftCellFromColIndex(end.col) + w - mCellBorderWidth;
		} else {
			endX = mViewWidth - mCellBorderWidth;
		}

		// Slot n starts at offset + n * (height + margin). If one dip were one pixel, slot 2 is 21
		// + 30 + 2 = 53 and ends at 68.
		startY = mEventOffsetTop + (mEventLayoutHeight * barOffsetIndex) + (barOffsetIndex > 0 ? mEventLayoutMarginVertical*barOffsetIndex : 0);
		endY = startY + mEventLayoutHeight;

		Rect rect = new Rect(startX, startY, endX, endY);
		eventBarInfo.rect = rect;
        String title = event.title;

        // A null or blank title shows the placeholder string instead.
        if (title == null || StringUtils.isEmpty(title.trim())) {
            title = getContext().getString(R.string.event_title_empty);
        }

        eventBarInfo.text = title;
        eventBarInfo.textColor = multiDay ? mAlldayEventTextColor : mEventTextColor;
        eventBarInfo.holiday = false;
        eventBarInfo.allday = multiDay;
        eventBarInfo.color = CommonUtils.convertCalendarColor(event.color);

        // Holiday bars get no coloured background. A day-off holiday uses its own event colour for
        // the text, and other holidays use the theme's holiday text colour.
        if (event instanceof HolidayEvent) {
            eventBarInfo.holiday = true;
            if (((HolidayEvent) event).dayOff == 1) {
                eventBarInfo.textColor = CommonUtils.getHexColor(event.color);
            } else {
            	eventBarInfo.textColor = mWidgetResource.getHolidayTextColor();
            }
        } else if (event instanceof Event) {
            eventBarInfo.attendeeStatus = ((Event) event).selfAttendeeStatus;
        }

        return eventBarInfo;
    }

    /**
     * Takes a zero-based Calendar month. For example, month index 0 and day 5 give the key year *
     * 10000 + 105.
     */
    public CellInfo findCellByDate(int year, int month, int day) {
        int key = year * 10000 + (month + 1) * 100 + day;
        return mCellInfoMapWithDate.get(key);
    }

    /**
     * Builds the key with a default-time-zone Calendar, the same zone the cells were keyed in.
     */
    public CellInfo findCellByDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int key = WeeklyWidgetView.this.getDateKey(cal);
        return mCellInfoMapWithDate.get(key);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getCellCount() - 1.
     */
    public CellInfo findCellByPosition(int position) {
        return mCellInfos.get(position);
    }

    /**
     * Rows are created lazily in order. A view for row n can only be added after row n - 1 exists,
     * otherwise the size check would create a row with the wrong index.
     */
    protected void addCellView(View view, int row) {
        ViewGroup cellGroup;
        if (mCellRowViews.size() > row) {
            cellGroup = mCellRowViews.get(row);
        } else {
            cellGroup = new RowWraper(getContext(), row);
            mCellRowViews.add(cellGroup);
            addView(cellGroup);
        }
        cellGroup.addView(view);
    }

    /**
     * Added after the cell rows, so each overlay draws over its cells.
     */
    protected void createAndAddEventWrap() {
        for (int i = 0; i < mRowNumberOfCell; i++) {
            EventRowView wrap = new EventRowView(getContext(), i);
            mEventRowViews.add(wrap);
            addView(wrap);
        }
    }

    protected View createCellView(Calendar cal, boolean showAnotherDay) {
        EventCellView cell = new EventCellView(getContext(), cal, showAnotherDay);
        return cell;
    }

    /**
     * For example, month index 11 on day 31 gives year * 10000 + 1231.
     */
    public int getDateKey(Calendar cal) {
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Scans slot indices upward and takes the first one free in every covered cell of start.row,
     * marking it in all of them. It returns max when none is free. For example, if cell 1 holds
     * slot 0 and cell 2 holds slot 1, a bar over both gets slot 2.
     */
    private int getEventViewOffset(CellInfo start, CellInfo end, int max) {
        int row = start.row;
        int index;
        SparseBooleanArray array;
        int offset = 0;
        for (index = 0; index < max; index++) {
            boolean find = true;
            for (int col = start.col; col <= end.col; col++) {
                offset = row * COLUMN_NUMBER_OF_CELL + col;
                array = mCellEventPositions.get(offset);
                if (array == null) {
                    array = new SparseBooleanArray();
                    mCellEventPositions.put(offset, array);
                }

                if (array.get(index)) {
                    find = false;
                    break;
                }
            }

            if (find) {
                for (int col = start.col; col <= end.col; col++) {
                    offset = row * COLUMN_NUMBER_OF_CELL + col;
                    array = mCellEventPositions.get(offset);
                    array.put(index, true);
                }
                break;
            }
        }
        return index;
    }

    /**
     * Gives each cell row exactly one cell height, shifted up one border per row so the rows share
     * a border line. The last row takes whatever height remains. Each event overlay starts
     * mEventLayoutPaddingTop above its row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);

        int cellHeight = getCellHeight();

        List<ViewGroup> rows = getCellRowViews();
        for (int i = 0; i < rows.size(); i++) {
            View child = rows.get(i);

            int left = 0;
            // With cell height 100 and border 1, row 1 spans 99 to the bottom of the view.
            int top = cellHeight * i - mCellBorderWidth * i;
            int right = getMeasuredWidth();
            int bottom = i < mRowNumberOfCell - 1 ? cellHeight * (i + 1) - mCellBorderWidth * i
                    : getMeasuredHeight();

            int widthSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        }

        List<EventRowView> eventWraps = mEventRowViews;
        for (int i = 0; i < eventWraps.size(); i++) {
            View child = eventWraps.get(i);
            int left = 0;
            // Row 0's overlay starts at a negative y; its onDraw translation cancels the offset.
            int top = cellHeight * i - mEventLayoutPaddingTop;
            int right = mViewWidth;
            int bottom = i < mRowNumberOfCell - 1 ? top + cellHeight
                    + mEventLayoutPaddingTop : mViewHeight;

            int widthSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        }
    }

    protected List<ViewGroup> getCellRowViews() {
        return mCellRowViews;
    }

    /**
     * Uses the same geometry as onMeasure; the two must stay in step or children are laid out at
     * sizes they were not measured for.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int cellHeight = getCellHeight();

        List<ViewGroup> rows = getCellRowViews();
        for (int i = 0; i < rows.size(); i++) {
            View child = rows.get(i);

            int left = 0;
            int top = cellHeight * i  - mCellBorderWidth * i;
            int right = getMeasuredWidth();
            int bottom = i < mRowNumberOfCell - 1 ? cellHeight * (i + 1)
                    - mCellBorderWidth * i : getMeasuredHeight();

            child.layout(left, top, right, bottom);
        }

        List<EventRowView> eventWraps = mEventRowViews;
        for (int i = 0; i < eventWraps.size(); i++) {
            View child = eventWraps.get(i);
            int left = 0;
            int top = cellHeight * i  - mEventLayoutPaddingTop;
            int right = mViewWidth;
            int bottom = i < mRowNumberOfCell - 1 ? top + cellHeight
                    + mEventLayoutPaddingTop : mViewHeight;

            child.layout(left, top, right, bottom);
        }
    }

    /**
     * The background is painted here, behind all children, in one of two ways: with a header tile
     * and optional character when the theme has a header resource, or as a plain rounded fill
     * otherwise.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        if (mWidgetResource.getHeaderResourceId(getContext()) > 0) {
            Paint contentPaint = new Paint();
            contentPaint.setAntiAlias(true);
            contentPaint.setColor(mWidgetResource.getContentBgColor());
            contentPaint.setAlpha(mAlpha);

            Rect contentRect = new Rect(0, 0, w, h);
            RectF contentRectF = new RectF(contentRect);
            Path contentPath = new Path();
            // All four corners are rounded with mCornerRadius.
            contentPath.addRoundRect(contentRectF, mBottomRoundedCorners, Path.Direction.CW);
            canvas.drawPath(contentPath, contentPaint);

            // Draw tile
            final Rect rect = new Rect(0, 0, w / 4, h / 2);
            RectF rectF = new RectF(rect);
            final Resources res = getResources();
            final BitmapDrawable drawable = (BitmapDrawable) res.getDrawable(mWidgetResource.getHeaderResourceId(getContext()));
            final Bitmap tileBitmap = drawable.getBitmap();
            // The bitmap repeats in both directions, so any header cell size is filled.
            mTilePaint.setShader(new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            mTilePaint.setAntiAlias(true);
            mTilePaint.setAlpha(mAlpha);
            Path path = new Path();
            path.addRoundRect(rectF, mHeaderRoundedCorners, Path.Direction.CW);
            canvas.drawPath(path, mTilePaint);

            //Draw character
            if (mWidgetResource.getCharacterResid(getContext()) > 0) {
                final BitmapDrawable charDrawable = (BitmapDrawable) res.getDrawable(mWidgetResource.getCharacterResid(getContext()));
                Bitmap charDrawbleBitmap = charDrawable.getBitmap();
                // The character image is anchored at the bottom-right corner, 6 dip from the right
                // edge and 9 dip from the bottom.
                int left = canvas.getWidth() - charDrawbleBitmap.getWidth() - CommonUtils.convertDipToPixels(getContext(), 6f);
                int top = canvas.getHeight() - charDrawbleBitmap.getHeight() - CommonUtils.convertDipToPixels(getContext(), 9f);
                mTransparentPaint.setAlpha(mAlpha);
                canvas.drawBitmap(charDrawbleBitmap, left, top, mTransparentPaint);
            }
        } else {
            // Draw background
            Paint contentPaint = new Paint();
            contentPaint.setAntiAlias(true);
            contentPaint.setColor(mWidgetResource.getContentBgColor());
            contentPaint.setAlpha(mAlpha);

            Rect contentRect = new Rect(0, 0, w, h);
            RectF contentRectF = new RectF(contentRect);
            Path contentPath = new Path();
            contentPath.addRoundRect(contentRectF, mBottomRoundedCorners, Path.Direction.CW);
            canvas.drawPath(contentPath, contentPaint);
        }
    }

    /**
     * Holds the four cells of one grid row and positions them in overlapping columns like the
     * outer view. It draws the today frame after its children so the frame appears on top.
     */
    protected class RowWraper extends ViewGroup {

        int mRow;

        public RowWraper(Context context, int row) {
            super(context);
            mRow = row;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);

            final int cellWidth = getCellWidth();

            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);

                // Column i starts at i * (cellWidth - border), and the last column stretches to
                // the row's width.
                int left = cellWidth * i - mCellBorderWidth * i;
                int right = i < COLUMN_NUMBER_OF_CELL - 1 ? left + cellWidth : w;

                int widthSpec = MeasureSpec.makeMeasureSpec(right - left,
                        MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                child.measure(widthSpec, heightSpec);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();

            final int cellWidth = getCellWidth();

            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);

                // Corner cells get corner-shaped border drawables; index 3 is the last column of
                // four. The backgrounds are set again on every layout pass.
                if (mRow == 0) {//first row setting top 2cell backgrounds
                    if (i == 0) {
                        child.setBackgroundResource(mCellTopLeftBackground);
                    } else if (i == 3) {
                        child.setBackgroundResource(mCellTopRightBackground);
                    } else {
                        child.setBackgroundResource(mCellBackground);
                    }
                } else if(mRow == mRowNumberOfCell-1) {//last row setting bottom 2 cell background
                    if (i == 0) {
                        child.setBackgroundResource(mCellBottomLeftBackground);
                    } else if (i == 3) {
                        child.setBackgroundResource(mCellBottomRightBackground);
                    } else {
                        child.setBackgroundResource(mCellBackground);
                    }
                } else {
                    child.setBackgroundResource(mCellBackground);
                }

                int left = cellWidth * i - mCellBorderWidth * i;
                int right = i < COLUMN_NUMBER_OF_CELL - 1 ? left + cellWidth : w;

                child.layout(left, 0, right, h);
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

            drawCellWrap(canvas, mRow);
        }

        /**
         * Draws the today frame only in the row that holds mTodayCell.
         */
        protected void drawCellWrap(Canvas canvas, int row) {//draw today lines

            canvas.save();

            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = WeeklyWidgetView.this.getCellHeight();
            if (mTodayCell != null && mTodayCell.row == row) {
                // Insetting by half the stroke keeps the whole line inside the cell. With stroke
                // 4, the frame is drawn 2 pixels in from the left, top and right edges, and its
                // bottom is one pixel above the cell height.
                int halfLineWidth = mTodayLineWidth/2;

            	final int cellWidth = WeeklyWidgetView.this.getCellWidth();
                int col = mTodayCell.col;
                left = cellWidth * col - mCellBorderWidth * col;
                right = col < COLUMN_NUMBER_OF_CELL - 1 ? left + cellWidth : getMeasuredWidth();

                left = left+halfLineWidth;
                top = top+halfLineWidth;
                right = right-halfLineWidth;
                bottom = bottom-1;
                canvas.drawRect(left, top, right, bottom, mTodayPaint);
            }


            canvas.restore();
        }
    }

    /**
     * One day cell: it paints the day number, the short weekday name, an optional weather icon
     * and, when bars overflowed, a "+N" line in the slot area.
     */
    protected class EventCellView extends View {
        String mDay;
        String mWeek;
        Bitmap mWeatherIconBitmap;
        TextPaint mNumberPaint;
        TextPaint mWeekPaint;
        TextPaint mLeftEventCountPaint;
        /**
         * Raised by createAndAddEventView for each overflowed bar that covers this cell; zero
         * means no "+N" is drawn.
         */
        int leftEventCount = 0;

        public EventCellView(Context context, Calendar cal, boolean subMonth) {
            super(context);

            if (cal != null) {
                mDay = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday, so Sunday reads index 0.
                mWeek = mNameOfWeek[cal.get(Calendar.DAY_OF_WEEK)-1];


                mNumberPaint = new TextPaint();
                mNumberPaint.setAntiAlias(true);
                mNumberPaint.setTextSize(mCellTextSize);

                mWeekPaint = new TextPaint();
                mWeekPaint.setAntiAlias(true);
                mWeekPaint.setTextSize(mCellTextSize);

                mLeftEventCountPaint = new TextPaint();
                mLeftEventCountPaint.setTextSize(mLeftEventCountTextSize);
                mLeftEventCountPaint.setColor(mLeftEventCountTextColor);
                mLeftEventCountPaint.setAlpha(0xb2);
                mLeftEventCountPaint.setAntiAlias(true);

                // Sunday uses the holiday colour, and Saturday uses its own field, which initView
                // sets to the default text colour.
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

                // Set after setColor, because setColor replaces the alpha as well.
                mWeekPaint.setAlpha(0x50);

                if (subMonth) {
                    mNumberPaint.setAlpha(0x50);
                }

                // This array is kept only when no weather is cached for the day. When a forecast
                // exists, theme types 0 to 3 choose a 32-pixel icon set; any other theme type
                // keeps this array.
                int resId = R.array.weather_icon_for_widget_px78;

                // The cache is looked up by the cell's start-of-day millis.
                WeatherModel weatherModel = WeatherCache.getInstance().get(cal.getTimeInMillis());
                if(weatherModel != null) {
                	int themetype = mWidgetResource.getThemeType();
                    if (themetype == 0) {
                        resId = R.array.weather_icon_for_widget_black_px32;
                    } else if (themetype == 1) {
                        resId = R.array.weather_icon_for_widget_white_px32;
                    } else if (themetype == 2) {
                        resId = R.array.weather_icon_for_widget_yellow_px32;
                    } else if (themetype == 3) {
                        resId = R.array.weather_icon_for_widget_blue_px32;
                    }

                	Bitmap bitmap = WeatherHelper.getInstance().getBitmap(getContext(), resId, weatherModel.type);
                	setWeatherIcon(bitmap);
                }
            }

        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Cells created without a calendar have no day text and draw nothing.
            if (!TextUtils.isEmpty(mDay)) {
                int w = canvas.getWidth();
                canvas.save();
                canvas.translate(mCellPadding, mCellPaddingTop);//cell font padding

                // The weekday name is aligned to the opposite side within the padded width, while
                // the day number starts at the left padding.
                StaticLayout weekSL = new StaticLayout(mWeek, mWeekPaint, w - mCellPadding - mCellPadding, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
                weekSL.draw(canvas);

                StaticLayout dayOfMonthSL = new StaticLayout(mDay, mNumberPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                dayOfMonthSL.draw(canvas);

                canvas.restore();

                canvas.save();
                if (leftEventCount > 0) {

                    int maxEventSize = getMaxEventSize();
                    int differCount = isPossibleAppendLeftEventCount() ? 0 : 1;

                    // The "+N" line sits right under the last usable slot. With 4 slots and no
                    // spare room, differCount 1 puts it in slot 3, the slot held back in
                    // createAndAddEventView.
                    int top = mEventOffsetTop
                            + (maxEventSize - differCount) *
                            (mEventLayoutHeight + mEventLayoutMarginVertical)
                            + mLeftEventCountMarginTop;

                    canvas.translate(mCellPadding, top);
                    StaticLayout leftEventCountSL = new StaticLayout("+" + leftEventCount, mLeftEventCountPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    leftEventCountSL.draw(canvas);

                    canvas.restore();
                    canvas.save();
                }
                
                if (mWeatherIconBitmap != null) {
                    final Bitmap bitmap = mWeatherIconBitmap;
                    final int bitmapWidth = bitmap.getWidth();
                    final Matrix matrix = new Matrix();
                    int heightPadding = CommonUtils.convertDipToPixels(getContext(), 1f);
                    // The icon is centred horizontally and raised 1 dip above the top padding.
                    matrix.postTranslate(w / 2 - bitmapWidth / 2, mCellPaddingTop - heightPadding);
                    canvas.drawBitmap(bitmap, matrix, null);
                }
                canvas.restore();
                canvas.save();
            }
        }
        
		public void setWeatherIcon(Bitmap bitmap) {
			mWeatherIconBitmap = bitmap;
		}

        /**
         * Only true has an effect. setColor also resets the number's alpha.
         */
        public void setHoliday(boolean isHoliday) {
            if(isHoliday) {
                mNumberPaint.setColor(mHolydayTextColor);
                invalidate();
            }
        }

        public void incLeftEventCount() {
            leftEventCount++;
        }

        public void clear() {
            leftEventCount = 0;
        }
    }

    /**
     * Header cell: the current month and year rendered as images in a vertical stack, with a theme
     * logo at the bottom when the theme has one. The month and year come from the device's
     * default-zone clock.
     */
    protected class HeaderView extends RelativeLayout {
        private int mMonth;
        private int mYear;

        public HeaderView(Context context) {
            super(context);

            setBackgroundColor(Color.TRANSPARENT);

            Calendar today = new GregorianCalendar();
            mMonth = today.get(Calendar.MONTH) + 1; //calendar month first index is 0 
            mYear = today.get(Calendar.YEAR);

            RelativeLayout.LayoutParams rlp;

            // month and year labels
            rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            final LinearLayout labelsLayout = new LinearLayout(context);
            labelsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            labelsLayout.setOrientation(LinearLayout.VERTICAL);
            addView(labelsLayout);

            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            ImageView imageViewMonth = new ImageView(context);
            imageViewMonth.setLayoutParams(imageViewParams);

            // The numbers are turned into theme-specific bitmaps instead of text.
            Bitmap bitmapMonth = ConvertTextToImage.convertNumberToBitmap(getContext(),
            		mWidgetResource.getThemeType(), mMonth, 4);
            imageViewMonth.setImageBitmap(bitmapMonth);
            labelsLayout.addView(imageViewMonth);

            ImageView imageViewYear = new ImageView(context);
            imageViewYear.setLayoutParams(imageViewParams);

            Bitmap bitmapYear = ConvertTextToImage.convertNumberToBitmap(context,
                    mWidgetResource.getThemeType(), mYear, 3);
            imageViewYear.setImageBitmap(bitmapYear);
            labelsLayout.addView(imageViewYear);

            int drawableResId = ConvertTextToImage.convertImageToImageId(context,
                    mWidgetResource.getThemeType(), 34);

            // set widget logo
            if (drawableResId > 0) {
                // When a logo exists, it is pinned to the bottom centre and the labels move to the
                // top centre with a margin from resources; otherwise the labels are centred in the
                // cell.
                final BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(drawableResId);
                Bitmap bitmap = drawable.getBitmap();
                float mTextMargin = getResources().getDimension(R.dimen.weekly_widget_logo_margin);
                ImageView icon = new ImageView(context);
                imageViewParams.addRule(ALIGN_PARENT_BOTTOM);
                imageViewParams.addRule(CENTER_HORIZONTAL);
                icon.setLayoutParams(imageViewParams);
                icon.setImageBitmap(bitmap);
                addView(icon);

                rlp.addRule(CENTER_HORIZONTAL);
                rlp.setMargins(0, (int) mTextMargin, 0, 0);
            }
            else {
                rlp.addRule(CENTER_IN_PARENT);
            }
            labelsLayout.setLayoutParams(rlp);
        }

    }

    /**
     * Transparent overlay for one grid row. It draws the event bars collected from
     * createAndAddEventView and one sticker per column, using cell-relative coordinates after
     * translating down by mEventLayoutPaddingTop.
     */
    protected class EventRowView extends View {
        Paint mPaint = new Paint();
    	TextPaint mTextPaint = new TextPaint();
    	int mRow;
    	/**
    	 * One entry per column, filled by putSticker.
    	 */
    	String[] mStickers = new String[4];
        final List<EventBarInfo> mBars = new ArrayList<EventBarInfo>();

        public EventRowView(Context context, int row) {
            super(context);
            mRow = row;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.save();

            // This cancels the upward offset given to the overlay in onLayout, so bar rects and
            // sticker positions are measured from the cell top.
            canvas.translate(0, mEventLayoutPaddingTop);

            for (EventBarInfo bar : mBars) {
        		mPaint.reset();

                canvas.save();
                // Clipping to the bar keeps long text and the dimming overlay inside the bar's
                // rectangle.
                canvas.clipRect(bar.rect);

                int h = bar.rect.bottom - bar.rect.top;

                if (!bar.holiday) { // do not draw bg and dot color if holiday event

                    // A white fill first means a translucent calendar colour shows over white
                    // rather than over the widget background. Multi-day bars fill the whole rect,
                    // while timed bars get only a thin coloured strip.
                    if (bar.allday) {
                        mPaint.setColor(Color.WHITE);
                        canvas.drawRect(bar.rect.left, bar.rect.top, bar.rect.right, bar.rect.bottom, mPaint);
                        mPaint.setColor(bar.color);
                        canvas.drawRect(bar.rect.left, bar.rect.top, bar.rect.right, bar.rect.bottom, mPaint);
                    } else {
                        // The strip is vertically centred: (15 - 10) / 2 leaves 2 pixels above and
                        // below if one dip is one pixel.
                        int bgMargin = (mEventLayoutHeight - mEventBarHeight)/2;
                        mPaint.setColor(Color.WHITE);
                        canvas.drawRect(bar.rect.left, bar.rect.top + bgMargin, bar.rect.left + mEventBarWidth, bar.rect.bottom - bgMargin, mPaint);
                        mPaint.setColor(bar.color);
                        canvas.drawRect(bar.rect.left, bar.rect.top + bgMargin, bar.rect.left + mEventBarWidth, bar.rect.bottom - bgMargin, mPaint);
                    }
                }

                Bitmap sticker = null;
                // Invited events get an icon matching the bar style, and the text is drawn bold
                // and shifted past the icon plus 2 dip.
                if(bar.attendeeStatus == Attendees.ATTENDEE_STATUS_INVITED) {
                    if(bar.allday) {
                        sticker = BitmapFactory.decodeResource(getResources(), R.drawable.view_ico_noanswer_all);
                    } else {
                        sticker = BitmapFactory.decodeResource(getResources(), R.drawable.view_ico_noanswer_time);
                    }
                    //vertical center
                    int stickerStartPosY = bar.rect.top + (h - sticker.getHeight())/2;

                    canvas.drawBitmap(sticker, bar.rect.left + mEventTextMarginLeft,
                        stickerStartPosY, null);
                }

                mTextPaint.setColor(bar.textColor);
                mTextPaint.setTextSize(mEventTextSize);
                mTextPaint.setAntiAlias(true);

                if (bar.holiday) {
                	mTextPaint.setAlpha(0xd8);
                }

                if(bar.attendeeStatus == Attendees.ATTENDEE_STATUS_INVITED) {
                    mTextPaint.setFakeBoldText(true);
                } else {
                    mTextPaint.setFakeBoldText(false);
                }

                // Ascent is negative, so subtracting half of descent + ascent moves the baseline
                // down and centres the glyphs on the bar's midline.
                final int yOffset = bar.rect.top + h/2  - (int) (mTextPaint.descent() + mTextPaint.ascent()) / 2;
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                int xOffset = bar.rect.left + mEventTextMarginLeft +
                    (sticker == null ? 0 : sticker.getWidth() + CommonUtils.convertDipToPixels(getContext(), 2f));

                float length = mTextPaint.measureText(bar.text);
                int limitLength = bar.rect.right - xOffset;
                // Text wider than the space left to the bar's right edge is cut to the characters
                // that breakText says fit.
                if(length > limitLength) {//if over width need Resize
                    int wid = mTextPaint.breakText(bar.text, true, limitLength, null);
                    canvas.drawText(bar.text, 0, wid, xOffset, yOffset, mTextPaint);
                } else {
                    canvas.drawText(bar.text, xOffset, yOffset, mTextPaint);
                }


                // dim declined events
                if (bar.attendeeStatus == Attendees.ATTENDEE_STATUS_DECLINED) {
                	mPaint.setColor(0x7fffffff);
                	canvas.drawRect(bar.rect.left, bar.rect.top, bar.rect.right, bar.rect.bottom, mPaint);
                }

                canvas.restore();
            }

            int columWidth = getCellWidth();
            int columHeight = getCellHeight();
            for(int i=0; i<mStickers.length; i++) {
                String sticker = mStickers[i];
                if(!StringUtils.isEmpty(sticker)) {
                    Bitmap bitmap = mStickerHelper.getStickerBitmapByKey(39, sticker);
                    if (bitmap != null) {

                        final int w = bitmap.getWidth();
                        final int h = bitmap.getHeight();

                        // Places the sticker at the bottom-right corner of column i, using the
                        // same overlapping column offsets as the cells.
                        int left = columWidth*i + (columWidth - w) - mCellBorderWidth*i;
                        int top = columHeight - h;

                        canvas.drawBitmap(bitmap, left, top, null);
                    }
                }
            }
        }

        /**
         * Null is ignored, and an empty title is replaced with the placeholder string.
         */
        public void addEventBar(EventBarInfo eventBarInfo) {
        	if (eventBarInfo != null) {
        		mBars.add(eventBarInfo);

                if(TextUtils.isEmpty(eventBarInfo.text)) {
                    eventBarInfo.text = getContext().getResources().getString(R.string.event_title_empty);
                }
        	}
        }

		/**
		 * The first sticker a column receives wins, and later ones are dropped.
		 */
		public void putSticker(int col, String sticker) {
			if (StringUtils.isEmpty(mStickers[col]))
				mStickers[col] = sticker;
		}

		public void clear() {
			mBars.clear();
		}
    }

    /**
     * The part of one event that falls in a single grid row, from its start cell to its end cell.
     */
    class EventBarModel {
        AbstractEventModel event;
        CellInfo start;
        CellInfo end;
    }

    /**
     * Finished drawing data for one bar, with rect in overlay coordinates measured from the cell
     * top.
     */
    protected class EventBarInfo {
    	public Rect rect;
        public String text;
        public int textColor;
        public boolean holiday;
        public boolean allday;
        public int color;
        public int attendeeStatus;
    }

    /**
     * The grid position and view of one cell; row * COLUMN_NUMBER_OF_CELL + col is its index in
     * mCellInfos and mCellViews.
     */
    public class CellInfo {
        public int row;
        public int col;
        public View view;

        public CellInfo(View cellView, int row, int col) {
            this.row = row;
            this.col = col;
            this.view = cellView;
        }
    }

}
