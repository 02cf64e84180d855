/*
 * Sets up the daily recurrence picker on top of the shared picker base. Construction loads the
 * options bundle, which sets a default of five occurrences and a default end date one month after
 * the start day at midnight. makeEventRecur later takes the base rule and marks it DAILY.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;

import com.android.internal.calendarcommon2.EventRecurrence;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class RecurDailyPickerView extends RecurAbstractPickerView {

	@Override
	public void makeEventRecur() {
		mEventRecur = getRecurRule();
		mEventRecur.freq = EventRecurrence.DAILY;
	}

	@Override
	public String getPrefix() {
		String prefix = mContext.getResources().getString(R.string.recur_daily_prefix);
		return null;
	}

	@Override
	public String getMidfix() {
		return "";
	}

	public RecurDailyPickerView(Context context, View root, Bundle options, DialogButtonListener diaButtonListener) {
		super(context, root, options, diaButtonListener);

		populateBundle(options);
		setDefaultQuitCount(5);
	}

	@Override
	public void populateBundle(Bundle options) {
		super.populateBundle(options);
		setDefaultQuitCount(5);

		Time qTime = new Time(TimeUtils.getTimeZone(mContext));
		qTime.set(time.toMillis(false));

		// The clock is cleared so the default end falls at midnight; toMillis normalizes month
		// overflow, so month index 11 plus one becomes month 0 of the next year.
		qTime.second = qTime.minute = qTime.hour = 0;
		qTime.normalize(true);
		qTime.month = qTime.month + 1;
		long date = qTime.toMillis(false);
		setDefaultQuitDate(date);
		DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), DateFormat.format("yyyy-MM-dd", date));
	}

}
