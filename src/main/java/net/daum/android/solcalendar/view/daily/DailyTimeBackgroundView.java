/*
 * Shows 24 hourly background rows for the daily view and turns a tap on a row into a one-hour time
 * range dispatched for the selected day. Each row carries its hour as a tag for the row listeners.
 * onMeasure forces the height to exactly 24 row heights.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

import net.daum.android.solcalendar.ActionDispatcher;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.TimeZoneUtils;

public class DailyTimeBackgroundView extends LinearLayout {

	private QuickPopupViewListener quickPopupListener;
	private boolean isVisibleQuickActivity = false;
	private long selectedTime;

	public DailyTimeBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);

		createRows();
	}

	public void setQuickPopupViewListener(QuickPopupViewListener listener){
		this.quickPopupListener = listener;
	}

	public void setVisibleQuickActivity(boolean isVisible) {
		this.isVisibleQuickActivity = isVisible;
	}
	
	/**
	 * Returns true, after notifying the listener, only when the quick activity is hidden. While it
	 * is visible, row clicks are swallowed.
	 */
	private boolean consumeQuickActivity() {
		boolean consumed = !isVisibleQuickActivity;
		if (consumed && quickPopupListener != null)
			quickPopupListener.onQuickAction();
		
		return consumed;
	}
	
	public void onRowClick(int hour) {
		if (!consumeQuickActivity())
			return;

		Calendar cal = TimeZoneUtils.getCalendar(getContext(), selectedTime);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
		long begin = cal.getTimeInMillis();

		// The lenient calendar rolls hour 24 over, so a tap on row 23 ends at midnight of the next
		// day.
		cal.set(Calendar.HOUR_OF_DAY, hour + 1);
		long end = cal.getTimeInMillis();
		ActionDispatcher.getInstance(getContext()).dispatchTimeRange(1, 15, begin, begin, end, null);
	}
	
	private void createRows() {
		
		for (int i = 0; i < 24; i++) {
			View row = createRow(i);
			row.setOnClickListener(new RowClickListener(this));
			row.setOnLongClickListener(new RowLongClickListener(this));
			row.setTag(i);
			addView(row);
		}
	}
	
	private View createRow(int rowNum) {
		LayoutInflater inflater =
            (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.daily_row, this, false);
		// Only the first row gets the top-row background.
		if (rowNum == 0) {
			row.setBackgroundResource(R.drawable.agenda_daily_time_row_top_bg);
		} else {
			row.setBackgroundResource(R.drawable.agenda_daily_time_row_bg);
		}

		return row;
	}

    public void setSelectedTime(long time) {
        selectedTime = time;
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's height spec is replaced, so the view is always exactly 24 × the row height
		// dimension.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(getContext().getResources().getDimension(R.dimen.calendar_daily_listview_row_height))*24, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
