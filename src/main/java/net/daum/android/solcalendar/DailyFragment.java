/*
 * Shows one day per page in a swipeable CalendarPager and keeps the action bar title and the
 * loaded events in step with the page in view. The pager adapter builds a DailyMainView for each
 * date. When a page settles, onChange copies its date into mCurrent, retitles the bar, and asks
 * the EventLoader for that single day's events. The loader's callback recolors the title from any
 * day-off holiday and hands the events to the page. The loader's background thread runs between
 * onResume and onPause, and a full-window long-press guide image may sit in the decor view until
 * it is clicked, or the fragment is paused or backed out of.
 */
package net.daum.android.solcalendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.DailyActionBar;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.ICalendar;
import net.daum.android.solcalendar.view.SplitCalendarView;
import net.daum.android.solcalendar.view.daily.DailyMainView;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class DailyFragment extends BaseCalendarFragment implements ActionBar.OnActionBarEventListener,
		CalendarPager.OnChangeMonthListener, SplitCalendarView.OnStatusChangeListener,
		CalendarController.EventActionHandler {

	public static final String TAG = "DAILY";
	/**
	 * Packed ARGB color ints for the title. The Saturday value equals the default, so only Sunday
	 * changes the weekday color.
	 */
	private static final int DEFAULT_TEXT_COLOR = -15263718;
	private static final int SUNDAY_TEXT_COLOR = -1099199;
	private static final int SATERDAY_TEXT_COLOR = -15263718;

	private CalendarPager mCalendarView;

	private static final String ARG_CALENDAR_DATE = "date";
	private ImageView mGuideView;
	private EventLoader mEventLoader;

	/**
	 * Every touch is accepted. Each page is a new DailyMainView set to local midnight of the given
	 * date in the default time zone; month is zero-based as in Calendar.
	 */
	private CalendarPager.CalendarPagerAdapter mCalendarPagerAdapter = new CalendarPager.CalendarPagerAdapter() {

		@Override
		public boolean isEnable(CalendarPager calendar, MotionEvent ev) {
			return true;
		}

		@Override
		public ICalendar getView(CalendarPager calendar, int year, int month, int day) {
			Calendar cal = new GregorianCalendar(year, month, day);
			DailyMainView eventCalendarView = new DailyMainView(getActivity());
			DebugUtils.d(TAG, "today=" + year + "/" + month + "/" + day);
			eventCalendarView.setDate(cal.getTimeInMillis());
			return eventCalendarView;
		}
	};

	/**
	 * Turns the date into a Julian day in the device's current zone, then loads a span of one day.
	 * normalize(true) ignores the DST flag when resolving the time. The callback first sets the
	 * title color from the loaded events, then gives the same list to the page that asked for it.
	 */
	private void loadEvents(final ICalendar page, final int year, final int month, final int day) {
		final DailyMainView eventCalendarView = (DailyMainView) page;
		final ArrayList<AbstractEventModel> events = new ArrayList<AbstractEventModel>();
		final Time start = new Time(Time.getCurrentTimezone());
		start.set(day, month, year);
		start.normalize(true);
		int startDay = Time.getJulianDay(start.toMillis(false), start.gmtoff);

		// The count of 1 limits the load to startDay alone; events is filled by the loader before
		// the Runnable runs.
		mEventLoader.loadEventsInBackground(events, startDay, 1, new Runnable() {
			@Override
			public void run() {
				DebugUtils.i(TAG, "event=" + year + "/" + month + "/" + day);
				if (eventCalendarView != null) {
					setDailyTitle(start.toMillis(false), searchEventColor(events));
				    eventCalendarView.setEvent(events);
				}
			}
		}, null);
	}

	// Title color comes from the first holiday that is a day off, otherwise the default color.
	private int searchEventColor(ArrayList<AbstractEventModel> events) {
		// Returns on the first match, so with several day-off holidays the earliest in list order
		// wins. An empty list, or one with no holiday whose dayOff is 1, falls through to the
		// default.
		for (AbstractEventModel  abstractEventModel : events) {
		   	if(abstractEventModel instanceof HolidayEvent){
		   		DebugUtils.i(TAG,"event  holiday");
		   		if(((HolidayEvent)abstractEventModel).dayOff==1){
		   		    return CommonUtils.getHexColor(abstractEventModel.color);
		   		}
		   	}else{
		   		DebugUtils.i(TAG,"event = not holiday");
		   	}
		}

	    return DEFAULT_TEXT_COLOR;
	}

	/**
	 * The date in millis travels in the arguments bundle. onCreate reads it back with
	 * getArguments(), so a fragment built without this factory has no bundle and fails there.
	 */
	public static DailyFragment newInstance(long date) {
		DailyFragment instance = new DailyFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_CALENDAR_DATE, date);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// mCurrent is inherited from BaseCalendarFragment. From here on it holds the date shown,
		// which onChange, reLoadEvents and goToday read.
		mCurrent = TimeUtils.getTimeWithTimezone(getActivity(), args.getLong(ARG_CALENDAR_DATE));
		mEventLoader = new EventLoader(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        // The title is set before any events load, so it shows the date at once with the default
        // or weekday color.
        setDailyTitle(mCurrent.getTimeInMillis(), DEFAULT_TEXT_COLOR);
		View dailyView = inflater.inflate(R.layout.daily_layout, null);

		mCalendarView = (CalendarPager) dailyView.findViewById(R.id.calendar);
		mCalendarView.setDate(mCurrent.getTimeInMillis());
		mCalendarView.setCalendarPagerAdapter(mCalendarPagerAdapter);

		mCalendarView.setOnChangeMonthListener(this);
		// Show the long-press guide (guide type 2) over the whole window when the action bar is in mode 1
		if (getActionBarController().getActionBar().getMode() == 1
				&& GuideHelper.getInstance(getActivity()).needToShowGuid(2)) {
			mGuideView = new ImageView(getActivity());
			mGuideView.setImageResource(R.drawable.guide_img_longpress);
			mGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
			mGuideView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GuideHelper.getInstance(getActivity()).confirmGuide(2);
					if (getActionBarController() != null) {
						getActionBarController().removeViewInDecorView(mGuideView);
						mGuideView = null;
					}
				}
			});
			getActionBarController().addViewInDecorView(mGuideView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		return dailyView;
	}

	@Override
	public void onResume() {
		super.onResume();
        TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "main", "daily", TiaraInfo.getPageUniqueIdFromFragment(this), null);
        TiaraManager.getInstance().trackEvent(builder);
		// Pairs with stopBackgroundThread in onPause; event loads are meant to run only while the
		// fragment is resumed.
		mEventLoader.startBackgroundThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen while the guide is up counts as confirming it, and detaches it so it
		// does not linger over another screen.
		if (mGuideView != null) {
			GuideHelper.getInstance(getActivity()).confirmGuide(2);
			getActionBarController().removeViewInDecorView(mGuideView);
			mGuideView = null;
		}

		mEventLoader.stopBackgroundThread();
	}

	@Override
	public ActionBar onCreateActionBar() {
		DailyActionBar actionBar = new DailyActionBar(getActivity());
		actionBar.setOnActionBarEventListener(this);

		return actionBar;
	}

	@Override
	public void onAction(int actionType, Object... arguments) {
		// Before any action runs, an open popup on the current page is dismissed.
		DailyMainView view = (DailyMainView) mCalendarView.getCurrentObject();
		if(view!=null&&view.getPopupView()!=null){
            if(view.getPopupView().isVisible()){
            	view.getPopupView().dismiss();
            }
		}
		TiaraEventTrackParamsBuilder builder;
		switch (actionType) {
        case 2:
			builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar", "main", "daily", "menu add_event", TiaraInfo.getPageUniqueIdFromFragment(this), null, 0, 0);
         	TiaraManager.getInstance().trackEvent(builder);
			// Adds the selected page's date start to the time from getStartTime and uses it as the
			// start of the new event.
			long selectedDateTimeMills = getStartTime(view.getDate());
			// New event lasting one hour from the selected time
			getController().sendEvent(4, 5, -1L, selectedDateTimeMills, selectedDateTimeMills + DateUtils.HOUR_IN_MILLIS);
			break;
		case 11:
			// Built at the current moment, so only year, month and day change and the time of day
			// stays. The three arguments must be Integers in that order, with a zero-based month.
			GregorianCalendar target = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getActivity())));
			target.set(Calendar.YEAR, ((Integer) arguments[0]).intValue());
			target.set(Calendar.MONTH, ((Integer) arguments[1]).intValue());
			target.set(Calendar.DATE, ((Integer) arguments[2]).intValue());

			mCalendarView.go(target.getTimeInMillis());

			break;
		case 12:
			// Jumps the pager to the present moment in the app's time zone.
			GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getActivity())));
			mCalendarView.go(today.getTimeInMillis());

			break;
	    case 13:
	 		// This action is only tracked; nothing else happens here.
	 		builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar", "main", "daily", "menu smart_jump", TiaraInfo.getPageUniqueIdFromFragment(this), null, 0, 0);
	     	TiaraManager.getInstance().trackEvent(builder);
	     	break;
		case 101:
			// Unlike onCreateView, this path does not check the action bar mode before showing the
			// guide.
			if (GuideHelper.getInstance(getActivity()).needToShowGuid(2)) {
				mGuideView = new ImageView(getActivity());
				mGuideView.setImageResource(R.drawable.guide_img_longpress);
				mGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
				mGuideView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GuideHelper.getInstance(getActivity()).confirmGuide(2);
						if (getActionBarController() != null) {
							getActionBarController().removeViewInDecorView(mGuideView);
							mGuideView = null;
						}

					}
				});
				getActionBarController().addViewInDecorView(mGuideView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			break;
		}

	}

	@Override
	public void handleEventAction(CalendarController.EventActionInfo eventInfo) {
		// Type 1 reloads the current page. For type 4, view type 0 moves the pager to the start
		// date, and view type 10 opens quick input for the start and end times with request code
		// 4.
		if (eventInfo.eventType == 1) {
			reLoadEvents();
		} else if ((eventInfo.eventType == 4)) {
			switch (eventInfo.viewType) {
			case 0:
				go(eventInfo.startTime.year, eventInfo.startTime.month, eventInfo.startTime.monthDay);
				break;
			case 10:
				Intent intent = QuickInputActivity.newLaunchIntent(getActivity().getApplicationContext(), false,eventInfo.startTime.toMillis(true), eventInfo.endTime.toMillis(true));
		        startActivityForResult(intent, 4);
				break;
			}
		}
	}

	@Override
	public void onStatusChange(SplitCalendarView splitView, int status) {
	}

	/**
	 * The weekday comes from mCurrent, not from date, and overrides the given color. For example,
	 * on a Sunday the Sunday color shows even if a day-off holiday supplied another color.
	 */
	private void setDailyTitle(long date,int textColor) {
		int color = textColor;
        switch (mCurrent.get(GregorianCalendar.DAY_OF_WEEK)) {
		case GregorianCalendar.SATURDAY:
			color = SATERDAY_TEXT_COLOR;
			break;

		case GregorianCalendar.SUNDAY:
			color = SUNDAY_TEXT_COLOR;
			break;
		}
		((DailyActionBar) getActionBar()).setTitle(date,color);
	}

	@Override
	public void onChange(ICalendar page, int year, int month, int day) {
		// Only the date fields change, so mCurrent keeps its time of day and zone.
		mCurrent.set(Calendar.YEAR, year);
		mCurrent.set(Calendar.MONTH, month);
		mCurrent.set(Calendar.DATE, day);
		DebugUtils.i(TAG, " event=" + mCurrent.get(Calendar.YEAR) + "/" + mCurrent.get(Calendar.MONTH) + "/"
				+ mCurrent.get(Calendar.DATE));
		setDailyTitle(mCurrent.getTimeInMillis(), DEFAULT_TEXT_COLOR);
		// The page is dated from mCurrent before events load, so the page and the loader callback
		// agree on the day.
		page.setDate(mCurrent.getTimeInMillis());
		loadEvents(page, year, month, day);
	}

	@Override
	public void onPageScrolled(ICalendar page, int year, int month, int day) {
		// Resets a page's UI while it scrolls into view.
		DailyMainView eventCalendarView = (DailyMainView) page;
		eventCalendarView.initUI();
	}

	private void reLoadEvents() {
		// Does nothing until the pager exists and has a current page; the date comes from
		// mCurrent.
		if (mCalendarView != null && mCalendarView.getCurrentObject() != null) {
			loadEvents((ICalendar) mCalendarView.getCurrentObject(), mCurrent.get(Calendar.YEAR), mCurrent.get(Calendar.MONTH), mCurrent.get(Calendar.DATE));
		}
	}

	public void go(int year, int month, int day) {
		// Local midnight in the default zone, as in the adapter's getView.
		Calendar cal = new GregorianCalendar(year, month, day);
		mCalendarView.setDate(cal.getTimeInMillis());
	}

	/**
	 * Moves by a day count rather than to a fixed time. If the shown day is Julian J and today is
	 * J+3, offset is 3 and the pager moves three pages.
	 */
	public void goToday() {
		TimeZone tz = mCurrent.getTimeZone();
		GregorianCalendar today = new GregorianCalendar(tz);
		// Counts calendar days between the shown date and today, in the shown date's time zone,
		// regardless of the time of day stored in either.
		long offset = Time.getJulianDay(today.getTimeInMillis(), tz.getOffset(today.getTimeInMillis()) / 1000)
				- Time.getJulianDay(mCurrent.getTimeInMillis(), tz.getOffset(mCurrent.getTimeInMillis()) / 1000);

		mCalendarView.go((int) offset, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed first by an open guide, then by a visible popup on the current page.
		// Only when neither is showing does super decide.
		if (mGuideView != null) {
			GuideHelper.getInstance(getActivity()).confirmGuide(2);
			getActionBarController().removeViewInDecorView(mGuideView);
			mGuideView = null;
			return true;
		} else {
		  DailyMainView view=( DailyMainView)mCalendarView.getCurrentObject();
	  	  if(view!=null&&view.getPopupView()!=null){
		        if(view.getPopupView().isVisible()){
		        	view.getPopupView().dismiss();
		        	return true;
		        }
		  }
		}
		return super.onBackPressed();
	}

}
