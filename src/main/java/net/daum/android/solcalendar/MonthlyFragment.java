/*
 * Shows the month calendar as a pager of month pages. Each page can expand a week split view for a
 * selected day and can show an event popup overlay. When the month changes, the title is reset and
 * that page's events are loaded through a background loader, which runs only between onResume and
 * onPause. Action bar actions, controller events, back and menu keys all act on the pager's
 * current page. Several of them collapse an expanded page first and run their follow-up once the
 * collapse ends. mCurrentSplitView records the expanded split view so the pager ignores touches
 * inside it.
 */
package net.daum.android.solcalendar;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.MonthlyActionBar;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.EventCalendarView;
import net.daum.android.solcalendar.view.ICalendar;
import net.daum.android.solcalendar.view.SplitCalendarView;
import net.daum.android.solcalendar.view.WeekSplitView;
import net.daum.android.solcalendar.view.widget.PopupView;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class MonthlyFragment extends BaseCalendarFragment implements ActionBar.OnActionBarEventListener, CalendarPager.OnChangeMonthListener, SplitCalendarView.OnStatusChangeListener, CalendarController.EventActionHandler {
    private static final String TAG = MonthlyFragment.class.getSimpleName();

    private CalendarPager mCalendarView;

    private EventLoader mEventLoader;
    private static final String ARG_CALENDAR_DATE = "date";
    private PopupView mPopup;
    /**
     * Last touch position, written through the popup listener and read when placing the popup.
     */
    private float mTouchX;
    private float mTouchY;
    /**
     * Holds the first-day-of-week preference, applied to the pager and to each split view.
     */
    int mFirstDayOfMonth;
    boolean mShowWeekOfYear;
    /**
     * Non-null only while a page is expanded; isEnable uses it to keep pager swipes out of the
     * split view's area.
     */
    View mCurrentSplitView;

    /**
     * Handed to every month page and split view so they can record touch points and close the
     * shared popup.
     */
    private InvokePopupViewListener mPopupViewListener = new InvokePopupViewListener() {

        @Override
        public boolean isVisibled() {
            return mPopup.isVisible();
        }

        @Override
        public void setTouchPosition(float x, float y) {
            mTouchX = x;
            mTouchY = y;
        }

        @Override
        public float getTouchPositionX() {
            return mTouchX;
        }

        @Override
        public float getTouchPositionY() {
            return mTouchY;
        }

        @Override
        public void dismiss() {
            mPopup.dismiss();
        }
    };

    /**
     * The start time in milliseconds travels in the arguments bundle, so it survives fragment
     * re-creation.
     */
    public static MonthlyFragment newInstance(long date) {
        MonthlyFragment f = new MonthlyFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_CALENDAR_DATE, date);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Uses the app's time zone setting rather than the device default. A missing argument
        // reads as 0, which becomes the epoch in that zone.
        mCurrent = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getActivity())));
        mCurrent.setTimeInMillis(args.getLong(ARG_CALENDAR_DATE));
        mEventLoader = new EventLoader(getActivity());
        mFirstDayOfMonth = PreferenceUtils.getFirstDayOfWeek(getActivity());
        mShowWeekOfYear = PreferenceUtils.isShowNumberOfWeek(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setMonthTitle(mCurrent.getTimeInMillis());
        View root = inflater.inflate(R.layout.monthly_layout, null);
        mCalendarView = (CalendarPager) root.findViewById(R.id.calendar);
        mCalendarView.setOnChangeMonthListener(this);
        mCalendarView.setFirstDayOfWeek(mFirstDayOfMonth);
        mCalendarView.setShowWeekOfYear(mShowWeekOfYear);
        // The pager is given the stored date, week start and week-number setting before its
        // adapter is attached.
        mCalendarView.setDate(mCurrent.getTimeInMillis());
        mCalendarView.setCalendarPagerAdapter(mCalendarPagerAdapter);
        mPopup = new PopupView(getActivity());
        ((ViewGroup) root).addView(mPopup, new FrameLayout.LayoutParams(-1, -1));
        mPopup.invalidateWindow(getActivity());
        return root;
    }

    @Override
    public ActionBar onCreateActionBar() {
        MonthlyActionBar ab = new MonthlyActionBar(getActivity());
        ab.setOnActionBarEventListener(this);
        return ab;
    }

    @Override
    public void onResume() {
        super.onResume();
        TiaraManager tiara = TiaraManager.getInstance();
        tiara.initializeEventTrack(getActivity(), "SolCalendar");
        TiaraEventTrackParamsBuilder tiaraBuilder = TiaraEventTrackParamsBuilder.createPageParamBuilder(
                "SolCalendar", "main", "month", TiaraInfo.getPageUniqueIdFromFragment(this), null);
        TiaraManager.getInstance().trackEvent(tiaraBuilder);

        // Paired with onPause, so event loads run only while the fragment is visible.
        mEventLoader.startBackgroundThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventLoader.stopBackgroundThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setMonthTitle(long date) {
        ((MonthlyActionBar) getActionBar()).setTitle(date);
    }

    public interface InvokePopupViewListener {
        void setTouchPosition(float x, float y);

        float getTouchPositionX();

        float getTouchPositionY();

        boolean isVisibled();

        void dismiss();
    }

    public float getTouchX() {
        return mTouchX;
    }

    public float getTouchY() {
        return mTouchY;
    }

    @Override
    public void onChange(ICalendar view, int year, int month, int day) {
        mCurrent.set(Calendar.YEAR, year);
        mCurrent.set(Calendar.MONTH, month);
        mCurrent.set(Calendar.DAY_OF_MONTH, day);
        // DATE and DAY_OF_MONTH are the same field, so the day just set is replaced by 1. For
        // example, year Y, month 4, day 17 leaves mCurrent on day 1 of month 4.
        mCurrent.set(Calendar.DATE, 1);
        setMonthTitle(mCurrent.getTimeInMillis());
        // The page that became current loads its own events.
        loadEvents(view, year, month);
        // The new page does not block touches until a split view reports that it has expanded.
        mCurrentSplitView = null;
    }

    @Override
    public void onPageScrolled(ICalendar view, int year, int month, int day) {
        EventCalendarView curView = (EventCalendarView) mCalendarView.getCurrentObject();

        // Pages other than the current one hide their events and collapse, so only the visible
        // page stays expanded.
        for (int i = 0; i < mCalendarView.getChildCount(); i++) {
            EventCalendarView v = (EventCalendarView) mCalendarView.getChildAt(i);
            if (v != curView) {
                v.hideEvent();
                if (v.isExpand()) {
                    v.collapse(false);
                }
            }
        }
        if (curView.isExpand()) {
            // Keeps touch blocking in place when scrolling settles on a page that is still
            // expanded.
            mCurrentSplitView = curView.getSplitView();
        }
    }

    @Override
    public void onStatusChange(SplitCalendarView view, int status) {
        switch (status) {
            // expanded: the split view takes the touches in its area
            case 1:
                mCurrentSplitView = view.getSplitView();
                break;
            default:
                mCurrentSplitView = null;
                break;
        }
        // Any expand or collapse closes an open popup.
        if (mPopupViewListener != null) {
            mPopupViewListener.dismiss();
        }
    }

    private void loadEvents(ICalendar view, int year, int month) {
        final EventCalendarView eventCalendarView = (EventCalendarView) view;
        final ArrayList<AbstractEventModel> events = new ArrayList<AbstractEventModel>();
        // Built in the app time zone so the Julian day matches the page's first cell. gmtoff
        // supplies that zone's offset.
        Time firstDay = new Time(TimeUtils.getTimeZone(getActivity()));
        firstDay.set(eventCalendarView.getFirstDayOfMonth());
        int count = eventCalendarView.getCellCount();
        final int startDay = Time.getJulianDay(firstDay.toMillis(false), firstDay.gmtoff);
        final int endDay = count + 1;
        // The same list is filled in the background and then handed to the month page and to its
        // split view in the callback.
        mEventLoader.loadEventsInBackground(events, startDay, endDay, new Runnable() {
            @Override
            public void run() {
                if (eventCalendarView != null) {
                    eventCalendarView.setEvent(events);
                    WeekSplitView splitView = (WeekSplitView) eventCalendarView.getSplitView();
                    splitView.setEvent(events);

                    // An expanded page with a positive selection has its split view moved back to
                    // that day after the reload.
                    if (eventCalendarView.isExpand()) {
                        if (eventCalendarView.getSelection() > 0) {
                            splitView.setDate(eventCalendarView.getSelection(), false);
                        }
                    }
                    // Tells the controller that this month's events have been loaded.
                    getController().sendEvent(6);
                }
            }
        }, null);
    }

    /**
     * Reloads the current page for mCurrent's year and month. It does nothing before the view is
     * created or when the pager has no current page.
     */
    private void reLoadEvents() {
        if (mCalendarView != null) {
            ICalendar view = (ICalendar) mCalendarView.getCurrentObject();
            if (view != null) {
                loadEvents(view, mCurrent.get(Calendar.YEAR), mCurrent.get(Calendar.MONTH));
            }
        }
    }

    CalendarPager.CalendarPagerAdapter mCalendarPagerAdapter = new CalendarPager.CalendarPagerAdapter() {

        // Each page is a new month view paired with its own week split view, and any open popup is
        // closed first.
        @Override
        public ICalendar getView(CalendarPager parent, int year, int month, int day) {
            if (mPopupViewListener != null) {
                mPopupViewListener.dismiss();
            }
            EventCalendarView eventCalendarView = new EventCalendarView(getActivity());
            eventCalendarView.setOnStatusChangeListener(MonthlyFragment.this);
            eventCalendarView.setDialogQuickButtonViewListnener(mPopupViewListener);
            final EventCalendarView refCalendarView = eventCalendarView;
            WeekSplitView splitView = new WeekSplitView(getActivity());
            splitView.setDialogQuickButtonViewListnener(mPopupViewListener);
            splitView.setFirstDayOfWeek(mFirstDayOfMonth);
            splitView.setOnChangeDateListener(new WeekSplitView.OnChangeDateListener() {

                @Override
                public void onPageScrolled(ICalendar object, int year, int month, int day) {
                }

                @Override
                public void onChange(ICalendar object, int year, int month, int day) {
                    Calendar calendar = new GregorianCalendar(year, month, day);
                    calendar.setTimeZone(TimeZone.getTimeZone(TimeUtils.getTimeZone(getActivity())));
                    refCalendarView.setSelection(calendar.getTimeInMillis());
                }

                @Override
                public void onClickClose(View v) {
                    // The split view's close button collapses the page it belongs to.
                    refCalendarView.collapse();
                }
            });
            eventCalendarView.setSplitView(splitView);
            return eventCalendarView;
        }

        @Override
        public boolean isEnable(CalendarPager parent, MotionEvent ev) {
            if (mCurrentSplitView != null) {
                Rect rect = new Rect();
                mCurrentSplitView.getHitRect(rect);

                if (rect.contains((int) ev.getX(), (int) ev.getY())) {
                    return false;
                }
            }
            return true;
        }

    };

    @Override
    public void onAction(int actionType, Object... params) {
        // Any action closes the popup before it is handled.
        if (mPopup != null && mPopup.isVisible()) {
            mPopup.dismiss();
        }
        // The current page is fetched once here; cases 6, 2 and 13 use it, while case 12 fetches
        // it again as a month view.
        SplitCalendarView view = (SplitCalendarView) mCalendarView.getCurrentObject();
        switch (actionType) {
            // today
            case 12: {
                TiaraEventTrackParamsBuilder tiaraBuilder = TiaraEventTrackParamsBuilder.createBuilder(
                        "SolCalendar", "main", "month",
                        "menu today", TiaraInfo.getPageUniqueIdFromFragment(this), null, 0, 0);
                TiaraManager.getInstance().trackEvent(tiaraBuilder);
                final GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getActivity())));
                // When today is in the displayed month, the page tries to focus today in place,
                // collapsing first if expanded. If focusToday returns false, the pager jumps
                // instead. Any other month always jumps.
                if (today.get(Calendar.YEAR) == mCurrent.get(Calendar.YEAR) && today.get(Calendar.MONTH) == mCurrent.get(Calendar.MONTH)) {
                    final EventCalendarView calendarView = (EventCalendarView) mCalendarView.getCurrentObject();
                    if (calendarView.isExpand()) {
                        calendarView.collapse(new Runnable() {
                            @Override
                            public void run() {
                                if (calendarView.focusToday(today)) {
                                    reLoadEvents();
                                } else {
                                    mCalendarView.go(today.getTimeInMillis());
                                }
                            }
                        });
                    } else {
                        if (calendarView.focusToday(today)) {
                            reLoadEvents();
                        } else {
                            mCalendarView.go(today.getTimeInMillis());
                        }
                    }
                } else {
                    mCalendarView.go(today.getTimeInMillis());
                }
                break;
            }
            // view change
            case 6: {
                // Collapsing first means the mode change runs after the collapse completes.
                if (view.isExpand()) {
                    view.collapse(new Runnable() {
                        @Override
                        public void run() {
                            getActionBar().changeMode(2, true);
                        }
                    });
                } else {
                    getActionBar().changeMode(2, true);
                }
                break;
            }
            // create event
            case 2: {
                TiaraEventTrackParamsBuilder tiaraBuilder = TiaraEventTrackParamsBuilder.createBuilder(
                        "SolCalendar", "main", "month",
                        "menu add_event", TiaraInfo.getPageUniqueIdFromFragment(this), null, 0, 0);
                TiaraManager.getInstance().trackEvent(tiaraBuilder);
                // Without an expanded page the start stays -1, so the end sent is -1 + 3600000 =
                // 3599999. With a selection, the end is one hour after the start.
                long selectedDateTimeMills = -1;
                if (view.isExpand()) {
                    selectedDateTimeMills = getStartTime(view.getSelection());
                }
                getController().sendEvent(4, 5, -1L, selectedDateTimeMills, (selectedDateTimeMills + DateUtils.HOUR_IN_MILLIS));
                break;
            }
            // smart jump
            case 13: {
                if (view.isExpand()) {
                    view.collapse(new Runnable() {
                        @Override
                        public void run() {
                            getActionBar().changeMode(11, true);
                        }
                    });
                } else {
                    getActionBar().changeMode(11, true);
                }

                TiaraEventTrackParamsBuilder tiaraBuilder = TiaraEventTrackParamsBuilder.createBuilder(
                        "SolCalendar", "main", "month",
                        "menu smart_jump", TiaraInfo.getPageUniqueIdFromFragment(this), null, 0, 0);
                TiaraManager.getInstance().trackEvent(tiaraBuilder);
                break;
            }
            // jump to the selected year and month
            case 11: {
                // params[0] is the year and params[1] the zero-based month, both Integer. The day
                // becomes 1, while the time of day stays that of now.
                GregorianCalendar jumpDay = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getActivity())));
                jumpDay.set(Calendar.YEAR, (Integer) params[0]);
                jumpDay.set(Calendar.MONTH, (Integer) params[1]);
                jumpDay.set(Calendar.DAY_OF_MONTH, 1);
                mCalendarView.go(jumpDay.getTimeInMillis());
                break;
            }
        }
    }

    @Override
    public void handleEventAction(CalendarController.EventActionInfo eventInfo) {
        // event updated
        if (eventInfo.eventType == 1) {
            reLoadEvents();
        }
        // weather updated
        if (eventInfo.eventType == 5) {
            // Returns early when the view has not been created yet, since there are no pages to
            // notify.
            if( mCalendarView == null ){
                return ;
            }
            // Every page the pager currently holds is told about the weather change, not only the
            // current one.
            for (int i = 0; i < mCalendarView.getChildCount(); i++) {
                EventCalendarView v = (EventCalendarView) mCalendarView.getChildAt(i);
                v.notifyWeatherChange();
            }
        }
        // view event
        if (eventInfo.eventType == 4) {
            switch (eventInfo.viewType) {
                case 0:
                    // Jumps to the selected time, if one is set.
                    if (mCalendarView != null && eventInfo.selectedTime != null) {
                        mCalendarView.go(eventInfo.selectedTime.toMillis(false));
                    }
                    break;
                // quick input
                case 10:
                    TiaraEventTrackParamsBuilder tiaraBuilder = TiaraEventTrackParamsBuilder.createBuilder(
                            "SolCalendar", "main", "month",
                            "menu quick_input", TiaraInfo.getPageUniqueIdFromFragment(this), null, 0, 0);
                    TiaraManager.getInstance().trackEvent(tiaraBuilder);
                    Intent intent = QuickInputActivity.newLaunchIntent(getActivity(), true,
                            eventInfo.startTime.toMillis(true), eventInfo.endTime.toMillis(true));
                    startActivityForResult(intent, 4);
                    break;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        SplitCalendarView view = (SplitCalendarView) mCalendarView.getCurrentObject();
        // Back is consumed to collapse an expanded page; otherwise the base class decides.
        if (view != null && view.isExpand()) {
            view.collapse();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed = true;
        switch (keyCode) {
            // Menu does the same as the view-change action, collapsing first when expanded. Every
            // other key is reported as not consumed.
            case KeyEvent.KEYCODE_MENU:
                SplitCalendarView view = (SplitCalendarView) mCalendarView.getCurrentObject();
                if (view.isExpand()) {
                    view.collapse(new Runnable() {
                        @Override
                        public void run() {
                            getActionBar().changeMode(2, true);
                        }
                    });
                } else {
                    getActionBar().changeMode(2, true);
                }
                break;
            default:
                isConsumed = false;
                break;
        }

        return isConsumed;
    }

    /**
     * Places the popup at the last touch position recorded through the popup listener.
     */
    public void invokePopup(AbstractEventModel event) {
        mPopup.setEventInfo(event);
        mPopup.setClickPosition(mTouchX, mTouchY);
    }
}
