/*
 * A row of seven day toggle buttons laid out from the user's first day of the week. Buttons are
 * stored by day index, 0 for Sunday to 6 for Saturday, wherever they sit on screen, and every
 * index-based getter and setter uses that index. getSelectedDays packs the selected states into a
 * bitmask with bit i for day i. Clicks go to one DayButtonClickListener built with this picker,
 * and the registered WeekdayClickListener is kept in a package-private field.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.PreferenceUtils;

public class WeekdayPicker extends FrameLayout {
    private Button[] dayButtons;
    WeekdayClickListener weekdayClickListener;

    public WeekdayPicker(Context context) {
        super(context);
        init(context);
    }

    public WeekdayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeekdayPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        int firstDay;

        if (isInEditMode()) {
            firstDay = Calendar.SUNDAY;
        } else {
            firstDay = PreferenceUtils.getFirstDayOfWeek(context);
        }

        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        // getShortWeekdays puts Sunday at index 1, equal to Calendar.SUNDAY, so copying seven
        // entries from there gives days[0] Sunday through days[6] Saturday.
        String[] weekdays = symbols.getShortWeekdays();
        String[] days = new String[7];

        System.arraycopy(weekdays, Calendar.SUNDAY, days, 0, 7);

        for (int i = 0; i < 7; ++i) {
            days[i] = days[i].toUpperCase(locale);
        }

        OnClickListener clickListener = new DayButtonClickListener(this);
        dayButtons = new Button[7];

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.weekday_picker, this, true);
        // The layout root's first child must be the button group, holding seven buttons for the
        // mapping below.
        ViewGroup dayGroup = (ViewGroup) ((ViewGroup) view).getChildAt(0);

        int childCount = dayGroup.getChildCount();

        // buttons are laid out starting from the first day of the week
        for (int i = 0; i < childCount; ++i) {
            // Example: with Monday first (Calendar.MONDAY is 2), screen slot 0 gets day 1, Monday,
            // and slot 6 gets (6 + 1) % 7 = 0, Sunday.
            int day = (i + firstDay - 1) % childCount;
            Button dayButton = (Button) dayGroup.getChildAt(i);

            dayButton.setText(days[day]);
            // The tag stores the day index, 0 for Sunday, not the screen position.
            dayButton.setTag(day);
            dayButton.setOnClickListener(clickListener);

            dayButtons[day] = dayButton;
        }
    }

    public int getSelectedDays() {
        int days = 0;

        for (int i = 0; i < 7; ++i) {
            if (dayButtons[i].isSelected()) {
                // Example: Monday and Wednesday selected set bits 1 and 3, returning 10.
                days |= 1 << i;
            }
        }

        return days;
    }

    /**
     * day must be 0 to 6 with 0 for Sunday; other values throw ArrayIndexOutOfBoundsException, as
     * in the setters below.
     */
    public boolean isDaySelected(int day) {
        return dayButtons[day].isSelected();
    }

    public void setWeekdaySelected(int day, boolean selected) {
        dayButtons[day].setSelected(selected);
    }

    public void setWeekdayTextColor(int day, ColorStateList colors) {
        dayButtons[day].setTextColor(colors);
    }

    public void setWeekdayTextColor(int day, int color) {
        dayButtons[day].setTextColor(color);
    }

    public void setWeekdayTextColor(ColorStateList colors) {
        for (Button button : dayButtons) {
            button.setTextColor(colors);
        }
    }

    public void setWeekdayButtonBackground(int resId) {
        for (Button button : dayButtons) {
            button.setBackgroundResource(resId);
        }
    }

    public void setOnWeekdayClickListener(WeekdayClickListener listener) {
        weekdayClickListener = listener;
    }
}
