package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.Canvas;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;

/**
 * One month of days (6 weeks, first day of week from the settings) under a row of weekday names;
 * a tap on a day reports it.
 */
public class DateSelectView extends SelectGridView {

	public interface OnDateSelectListener {
		/** month is 0-based. */
		void onDateSelect(int year, int month, int day);
	}

	final String[] mNameOfWeek;
	final int mFirstDayOfWeek;
	final Calendar mFirstCell = new GregorianCalendar();
	final Calendar mCell = new GregorianCalendar();
	int mMonth;
	long mSelectDate = -1;
	OnDateSelectListener mListener;

	public DateSelectView(Context context) {
		super(context, 6, 7);
		mNameOfWeek = context.getResources().getStringArray(R.array.short_name_of_week);
		mFirstDayOfWeek = PreferenceUtils.getFirstDayOfWeek(context);
		mHeaderHeight = CommonUtils.convertDipToPixels(context, 24f);
		setDate(System.currentTimeMillis());
	}

	/** Shows the month holding date. */
	public void setDate(long date) {
		mFirstCell.setTimeInMillis(date);
		mFirstCell.set(Calendar.DAY_OF_MONTH, 1);
		mFirstCell.set(Calendar.HOUR_OF_DAY, 0);
		mFirstCell.set(Calendar.MINUTE, 0);
		mFirstCell.set(Calendar.SECOND, 0);
		mFirstCell.set(Calendar.MILLISECOND, 0);
		mMonth = mFirstCell.get(Calendar.MONTH);
		mFirstCell.add(Calendar.DATE, -((mFirstCell.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7));
		invalidate();
	}

	/** Marks the day holding date. */
	public void setSelectDate(long date) {
		mSelectDate = date;
		invalidate();
	}

	public void setOnDateSelectListener(OnDateSelectListener listener) {
		mListener = listener;
	}

	Calendar cell(int cell) {
		mCell.setTimeInMillis(mFirstCell.getTimeInMillis());
		mCell.add(Calendar.DATE, cell);
		return mCell;
	}

	boolean isSameDay(Calendar cal, long millis) {
		Calendar other = new GregorianCalendar();
		other.setTimeInMillis(millis);
		return cal.get(Calendar.YEAR) == other.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	void drawHeader(Canvas canvas, float cellWidth) {
		for (int col = 0; col < 7; col++) {
			int day = (mFirstDayOfWeek + col - 1) % 7 + 1;
			mTextPaint.setColor(day == Calendar.SUNDAY ? 0xFFF55353 : 0xFF8D8D90);
			canvas.drawText(mNameOfWeek[day - 1], cellWidth * (col + 0.5f), mHeaderHeight * 0.7f, mTextPaint);
		}
	}

	@Override
	String getLabel(int cell) {
		return Integer.toString(cell(cell).get(Calendar.DAY_OF_MONTH));
	}

	@Override
	int getTextColor(int cell) {
		Calendar cal = cell(cell);
		int color = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 0xFFF55353 : 0xFF1E1F22;
		// Days of the neighbouring months are faded.
		return cal.get(Calendar.MONTH) == mMonth ? color : (color & 0x00FFFFFF) | 0x66000000;
	}

	@Override
	boolean isSelected(int cell) {
		return mSelectDate >= 0 && isSameDay(cell(cell), mSelectDate);
	}

	@Override
	boolean isToday(int cell) {
		return isSameDay(cell(cell), System.currentTimeMillis());
	}

	@Override
	void onCellClick(int cell) {
		Calendar cal = cell(cell);
		mSelectDate = cal.getTimeInMillis();
		invalidate();
		if (mListener != null) {
			mListener.onDateSelect(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
	}
}
