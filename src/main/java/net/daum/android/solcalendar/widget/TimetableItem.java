/*
 * One row of a weekly timetable: a weekday label, start and end time fields, a room text box and a
 * delete control. It is created with a weekday index and a listener, which the start-time,
 * end-time and item click listeners wrap; times default to 9:00 and 10:00 in the user's calendar
 * time zone. setStartTime and setEndTime copy only hour and minute into the held Time objects and,
 * when auto adjust is on, move the other end to keep the duration. The getters return the held
 * Time objects themselves, and set copies another row's times and room into this one.
 */
package net.daum.android.solcalendar.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Locale;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.widget.timepicker.TimePickerAnimator;

public class TimetableItem extends FrameLayout {
    private int weekday;
    Time startTime;
    Time endTime;

    private TextView startTimeView;
    private TextView endTimeView;
    EditText roomEdit;

    public TimetableItem(Context context) {
        super(context);
        // The layout constructors pass weekday 0, which setWeekday shows as Sunday in the current
        // locale.
        init(context, 0, null);
    }

    public TimetableItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, 0, null);
    }

    public TimetableItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, 0, null);
    }

    public TimetableItem(Context context, int weekday, TimetableItemListener listener) {
        super(context);
        init(context, weekday, listener);
    }

    private void init(Context context, int weekday, TimetableItemListener listener)  {
        View view = LayoutInflater.from(context).inflate(R.layout.timetable_item, this, true);

        StartTimeListener startClickListener = new StartTimeListener(this, listener);
        EndTimeListener endClickListener = new EndTimeListener(this, listener);
        ItemClickListener clickListener = new ItemClickListener(this, listener, startClickListener, endClickListener);

        view.findViewById(R.id.delete).setOnClickListener(clickListener);
        roomEdit = (EditText) view.findViewById(R.id.room);
        roomEdit.setOnFocusChangeListener(new RoomFocusListener(this));

        startTimeView = (TextView) view.findViewById(R.id.start_time);
        startTimeView.setOnClickListener(clickListener);
        endTimeView = (TextView) view.findViewById(R.id.end_time);
        endTimeView.setOnClickListener(clickListener);

        // The layout editor preview uses UTC instead of reading the calendar time zone.
        String timeZone = "UTC";
        if (! isInEditMode()) {
            timeZone = CalendarDateUtils.getTimeZone(context);
        }
        startTime = new Time(timeZone);
        startTime.hour = 9;
        startTime.second = startTime.minute = 0;
        startTime.normalize(true);
        // startTime is both the argument and the field here, so it copies onto itself; auto adjust
        // is off, and endTime is still null at this point.
        setStartTime(startTime, false, false);
        endTime = new Time(timeZone);
        endTime.hour = 10;
        endTime.second = endTime.minute = 0;
        endTime.normalize(true);
        setEndTime(endTime, false, false);

        setWeekday(weekday);
    }

    private void setWeekday(int weekday)    {
        this.weekday = weekday;

        Configuration config = getContext().getResources().getConfiguration();
        Locale locale = config.locale;
        DateFormatSymbols symbols = new DateFormatSymbols(locale);

        TextView dayView = (TextView) findViewById(R.id.weekday);
        // getWeekdays puts Sunday at index 1, so weekday 0 is Sunday and 6 is Saturday; a value
        // above 6 throws.
        dayView.setText(symbols.getWeekdays()[weekday + 1]);
    }

    /**
     * Times are compared as minutes since midnight, ignoring the date part.
     */
    private void setStartTime(Time startTime, boolean autoAdjust, boolean withAnimation) {
        // keep the duration when the new start passes the end
        if (autoAdjust && (endTime != null) && ((startTime.hour * 60 + startTime.minute) >= (this.endTime.hour * 60 + endTime.minute))) {
            // endTimeOffset is the current duration, old end minus old start. Example: start 9:00,
            // end 10:00 and a new start of 10:30 give offset 60, so the end becomes 11:30.
            int endTimeOffset = (endTime.hour * 60 + endTime.minute) - (this.startTime.hour * 60 + this.startTime.minute);
            endTime.hour = startTime.hour + endTimeOffset / 60;
            endTime.minute = startTime.minute + endTimeOffset % 60;
            // normalize folds minute overflow into the hour, so 10:45 plus a 30-minute offset,
            // stored as minute 75, becomes 11:15.
            endTime.normalize(true);
            updateTimeText(endTimeView, this.endTime, false);
        }

        this.startTime.hour = startTime.hour;
        this.startTime.minute = startTime.minute;
        this.startTime.normalize(true);
        updateTimeText(startTimeView, this.startTime, withAnimation);
    }

    final void setEndTime(Time endTime, boolean autoAdjust, boolean withAnimation) {
        // keep the duration when the new end falls before the start
        if (autoAdjust && (startTime != null) && ((endTime.hour * 60 + endTime.minute) <= (this.startTime.hour * 60 + startTime.minute))) {
            // Here startTime is the field and endTime the argument, so the offset is again the
            // current duration. Example: start 9:00, end 10:00 and a new end of 8:30 give offset
            // 60, so the start becomes 7:30.
            int startTimeOffset = (this.endTime.hour * 60 + this.endTime.minute) - (startTime.hour * 60 + startTime.minute);
            startTime.hour = endTime.hour - startTimeOffset / 60;
            startTime.minute = endTime.minute - startTimeOffset % 60;
            startTime.normalize(true);
            updateTimeText(startTimeView, this.startTime, false);
        }

        this.endTime.hour = endTime.hour;
        this.endTime.minute = endTime.minute;
        this.endTime.normalize(true);
        updateTimeText(endTimeView, this.endTime, withAnimation);
    }

    private void setRoom(String room)  {
        roomEdit.setText(room);
    }

    private void updateTimeText(TextView timeView, Time time, boolean withAnimation)  {
        Context context = getContext();
        boolean is24Hour = DateFormat.is24HourFormat(context);
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (is24Hour) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        // Formatted as time only in the Time's own zone, with 24-hour output when the device is
        // set to it.
        CharSequence value = CalendarDateUtils.formatDateTime(context, time.toMillis(false), flags, time.timezone);
        timeView.setText(value);

        if (withAnimation) {
            ObjectAnimator animator = TimePickerAnimator.createPulseAnimator(timeView, 0.85f, 1.1f);
            // The pulse starts 200 ms after the text change.
            animator.setStartDelay(200);
            animator.start();
        }
    }

    /**
     * Only times and room are copied and auto adjust is off, so the source's times are taken as
     * given; this row keeps its own weekday.
     */
    public void set(TimetableItem copyFrom) {
        setStartTime(copyFrom.getStartTime(), false, false);
        setEndTime(copyFrom.getEndTime(), false, false);
        setRoom(copyFrom.getRoom());
    }

    public int getWeekday() {
        return weekday;
    }

    public Time getStartTime() {
        // Returns the held object, so a caller changing it changes this row's time without
        // updating the shown text.
        return startTime;
    }

    public Time getEndTime() {
        return endTime;
    }

    public String getRoom() {
        return roomEdit.getText().toString();
    }

    public void requestRoomFocus() {
        roomEdit.requestFocus();
    }
}
