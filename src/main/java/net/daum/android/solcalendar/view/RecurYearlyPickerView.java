/*
 * Sets up the yearly recurrence picker, which shows the start date in a sentence and offers a
 * month-and-day dialog to change it. populateBundle sets a default of five occurrences and a
 * default end one year after the start. makeEventRecur marks the base rule YEARLY.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.android.internal.calendarcommon2.EventRecurrence;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.dialog.MonthlyDateFragmentDialog;
import net.daum.android.solcalendar.util.TimeUtils;

public class RecurYearlyPickerView extends RecurAbstractPickerView {

	/**
	 * 반복 규칙을 만들기 위한 값 전달 목적으로 만든 Bundle
	 * 
	 * @param intCount
	 * @param quitDate
	 * @param intQuitCount
	 * @param date
	 * @return
	 */

	public static Bundle newInstance(int intCount, long quitDate, int intQuitCount, long date) {
		Bundle options = new Bundle();
		options.putInt("bundle_count", intCount);
		options.putLong("bundle_quit_date", quitDate);
		options.putInt("bundle_quit_count", intQuitCount);
		options.putLong("bundle_startday", date);
		return options;
	}

	@Override
	public void makeEventRecur() {
		mEventRecur = getRecurRule();
		mEventRecur.freq = EventRecurrence.YEARLY;
	}

	public RecurYearlyPickerView(Context context, View root, Bundle options,
			DialogButtonListener diaButtonListener) {
		super(context, root, options, diaButtonListener);

		populateBundle(options);

		TextView text = (TextView) root.findViewById(R.id.date_info);
		String strYearly = context.getResources().getString(R.string.yearly);
		// The 24-hour flag is added only when the device uses 24-hour time.
		int flag = 0;

		if (DateFormat.is24HourFormat(context)) {
			flag |= DateUtils.FORMAT_24HOUR;
		}

		String date = String.format(strYearly, DateUtils.formatDateTime(context, time.toMillis(false), flag));
		text.setText(date);
	}

	@Override
	public void populateBundle(Bundle options) {
		super.populateBundle(options);

		Time qime = new Time(TimeUtils.getTimeZone(mContext));
		qime.set(time.toMillis(false));
		qime.normalize(true);
		// Unlike the other pickers, the clock is not cleared here, so the default end keeps the
		// start's hour and minute one year later.
		qime.year = qime.year + 1;

		setDefaultQuitCount(5);
		long date = qime.toMillis(false);
		setDefaultQuitDate(date);
	}

	@Override
	public String getPrefix() {
		String prefix = mContext.getResources().getString(R.string.recur_yearly_prefix);
		return null;
	}

	@Override
	public String getMidfix() {
		return "";
	}

	@Override
	public void showDateTimePickerDialog(Time time) {
		// Overrides the date dialog with a month-and-day dialog that reports back to this view.
		// mContext must be a FragmentActivity, or the cast throws ClassCastException.
		Bundle options = MonthlyDateFragmentDialog.makeDialogBundle(time);
		MonthlyDateFragmentDialog picker = new MonthlyDateFragmentDialog();
		picker.setOnDataPickerListener(this);
		picker.setArguments(options);
		picker.show(((FragmentActivity) mContext).getSupportFragmentManager(), "MonthlyDateFragmentDialog");
	}
}
