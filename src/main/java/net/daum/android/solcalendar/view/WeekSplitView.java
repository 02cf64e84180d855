/*
 * Shows the events of one week, seven day pages in a ViewPager under a header with the selected
 * date and add and close buttons. setDate works out the week start from the first-day-of-week
 * setting, dates the seven pages and moves the pager. setEvent gives each page the events that
 * touch its day. Swipes update the header and report the new day to OnChangeDateListener. The add
 * button asks CalendarController for a one-hour event on the shown day. The guide overlay is added
 * last, so it sits above everything.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.MonthlyFragment;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.TiaraInfo;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

/**
 * The panel that opens under the tapped week row of the month page: a header (date, add, close)
 * over a swipeable list of the events of each day of that week (one DailySplitView per day).
 */
public class WeekSplitView extends FrameLayout implements IEventCalendar, View.OnClickListener {

	public interface OnChangeDateListener {
		void onPageScrolled(ICalendar page, int year, int month, int day);

		/** The user swiped to another day of the week (month is 0-based). */
		void onChange(ICalendar page, int year, int month, int day);

		void onClickClose(View v);
	}

	/**
	 * Header text, rewritten by selectDay whenever the selected page changes.
	 */
	final TextView mTitle;
	final ImageButton mAddButton;
	final ImageButton mCloseButton;
	final ViewPager mPager;
	/**
	 * The seven day pages are made once and reused for every week; only their dates and events
	 * change.
	 */
	final DailySplitView[] mDays = new DailySplitView[7];
	/**
	 * Midnight of each day of the shown week, in the app time zone; index 0 is the first day of
	 * the week.
	 */
	final long[] mDayDates = new long[7];
	List<AbstractEventModel> mEvents;
	long mDate;
	/**
	 * Midnight of the shown week's first day; -1 means no week is built yet, so the next setDate
	 * rebuilds the pages and fillEvents does nothing until then.
	 */
	long mWeekStart = -1;
	int mFirstDayOfWeek = Calendar.SUNDAY;
	/**
	 * True while setDate moves the pager, so onPageSelected does not report a date change the
	 * caller made itself.
	 */
	boolean mSettingPage;
	OnChangeDateListener mListener;
	MonthlyFragment.InvokePopupViewListener mPopupViewListener;
	View mGuideView;

	public WeekSplitView(Context context) {
		super(context);
		setBackgroundColor(0xFFF7F8FA);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		int pad = CommonUtils.convertDipToPixels(context, 8f);
		header.setPadding(pad, 0, 0, 0);
		mTitle = new TextView(context);
		mTitle.setTextColor(0xFF1E1F22);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
		header.addView(mTitle, new LinearLayout.LayoutParams(0, -2, 1f));
		mAddButton = headerButton(header, R.drawable.setting_ico_add_calendar);
		mCloseButton = headerButton(header, R.drawable.view_btn_close_normal);
		root.addView(header, -1, CommonUtils.convertDipToPixels(context, 36f));

		for (int i = 0; i < 7; i++) {
			mDays[i] = new DailySplitView(context);
		}
		mPager = new ViewPager(context);
		// A limit of 6 keeps all seven pages attached, so the adapter never removes a day view
		// while it is in use.
		mPager.setOffscreenPageLimit(6);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 7;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mDays[position]);
				return mDays[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The header is updated even when the change came from setDate, but only a swipe
				// reaches the listener.
				selectDay(position);
				if (!mSettingPage && mListener != null) {
					Calendar cal = calendar(mDate);
					mListener.onChange(mDays[position], cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Acts once, when a drag starts; the day reported is the one being left, since
				// mDate has not changed yet.
				if (state != ViewPager.SCROLL_STATE_DRAGGING) return;
				if (mPopupViewListener != null && mPopupViewListener.isVisibled()) {
					mPopupViewListener.dismiss();
				}
				if (mListener != null) {
					Calendar cal = calendar(mDate);
					mListener.onPageScrolled(mDays[mPager.getCurrentItem()], cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				}
			}
		});
		root.addView(mPager, new LinearLayout.LayoutParams(-1, 0, 1f));
		addView(root, -1, -1);
	}

	ImageButton headerButton(LinearLayout header, int drawable) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(drawable);
		button.setBackgroundColor(0);
		button.setOnClickListener(this);
		// Wraps its content in width and fills the 36dp header in height.
		header.addView(button, -2, -1);
		return button;
	}

	Calendar calendar(long millis) {
		// Every date in this view is computed in the app's own time zone, not the device default.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getContext())));
		cal.setTimeInMillis(millis);
		return cal;
	}

	@Override
	public void setDate(long date) {
		setDate(date, true);
	}

	/** Shows the day of date; smooth only applies within the week already shown. */
	public void setDate(long date, boolean smooth) {
		Calendar cal = calendar(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Position of the day within the week. With Monday as first day, a Sunday gives (1 - 2 +
		// 7) % 7 = 6, so stepping back 6 days reaches the Monday.
		int index = (cal.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7;
		cal.add(Calendar.DATE, -index);
		// A new week redates every page and refills its events; animating a jump from another week
		// would slide across unrelated content, so smooth is turned off.
		if (cal.getTimeInMillis() != mWeekStart) {
			mWeekStart = cal.getTimeInMillis();
			for (int i = 0; i < 7; i++) {
				mDayDates[i] = cal.getTimeInMillis();
				mDays[i].setDate(mDayDates[i]);
				cal.add(Calendar.DATE, 1);
			}
			fillEvents();
			smooth = false;
		}
		selectDay(index);
		mSettingPage = true;
		// setCurrentItem can fire onPageSelected synchronously; the flag around it suppresses the
		// onChange callback for that call.
		mPager.setCurrentItem(index, smooth);
		mSettingPage = false;
	}

	void selectDay(int index) {
		// mDate is always a midnight taken from mDayDates, so the add button builds its event on
		// the whole hour.
		mDate = mDayDates[index];
		mTitle.setText(DateFormat.format("yyyy.MM.dd E", calendar(mDate)));
	}

	@Override
	public long getDate() {
		return mDate;
	}

	@Override
	public void setFirstDayOfWeek(int firstDayOfWeek) {
		mFirstDayOfWeek = firstDayOfWeek;
		// Only forgets the week; the pages keep their dates until the next setDate rebuilds them
		// with the new first day.
		mWeekStart = -1;
	}

	@Override
	public void setShowWeekOfYear(boolean showWeekOfYear) {
		// The panel shows no week numbers.
	}

	/** Takes the month's events; each day page gets the ones that fall on its day. */
	@Override
	public void setEvent(List<AbstractEventModel> events) {
		mEvents = events;
		fillEvents();
	}

	void fillEvents() {
		// Returns until both the events and a week are set, so setEvent and setDate may come in
		// either order.
		if (mEvents == null || mWeekStart < 0) return;
		for (int i = 0; i < 7; i++) {
			int key = dayKey(calendar(mDayDates[i]));
			List<AbstractEventModel> dayEvents = new ArrayList<AbstractEventModel>();
			for (AbstractEventModel e : mEvents) {
				Calendar start = e.getStartTimeWithTimezone(getContext());
				Calendar end = e.getEndTimeWithTimezone(getContext());
				// A timed event ending at midnight does not reach into the next day.
				if (!e.allDay && e.endMillis > e.startMillis) end.setTimeInMillis(end.getTimeInMillis() - 1);
				// An event belongs to a day when the day lies between its start day and end day,
				// so multi-day events appear on every page they cover.
				if (dayKey(start) <= key && key <= dayKey(end)) dayEvents.add(e);
			}
			mDays[i].setEvent(dayEvents);
		}
	}

	/**
	 * Orders calendar days as numbers. MONTH is 0-based and month*100+day stays below 10000, so
	 * the last day of a year (Y*10000 + 1131) sorts before the first day of the next ((Y+1)*10000
	 * + 1).
	 */
	static int dayKey(Calendar cal) {
		return cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	public void setOnChangeDateListener(OnChangeDateListener listener) {
		mListener = listener;
	}

	public void setDialogQuickButtonViewListnener(MonthlyFragment.InvokePopupViewListener listener) {
		mPopupViewListener = listener;
		// Each day page gets the listener too, so a popup opened from any page can be dismissed
		// from here.
		for (DailySplitView day : mDays) {
			day.setDialogQuickButtonViewListnener(listener);
		}
	}

	/** Shows the split view guide over the panel until the user taps it, once per install. */
	public void examGuideView() {
		final GuideHelper guide = GuideHelper.getInstance(getContext());
		// Does nothing if the guide is already on screen or GuideHelper says it was confirmed
		// before.
		if (mGuideView != null || !guide.needToShowGuid(GuideHelper.GuideType.SPLIT_VIEW)) return;
		ImageView image = new ImageView(getContext());
		image.setImageResource(R.drawable.guide_img_splitview_txt);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setBackgroundColor(0xB2000000);
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				guide.confirmGuide(GuideHelper.GuideType.SPLIT_VIEW);
				// Confirming first means the guide is not shown again, even after the view is
				// rebuilt.
				removeView(mGuideView);
				mGuideView = null;
			}
		});
		mGuideView = image;
		addView(image, -1, -1);
	}

	@Override
	public void onClick(View v) {
		// Any header tap closes an open quick popup before acting.
		if (mPopupViewListener != null && mPopupViewListener.isVisibled()) {
			mPopupViewListener.dismiss();
		}
		if (v == mCloseButton) {
			if (mListener != null) mListener.onClickClose(v);
		} else if (v == mAddButton) {
			TiaraManager.getInstance().trackEvent(TiaraEventTrackParamsBuilder.createBuilder(TiaraInfo.APP_NAME, TiaraInfo.Section.MAIN,
					TiaraInfo.Page.MONTH, TiaraInfo.DEPTH.SPLIT_VIEW_ADD_EVENT, TiaraInfo.getPageUniqueIdFromContext(getContext()), null, 0, 0));
			// A one-hour event on the shown day, starting at the current hour.
			Calendar start = calendar(mDate);
			// Keeps the shown day and takes the hour of now; the minutes stay 0 from mDate's
			// midnight.
			start.set(Calendar.HOUR_OF_DAY, calendar(System.currentTimeMillis()).get(Calendar.HOUR_OF_DAY));
			long startMillis = start.getTimeInMillis();
			CalendarController.getInstance(getContext()).sendEvent(4, 5, -1L, startMillis, startMillis + DateUtils.HOUR_IN_MILLIS);
		}
	}
}
