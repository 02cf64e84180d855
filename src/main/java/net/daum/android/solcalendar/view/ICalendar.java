package net.daum.android.solcalendar.view;

/**
 * A page shown by CalendarPager (a month grid or a day timeline) or by a split view.
 */
public interface ICalendar {
	void setDate(long date);

	long getDate();

	/** A Calendar.DAY_OF_WEEK constant. */
	void setFirstDayOfWeek(int firstDayOfWeek);

	void setShowWeekOfYear(boolean showWeekOfYear);
}
