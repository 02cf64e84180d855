/*
 * Draws a month calendar grid in which each day cell shows its date, weekday, lunar date, weather
 * icon and a "+N" overflow count, and each week row is overlaid by a view that paints event bars
 * and stickers. setEvent sorts all-day and multi-day events ahead of timed ones;
 * createAndAddEventView then splits each event into one bar per week row and places it in the
 * lowest vertical slot that is free across its whole span. Slot occupancy is kept per cell in
 * mCellEventPositions, and events that find no slot raise each covered cell's overflow count.
 * onLayout stacks the row views over the cells and shifts them while a row is expanded.
 */
package net.daum.android.solcalendar.view;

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
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherModel;

import org.apache.commons.lang.StringUtils;

/**
 * Month view that adds event bars, stickers, weather icons and lunar dates on top of the split
 * calendar grid it inherits.
 */
public class EventCalendarView extends SplitCalendarView implements IEventCalendar {

    private static final String TAG = EventCalendarView.class.getSimpleName();

    public EventCalendarView(Context context) {
        this(context, null);
    }

    public EventCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here; initView is not called directly here, so the dimensions it sets
     * come from the superclass constructor path.
     */
    public EventCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setScrollContainer(true);

        String lang = DeviceUtils.getLanguage(context);

        // Only the language code "iw" switches mRTL on; every other language keeps the weekday
        // name in the header right-aligned instead of centered.
        if (lang.equals("iw")) {
            mRTL = true;
        }

    }

    /**
     * Stays false until setEvent receives a non-null list, and open() does nothing while it is
     * false.
     */
    boolean mEnable = false;
    private boolean mRTL = false;
    /**
     * Tracks whether the row views are visible, so showEvent fades them in only when moving from
     * hidden to shown.
     */
    boolean isShowEvent = false;

    //Event bar 상단 간격
    int mEventOffsetTop;

    //Event item layout의 상단 여백
    int mEventLayoutPaddingTop;

    //Event bar 높이
    int mEventLayoutHeight;

    //Event bar 간격
    int mEventLayoutMarginVertical;

    //일반 Event bar 두께
    int mEventBarWidth;

    //일반 Event bar 길이
    int mEventBarHeight;

    //시간 일정 text 크기
    int mEventTextSize;

    //시간 일정 text margin left
    int mEventTextMarginLeft;

    //시간 일정 text color
    int mEventTextColor;

    //남은 일정 갯수 텍스트의 margin top
    int mLeftEventCountMarginTop;

    //남은 일정 갯수 텍스트의 크기
    int mLeftEventCountTextSize;

    //남은 일정 갯수 텍스트의 색
    int mLeftEventCountTextColor;

    //종일 일정 텍스트 색
    int mAlldayEventTextColor;

    int mWeatherIconTopPadding;
    int mWeatherIconRightPadding;

    //날짜 텍스트 크기
    int mCellTextSize;

    int mCellPaddingTop;
    int mCellPadding;

    /**
     * Time of the last long click that was acted on, used to drop repeat long clicks that come
     * within 300 ms.
     */
    long mFireLongClickEventTime;

    /**
     * Small marker drawn next to a lunar date that falls in a leap month; shared by every cell.
     */
    private Bitmap mLeapMonthBitmap;

    /**
     * Converts every bar, text and padding size from dp to pixels for the current display, so
     * getMaxEventSize and the drawing code work in pixels.
     */
    @Override
    protected void initView(AttributeSet attrs) {
        super.initView(attrs);

        // With the header height forced to zero, row tops in onLayoutEventWrap start at the top of
        // this view.
        mHeaderHeight = 0;

        //Event bar 상단 간격
        mEventOffsetTop = CommonUtils.convertDipToPixels(getContext(), 19.5f);

        //Event item layout의 상단 여백
        mEventLayoutPaddingTop = CommonUtils.convertDipToPixels(getContext(), 5.0f);

        //Event bar 높이
        mEventLayoutHeight = CommonUtils.convertDipToPixels(getContext(), 15.0f);

        //Event bar 간격
        mEventLayoutMarginVertical = 1;

        //일반 Event bar 두께
        mEventBarWidth = CommonUtils.convertDipToPixels(getContext(), 1.5f);

        //일반 Event bar 길이
        mEventBarHeight = CommonUtils.convertDipToPixels(getContext(), 10.0f);

        //시간 일정 text 크기
        mEventTextSize = CommonUtils.convertDipToPixels(getContext(), 10.5f);

        //시간 일정 text margin left
        mEventTextMarginLeft = CommonUtils.convertDipToPixels(getContext(), 3.5f);

        //시간 일정 text color
        mEventTextColor = 0xFF4B4C4E;

        //남은 일정 갯수 텍스트의 margin top
        mLeftEventCountMarginTop = CommonUtils.convertDipToPixels(getContext(), 1.0f);

        //남은 일정 갯수 텍스트의 크기
        mLeftEventCountTextSize = CommonUtils.convertDipToPixels(getContext(), 10.5f);

        //남은 일정 갯수 텍스트의 색
        mLeftEventCountTextColor = 0xFF5C95F3;

        //종일 일정 텍스트 색
        mAlldayEventTextColor = Color.WHITE;

        //날씨 아이콘 padding
        mWeatherIconTopPadding = CommonUtils.convertDipToPixels(getContext(), 1.0f);
        mWeatherIconRightPadding = CommonUtils.convertDipToPixels(getContext(), 2.0f);

        //날짜 및 배경 위치
        mCellTextSize = CommonUtils.convertDipToPixels(getContext(), 12.25f);
        mCellPaddingTop = CommonUtils.convertDipToPixels(getContext(), 2.0f);
        mCellPadding = CommonUtils.convertDipToPixels(getContext(), 4.0f);

        // The drawable must be a BitmapDrawable for this cast to succeed.
        mLeapMonthBitmap = ((BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.comm_img_date_intercal)).getBitmap();
    }


    /**
     * One day cell; it draws the day number, the weekday in header cells, lunar text or a weather
     * icon, and the "+N" count of events that did not fit.
     */
    class EventCellView extends View {
        /**
         * Number of events in this day that got no bar; raised by createAndAddEventView and reset
         * by clear().
         */
        int leftEventCount = 0;
        String mDay;
        String mWeek;
        boolean mExtra;

        boolean isHeader; // 해당 cell이 헤더인지 확인 ( header 영역은 요일이 노출됨. )

        String mLunaText;
        boolean mIsLeapMonth;

        TextPaint mNumberPaint;
        TextPaint mWeekPaint;
        TextPaint mLunaPaint;
        TextPaint mLeftEventCountPaint;

        Bitmap mWeatherIconBitmap;

        /**
         * Text colors follow the weekday, and the weather icon is looked up by the calendar's
         * millisecond time at construction.
         */
        public EventCellView(Context context, Calendar cal, int row, boolean extra, String lunarText, boolean isLeapMonth) {
            super(context);

            mDay = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives an
            // index from 0 to 6 into mNameOfWeek.
            mWeek = mNameOfWeek[cal.get(Calendar.DAY_OF_WEEK) - 1];
            mExtra = extra;
            // Only cells of the first row act as headers and show the weekday name.
            isHeader = row == 0;
            mLunaText = lunarText;
            mIsLeapMonth = isLeapMonth;

            mNumberPaint = new TextPaint();
            mNumberPaint.setTextSize(mCellTextSize);
            mNumberPaint.setAntiAlias(true);

            mWeekPaint = new TextPaint();
            mWeekPaint.setTextSize(mWeekTextSize);
            mWeekPaint.setAntiAlias(true);

            mLunaPaint = new TextPaint();
            mLunaPaint.setTextSize(mLunaTextSize);
            mLunaPaint.setColor(mLunaTextColor);
            mLunaPaint.setAntiAlias(true);

            mLeftEventCountPaint = new TextPaint();
            mLeftEventCountPaint.setTextSize(mLeftEventCountTextSize);
            mLeftEventCountPaint.setColor(mLeftEventCountTextColor);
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

            // Weekday names are drawn at partial alpha (178 of 255) so they read weaker than the
            // day number.
            mWeekPaint.setAlpha(178);

            // Days outside the current month draw their number at about half opacity.
            if (extra) {
                mNumberPaint.setAlpha(128);
            }

            // A cache miss clears the icon, which lets onDraw show the lunar text in its place.
            WeatherModel model = WeatherCache.getInstance().get(cal.getTimeInMillis());

            if (model != null) {
                Bitmap icon = WeatherHelper.getInstance().getBitmap(getContext(), R.array.weather_icon_for_month, model.type);
                setWeatherIcon(icon);
            } else {
                setWeatherIcon(null);
            }

        }

        /**
         * Draws in three passes, each between save and restore: the date block at the cell
         * padding, then the "+N" count, then the weather icon in unpadded cell coordinates.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            int w = canvas.getWidth();

            canvas.save();
            // From here on x and y are measured from the padded top-left corner of the cell.
            canvas.translate(mCellPadding, mCellPaddingTop);

            StaticLayout slayout = new StaticLayout(mDay, mNumberPaint, w, Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            slayout.draw(canvas);

            if (isHeader) {

                // The weekday line shifts one more pixel down, below where the day number started.
                canvas.translate(0, 1);
                //Header에는 요일을 그림. RTL 언어에서는 가운데 정렬
                StaticLayout blayout = null;
                if (mRTL) {
                    blayout = new StaticLayout(mWeek, mWeekPaint, w - mCellPadding - mCellPadding, Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                } else {
                    blayout = new StaticLayout(mWeek, mWeekPaint, w - mCellPadding - mCellPadding, Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);
                }

                blayout.draw(canvas);

            } else {

                // Lunar text and the weather icon share the top right corner, so lunar text
                // appears only while there is no icon.
                if (mWeatherIconBitmap == null && mLunaText != null) {

                    //날씨 아이콘이 없을 때만 음력을 표시
                    TextPaint paint = mLunaPaint;

                    // Moves the smaller lunar text down by half the size difference so it sits
                    // centered on the day number's line.
                    canvas.translate(0, (mCellTextSize - mLunaTextSize + 0.5f) / 2);
                    StaticLayout blayout = new StaticLayout(mLunaText, paint, w - mCellPadding - mCellPadding, Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, false);
                    blayout.draw(canvas);

                    if (mIsLeapMonth) {
                        Bitmap bitmap = mLeapMonthBitmap;
                        // The lunar text is aligned to the right edge of the padded width, so the
                        // marker is placed to its left: padded width minus text width minus bitmap
                        // width minus a 2 dp gap.
                        float x = w - mCellPadding * 2 - paint.measureText(mLunaText) - bitmap.getWidth() - CommonUtils.convertDipToPixels(getContext(), 2.0f);
                        // Centers the marker vertically on the lunar text line, using the paint's
                        // ascent-to-descent height.
                        float y = (paint.descent() - paint.ascent()) / 2.0f - (bitmap.getHeight()) / 2.0f;
                        canvas.drawBitmap(bitmap, x, y, null);
                    }
                }
            }

            // Returns to the unpadded cell origin before the count and icon are drawn.
            canvas.restore();
            canvas.save();

            // leftEventCount is set only by incLeftEventCount, so this branch runs only when
            // createAndAddEventView found events without a slot in this cell.
            if (leftEventCount > 0) {
                Paint lpaint = mLunaPaint;
                TextPaint pr = mLeftEventCountPaint;
                int textHeight = (int) (lpaint.getTextSize());

                int eventStart = mEventOffsetTop;
                int eventHeight = mEventLayoutHeight + mEventLayoutMarginVertical;
                int eventMaxCount = getMaxEventSize();
                boolean possibleCount = isPossibleAppendLeftEventCount();
                // If the spare height under the last slot fits the count text, the count goes
                // below all slots (index max); otherwise it uses the last slot (index max - 1),
                // which placement left for it.
                int lindex = possibleCount ? eventMaxCount : eventMaxCount - 1;
                // Example with pixels: offset 39, slot height 30 + 1, max 3 and no spare room give
                // lindex 2 and top = 39 + 2 * 31 + margin.
                int top = eventStart + lindex * eventHeight + mLeftEventCountMarginTop; //적당한 높이에 +###개 그려지도록
                canvas.translate(mCellPadding, top);
                slayout = new StaticLayout("+" + leftEventCount, pr, w, Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                slayout.draw(canvas);

                canvas.restore();
                canvas.save();
            }

            //날씨 아이콘 배치 (헤더는 가운데, 그 외에는 우측 끝)
            if (mWeatherIconBitmap != null) {

                Bitmap icon = mWeatherIconBitmap;

                int iconW = icon.getWidth();
                Matrix matrix = new Matrix();

                // Header cells center the icon horizontally; other cells put it at the right edge
                // minus the right padding.
                if (isHeader) {
                    matrix.postTranslate(w / 2 - iconW / 2, mWeatherIconTopPadding);
                } else {
                    matrix.postTranslate(w - iconW - mWeatherIconRightPadding, mWeatherIconTopPadding);
                }

                canvas.drawBitmap(icon, matrix, null);
            }

            canvas.restore();
            canvas.save();
        }

        public void setWeatherIcon(Bitmap icon) {
            mWeatherIconBitmap = icon;
        }

        /**
         * Paint.setColor also replaces the alpha, so days outside the month get their half opacity
         * set again after the holiday color.
         */
        public void setHoliday(boolean holiday) {
            if (holiday) {
                mNumberPaint.setColor(mHolydayTextColor);

                if (mExtra) {
                    mNumberPaint.setAlpha(128);
                }

                invalidate();
            }
        }

        /**
         * Read by createAndAddEventView to decide whether a row shows its week number.
         */
        public int getLeftEventConunt() {
            return leftEventCount;
        }

        public void incLeftEventCount() {
            ++leftEventCount;
        }

        public void clear() {
            leftEventCount = 0;
        }
    }

    /**
     * Transparent overlay for one week row; it paints the bars whose rects were computed in this
     * view's coordinates and one sticker per day column.
     */
    class EventRowView extends View {
        Paint mPaint = new Paint();
        TextPaint mTextPaint = new TextPaint();

        /**
         * One sticker key per column (0 to 6); an empty entry draws nothing.
         */
        String[] mStickers = new String[7];

        /**
         * Bars for this row, in the order createAndAddEventView placed them; each rect is already
         * in pixels.
         */
        final java.util.List<EventBarInfo> mBars = new ArrayList<EventBarInfo>();
        int mRow;

        public EventRowView(Context context, int row) {
            super(context);

            mRow = row;
        }

        /**
         * The view has no children, so there is nothing to lay out.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        /**
         * Each bar is drawn clipped to its own rect, so long text or icons cannot spill into the
         * neighbouring day or slot.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // onLayoutEventWrap places this view mEventLayoutPaddingTop above the cell row, so
            // this shift brings the bar rects back in line with the cells.
            canvas.translate(0, mEventLayoutPaddingTop);

            for (EventBarInfo info : mBars) {
                mPaint.reset();

                canvas.save();
                // The per-bar save and restore keeps this clip from carrying over to the next bar.
                canvas.clipRect(info.rect);

                int height = info.rect.bottom - info.rect.top;

                // Holiday bars get no fill or side bar; only their text, colored by the holiday
                // color, is drawn.
                if (!info.holiday) {

                    // All-day bars fill the whole rect; white is laid down first so that a partly
                    // transparent event color shows over white, not over the cell behind it.
                    if (info.allday) {
                        //종일 일정일 경우
                        mPaint.setColor(Color.WHITE);
                        canvas.drawRect(info.rect.left, info.rect.top, info.rect.right, info.rect.bottom, mPaint);

                        mPaint.setColor(info.color);
                        canvas.drawRect(info.rect.left, info.rect.top, info.rect.right, info.rect.bottom, mPaint);
                    } else {
                        //시간 일정일 경우
                        int margin = (mEventLayoutHeight - mEventBarHeight) / 2;
                        // Timed events get only a thin bar at the left edge, centered vertically;
                        // with a slot height of 15 dp and bar length 10 dp the margin is 2.5 dp
                        // above and below.
                        mPaint.setColor(Color.WHITE);
                        canvas.drawRect(info.rect.left, info.rect.top + margin, info.rect.left + mEventBarWidth, info.rect.bottom - margin, mPaint);

                        mPaint.setColor(info.color);
                        canvas.drawRect(info.rect.left, info.rect.top + margin, info.rect.left + mEventBarWidth, info.rect.bottom - margin, mPaint);
                    }
                }

                Bitmap icon = null;

                // 일정 참석 여부 아이콘 표시
                if (info.attendeeStatus == Attendees.ATTENDEE_STATUS_INVITED) {
                    if (info.allday) {
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.view_ico_noanswer_all);
                    } else {
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.view_ico_noanswer_time);
                    }
                    // The unanswered-invitation icon sits after the left text margin and is
                    // centered vertically in the bar.
                    canvas.drawBitmap(icon, info.rect.left + mEventTextMarginLeft, info.rect.top + (height - icon.getHeight()) / 2, null);
                }

                mTextPaint.setColor(info.textColor);
                mTextPaint.setTextSize(mEventTextSize);
                mTextPaint.setAntiAlias(true);

                // 미답변 일정은 text를 굵게 표시한다.
                if (info.attendeeStatus == Attendees.ATTENDEE_STATUS_INVITED) {
                    mTextPaint.setFakeBoldText(true); // 텍스트 굵게
                } else {
                    mTextPaint.setFakeBoldText(false);
                }

                // Ascent is negative, so subtracting half of descent plus ascent moves the
                // baseline down enough to center the glyphs on the bar's middle.
                int yPosText = info.rect.top + height / 2 - (int) (mTextPaint.descent() + mTextPaint.ascent()) / 2;

                mTextPaint.setTextAlign(Paint.Align.LEFT);

                // 일정 텍스트 영역 계산
                int xPosText = info.rect.left + mEventTextMarginLeft + (icon == null ? 0 : (icon.getWidth() + CommonUtils.convertDipToPixels(getContext(), 2.0f)));

                // When there is an icon, text starts after the icon plus a 2 dp gap, so the room
                // left for text is measured from xPosText to the bar's right edge.
                float textWith = mTextPaint.measureText(info.text);
                int cellWith = info.rect.right - xPosText;

                // Text that is too wide is cut to the number of characters breakText fits into the
                // space, with no ellipsis.
                if (textWith > cellWith) {
                    int breakIndex = mTextPaint.breakText(info.text, true, cellWith, null);
                    canvas.drawText(info.text, 0, breakIndex, xPosText, yPosText, mTextPaint);
                } else {
                    canvas.drawText(info.text, xPosText, yPosText, mTextPaint);
                }

                //거절한 일정은 반투명하게 덮어 표시
                if (info.attendeeStatus == Attendees.ATTENDEE_STATUS_DECLINED) {
                    // Half-transparent white over the whole bar makes declined events look faded.
                    mPaint.setColor(0x7FFFFFFF);
                    canvas.drawRect(info.rect.left, info.rect.top, info.rect.right, info.rect.bottom, mPaint);
                }

                canvas.restore();
            }


            // Stickers are drawn after all bars, so they appear above them, at the bottom-right
            // corner of each day column.
            int columWidth = getCellWidth();
            int columHeight = getCellHeight();

            for (int i = 0; i < mStickers.length; i++) {
                String sticker = mStickers[i];

                if (!StringUtils.isEmpty(sticker)) {
                    Bitmap bitmap = mStickerHelper.getStickerBitmapByKey(39, sticker);

                    if (bitmap != null) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();

                        // Example: column width 100, bitmap width 24, column 2 gives left = 200 +
                        // 76 = 276.
                        int left = columWidth * i + (columWidth - w);
                        int top = columHeight - h;

                        canvas.drawBitmap(bitmap, left, top, null);
                    }
                }
            }
        }


        /**
         * A null bar is ignored; a null title becomes "" so that measuring and drawing text in
         * onDraw always have a string.
         */
        public void addEventBar(EventBarInfo bar) {
            if (bar != null) {
                mBars.add(bar);

                if (bar.text == null) {
                    bar.text = "";
                }
            }
        }

        /**
         * The first sticker put into a column wins; later events starting in the same column do
         * not replace it.
         */
        public void putSticker(int position, String sticker) {
            if (StringUtils.isEmpty(mStickers[position])) {
                mStickers[position] = sticker;
            }
        }

        /**
         * A new array drops all stickers; bars are removed but the list object is kept.
         */
        public void clear() {
            mBars.clear();
            mStickers = new String[7];
        }
    }

    /**
     * Row overlays are laid out after the superclass has placed the cells, so cell height is
     * known.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        onLayoutEventWrap(changed, l, t, r, b);
    }

    //EventCalendarView는 캘린더 뷰에 헤더를 내부에서 포함하므로 레이아웃 계산 시 헤더 높이를 포함해야 한다.
    void onLayoutEventWrap(boolean changed, int l, int t, int r, int b) {
        // Each overlay is one cell height tall plus the top padding that EventRowView.onDraw
        // removes again.
        int height = getCellHeight();

        for (int i = 0; i < mEventRowViews.size(); i++) {
            EventRowView row = mEventRowViews.get(i);

            int n = 0;

            // While a row is expanded, rows below it move down by mExpandedDownOffset and the
            // rest, including the expanded row, move up by mExpandedUpOffset.
            if (isExpand()) {
                if (i > mExpandedRow) {
                    n = mExpandedDownOffset;
                } else {
                    n = -mExpandedUpOffset;
                }
            }

            int left = 0;
            // Example: cell height 140, padding top 10, row 2, not expanded gives top = 280 - 10 =
            // 270.
            int top = (i * height) + mHeaderHeight - mEventLayoutPaddingTop + n;
            int right = getMeasuredWidth();
            // When not expanded, the last row stretches to the bottom of this view so it covers
            // any height left below the grid.
            int bottom = (i >= mRowNumberOfCell - 1 && !mIsExpand) ? getMeasuredHeight() : top + height + mEventLayoutPaddingTop;

            //(실제 필요한 높이는 EventCell과 동일하지만, shadow 및 top Padding에 대한 여유 필요.)

            row.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            row.layout(left, top, right, bottom);

        }
    }

    static public final String DATE = "date";
    //Event를 위한 추가 코드들
    final StickerHelper mStickerHelper = StickerHelper.getInstance(getContext());
    /**
     * One overlay per week row, indexed by row; built in createAndAddEventWrap and laid out in
     * onLayoutEventWrap.
     */
    final List<EventRowView> mEventRowViews = new ArrayList<EventRowView>(); //row별 eventwrap 캐시
    /**
     * Events in placement order: all-day and multi-day events first, then single-day timed events.
     */
    final List<AbstractEventModel> mEvents = new ArrayList<AbstractEventModel>();

    //각 cell의 몇 번째 위치에 event가 배치되었는지를 저장하고 있다.
    final SparseArray<SparseBooleanArray> mCellEventPositions = new SparseArray<SparseBooleanArray>();

    /**
     * Drawing data for one bar in one row: its rect in row coordinates, its text and colors, and
     * flags that pick the bar style.
     */
    class EventBarInfo {
        Rect rect;
        String text;
        int textColor;
        int color;
        boolean allday;
        boolean holiday;
        int attendeeStatus;
    }

    /**
     * Resets slot occupancy, the stored events, all bars and stickers, and every cell's overflow
     * count before new events are placed.
     */
    private void clearEventView() {
        mCellEventPositions.clear();
        mEvents.clear();

        for (EventRowView row : mEventRowViews) {
            row.clear();
            row.invalidate();
        }

        for (View view : getCell()) {
            ((EventCellView) view).clear();
            view.invalidate();
        }
    }

    //종일 일정(여러 날에 걸친 일정 포함)을 먼저, 그 다음 시간 일정 순으로 배치한다.
    @Override
    public void setEvent(List<AbstractEventModel> events) {
        // A null list is ignored and the events shown so far stay; any non-null list, even an
        // empty one, replaces them.
        if (events != null) {
            clearEventView(); //기존에 정보가 로드 되어 있던 이벤트 객체들을 clear

            List<AbstractEventModel> alldays = new ArrayList<AbstractEventModel>();
            List<AbstractEventModel> times = new ArrayList<AbstractEventModel>();

            // Events on more than one day are grouped with all-day events so they claim the lower
            // slots first across their span.
            for (AbstractEventModel e : events) {
                if (e.allDay) {
                    alldays.add(e);
                } else {
                    // split event를 alldays에 넣는다
                    if (e.startDay != e.endDay) {
                        alldays.add(e);
                    } else {
                        times.add(e);
                    }

                }
            }

            // The order of mEvents is the order in which createAndAddEventView hands out slots.
            mEvents.addAll(alldays);
            mEvents.addAll(times);

            // Before the views exist only mEvents is filled; createAndAddView places the events
            // once the views are built.
            if (mIsCreatedView) {
                createAndAddEventView();
                requestLayout(); //높이 변경에 따라 다시 requestLayout을 해보도록. (마지막 셀의 높이가 변경될 수 있으므로)
                showEvent(); //일정을 invalidate에 의해서 적절치 못한 시간에 cell보다 먼저 노출되는 문제가 생긴다.
            }

            // Set even before the views exist, so open() works from then on.
            mEnable = true;
        }
    }

    /**
     * startAnimation is called only when events were hidden before, so repeated calls while shown
     * do not fade again.
     */
    public void showEvent() {
        for (EventRowView view : mEventRowViews) {
            view.setVisibility(View.VISIBLE);

            if (!isShowEvent){
                startAnimation();
            }
        }

        isShowEvent = true;
    }

    /**
     * Hides the overlays but keeps their bars, so showEvent can show them again without
     * rebuilding.
     */
    public void hideEvent() {
        for (EventRowView view : mEventRowViews) {
            view.setVisibility(View.INVISIBLE);
        }
        isShowEvent = false;
    }

    /**
     * The overlays are added after the cells; child views added later are drawn later by default,
     * so the bars paint over the cells.
     */
    @Override
    void createAndAddView() {
        createAndAddSplitView();
        createAndAddCellView();

        //Event를 위한 추가 코드들
        createAndAddEventWrap();
        createAndAddEventView();
    }

    /**
     * Drops the old overlay list and makes one new overlay per week row.
     */
    void createAndAddEventWrap() {
        mEventRowViews.clear();
        for (int i = 0; i < mRowNumberOfCell; i++) {
            EventRowView wrap = new EventRowView(getContext(), i);

            mEventRowViews.add(wrap);
            addView(wrap);
        }
    }

    /**
     * One bar segment of an event, limited to a single week row by its start and end cells.
     */
    class EventBarModel {
        AbstractEventModel event;
        CellInfo start;
        CellInfo end;
    }

    /**
     * Places every event in two passes: first into normal slots, keeping a list of segments that
     * got none, then either into the reserved last slot or into the "+N" counts.
     */
    void createAndAddEventView() {
        long firstDay = getFirstDayOfMonth(mCurrent);
        long lastDay = getLastDayOfMonthByFirstDay(firstDay);

        int maxEventCountPerCell = getMaxEventSize();
        // When the spare space under the slots cannot hold the "+N" text, the last slot is kept
        // back in the first pass (loopEnd = max - 1) for a single overflow event or the count.
        int loopEnd = isPossibleAppendLeftEventCount() ? maxEventCountPerCell : maxEventCountPerCell - 1;

        List<EventBarModel> leftBarModels = new ArrayList<EventBarModel>();
        SparseArray<List<Long>> leftEventIdsOfCell = new SparseArray<List<Long>>();

        for (AbstractEventModel event : mEvents) {
            Calendar start = event.getStartTimeWithTimezone(getContext());
            Calendar end = event.getEndTimeWithTimezone(getContext());

            // 종료 시각이 다음날 0시로 넘어가는 경우 전날까지만 표시되도록 한다.
            if (!event.allDay && (event.startDay != event.endDay || start.get(Calendar.DAY_OF_MONTH) != end.get(Calendar.DAY_OF_MONTH))) {
                // Taking one millisecond off an end time of midnight moves the end back to the
                // previous day, so the bar does not reach into the next day.
                end.setTimeInMillis(end.getTimeInMillis() - 1);
            }

            //스티커 키 추출.
            String sticker = null;
            // Only Event instances carry a sticker, parsed from the description; the key is the
            // second value of the returned pair.
            if (event instanceof net.daum.android.solcalendar.Event) {
                net.daum.android.solcalendar.Event real = (net.daum.android.solcalendar.Event) event;

                sticker = (String) mStickerHelper.parseTitleWithSticker(real.description).second;
            }

            //이벤트의 시작, 끝 좌표를 찾는다.
            CellInfo startCell = findCellByDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
            CellInfo endCell = findCellByDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));

            //이벤트의 좌표를 찾지 못했을 경우, 이번달보다 이전월 ~ 이번달 보다 다음월 인지 확인한다.
            if (startCell == null) {
                // An event that starts before the shown dates but still covers the month's first
                // day is clamped to that day's cell; the end is clamped to the last day the same
                // way.
                if (event.startMillis <= firstDay && event.endMillis >= firstDay) {
                    startCell = findCellByDate(firstDay);
                }
            }

            if (endCell == null) {
                if (event.startMillis <= lastDay && event.endMillis >= lastDay) {
                    endCell = findCellByDate(lastDay);
                }
            }

            if (startCell != null && endCell != null) {
                // Events with neither cell found, or only one of them, get no bars, no holiday
                // marking and no sticker.
                for (int i = startCell.row; i <= endCell.row; i++) {
                    EventBarModel model = new EventBarModel();
                    model.event = event;

                    //추가 해야 할 row에대해 그릴 모든 정보를 fill
                    if (startCell.row == endCell.row) {
                        model.start = startCell;
                        model.end = endCell;

                    } else {
                        // Example: start at row 1 col 4, end at row 3 col 2 gives segments 11 to
                        // 13, 14 to 20 and 21 to 23 by position row * 7 + col.
                        if (i == startCell.row) {
                            model.start = startCell;
                            model.end = findCellByPosition(((i + 1) * 7) - 1);
                        } else if (i == endCell.row) {
                            model.start = findCellByPosition((i * 7));
                            model.end = endCell;
                        } else {
                            model.start = findCellByPosition((i * 7));
                            model.end = findCellByPosition(((i + 1) * 7) - 1);
                        }
                    }

                    // A segment that gets no slot is kept for the second pass, and its event id is
                    // recorded in every cell it covers.
                    if (!appendEventView(loopEnd, model)) {
                        leftBarModels.add(model);

                        // Positions count cells across the whole grid row by row, so a segment's
                        // cells run from start to end without a gap.
                        int cellStart = (model.start.row * 7) + model.start.col;
                        int cellEnd = (model.end.row * 7) + model.end.col;

                        for (int l = cellStart; l <= cellEnd; l++) { //남은 일정만 들어오는 상태
                            List<Long> leftEventIds = leftEventIdsOfCell.get(l);

                            if (leftEventIds == null) {
                                leftEventIds = new ArrayList<Long>();
                                leftEventIdsOfCell.put(l, leftEventIds);
                            }

                            leftEventIds.add(event.id);
                        }
                    }
                }

                //HolidayEvent인 경우 휴일 설정
                if (event instanceof HolidayEvent && ((HolidayEvent) event).dayOff == 1) {
                    // For day-off holidays, every cell from start to end, across rows, gets the
                    // holiday number color.
                    int sPosition = startCell.col + (startCell.row * 7);
                    int ePosition = endCell.col + (endCell.row * 7);

                    for (int i = sPosition; i <= ePosition; i++) {
                        EventCellView v = (EventCellView) findCellByPosition(i).view;
                        v.setHoliday(true);
                    }
                }

                // 스티커 세팅 (이벤트 시작 row에 붙인다.)
                if (!StringUtils.isEmpty(sticker)) {
                    // The sticker goes on the row and column where the event starts.
                    EventRowView wrap = mEventRowViews.get(startCell.row);
                    wrap.putSticker(startCell.col, sticker);
                }
            }
        }

        // Second pass: a segment that still gets no slot raises the count of every cell it covers.
        for (EventBarModel model : leftBarModels) {
            // The last slot is tried only when it was held back in the first pass.
            if (loopEnd != maxEventCountPerCell) { //+숫자 표시 공간이 따로 없는 경우 마지막 칸에 일정을 채워본다.
                if (fillLastEventView(maxEventCountPerCell, model, leftEventIdsOfCell)) {
                    continue;
                }
            }

            int cellStart = (model.start.row * 7) + model.start.col;
            int cellEnd = (model.end.row * 7) + model.end.col;

            for (int l = cellStart; l <= cellEnd; l++) { //남은 일정만 들어오는 상태
                EventCellView v = (EventCellView) getCell().get(l);
                v.incLeftEventCount();
            }
        }

        // A row shows its week number only if its first cell has neither its last slot taken nor
        // an overflow count, because both would use that space.
        if (mShowWeekOfYear) {
            for(int i = 0; i < getRowViews().size(); i++) {
                SparseBooleanArray eventPositionData = mCellEventPositions.get(i * 7);
                int leftEventCount = ((EventCalendarView.EventCellView) getCell().get(i * 7)).getLeftEventConunt();

                if ((eventPositionData != null && eventPositionData.get(maxEventCountPerCell - 1) == true)
                        || leftEventCount > 0) {
                    ((RowWraper) getRowViews().get(i)).setShowWeekOfYear(false);
                } else {
                    ((RowWraper) getRowViews().get(i)).setShowWeekOfYear(true);
                }
            }
        }
    }

    /**
     * Tries slots 0 to maxEventCountPerCell - 1 over the model's span; on success the bar goes
     * into the start row's overlay and true is returned.
     */
    private boolean appendEventView(int maxEventCountPerCell, EventBarModel model) {
        boolean ret = false;

        AbstractEventModel event = model.event;
        CellInfo startCell = model.start;
        CellInfo endCell = model.end;

        int eventViewOffset = getEventViewOffset(startCell, endCell, maxEventCountPerCell);

        if (eventViewOffset < maxEventCountPerCell) {
            EventBarInfo info = generateEventBarInfo(event, startCell, endCell, eventViewOffset);

            EventRowView wrap = mEventRowViews.get(startCell.row);
            wrap.addEventBar(info);

            ret = true;
        }

        return ret;
    }


    /**
     * Like appendEventView, but it may also use the reserved last slot, under the rule checked in
     * getLastEventViewOffset.
     */
    private boolean fillLastEventView(int maxEventCountPerCell, EventBarModel model, SparseArray<List<Long>> leftEventIdsOfCell) {
        boolean ret = false;

        AbstractEventModel event = model.event;
        CellInfo startCell = model.start;
        CellInfo endCell = model.end;

        int eventViewOffset = getLastEventViewOffset(event, startCell, endCell, maxEventCountPerCell, leftEventIdsOfCell);

        if (eventViewOffset < maxEventCountPerCell) {
            EventBarInfo info = generateEventBarInfo(event, startCell, endCell, eventViewOffset);

            EventRowView wrap = mEventRowViews.get(startCell.row);
            wrap.addEventBar(info);

            ret = true;
        }

        return ret;
    }

    /**
     * Builds the bar's rect from the column span and slot index, and picks text and color from the
     * event type.
     */
    private EventBarInfo generateEventBarInfo(AbstractEventModel event, CellInfo startCell, CellInfo endCell, int eventViewOffset) {
        EventBarInfo info = new EventBarInfo();

        int cellWidth = getCellWidth();

        boolean allday = false;

        // A bar spanning more than one column or more than one day is drawn in the all-day style
        // even for timed events.
        if (event.allDay || startCell.col != endCell.col || event.startDay != event.endDay) {
            allday = true;
        }

        int left = startCell.col * cellWidth;
        // Example: cell width 100, columns 1 to 3 gives left 100 and right 399; a bar ending in
        // column 6 reaches the view's last pixel.
        int right = endCell.col < 6 ? (left + ((endCell.col - startCell.col) + 1) * cellWidth) - 1 : getMeasuredWidth() - 1;

        // Example: offset 39, slot height 30, margin 1, slot 2 gives top = 39 + 60 + 2 = 101.
        int top = mEventOffsetTop + mEventLayoutHeight * eventViewOffset + (eventViewOffset > 0 ? mEventLayoutMarginVertical * eventViewOffset : 0);
        int bottom = top + mEventLayoutHeight;

        info.rect = new Rect(left, top, right, bottom);

        String title = event.title;

        // Null or whitespace-only titles are shown with the empty-title string resource.
        if (title == null || StringUtils.isEmpty(title.trim())) {
            title = getContext().getString(R.string.event_title_empty);
        }

        info.text = title;

        info.textColor = allday ? mAlldayEventTextColor : mEventTextColor;
        info.holiday = false;
        info.allday = allday;
        info.color = CommonUtils.convertCalendarColor(event.color);

        // Holiday bars use their own color for the text; attendee status is only read from Event
        // instances and stays 0 otherwise.
        if (event instanceof HolidayEvent) {
            info.holiday = true;
            info.textColor = CommonUtils.getHexColor(event.color);
        } else if (event instanceof net.daum.android.solcalendar.Event) {
            Event ev = (net.daum.android.solcalendar.Event) event;
            info.attendeeStatus = ev.selfAttendeeStatus;
        }

        return info;
    }

    /**
     * Returns the lowest slot free in every cell of the span, marking it taken in all of them;
     * returns maxEventCountPerCell when none is free.
     */
    private int getEventViewOffset(CellInfo startCell, CellInfo endCell, int maxEventCountPerCell) {
        int i = 0;
        int row = startCell.row;

        while (i < maxEventCountPerCell) {
            boolean isAppendEventView = true;

            for (int col = startCell.col; col <= endCell.col; col++) {
                int cellPos = (row * 7) + col;
                SparseBooleanArray eventPosition = mCellEventPositions.get(cellPos);

                // Cells with no entry yet get an empty map, so the marking loop below can always
                // find one.
                if (eventPosition == null) {
                    eventPosition = new SparseBooleanArray();
                    mCellEventPositions.put(cellPos, eventPosition);
                }

                if (eventPosition.get(i)) {
                    isAppendEventView = false;
                    break;
                }
            }

            // Marking happens only after every column has been checked, so a failed try leaves no
            // partial marks.
            if (isAppendEventView == true) {
                for (int col = startCell.col; col <= endCell.col; col++) {
                    int cellPos = (row * 7) + col;
                    SparseBooleanArray eventPosition = mCellEventPositions.get(cellPos);
                    eventPosition.put(i, true);
                }

                break;
            }

            i++;
        }

        // Example: with max 3 and slots 0 and 1 taken in any covered cell, the result is 2 and
        // slot 2 is marked.
        return i;
    }

    /**
     * Searches only the normal slots first; the last slot is given only when every covered cell
     * has no other overflow event.
     */
    private int getLastEventViewOffset(AbstractEventModel event, CellInfo startCell, CellInfo endCell, int maxEventCountPerCell, SparseArray<List<Long>> leftEventIdsOfCell) {
        // Passing max - 1 means a result of max - 1 signals that no normal slot was free.
        int i = getEventViewOffset(startCell, endCell, maxEventCountPerCell - 1);

        //마지막 예비공간으로 왔을 경우
        if (i >= maxEventCountPerCell - 1) {
            // The check uses only the start row, since a model never spans rows.
            int row = startCell.row;

            boolean isFailure = false;

            for (int col = startCell.col; col <= endCell.col; col++) {
                int cellPos = (row * 7) + col;

                List<Long> leftEventIds = leftEventIdsOfCell.get(cellPos);

                if (leftEventIds != null) {
                    // A cell whose list holds another event id, or more than one id, needs the
                    // last slot for its "+N" count instead.
                    if (leftEventIds.size() > 1 || (leftEventIds.size() == 1 && leftEventIds.get(0) != event.id)) { // 이 일정 외에 남은 일정이 있는 cell이 있으면 마지막 칸을 쓰지 않는다.
                        isFailure = true;
                        break;
                    }
                }
            }

            // On success the last slot is marked in each covered cell, creating the map where none
            // exists yet.
            if (!isFailure) {
                for (int col = startCell.col; col <= endCell.col; col++) {
                    int cellPos = (row * 7) + col;
                    SparseBooleanArray eventPosition = mCellEventPositions.get(cellPos);

                    if (eventPosition == null) {
                        eventPosition = new SparseBooleanArray();
                        mCellEventPositions.put(cellPos, eventPosition);
                    } else {
                        eventPosition = mCellEventPositions.get(cellPos);
                    }

                    eventPosition.put(maxEventCountPerCell - 1, true);
                }

                i = maxEventCountPerCell - 1;
            } else {
                // Returning max tells fillLastEventView that the segment fits nowhere.
                i = maxEventCountPerCell;
            }
        }

        return i;
    }

    /**
     * Lunar text is made only for column 0 of odd rows and only when lunarOffset is not negative;
     * every other cell gets null.
     */
    @Override
    protected View createCellView(Calendar cal, int row, int col, boolean extra, float lunarOffset) {
        String containLunaText = null;
        boolean isLeapMonth = false;
        // 음력 문자열은 월.일 (ex, 1.6 -> 1월 6일)

        if (lunarOffset >= 0 && col == 0) {
            if ((row % 2 == 1)) {
                int[] lunarArr = LunarUtils.convertSolar2Lunar(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), lunarOffset);
                containLunaText = lunarArr[1] + "." + lunarArr[0];
                // A non-zero fourth element of the converted array marks a leap month.
                if (lunarArr[3] != 0) {
                    isLeapMonth = true;
                } else {
                    isLeapMonth = false;
                }
            }
        }

        // Every cell gets the same background resource.
        View v = new EventCellView(getContext(), cal, row, extra, containLunaText, isLeapMonth);
        v.setBackgroundResource(mCellBackground);

        return v;
    }

    //일정이 로드된 이후에만 해당 날짜를 연다.
    @Override
    public void open(long date) {
        // Opening a date is ignored until the first non-null event list has been set.
        if (mEnable)
            super.open(date);
    }

    /**
     * Rows are expanded by the superclass first, then the overlays are animated to follow.
     */
    @Override
    void expandRow(Runnable afterAction) {
        super.expandRow(afterAction);
        startTransAnimation(mEventRowViews, true);
    }

    @Override
    void collapseRow(Runnable afterAction, boolean smooth) {
        // Without the smooth flag the overlays are not animated and jump with the next layout.
        if(smooth)
            startTransAnimation(mEventRowViews, false);
        super.collapseRow(afterAction, smooth);
    }

    /**
     * Number of whole slots under the bar offset; example: cell 140, offset 39, slot 30 + 1 gives
     * 101 / 31 = 3.
     */
    int getMaxEventSize() {
        return (getCellHeight() - mEventOffsetTop) / (mEventLayoutHeight + mEventLayoutMarginVertical);
    }

    /**
     * Checks whether the height left under the last whole slot fits the "+N" text; in the example
     * above, 8 left over against 21 + 2 gives false.
     */
    boolean isPossibleAppendLeftEventCount() {
        int allHeight = getCellHeight() - mEventOffsetTop;
        int eachHeight = (mEventLayoutHeight + mEventLayoutMarginVertical);
        return (allHeight % eachHeight > (mLeftEventCountTextSize + mLeftEventCountMarginTop));

    }

    /**
     * Each overlay fades from transparent to opaque over 200 ms, starting slowly.
     */
    void startAnimation() {
        for (EventRowView view : mEventRowViews) {
            // 에니메이션을 효과를 준다.
            AlphaAnimation ani = new AlphaAnimation(0, 1);
            ani.setDuration(200);
            ani.setInterpolator(new AccelerateInterpolator());
            view.startAnimation(ani);
        }
    }

    /**
     * Rereads the weather for every cell from the cache and redraws, using the cell's tag as the
     * time key; the tag must be a Long.
     */
    public void notifyWeatherChange() {
        List<View> cells = getCell();

        for (int i = 0; i < cells.size(); i++) {

            EventCellView cell = (EventCellView) cells.get(i);
            WeatherModel model = WeatherCache.getInstance().get((Long) cell.getTag());

            if (model != null) {
                Bitmap icon = WeatherHelper.getInstance().getBitmap(getContext(), R.array.weather_icon_for_month, model.type);
                cell.setWeatherIcon(icon);
            } else {
                cell.setWeatherIcon(null);
            }

            cell.invalidate();
        }
    }

    /*
     * 셀 롱 클릭 시 해당 날짜로 컨트롤러에 이벤트를 전달한다.
     */
    @Override
    public boolean onLongClick(View v) {

        long currentTime = System.currentTimeMillis();

        // A long click within 300 ms of the last one acted on is ignored.
        if (currentTime - mFireLongClickEventTime > 300) {
            mFireLongClickEventTime = currentTime;
            if (mIsExpand) {
                collapse();
            }

            // The cell tag's text is parsed as a long and passed with the event, so a tag that
            // does not parse throws NumberFormatException.
            CalendarController.getInstance(getContext()).sendEvent(4, 10,
                    Long.parseLong(v.getTag().toString()));
        }

        // Returning false leaves the long click unconsumed for other handlers.
        return false;
    }

}
