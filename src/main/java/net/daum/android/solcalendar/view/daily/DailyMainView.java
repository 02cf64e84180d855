/*
 * Builds a one-day calendar screen: an all-day event list stacked above a scrolling hourly
 * timeline, with event sections drawn by a section group, a current-time marker and a popup
 * overlay shared by every touch path. setDate stores the shown day and, when it is today, scrolls
 * to and highlights the current hour; setEvent then passes the event list to the all-day list and
 * the section group, and drawEvent caches the section and more views they produce. Touches on the
 * section group are forwarded to a GestureDetector whose callbacks hit-test those cached views: a
 * down presses a view, a single tap releases and clicks it, and a long press loads it into the
 * popup. Taps on empty hour rows and the OnActivityChangeEvent callback turn hours or milliseconds
 * into times on the shown day and send them to CalendarController. The flags
 * isVisibleQuickActivity and mNeedToVisiblePopupView coordinate popup dismissal across these
 * listeners.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.IEventCalendar;
import net.daum.android.solcalendar.view.ThrowEventScrollView;
import net.daum.android.solcalendar.view.widget.PopupView;

/**
 * Implements both OnTouchListener and OnGestureListener because onTouch hands the section group's
 * touches to a GestureDetector built with this object as its listener.
 */
public class DailyMainView extends FrameLayout implements IEventCalendar,
        View.OnTouchListener, GestureDetector.OnGestureListener {
    /**
     * All-day row placed above the time view in mLayoutContent; onMeasure resets its height to the
     * value it computes for its current items.
     */
    private DailyAlldayListView mList_allday;
    private FrameLayout mLayoutMainView;
    private FrameLayout mLayoutTimeView;
    private FrameLayout mLayoutSectionView;
    private LinearLayout mLayoutContent;

    /**
     * Vertical scroller for the hourly rows; its first child also hosts mCurrentTimeView, which
     * onLayout positions by hand.
     */
    private ThrowEventScrollView mScrollView;
    private DailySectionViewGroup mSectionViewGroup;
    private DailyIndexImgViewGroup mIndexView;
    private DailyTimeTextView mTimeTextView;
    private DailyTimeLineView mTimeLineView;
    private DailyCurrentTimeView mCurrentTimeView;
    private PopupView mPopup;
    private Context mContext;

    private EventModel mEventModel;
    /**
     * The list last passed to setEvent, shared by the all-day list and the section group;
     * drawEvent reads it and setEvent empties it before replacing it.
     */
    private List<AbstractEventModel> mRefactEventList;
    /**
     * Milliseconds of the shown day; every hour-to-time conversion in this class builds its
     * Calendar from this value.
     */
    private long mCurrentTime;
    private int mDay;

    private int mHour;
    private int mMin;
    /**
     * Snapshots taken from the section group in drawEvent and used only for hit-testing in the
     * gesture callbacks; they stay empty until the first non-null setEvent.
     */
    private ArrayList<DailySectionView> mSectionViewList = new ArrayList<DailySectionView>();
    private ArrayList<DailyMoreView> mSectionMoreViewList = new ArrayList<DailyMoreView>();

    /**
     * Values for the timeType argument of startActivity4Result: HOUR_TYPE means the times are
     * hours of the day, and any other value, including MILL_TYPE, means epoch milliseconds.
     */
    public static final int MILL_TYPE = 0;
    public static final int HOUR_TYPE = 1;

    public static final int REQUEST_QUICK_INPUT_VIEW = 1;
    /**
     * The section pressed in the most recent onDown; the delayed handler message reads it, so it
     * is assigned before that message is posted.
     */
    private DailySectionView mClickedSectionView;

    /**
     * Raw screen coordinates from the last ACTION_DOWN, written by both the scroll view and
     * all-day listeners and used to measure how far a finger has drifted.
     */
    private float mEventXWhenDown;
    private float mEventYWhenDown;
    /**
     * Last raw position seen on an all-day item, stored on every event so the long-click handler
     * knows where to open the popup.
     */
    private float mAlldayTouchX;
    private float mAlldayTouchY;
    /**
     * Set to true by an all-day long click so that the move events of the same gesture do not
     * close the popup it has just set up; cleared on the next down or item click.
     */
    private boolean mNeedToVisiblePopupView = false;
    /**
     * Set when an hour row click or long click starts a request; while true, further row clicks do
     * nothing. The popup's onDismiss and setEvent clear it.
     */
    private boolean isVisibleQuickActivity = false;

    private GestureDetector mGestureDetector;
    private Handler mClickViewInitialHandler;

    public DailyMainView(Context context) {
        this(context, null);
    }

    /**
     * The helper calls must run in this order: makeTimeContentView creates mSectionViewGroup, and
     * makePopUpView creates mPopup, before addActionEvent and addListener attach callbacks to
     * them.
     */
    public DailyMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mList_allday = new DailyAlldayListView(getContext());
        mLayoutTimeView = (FrameLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.daily_time_view, null);
        mIndexView = ((DailyIndexImgViewGroup) mLayoutTimeView.findViewById(R.id.daily_index));
        mTimeTextView = (DailyTimeTextView) mLayoutTimeView.findViewById(R.id.daily_time);
        mLayoutSectionView = (FrameLayout) mLayoutTimeView.findViewById(R.id.section_pane);
        mLayoutMainView = (FrameLayout) mLayoutTimeView.findViewById(R.id.daily_main);
        mCurrentTimeView = new DailyCurrentTimeView(getContext());
        mTimeLineView = ((DailyTimeLineView) mLayoutTimeView.findViewById(R.id.daily_time_line));
        mScrollView = ((ThrowEventScrollView) mLayoutTimeView.findViewById(R.id.dailyscroll));

        ((ViewGroup) mScrollView.getChildAt(0)).addView(mCurrentTimeView);

        mLayoutContent = new LinearLayout(getContext());
        mLayoutContent.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.topMargin = CommonUtils.convertDipToPixels(getContext(), 14);
        params.bottomMargin = CommonUtils.convertDipToPixels(getContext(), 14);
        mLayoutContent.addView(mList_allday);
        mLayoutContent.addView(mLayoutTimeView);
        addView(mLayoutContent, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        makeTimeContentView();
        makePopUpView();
        addActionEvent();
        makeTimeLineView();
        addListener();

        mScrollView.addImageView();

        // Releases the pressed section view if it is still pressed a while after touch down
        mClickViewInitialHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // mClickedSectionView is always assigned in onDown before message 0 is queued, so
                // this check refers to the section pressed most recently.
                if(mClickedSectionView.getState()) {
                    mClickedSectionView.onRelease();
                    mSectionViewGroup.invalidate();
                }
            }
        };

    }

    /**
     * mPopup is created in the constructor, so the null check only matters if this runs before
     * construction has finished.
     */
    public void initUI() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    public PopupView getPopupView() {
        return mPopup;
    }

    /**
     * Attaches every touch handler. The inner listeners return false so the target views keep
     * their own handling; only the section group's events pass through the GestureDetector.
     */
    private void addListener() {
        mSectionViewGroup.setOnTouchListener(this);

        mGestureDetector = new GestureDetector(getContext(), this);

        mTimeTextView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the hour labels or the index strip closes an open popup and lets the
                // touch continue.
                if (mPopup.isVisible())
                    mPopup.dismiss();
                return false;
            }

        });
        mIndexView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPopup.isVisible())
                    mPopup.dismiss();
                return false;
            }
        });
        mScrollView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This drift check runs before ACTION_DOWN stores a new anchor. For a down at
                // (100,200) followed by a move to (100,215), |200-215| = 15 > 10, so the popup
                // closes. On a new down, the check compares against the previous gesture's anchor.
                if (Math.abs(mEventXWhenDown - event.getRawX()) > 10
                        || Math.abs(mEventYWhenDown - event.getRawY()) > 10) {
                    mPopup.dismiss();
                }
                DebugUtils.d("action", "scroll action=" + event.getAction()
                        + ", " + event.getRawX() + ", " + event.getRawY());

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mEventXWhenDown = event.getRawX();
                    mEventYWhenDown = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                }
                // Returning false leaves the event unconsumed, so the scroll view still scrolls.
                return false;
            }
        });
        mList_allday.setOnItemTouchEventListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mAlldayTouchX = event.getRawX();
                mAlldayTouchY = event.getRawY();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mNeedToVisiblePopupView = false;
                    mEventXWhenDown = event.getRawX();
                    mEventYWhenDown = event.getRawY();
                }

                // The threshold here is 5 px, tighter than the scroll view's 10 px, so a small
                // drift on an all-day item already counts as leaving the item.
                if (Math.abs(mEventXWhenDown - event.getRawX()) > 5
                        || Math.abs(mEventYWhenDown - event.getRawY()) > 5) {
                    // Once a long click has armed the popup, drift in the same gesture does not
                    // close it.
                    if (!mNeedToVisiblePopupView) {
                        if (mPopup.isVisible()) {
                            mPopup.dismiss();
                        }
                    }
                }
                return false;
            }
        });

        mList_allday.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // When a popup is showing, the first tap only closes it; the item is opened only
                // when no popup is showing.
                mNeedToVisiblePopupView = false;
                if (mPopup.isVisible()) {
                    mPopup.dismiss();
                } else {
                    AbstractEventModel model = mList_allday.getItem(position);
                    // Event items are sent by id with their start and end millis, and HolidayEvent
                    // items are sent as the model itself; other model types cause nothing to be
                    // sent.
                    if (model instanceof Event) {
                        CalendarController.getInstance(mContext).sendEventWithEventId(
                                4, 6, model.id,
                                mList_allday.getItem(position).startMillis,
                                mList_allday.getItem(position).endMillis);
                    } else if (model instanceof HolidayEvent) {
                        CalendarController.getInstance(mContext).sendEvent(4, 6, model);
                    }

                }
            }

        });

        mList_allday.setOnItemLongclickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {

                // Opens the popup for the long-pressed all-day item at the last recorded finger
                // position.
                DebugUtils.d("DAILY", "v.getpos=" + mAlldayTouchX + ", ="
                        + mAlldayTouchY);
                int[] widowCoord = new int[2];
                int[] screenCoord = new int[2];
                view.getLocationInWindow(widowCoord);
                view.getLocationOnScreen(screenCoord);

                // If the recorded Y lies outside the row's vertical screen bounds, the popup is
                // centred on the row instead. For a row top of 300 and a height of 80, a stale Y
                // of 500 becomes 300 + 40 = 340.
                if (screenCoord[1] > mAlldayTouchY
                        || mAlldayTouchY > screenCoord[1] + view.getHeight()) {
                    mAlldayTouchY = screenCoord[1] + view.getHeight() / 2;
                }

                mNeedToVisiblePopupView = true;
                AbstractEventModel model = mList_allday.getItem(position);
                mPopup.setEventInfo(model);
                mPopup.setClickPosition((int) mAlldayTouchX,
                        (int) mAlldayTouchY);
                // Returning true consumes the long click, so the item click handler does not also
                // run for this press.
                return true;
            }

        });
    }

    /**
     * A single callback instance is shared by the time line and the section group, so both convert
     * times the same way against mCurrentTime.
     */
    private void addActionEvent() {
        OnActivityChangeEvent actChageEvent = new OnActivityChangeEvent() {

            @Override
            public void startActivity4Result(int timeType, int actionType,
                                             int viewType, long eventId, long startHour, long endHour) {
                Calendar cal = TimeUtils.getTimeWithTimezone(getContext(),
                        mCurrentTime);
                long startTime;
                long endTime;

                // The start and end hours are applied to the shown day. The minute is set to 0
                // once, before the start is read, and the same Calendar is reused, so startHour 9
                // and endHour 10 give 9:00 to 10:00. Seconds and milliseconds come from
                // mCurrentTime.
                if (timeType == HOUR_TYPE) {
                    cal.set(Calendar.HOUR_OF_DAY, (int) startHour);
                    cal.set(Calendar.MINUTE, 0);
                    startTime = cal.getTimeInMillis();

                    cal.set(Calendar.HOUR_OF_DAY, (int) endHour);
                    endTime = cal.getTimeInMillis();
                } else {
                    // In the other case the values are already epoch millis and pass through the
                    // Calendar unchanged.
                    cal.setTimeInMillis(startHour);
                    startTime = cal.getTimeInMillis();
                    cal.setTimeInMillis(endHour);
                    endTime = cal.getTimeInMillis();
                }

                CalendarController.getInstance(mContext).sendEvent(actionType, viewType, startTime,
                        startTime, endTime);
            }

            @Override
            public void startActivity4Parent() {

            }
        };
        mTimeLineView.setOnActivityChangeEvent(actChageEvent);
        mSectionViewGroup.setOnActivityChangeEvent(actChageEvent);
    }

    /**
     * The section group fills the section_pane frame inside the inflated time view. It must exist
     * before addActionEvent and addListener use it.
     */
    private void makeTimeContentView() {
        mSectionViewGroup = new DailySectionViewGroup(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mLayoutSectionView.addView(mSectionViewGroup, params);
    }

    /**
     * The popup is added after mLayoutContent and brought to the front so it draws over both the
     * all-day list and the timeline.
     */
    private void makePopUpView() {
        mPopup = new PopupView(mContext);
        mPopup.invalidateWindow(getContext());
        addView(mPopup, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mPopup.bringToFront();
        mPopup.setDissmissListener(new PopupView.PopupViewStateChange() {

            @Override
            public void onVisible() {
                // If an hour-row request is in progress, a popup that becomes visible is closed at
                // once.
                if (isVisibleQuickActivity)
                    mPopup.dismiss();
            }

            @Override
            public void onDismiss() {
                // Clearing the flag here makes hour-row clicks work again after a popup closes.
                isVisibleQuickActivity = false;
            }

            @Override
            public void onClick(PopupView.ShortClickListener view) {
                // Section views are drawn by the section group, so it is invalidated after the
                // view's callback changes its pressed state.
                if (view != null) {
                    view.onClick();
                }
                mSectionViewGroup.invalidate();
            }

            @Override
            public void onRelease(PopupView.ShortClickListener view) {
                if (view != null) {
                    view.onRelease();
                }
                mSectionViewGroup.invalidate();
            }

        });
    }

    private void makeTimeLineView() {
        // Click and long click run the same logic: a first tap with the popup open only closes it;
        // otherwise the row's hour is turned into a one-hour range and sent.
        mTimeLineView.setOnClickListenerFromView(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DebugUtils.d("action", "onclick");
                if (!isVisibleQuickActivity) {
                    isVisibleQuickActivity = true;
                    if (mPopup.isVisible())
                        mPopup.dismiss();
                    else {
                        // The row's tag holds its hour as text. For example, "14" gives 14:00:00
                        // to 15:00:00 on the shown day. Hour 23 sets HOUR_OF_DAY to 24; a lenient
                        // Calendar, the default, normalises this to 00:00 of the next day.
                        int hour = Integer.parseInt(v.getTag().toString());
                        Calendar cal = TimeUtils.getTimeWithTimezone(
                                getContext(), mCurrentTime);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);

                        long startTime = cal.getTimeInMillis();

                        cal.set(Calendar.HOUR_OF_DAY, hour + 1);

                        long endTime = cal.getTimeInMillis();

                        CalendarController.getInstance(mContext).sendEvent(
                                4, 10,
                                startTime, startTime, endTime);
                    }
                }
            }

        });

        mTimeLineView.setOnLongClickListenerFromView(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isVisibleQuickActivity) {
                    isVisibleQuickActivity = true;
                    if (mPopup.isVisible())
                        mPopup.dismiss();
                    else {
                        int hour = Integer.parseInt(v.getTag().toString());
                        Calendar cal = TimeUtils.getTimeWithTimezone(
                                getContext(), mCurrentTime);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);

                        long startTime = cal.getTimeInMillis();

                        cal.set(Calendar.HOUR_OF_DAY, hour + 1);

                        long endTime = cal.getTimeInMillis();

                        CalendarController.getInstance(mContext).sendEvent(
                                4, 10,
                                startTime, startTime, endTime);
                    }
                }
                // Returning false leaves the long click unconsumed; if a click follows, the
                // isVisibleQuickActivity flag set above keeps it from sending a second request.
                return false;
            }
        });


        mTimeLineView.makeTimeView(mContext);
    }

    /**
     * The group must build and draw its sections before the section and more lists are read back,
     * so that hit-testing matches what is drawn. The index dots and the scroll view's time map are
     * read from the same group afterwards.
     */
    private void drawEvent() {
        mList_allday.setEvent(mRefactEventList, mCurrentTime);
        // setEventModel receives an ArrayList, so the list given to setEvent must be an ArrayList
        // or this cast throws ClassCastException.
        mSectionViewGroup.setEventModel((ArrayList) mRefactEventList,
                mCurrentTime);
        mSectionViewGroup.makeEventSection();
        mSectionViewGroup.drawSection();
        mSectionViewList = mSectionViewGroup.getSectionView();
        mSectionMoreViewList = mSectionViewGroup.getMoreView();

        mIndexView.setEvent(mSectionViewGroup.getEventDotPosition());
        mScrollView.setEvent(mSectionViewGroup.getTimeMap());
    }

    @Override
    public void setDate(long date) {
        if (mPopup.isVisible())
            mPopup.dismiss();
        mCurrentTime = date;
        Calendar selectTime = TimeUtils.getTimeWithTimezone(getContext(), date);

        setCurrentTime(date);
        mDay = selectTime.get(Calendar.DAY_OF_MONTH);
        mHour = selectTime.get(Calendar.HOUR_OF_DAY);
        mMin = selectTime.get(Calendar.MINUTE);
    }

    /**
     * Runs only when the chosen date is today's year and day in the timezone from TimeUtils. It
     * then shows the marker, fills the rows before the current hour with the row background at
     * full alpha, and gives the current hour's row the focus background at alpha 75 of 255. At
     * 14:xx, rows 0 to 13 are filled and row 14 is focused. Timeline children are indexed by hour.
     */
    private void setCurrentTime(long date) {
        Calendar currentTime = TimeUtils.getTimeWithTimezone(getContext(), System.currentTimeMillis());
        Calendar selectTime = TimeUtils.getTimeWithTimezone(getContext(), date);
        if (currentTime.get(Calendar.YEAR) == selectTime.get(Calendar.YEAR)
                && currentTime.get(Calendar.DAY_OF_YEAR) == selectTime
                .get(Calendar.DAY_OF_YEAR)) {
            // Scrolls so the marker sits one row below the top. A marker at Y 900 with a row
            // height of 120 scrolls to 780.
            mScrollView.smoothScrollTo(
                    0,
                    mCurrentTimeView.getPositionY() - (int) getResources()
                            .getDimension(
                                    R.dimen.calendar_daily_listview_row_height));
            mCurrentTimeView.setVisibility(View.VISIBLE);

            int time = currentTime.get(Calendar.HOUR_OF_DAY);

            for (int i = 0; i < time; i++) {
                mTimeLineView
                        .getChildAt(i)
                        .setBackgroundResource(
                                R.drawable.background_bottom_daily_time_row_selector);
                mTimeLineView.getChildAt(i).getBackground().setAlpha(255);
            }
            mTimeLineView
                    .getChildAt(time)
                    .setBackgroundResource(
                            R.drawable.background_bottom_daily_time_row_focus_selector);
            mTimeLineView.getChildAt(time).getBackground().setAlpha(75);
        } else {
            mCurrentTimeView.setVisibility(View.GONE);
        }
    }

    @Override
    public long getDate() {
        return mCurrentTime;
    }

    /**
     * The first day of the week and week numbers do not apply to a single day, so these methods do
     * nothing here.
     */
    @Override
    public void setFirstDayOfWeek(int firstDayOfWeek) {
    }

    @Override
    public void setShowWeekOfYear(boolean showWeekOfYear) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The all-day list's height is set after the parent is measured so that it fits its
        // current items; the new parameters take effect on the next layout pass.
        mList_allday.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                mList_allday.getCalculatorHeight()));
        mList_allday.setChangeingListViewScrollBar();
        // The content width is taken from the measured width so that sections are sized to the
        // space actually available.
        mSectionViewGroup.setContentWidth(mSectionViewGroup.getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout so it overrides the marker's normal position, placing it as a
        // 2 dp strip at its own Y.
        mCurrentTimeView
                .layout(0, mCurrentTimeView.getPositionY(), right,
                        mCurrentTimeView.getPositionY()
                                + CommonUtils.convertDipToPixels(mContext, 2));
    }

    @Override
    public void setEvent(List<AbstractEventModel> events) {
        // Resetting the flag makes hour-row clicks work again after new events arrive.
        isVisibleQuickActivity = false;
        if (mRefactEventList != null) {
            // The previous list object is emptied in place, so a caller must not keep using a list
            // it passed in earlier.
            mRefactEventList.clear();
        }
        mRefactEventList = events;
        // A null list skips drawing, leaving the cached section and more views from the last draw
        // in place, but the views are still invalidated.
        if (mRefactEventList != null) {
            drawEvent();
        }
        mIndexView.invalidate();
        mSectionViewGroup.invalidate();
        mList_allday.invalidate();
        mPopup.invalidateWindow(mContext);
        // Requesting a layout makes onMeasure recompute the all-day list height for the new items.
        requestLayout();
    }

    @Override
    public void setMeasureAllChildren(boolean measureAll) {
        super.setMeasureAllChildren(measureAll);
    }

    /**
     * The detector's result is returned, so a consumed onDown keeps the section group receiving
     * the rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        int action = e.getAction();
        float eventX = e.getX();
        float eventY = e.getY();

        for (DailyMoreView view : mSectionMoreViewList) {
            if (view.isSelectedView(eventX, eventY)) {
                view.onClick();
                mSectionViewGroup.invalidate();
                mPopup.setClickedView(view);
                return true;
            }
        }

        for (DailySectionView view : mSectionViewList) {
            if (view.isSelectedView(eventX, eventY)) {
                view.onClick();
                mSectionViewGroup.invalidate();
                mPopup.setEventInfo(view.getAbstractEvent());
                mPopup.setClickedView(view);

                mClickedSectionView = view;
                // Removing any pending message keeps an older delayed release from acting on the
                // newly pressed view; the section is released after 1000 ms if it is still
                // pressed.
                mClickViewInitialHandler.removeMessages(0);
                mClickViewInitialHandler.sendEmptyMessageDelayed(0,1000);
                return true;
            }
        }

        if(mPopup.isVisible()) {
            mPopup.dismiss();
            return true;
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        DebugUtils.d("action", "action=" + e.getAction());
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        int action = event.getAction();
        DebugUtils.d("action",
                "single action=" + event.getAction() + ", " + event.getRawX()
                        + ", " + event.getRawY());
        float eventX = event.getX();
        float eventY = event.getY();

        if (mPopup.isVisible()) {
            mPopup.dismiss();
            return true;
        }

        for (DailyMoreView view : mSectionMoreViewList) {
            if (view.isSelectedView(eventX, eventY)) {
                view.onRelease();
                mSectionViewGroup.invalidate();
                view.onClicked();
                DebugUtils.d("action", "more click");
                return true;
            }
        }

        for (DailySectionView view : mSectionViewList) {
            if (view.isSelectedView(eventX, eventY)) {
                DebugUtils.d("DAILY", "daily click");
                view.onRelease();
                mSectionViewGroup.invalidate();
                view.onClicked();

                return true;
            }
        }

        if (mPopup.isVisible()) {
            mPopup.dismiss();
            return true;
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // Returning false leaves scroll moves unconsumed, so the enclosing scroll view handles
        // them.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        DebugUtils.d("action",
                "long action=" + event.getAction() + ", " + event.getRawX()
                        + ", " + event.getRawY());
        int action = event.getAction();
        float eventX = event.getX();
        float eventY = event.getY();

        for (DailyMoreView view : mSectionMoreViewList) {
            if (view.isSelectedView(eventX, eventY)) {
                view.onRelease();
                mSectionViewGroup.invalidate();
                view.onClicked();
                mPopup.setClickedView(view);
                DebugUtils.d("action", "more click");
                return;
            }
        }

        for (DailySectionView view : mSectionViewList) {
            if (view.isSelectedView(eventX, eventY)) {
                DebugUtils.d("action", "daily click");
                view.onRelease();
                mSectionViewGroup.invalidate();

                mPopup.setEventInfo(view.getAbstractEvent());
                mPopup.setClickedView(view);
                view.onLongClicked();
                // Raw screen coordinates are used, matching how the all-day long click positions
                // the same popup.
                mPopup.setClickPosition((int) event.getRawX(),
                        (int) event.getRawY());
            }
        }

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    /**
     * Implemented once in addActionEvent and passed to both the time line and the section group.
     */
    public interface OnActivityChangeEvent {
        /**
         * Starts an activity for the given time range.
         *
         * @param timeType   HOUR_TYPE when startTime and endTime are hours of the day,
         *                   otherwise they are times in milliseconds
         * @param actionType action passed on to the calendar controller
         * @param startTime  event's start time
         * @param endTime    event's end time
         **/
        void startActivity4Result(int timeType, int actionType, int viewType, long eventId,
                                  long startTime, long endTime);

        /**
         * This class's implementation of this method does nothing.
         */
        void startActivity4Parent();
    }

    private static final Comparator<AbstractEventModel> myComparator =
            new Comparator<AbstractEventModel>() {
                private final Collator   collator = Collator.getInstance();

                public int compare(AbstractEventModel object1, AbstractEventModel object2) {
                    return collator.compare(
                            String.valueOf(object1.startMillis), String.valueOf(object2.startMillis));
                }
            };
}
