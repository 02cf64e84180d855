/*
 * Shows an event's alarms as bubbles and lets the user add more through a picker or a reminder
 * list dialog. The add button and the hint text share one click listener, and showAddAlarm chooses
 * between a date picker alone, when the delegate says picker only, and a multi-choice list built
 * from resource arrays plus the current alarms. The delegate supplies start time, time zone,
 * all-day flag, fragment manager and bubble name builder, so setDelegate must be called before any
 * add flow. showManualPicker, package-private, opens a time picker for a custom reminder, with a
 * listener holding the list builder and items.
 */
package net.daum.android.solcalendar.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.model.AlarmEvent;
import net.daum.android.solcalendar.model.AlarmItem;
import net.daum.android.solcalendar.model.Reminder;

/**
 * 알람 정보를 나타내는 컨트롤
 */
public class AlarmControls extends FrameLayout {
    /**
     * bubbleView holds the alarm items; the count, list, set and clear methods below all read or
     * change it.
     */
    AlarmBubbleView bubbleView;
    TextView hintText;
    ImageButton addButton;

    BubbleNameBuilder nameBuilder;

    AlarmDelegate delegate;

    public AlarmControls(Context context) {
        super(context);
        initViews(context);
    }

    public AlarmControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AlarmControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.alarm_controls, this, true);
        bubbleView = (AlarmBubbleView) view.findViewById(R.id.alarm);
        addButton = (ImageButton) view.findViewById(R.id.alarm_add);
        hintText = (TextView) view.findViewById(R.id.alaram_hint);

        bubbleView.setBubbleListener(new BubbleListener(this));

        AddClickListener clickListener = new AddClickListener(this);
        addButton.setOnClickListener(clickListener);
        hintText.setOnClickListener(clickListener);
    }

    public void setDelegate(AlarmDelegate delegate) {
        this.delegate = delegate;
        // Taken from the delegate once and shared with the bubble view; buildReminderList also
        // uses it to label existing alarms.
        nameBuilder = delegate.getBubbleNameBuilder();
        bubbleView.setBubbleNameBuilder(nameBuilder);
    }

    public void clearAlarms() {
        bubbleView.removeAllBubbles();
    }

    public void addAlarm(AlarmItem alarm) {
        bubbleView.addBubble(alarm);
    }

    public void setAlarms(List<? extends AlarmItem> alarms) {
        bubbleView.setBubbles(alarms);
    }

    public int getAlarmCount() {
        return bubbleView.getBubbleCount();
    }

    public List<AlarmItem> getAlarms() {
        return bubbleView.getItems();
    }

    public void showAddAlarm() {
        // Throws NullPointerException if setDelegate has not been called.
        if (delegate.isPickerOnly()) {
            showAllDayPicker();
        } else {
            showReminderDialog();
        }
    }

    private void showAllDayPicker() {
        NumberPickerDialog datePickerDialog = new NumberPickerDialog();
        Time initialTime = delegate.getStartTime();
        // With no start time, the picker starts from the current time.
        long eventDate = (initialTime == null) ? System.currentTimeMillis() : initialTime.toMillis(false);
        String timeZoneId = delegate.getTimeZone();
        // Passes true as the third argument, where showManualPicker passes false; apart from the
        // listener and the all-day midnight rounding this is the only difference between the two
        // pickers.
        Bundle arguments = datePickerDialog.createArguments(eventDate, timeZoneId, true);
        datePickerDialog.setArguments(arguments);
        datePickerDialog.setListener(new AllDayPickerListener(this, datePickerDialog));
        datePickerDialog.applyStyle(DialogFragment.STYLE_NO_TITLE, R.style.NumberPickerTheme_Light);
        datePickerDialog.showPicker(delegate.getDialogFragmentManager(), "ReminderPicker");
    }

    private void showReminderDialog() {
        ArrayList<Reminder> reminders = buildReminderList();

        ReminderListListener touchListener = new ReminderListListener(this);

        ListDialogBuilder builder = DialogFactory.createListDialogBuilder(getContext(), R.string.event_reminders, R.layout.edit_event_attendee_list_item, touchListener);
        // At most five reminders may be checked; the builder starts with the current bubble count
        // as already checked and is given event_alarm_exceed as its limit message.
        builder.setMaxCount(5);
        builder.setCheckedCount(bubbleView.getBubbleCount());
        builder.setLimitMessage(R.string.event_alarm_exceed);

        ReminderSelectListener touchListener2 = new ReminderSelectListener(this, builder, reminders);

        builder.setListener(touchListener2);
        // The dismiss listener receives the select listener and the cancel listener receives the
        // builder, so each works on the same objects as the selection step.
        builder.setListener(new ReminderDismissListener(this, touchListener2));
        builder.setListener(new ReminderCancelListener(this, builder));
        builder.setItems(reminders);

        Dialog dialog = builder.create();
        builder.prepare();
        dialog.show();
    }

    /**
     * Starts from the event's start time, or from now when there is none; the ManualTimeListener
     * gets the builder and items so the chosen time can be tied back to the open list.
     */
    final void showManualPicker(List<Reminder> items, ListDialogBuilder builder) {
        ManualTimeListener dateSetListener = new ManualTimeListener(this, builder, items);

        NumberPickerDialog datePickerDialog = new NumberPickerDialog();
        Time initialTime = delegate.getStartTime();
        long eventDate = (initialTime != null) ? initialTime.toMillis(false) : System.currentTimeMillis();
        String timeZoneId = delegate.getTimeZone();

        // For all-day events the time is set to midnight in the event's time zone.
        if (delegate.isAllDay()) {
            Calendar calendar = CalendarDateUtils.getCalendar(timeZoneId, eventDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Example: an all-day event read as 14:30 becomes 00:00 of the same day in its zone.
            eventDate = calendar.getTimeInMillis();
        }

        Bundle arguments = datePickerDialog.createArguments(eventDate, timeZoneId, false);
        datePickerDialog.setArguments(arguments);
        datePickerDialog.setListener(dateSetListener);
        datePickerDialog.applyStyle(DialogFragment.STYLE_NO_TITLE, R.style.NumberPickerTheme_Light);
        datePickerDialog.showPicker(delegate.getDialogFragmentManager(), "ReminderPicker");
    }

    private ArrayList<Reminder> buildReminderList() {
        Context context = getContext();
        List<AlarmItem> alarms = bubbleView.getItems();
        ReminderList<Reminder> reminders = new ReminderList<>();
        Resources resources = getResources();
        String[] values;
        String[] labels;
        String[] reminderValuesAllDayArray;
        String[] reminderValuesNotAllDayArray;
        String[] reminderLabelsAllDayArray;
        String[] reminderLabelsAllDayArrayFor24h;
        String[] reminderLabelsNotAllDayArray;

        reminderValuesAllDayArray = resources.getStringArray(R.array.reminder_minutes_values_allday);
        reminderValuesNotAllDayArray = resources.getStringArray(R.array.reminder_minutes_values_not_allday);
        reminderLabelsAllDayArray = resources.getStringArray(R.array.reminder_minutes_labels_allday);
        reminderLabelsAllDayArrayFor24h = resources.getStringArray(R.array.reminder_minutes_labels_allday_24hour);
        reminderLabelsNotAllDayArray = resources.getStringArray(R.array.reminder_minutes_labels_not_allday);

        // Adding reminder options
        if (delegate.isAllDay()) {
            values = reminderValuesAllDayArray;
            labels = reminderLabelsAllDayArray;
            if (DateFormat.is24HourFormat(context)) {
                labels = reminderLabelsAllDayArrayFor24h;
            }
        } else {
            values = reminderValuesNotAllDayArray;
            labels = reminderLabelsNotAllDayArray;
        }
        addReminderOptions(reminders, values, labels);

        // Add existing alarms
        for (AlarmItem alarm : alarms) {
            // Every item in the bubble view must be an AlarmEvent or this cast throws
            // ClassCastException; its minutes and built name make a reminder marked selected.
            Reminder reminder = new Reminder(((AlarmEvent) alarm).minutes, nameBuilder.buildName(alarm));
            reminder.setSelected(true);
            // When add returns false, the equal entry already in the list is marked selected
            // instead, so an alarm matching a preset checks that preset rather than appearing
            // twice.
            if (reminders.add(reminder) == false) {
                reminders.get(reminders.indexOf(reminder)).setSelected(true);
            }
        }

        // Add the manual reminder as a menu item.
        Reminder reminder = new Reminder(Integer.parseInt(reminderValuesAllDayArray[reminderValuesAllDayArray.length - 1]), context.getString(R.string.manual));
        reminders.add(reminder);

        return reminders;
    }

    private void addReminderOptions(ArrayList<Reminder> reminders, String[] values, String[] labels) {
        int count;
        try {
            // The loop runs over labels; if values is shorter, the array access throws, the
            // exception is printed, and the reminders already added are kept.
            count = labels.length;
            for (int i = 0; i < count; ++i) {
                reminders.add(new Reminder(Integer.parseInt(values[i]), labels[i]));
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
