/*
 * Builds the monthly recurrence picker, where two radio buttons choose between two options: repeat
 * on the same day number each month, or on the same weekday at the same week position.
 * Construction reads the options bundle, labels both buttons from the start time and checks the
 * one chosen by "bundle_monthday". Taps move the check and the highlight colour between the
 * buttons. makeEventRecur marks the rule MONTHLY and asks makeRecurDay to fill its day fields from
 * whichever button is checked.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;

import com.android.internal.calendarcommon2.EventRecurrence;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.CustomRadioButton;

public class RecurMonthlyPickerView extends RecurAbstractPickerView {
	private CustomRadioButton mRadioConditionDay, mRadioConditionDayth;
	private boolean mIsMonthDay = true;
	private OnMonthlyRadioChangeListener mRadioChangeListener = new OnMonthlyRadioChangeListener();

	/**
	 * A tap on the unchecked button checks it, tints it blue and unchecks the other and resets it
	 * to black. A tap on the already checked button changes nothing before the keyboard is hidden.
	 */
	class OnMonthlyRadioChangeListener implements View.OnClickListener {

		@Override
		public void onClick(View buttonView) {
			switch (buttonView.getId()) {
			case R.id.monthly_condition_day:
				if (!((CustomRadioButton) buttonView).isChecked()) {
					mRadioConditionDay.setTextColor(0xFF5C95F3);
					mRadioConditionDayth.setTextColor(0xFF000000);
					mRadioConditionDay.setChecked(true);
					mRadioConditionDayth.setChecked(false);
				}
				break;
			case R.id.monthly_condition_dayth:
				if (!((CustomRadioButton) buttonView).isChecked()) {
					mRadioConditionDay.setTextColor(0xFF000000);
					mRadioConditionDayth.setTextColor(0xFF5C95F3);
					mRadioConditionDay.setChecked(false);
					mRadioConditionDayth.setChecked(true);
				}
				break;

			default:
				break;
			}
			hideKeyboard();
		}
	}

	/**
	 * 반복 규칙을 만들기 위한 값 전달 목적으로 만든 Bundle
	 * 
	 * @param intCount
	 * @param quitDate
	 * @param intQuitCount
	 * @param date
	 * @param isMonthday
	 * @return
	 */
	public static Bundle newInstance(int intCount, long quitDate, int intQuitCount, long date, boolean isMonthday) {
		Bundle options = new Bundle();
		options.putInt("bundle_count", intCount);
		options.putLong("bundle_quit_date", quitDate);
		options.putInt("bundle_quit_count", intQuitCount);
		options.putLong("bundle_startday", date);
		options.putBoolean("bundle_monthday", isMonthday);
		return options;
	}

	@Override
	public void makeEventRecur() {
		mEventRecur = getRecurRule();
		mEventRecur.freq = EventRecurrence.MONTHLY;
		makeRecurDay(mContext, mEventRecur, mRadioConditionDay.isChecked(), time);

	}

	/**
	 * Fills either BYMONTHDAY or an ordinal BYDAY on the given rule, clearing the other form so
	 * only one is set, and returns the matching summary wrapped in parentheses.
	 */
	public static String makeRecurDay(Context context, EventRecurrence _eventRecur, boolean mIsMonthday, Time time) {
		String prefix;
		if (mIsMonthday) {
			_eventRecur.bydayCount = 0;
			_eventRecur.bymonthdayCount = 1;

			_eventRecur.byday = null;
			_eventRecur.bydayNum = null;
			int[] bymonthday = { time.monthDay };
			_eventRecur.bymonthday = bymonthday;
			String strMonthDay = context.getResources().getString(R.string.monthly_on_day);
			prefix = String.format(strMonthDay, time.monthDay);

		} else {

			_eventRecur.bydayCount = 1;
			_eventRecur.bymonthdayCount = 0;

			_eventRecur.bymonthday = null;

			int[] byday = new int[1];
			int[] bydayNum = new int[1];
			// The week position comes from the day number: day 15 gives 14 / 7 + 1 = 3, the third
			// such weekday. Days 29 to 31 give 5, which becomes -1, the last one in the month.
			int distance = ((time.monthDay - 1) / 7 + 1);
			if (distance == 5) {
				distance = -1;
			}

			// 해당주의 요일 및 해당주에 속하는 일수 계산
			byday[0] = EventRecurrence.timeDay2Day(time.weekDay);

			_eventRecur.byday = byday;
			_eventRecur.bydayNum = bydayNum;
			bydayNum[0] = distance;

			String[] labels = context.getResources().getStringArray(R.array.ordinal_labels);
			// This index runs from 0 to 4 and is one less than the position before the -1 swap, so
			// ordinal_labels needs at least five entries.
			int indexMonthday = (int) ((time.monthDay - 1) / 7);
			String strMonthDayth = context.getResources().getString(R.string.monthly_on_day_count);

			prefix = String.format(strMonthDayth, labels[indexMonthday], time.format("%a"));

		}
		return "(" + prefix + ")";
	}

	@Override
	public void populateBundle(Bundle options) {
		super.populateBundle(options);

		Time qTime = new Time(TimeUtils.getTimeZone(mContext));
		qTime.set(time.toMillis(false));

		qTime.second = qTime.minute = qTime.hour = 0;
		qTime.normalize(true);
		// The default end date is one calendar month after the start day at midnight.
		qTime.month = qTime.month + 1;
		long date = qTime.toMillis(false);
		setDefaultQuitDate(date);

		setDefaultQuitCount(5);
		// Falls back to the day-number form when the key is absent.
		mIsMonthDay = options.getBoolean("bundle_monthday", true);
	}

	public RecurMonthlyPickerView(Context context, View root, Bundle options,
			DialogButtonListener diaButtonListener) {
		super(context, root, options, diaButtonListener);
		// Must run before the radio setup below, which reads the mIsMonthDay value set in
		// populateBundle.
		populateBundle(options);

		Resources res = context.getResources();

		String[] labels = res.getStringArray(R.array.ordinal_labels);

		String strMonthDay = res.getString(R.string.monthly_on_day);
		String strMonthday = String.format(strMonthDay, time.monthDay);

		int indexMonthday = (int) ((time.monthDay - 1) / 7);
		String strMonthDayth = res.getString(R.string.monthly_on_day_count);
		String strMonthDayth2 = String.format(strMonthDayth, labels[indexMonthday],
				DateFormat.format("EEEE", time.toMillis(false)));

		mRadioConditionDay = (CustomRadioButton) root.findViewById(R.id.monthly_condition_day);
		mRadioConditionDayth = (CustomRadioButton) root.findViewById(R.id.monthly_condition_dayth);

		mRadioConditionDay.setText(strMonthday);
		mRadioConditionDayth.setText(strMonthDayth2);

		if (mIsMonthDay) {
			mRadioConditionDay.setChecked(true);
			mRadioConditionDayth.setChecked(false);
			mRadioConditionDay.setTextColor(0xFF5C95F3);
		} else {
			mRadioConditionDayth.setChecked(true);
			mRadioConditionDay.setChecked(false);
			mRadioConditionDayth.setTextColor(0xFF5C95F3);
		}

		mRadioConditionDay.setOnCheckedChangeListener(mRadioChangeListener);
		mRadioConditionDayth.setOnCheckedChangeListener(mRadioChangeListener);

	}

	@Override
	public String getPrefix() {
		String prefix = mContext.getResources().getString(R.string.recur_monthly_prefix);
		return null;
	}

	@Override
	public String getMidfix() {
		return "";
	}

}
