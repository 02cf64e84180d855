/*
 * Combines a date picker, a normal-date label, a leap-date radio button and an OK button, all
 * inflated from one layout. setDate turns the given date into a LunarDate and moves the picker to
 * its solar date. updateDates builds the normal and leap candidates for a date and shows only
 * those that are available. confirmSelection stores one candidate and passes its year, month and
 * day to the listener.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.TimeZoneUtils;

public class LunarDatePicker extends FrameLayout {

	private final float scale;
	private final DatePicker datePicker;
	final TextView normalDateView;
	final CustomRadioButton leapDateView;
	private View okButton;
	private OnDateSelectListener listener;
	
	LunarDate normalDate;
	LunarDate leapDate;
	private LunarDate selectedDate;
	
	public LunarDatePicker(Context context) {
		this(context, null);
	}
	
	public LunarDatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LunarDatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater inflater
		= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lunar_date_picker, this, true);
		
		scale = TimeZoneUtils.getScale(getContext());
		
		datePicker = (DatePicker) findViewById(R.id.date_picker);
		// Re-initialises the picker with its own current date; this only attaches the change
		// listener.
		datePicker.init(
				datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				new DatePickerChangeListener(this)
		);
		
		normalDateView = (TextView) findViewById(R.id.normal_date);
		leapDateView = (CustomRadioButton) findViewById(R.id.leap_date);
		leapDateView.setOnCheckedChangeListener(new LeapCheckedListener(this));
		
		okButton = findViewById(R.id.picker_ok);
		okButton.setOnClickListener(new OkClickListener(this));
		
		// Must run after all views are found, because it moves the picker. It also gives
		// selectedDate the value that updateDates later reads.
		setDate(
				datePicker.getYear(),
				datePicker.getMonth(),
				datePicker.getDayOfMonth()
		);
	}
	
	public void setOnDateSelectListener(OnDateSelectListener listener) {
		this.listener = listener;
	}
	
	public void setDate(int year, int month, int day) {
		setSelectedDate(LunarDate.create(year, month, day, scale), true);
	}

	private void setSelectedDate(LunarDate date, boolean updatePicker) {
		selectedDate = date;
		if (updatePicker) {
			datePicker.updateDate(
					date.getSolarYear(), date.getSolarMonth(), date.getSolarDay());
		}
	}

	final void updateDates(int year, int month, int day) {
		normalDate = LunarDate.create(year, month, day, false, scale);
		leapDate = LunarDate.create(year, month, day, true, scale);
		
		normalDateView.setVisibility(normalDate.isAvailable() ? VISIBLE : GONE);
		normalDateView.setText(normalDate.format(getResources()));
		leapDateView.setVisibility(leapDate.isAvailable() ? VISIBLE : GONE);
		// Checked when leap is unavailable or the current selection isn't leap. performClick then
		// runs the button's click handling.
		leapDateView.setChecked(!leapDate.isAvailable() || !selectedDate.isLeap());
		
		leapDateView.performClick();
	}

	final void confirmSelection(boolean leap) {
		// updatePicker is false, so the picker stays where the user left it. With no listener set,
		// the choice is only stored.
		setSelectedDate(leap ? leapDate : normalDate, false);
		if (listener != null) {
			listener.onDateSelect(
					selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay());
		}
	}
	
}
