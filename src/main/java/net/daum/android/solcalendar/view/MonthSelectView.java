package net.daum.android.solcalendar.view;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.util.TimeUtils;

/**
 * The twelve months of one year (3 rows of 4); a tap on a month reports it.
 */
public class MonthSelectView extends SelectGridView {

	public interface OnMonthSelectListener {
		/** month is 0-based. */
		void onMonthSelect(int year, int month);
	}

	final String[] mMonthNames = DateFormatSymbols.getInstance().getShortMonths();
	final Calendar mCal;
	int mYear;
	int mSelectYear = -1;
	int mSelectMonth = -1;
	OnMonthSelectListener mListener;

	public MonthSelectView(Context context) {
		super(context, 3, 4);
		mCal = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(context)));
		mYear = mCal.get(Calendar.YEAR);
	}

	/** Shows the year holding date. */
	public void setDate(long date) {
		mCal.setTimeInMillis(date);
		mYear = mCal.get(Calendar.YEAR);
		invalidate();
	}

	/** Marks the month holding date. */
	public void setSelectDate(long date) {
		mCal.setTimeInMillis(date);
		mSelectYear = mCal.get(Calendar.YEAR);
		mSelectMonth = mCal.get(Calendar.MONTH);
		invalidate();
	}

	public void setOnMonthSelectListener(OnMonthSelectListener listener) {
		mListener = listener;
	}

	@Override
	String getLabel(int cell) {
		return mMonthNames[cell];
	}

	@Override
	int getTextColor(int cell) {
		return 0xFF1E1F22;
	}

	@Override
	boolean isSelected(int cell) {
		return mYear == mSelectYear && cell == mSelectMonth;
	}

	@Override
	boolean isToday(int cell) {
		mCal.setTimeInMillis(System.currentTimeMillis());
		return mYear == mCal.get(Calendar.YEAR) && cell == mCal.get(Calendar.MONTH);
	}

	@Override
	void onCellClick(int cell) {
		mSelectYear = mYear;
		mSelectMonth = cell;
		invalidate();
		if (mListener != null) mListener.onMonthSelect(mYear, cell);
	}
}
