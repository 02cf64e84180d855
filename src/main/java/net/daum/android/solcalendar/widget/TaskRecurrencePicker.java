/*
 * A panel for choosing how a task repeats. A task can repeat on a set of weekdays (freq 5 with
 * byDay) or on one day of the month (freq 6 with byMonthDay, where -1 means the last day). Weekday
 * buttons are labelled in the device locale, start at the configured first day of week, and carry
 * their Sunday-based day as a tag. A bit mask built from these tags keeps the weekends, weekdays
 * and everyday presets in step after each change. setRecurrence loads a rule into the buttons and
 * the date spinner, and commitRecurrence builds a fresh rule from them for the
 * RecurrenceChangeListener. selectedDate is shared state set by setDate, and refreshFromDate,
 * commitRecurrence and hideAndUpdateSummary all read it, so setDate must run first.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.model.RecurrenceRule;

public class TaskRecurrencePicker extends LinearLayout {

    /**
     * Created at the end of the constructor; every other method dereferences it.
     */
    PickerViews viewHolder;

    private RecurrenceChangeListener recurrenceListener;

    /**
     * Holds the same Time object that was passed to setDate, and commitRecurrence puts that same
     * object into the new rule.
     */
    private Time selectedDate;

    // Lets the picker callback reach the private preset handler
    static void applyPreset(TaskRecurrencePicker picker, int resId) {
        picker.selectPreset(resId);
    }

    public TaskRecurrencePicker(Context context) {
        this(context, null);
    }

    public TaskRecurrencePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaskRecurrencePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int firstDayOfWeek = AppWidgetPrefs.getFirstDayOfWeek(context);
        Locale locale = context.getResources().getConfiguration().locale;
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        String weekdayList[] = new String[7];
        // getShortWeekdays is indexed from 1 (Sunday) to 7 (Saturday), so copying from index 1
        // gives 0 = Sunday through 6 = Saturday, matching the Time weekday numbering used for the
        // tags.
        System.arraycopy(symbols.getShortWeekdays(), 1, weekdayList, 0, 7);
        for (int i = 0; i < 7; i++) {
            weekdayList[i] = weekdayList[i].toUpperCase(locale);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.task_recurrence, this, true);

        // Weekday set-up depends on locale
        ViewGroup weekdayPicker = (ViewGroup) findViewById(R.id.weekday_picker);
        int count = weekdayPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            // With 7 buttons and firstDayOfWeek 2, button 0 gets day 1 (Monday's label) and button
            // 6 gets (6 + 1) % 7 = 0 (Sunday). With firstDayOfWeek 1, the row starts on Sunday.
            int day = (i + firstDayOfWeek - 1) % count;
            Button button = (Button) weekdayPicker.getChildAt(i);
            button.setText(weekdayList[day]);
            button.setTag(day);
        }

        PickerCallback pc = new PickerCallback(this);

        viewHolder = new PickerViews(this, content, pc);
    }

    /**
     * setDate is called with false so refreshFromDate does not overwrite the buttons before the
     * rule is applied. A weekday rule ORs its byDay values together and selects every button whose
     * converted tag shares a bit. A month-day rule activates the spinner and leaves the day
     * buttons unchanged. Any other rule falls back to defaults from the start date. The picker is
     * always shown and the overlay hidden.
     */
    public void setRecurrence(RecurrenceRule r) {
        // Default date/time
        setDate(r.startDate, false);
        // Set recurrence parameters
        Time date = r.startDate;
        if (r.freq == 5 && r.byDayCount > 0) {
            int daysOfWeek = 0;
            for (int day : r.byDay) {
                daysOfWeek |= day;
            }
            for (int i = 0; i < 7; i++) {
                int dayTag = (Integer) viewHolder.dayButtons[i].getTag();
                viewHolder.dayButtons[i].setSelected((RecurrenceRule.timeDayToDay(dayTag) & daysOfWeek) != 0);
            }
            int checkedDaysMask = getSelectedDaysMask();
            // Masks use bit d for the button tagged with Sunday-based day d: 65 is Sunday and
            // Saturday, 62 is Monday to Friday, and 127 is all seven.
            viewHolder.weekendsButton.setSelected(checkedDaysMask == 65);
            viewHolder.weekdaysButton.setSelected(checkedDaysMask == 62);
            viewHolder.everydayButton.setSelected(checkedDaysMask == 127);
            resetDateSpinner();
            // The spinner index is the day of the month minus one, taken from the start date.
            viewHolder.dateSpinner.setSelection(date.monthDay - 1, true);
        } else if (r.freq == 6 && r.byMonthDayCount > 0) {
            viewHolder.dateSpinner.setActive(true);
            int day = r.byMonthDay[0];
            if (day == -1) {
                // Index 31 is the last-day entry, and byMonthDay 15 maps to index 14.
                viewHolder.dateSpinner.setSelection(31, true);
            } else {
                viewHolder.dateSpinner.setSelection(day - 1, true);
            }
        } else {
            refreshFromDate();
        }

        viewHolder.pickerLayout.setVisibility(View.VISIBLE);
        viewHolder.overlayLayout.setVisibility(View.GONE);
    }

    final void setDate(Time date, boolean notifyForDateChange) {
        selectedDate = date;
        viewHolder.dateText.setText(TimeZoneUtils.formatDateTime(getContext(), selectedDate.toMillis(false),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY, "UTC"));
        if (notifyForDateChange) {
            refreshFromDate();
        }
    }

    /**
     * Only the button tagged with the date's weekday is selected, so the mask has a single bit and
     * none of the three presets can match. If the date is the last day of its month, the spinner
     * gets the last-day entry (Feb 28 in a non-leap year gives index 31), otherwise monthDay - 1
     * (Feb 15 gives 14).
     */
    private void refreshFromDate() {
        for (int i = 0; i < 7; i++) {
            int dayTag = (Integer) viewHolder.dayButtons[i].getTag();
            viewHolder.dayButtons[i].setSelected(dayTag == selectedDate.weekDay);
        }
        int checkedDaysMask = getSelectedDaysMask();
        viewHolder.weekendsButton.setSelected(checkedDaysMask == 65);
        viewHolder.weekdaysButton.setSelected(checkedDaysMask == 62);
        viewHolder.everydayButton.setSelected(checkedDaysMask == 127);
        resetDateSpinner();
        if (selectedDate.monthDay == selectedDate.getActualMaximum(Time.MONTH_DAY)) {
            viewHolder.dateSpinner.setSelection(31, true);
        } else {
            viewHolder.dateSpinner.setSelection(selectedDate.monthDay - 1, true);
        }
    }

    /**
     * Selected day buttons take priority, and the spinner is used only when no day is selected and
     * it is active. If neither applies, the rule carries only its start date. byDayNum is
     * allocated with the same length as byDay and left at zeros. Spinner index 31 becomes -1 and
     * index 0 becomes 1.
     */
    final void commitRecurrence() {
        RecurrenceRule r = new RecurrenceRule();
        r.startDate = selectedDate;
        ArrayList<Integer> byDay = new ArrayList<Integer>(7);

        for (int i = 0; i < 7; i++) {
            if (viewHolder.dayButtons[i].isSelected()) {
                byDay.add(RecurrenceRule.timeDayToDay((Integer) viewHolder.dayButtons[i].getTag()));
            }
        }
        int checkedCount = byDay.size();
        if (checkedCount > 0) {
            r.freq = 5;
            r.byDayCount = checkedCount;
            r.byDay = new int[checkedCount];
            for (int i = 0; i < checkedCount; i++) {
                r.byDay[i] = byDay.get(i);
            }
            r.byDayNum = new int[checkedCount];
        } else if (viewHolder.dateSpinner.isActive()) {
            r.freq = 6;
            int monthDay = viewHolder.dateSpinner.getSelectedIndex();
            r.byMonthDay = new int[1];
            r.byMonthDay[0] = (monthDay == 31) ? -1 : (monthDay + 1);
            r.byMonthDayCount = 1;
        }
        if (recurrenceListener != null) {
            recurrenceListener.onRecurrenceChanged(r);
        }
    }

    /**
     * A preset acts as a toggle: pressing a preset whose days are already exactly selected clears
     * all seven days. For example, with weekdays selected (mask 62), pressing weekends selects
     * only Saturday and Sunday.
     */
    private void selectPreset(int resId) {
        // Check state before changes
        int checkedDaysMask = getSelectedDaysMask();
        boolean weekends = (checkedDaysMask != 65) & (resId == R.id.weekends);
        boolean weekdays = (checkedDaysMask != 62) & (resId == R.id.weekdays);
        boolean everyday = (checkedDaysMask != 127) & (resId == R.id.everyday);
        // Update buttons in top row
        viewHolder.weekendsButton.setSelected(weekends);
        viewHolder.weekdaysButton.setSelected(weekdays);
        viewHolder.everydayButton.setSelected(everyday);
        // Update buttons in weekday row
        for (int i = 0; i < 7; i++) {
            // The switch compares the button's Sunday-based tag with Time.SUNDAY and Time.SATURDAY,
            // so days 0 and 6 count as the weekend, matching mask 65.
            switch ((Integer) viewHolder.dayButtons[i].getTag()) {
            case Time.SATURDAY:
            case Time.SUNDAY:
                viewHolder.dayButtons[i].setSelected(everyday || weekends);
                break;
            default:
                viewHolder.dayButtons[i].setSelected(everyday || weekdays);
                break;
            }
        }
        resetDateSpinner();
    }

    /**
     * i is the button's position in the row, not its day tag.
     */
    final void toggleDay(int i) {
        viewHolder.dayButtons[i].setSelected(!viewHolder.dayButtons[i].isSelected());
        int checkedDaysMask = getSelectedDaysMask();
        viewHolder.weekendsButton.setSelected(checkedDaysMask == 65);
        viewHolder.weekdaysButton.setSelected(checkedDaysMask == 62);
        viewHolder.everydayButton.setSelected(checkedDaysMask == 127);
        resetDateSpinner();
    }

    /**
     * Any day change deactivates the spinner, which keeps weekday mode and month-day mode
     * exclusive. The text colour is reset only when the spinner was active.
     */
    private void resetDateSpinner() {
        if (viewHolder.dateSpinner.isActive()) {
            viewHolder.dateSpinner.setActive(false);
            for (int i = 0; i < 7; i++) {
                viewHolder.dayButtons[i].setTextColor(getResources().getColorStateList(R.color.task_recurrence_date));
            }
        }
    }

    /**
     * Bits come from the day tags, so the mask does not depend on button order or on the first day
     * of the week.
     */
    private int getSelectedDaysMask() {
        int checkedDaysMask = 0;
        for (int i = 0; i < 7; i++) {
            if (viewHolder.dayButtons[i].isSelected()) {
                // For example, selecting the Sunday and Saturday buttons gives 1 + 64 = 65.
                checkedDaysMask |= (1 << (Integer) viewHolder.dayButtons[i].getTag());
            }
        }
        return checkedDaysMask;
    }

    final void hide() {
        // The view is hidden at once and the slide-down animation then runs on it.
        setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.task_recurrence_down);
        animation.setAnimationListener(new HideAnimationListener(this));
        startAnimation(animation);
    }

    /**
     * The first "%s" in the summary string is replaced by the date (weekday and date, no year,
     * formatted in UTC), and the inserted text is coloured. If the string has no "%s", it is shown
     * unchanged.
     */
    final void hideAndUpdateSummary() {
        String repeatFromMsg = getContext().getResources().getString(R.string.task_repeat_from);
        SpannableStringBuilder string = new SpannableStringBuilder(repeatFromMsg);
        int dateFormatOffset = repeatFromMsg.indexOf("%s");
        if (dateFormatOffset >= 0) {
            String formatedDate = TimeZoneUtils.formatDateTime(getContext(), selectedDate.toMillis(false),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY, "UTC");
            string.replace(dateFormatOffset, dateFormatOffset + 2, formatedDate, 0, formatedDate.length());
            string.setSpan(new ForegroundColorSpan(0xFF5B8EE5), dateFormatOffset, dateFormatOffset
                    + formatedDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        viewHolder.repeatFromText.setText(string);
        viewHolder.dateTimeView.setDateTime(selectedDate);

        setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.task_recurrence_down);
        animation.setAnimationListener(new SummaryHideListener(this));
        startAnimation(animation);
    }

    public void setOnRecurrenceChangeListener(RecurrenceChangeListener recurrenceListener) {
        this.recurrenceListener = recurrenceListener;
    }

    /**
     * The decision uses the overlay's visibility, not this view's own, and the return value tells
     * the caller whether hiding was started.
     */
    public boolean dismissIfShowing() {
        if (viewHolder.overlayLayout.getVisibility() == View.VISIBLE) {
            hide();
            return true;
        }
        return false;
    }

}
