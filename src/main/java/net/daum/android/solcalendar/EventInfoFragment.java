/*
 * Shows one event instance read-only. onCreate takes the event and the instance times from the
 * arguments; onCreateView fills what it can at once and starts an EventModelHelper query;
 * onFinishQueryMode fills the remaining rows when the model arrives. Every row goes through
 * labelled and setText, so a missing value hides its row rather than showing a bare label. The
 * edit button and the delete row start hidden and appear only when the loaded event's calendar can
 * be modified. Share, delete and edit all wait for mEventModel, so they do nothing before the
 * query returns.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.calendarcommon2.EventRecurrence;
import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;
import java.util.Arrays;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.EventInfoActionBar;
import net.daum.android.solcalendar.alerts.ShareEventResponseActivity;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.AttendeeModel;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.DeleteEventHelper;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.model.ReminderModel;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.RecurAbstractPickerView;
import net.daum.android.solcalendar.view.widget.CustomPopupDialog;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.android.solcalendar.view.widget.ReminderHelper;

/**
 * Event detail screen. The arguments name either a whole "event_model" (a holiday is shown as
 * given) or an "event_id" with the instance's "begin" and "end"; the event is then read with its
 * calendar, attendees and reminders. The bar's edit button opens the editor for that instance.
 */
public class EventInfoFragment extends BaseCalendarFragment implements EventModelHelper.EventModelListener,
        ActionBar.OnActionBarEventListener, View.OnClickListener {

    /**
     * A value of -1 means there is no event to query; onCreateView only queries for ids of 0 or
     * more.
     */
    private long mEventId = -1;
    /**
     * Instance bounds in epoch milliseconds. A pair of zeros means none were passed, and the
     * event's own start and end replace them after the query.
     */
    private long mStartMillis;
    private long mEndMillis;
    /**
     * Set only for a HolidayEvent model; such an event is displayed from this object alone, with
     * no provider query.
     */
    private HolidayEvent mHoliday;
    /**
     * Null until the query returns; the click and edit handlers check it before acting.
     */
    private EventModel mEventModel;
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, the fields keep their defaults (id -1 and zero times), so no query is
        // made.
        if (args == null) {
            return;
        }
        // A passed model takes precedence over the separate id and time arguments.
        AbstractEventModel event = args.getParcelable(EventInfoActivity.EVENT_MODEL);
        if (event != null) {
            mEventId = event.id;
            mStartMillis = event.startMillis;
            mEndMillis = event.endMillis;
            if (event instanceof HolidayEvent) {
                mHoliday = (HolidayEvent) event;
            }
        } else {
            // These keys are filled by EventFragment for a VIEW intent. The times default to 0,
            // which onFinishQueryMode treats as unknown.
            mEventId = args.getLong("event_id", -1);
            mStartMillis = args.getLong("begin", 0);
            mEndMillis = args.getLong("end", 0);
        }
    }

    @Override
    public ActionBar onCreateActionBar() {
        ActionBar actionBar = new EventInfoActionBar(getActivity());
        actionBar.setOnActionBarEventListener(this);
        return actionBar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.event_info_layout, container, false);
        TextView share = (TextView) mView.findViewById(R.id.event_info_share);
        share.setText(R.string.event_share);
        share.setOnClickListener(this);
        mView.findViewById(R.id.event_info_delete).setOnClickListener(this);
        // Hidden until a loaded event shows that its calendar is modifiable. A holiday never
        // reaches that point, so its edit button stays hidden.
        setEditable(false);
        // A holiday is drawn from the passed model alone, with only a title and time and no share,
        // delete or calendar rows.
        if (mHoliday != null) {
            setText(R.id.event_info_title, mHoliday.title);
            setText(R.id.event_info_time, formatTime(true));
            mView.findViewById(R.id.event_info_share).setVisibility(View.GONE);
            mView.findViewById(R.id.event_info_delete).setVisibility(View.GONE);
            mView.findViewById(R.id.event_info_calendar_row).setVisibility(View.GONE);
        } else if (mEventId >= 0) {
            // The answer arrives in onFinishQueryMode, which writes into mView, so the view is
            // inflated before the query starts.
            new EventModelHelper(getActivity(), this).startQuery(EventModelHelper.QueryType.EVENT_INFO,
                    ContentUris.withAppendedId(CompatibleCalendarContract.Events.CONTENT_URI, mEventId));
        }
        return mView;
    }

    @Override
    public void onFinishQueryMode(EventModel eventModel) {
        // The answer can arrive after the fragment has left its activity; in that case nothing is
        // drawn.
        if (getActivity() == null || mView == null) {
            return;
        }
        mEventModel = eventModel;
        StickerHelper stickerHelper = StickerHelper.getInstance(getActivity());
        // Only the text part of parseTitleWithSticker's pair is shown; an empty result falls back
        // to the placeholder title.
        String title = stickerHelper.parseTitleWithSticker(eventModel.title).first;
        setText(R.id.event_info_title, TextUtils.isEmpty(title) ? getString(R.string.event_title_empty) : title);
        // Zero for both means no instance times were passed, so the event's own start and end are
        // shown instead.
        if (mStartMillis == 0 && mEndMillis == 0) {
            mStartMillis = eventModel.dTstart;
            mEndMillis = eventModel.dTend;
        }
        setText(R.id.event_info_time, formatTime(eventModel.allDay));
        // repeatText returns null for an event that does not repeat, and labelled passes that null
        // on, which hides the row.
        setText(R.id.event_info_repeat, labelled(R.string.event_repetition, repeatText(eventModel)));

        CalendarModel calendar = eventModel.calendarModel;
        setText(R.id.event_info_calendar, calendar.calendarDisplayName);
        mView.findViewById(R.id.event_info_calendar_color).setBackgroundColor(CommonUtils.getHexColor(eventModel.displayColor));

        setText(R.id.event_info_location, labelled(R.string.event_location, eventModel.eventLocation));
        // A null description stays null. Otherwise the text is trimmed after sticker parsing, so
        // text made only of whitespace hides the row.
        String description = eventModel.description == null ? null
                : stickerHelper.parseTitleWithSticker(eventModel.description).first.trim();
        setText(R.id.event_info_description, labelled(R.string.event_description, description));

        ArrayList<String> names = new ArrayList<String>();
        for (AttendeeModel attendee : eventModel.attendees) {
            names.add(attendee.getDisplayName());
        }
        // An empty attendee list joins to an empty string, which hides the row.
        setText(R.id.event_info_attendees, labelled(R.string.event_attendees, TextUtils.join(", ", names)));
        int status = eventModel.selfAttendeeStatus;
        // Only the accepted, declined and tentative statuses map to a label; any other status
        // gives null and hides the response row.
        setText(R.id.event_info_response, labelled(R.string.change_response, status == Attendees.ATTENDEE_STATUS_ACCEPTED
                ? getString(R.string.going) : status == Attendees.ATTENDEE_STATUS_DECLINED ? getString(R.string.not_going)
                : status == Attendees.ATTENDEE_STATUS_TENTATIVE ? getString(R.string.maybe) : null));

        ArrayList<String> reminders = new ArrayList<String>();
        for (ReminderModel reminder : eventModel.reminders) {
            // Only reminders whose method is 1 are listed; reminders with other methods are left
            // out of the row.
            if (reminder.method == 1) {
                reminders.add(TimeUtils.getReminderString(getActivity(), reminder.minutes,
                        ReminderHelper.agoStringIndex(getActivity()), ReminderHelper.afterStringIndex(getActivity())));
            }
        }
        setText(R.id.event_info_reminders, labelled(R.string.event_reminders, TextUtils.join(", ", reminders)));
        // Both the edit button and the delete row follow the calendar's modify permission, so an
        // event on a read-only calendar offers neither.
        setEditable(eventModel.canModifyCalendar());
        mView.findViewById(R.id.event_info_delete).setVisibility(eventModel.canModifyCalendar() ? View.VISIBLE : View.GONE);
    }

    /**
     * Nothing here asks for a calendar list, so this callback has no work.
     */
    @Override
    public void onFinishQueryCalendarList(ArrayList<CalendarModel> calendarModelList) {
    }

    private String formatTime(boolean allDay) {
        if (allDay) {
            // All-day instances end at the next day's UTC midnight.
            long lastDay = Math.max(mStartMillis, mEndMillis - DateUtils.DAY_IN_MILLIS);
            // Example: an instance running from midnight UTC of one day to midnight of the next
            // gives lastDay equal to the start, so a single full date is shown. An instance
            // spanning three days gives lastDay two days after the start, so a two-date range is
            // shown. The max keeps lastDay from falling before the start when the end is less than
            // a day after it.
            return lastDay == mStartMillis
                    ? CommonUtils.getFullDateTime(getActivity(), mStartMillis, Time.TIMEZONE_UTC)
                    : CommonUtils.getRangeDate(getActivity(), mStartMillis, lastDay, Time.TIMEZONE_UTC, true);
        }
        // Timed instances are formatted from the same fields without the one-day adjustment.
        return CommonUtils.getRangeTime(getActivity(), mStartMillis, mEndMillis, null);
    }

    private String repeatText(EventModel eventModel) {
        // An RRULE takes precedence; its text is built from the parsed rule and the event's
        // DTSTART.
        if (!TextUtils.isEmpty(eventModel.rRule)) {
            EventRecurrence recurrence = new EventRecurrence();
            recurrence.parse(eventModel.rRule);
            return RecurAbstractPickerView.getRecurText(getActivity(), recurrence, eventModel.dTstart);
        }
        // Without an RRULE, an RDATE list may describe a lunar repetition; the lunar offset is
        // needed both to detect it and to word it.
        float lunarOffset = TimeUtils.getOffsetForLunar(getActivity());
        if (!TextUtils.isEmpty(eventModel.rDate) && LunarUtils.isLunarRepeat(eventModel.rDate, lunarOffset)) {
            // DTSTART is loaded into a UTC Time, so the lunar description uses its UTC date.
            Time start = new Time(Time.TIMEZONE_UTC);
            start.set(eventModel.dTstart);
            return LunarUtils.toRepeatString(start, lunarOffset, getResources()).toString();
        }
        // With neither a rule nor lunar dates, null is returned, which hides the repetition row.
        return null;
    }

    private String labelled(int labelId, String value) {
        // Produces "Label : value". An empty or null value yields null, so setText hides the row;
        // for example, an empty location never shows a bare label.
        return TextUtils.isEmpty(value) ? null : getString(labelId) + " : " + value;
    }

    /** Shows the text, or hides the view when there is none. */
    private void setText(int viewId, String text) {
        TextView view = (TextView) mView.findViewById(viewId);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void setEditable(boolean editable) {
        // The cast relies on onCreateActionBar having built an EventInfoActionBar; a bar without
        // an edit button view is skipped.
        View button = ((EventInfoActionBar) getActionBar()).getEditButton();
        if (button != null) {
            button.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAction(int actionType, Object... objects) {
        // Other action types are ignored.
        switch (actionType) {
            case EventInfoActionBar.ACTION_UP:
                // Up closes the screen without setting a result.
                getActivity().finish();
                break;
            case EventInfoActionBar.ACTION_EDIT:
                launchEditActivity();
                break;
        }
    }

    /**
     * Opens the editor for this instance in place of the detail screen; the editor's result goes
     * to whoever opened the detail screen.
     */
    public void launchEditActivity() {
        // Requires a loaded, modifiable event and a live activity; otherwise the tap does nothing.
        if (mEventModel == null || !mEventModel.canModifyCalendar() || getActivity() == null) {
            return;
        }
        Intent intent = EditCalendarEventActivity.newLaunchIntent(getActivity(), mEventId, mStartMillis, mEndMillis);
        // FORWARD_RESULT hands this screen's pending result request to the editor, so the detail
        // screen can finish straight after starting it.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onClick(View view) {
        // Share and delete need the loaded model; taps before the query returns are ignored.
        if (view.getId() == R.id.event_info_share && mEventModel != null) {
            startActivity(ShareEventResponseActivity.newLaunchIntent(getActivity(), mEventId, mStartMillis, mEndMillis));
        } else if (view.getId() == R.id.event_info_delete && mEventModel != null) {
            confirmDelete();
        }
    }

    /**
     * Asks before deleting; a repeating event offers this instance, this and the following ones, or
     * all of them (DeleteEventHelper's 0, 1, 2). The screen then closes with RESULT_OK.
     */
    private void confirmDelete() {
        // Only an RRULE marks the event as repeating here; an event that repeats through RDATE
        // alone gets the plain confirmation dialog.
        final boolean repeating = !TextUtils.isEmpty(mEventModel.rRule);
        // Repeating events get a list of three choices whose index becomes the helper's scope;
        // other events get a simple confirm-or-cancel dialog.
        CustomPopupDialogBuilder builder = repeating ? new CustomPopupDialogBuilder(getActivity(), false)
                .setTitle(R.string.delete_repeating_events)
                .setDataWithDefaultListAdapter(new ArrayList<String>(Arrays.asList(getString(R.string.delete_only_this_event),
                        getString(R.string.delete_this_and_future_events), getString(R.string.delete_all_events))), true)
                : CustomPopupDialog.makeChoiceDlg(getActivity(), R.string.quickbutton_del, R.string.delete_confirm);
        builder.setPositiveButtonText(R.string.ok).setNegativeButtonText(R.string.cancel)
                .setCustomPopupDialogOnClickListener(new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int whichButtonType, int position) {
                        // Tapping a list item only selects it; the dialog stays open until a
                        // button is pressed.
                        if (whichButtonType == CustomPopupDialogBuilder.ButtonType.ITEM) {
                            return;
                        }
                        dialog.dismiss();
                        // Nothing is deleted on cancel, on OK with no item chosen for a repeating
                        // event, or when the fragment has left its activity.
                        if (whichButtonType != CustomPopupDialogBuilder.ButtonType.POSITIVE || (repeating && position < 0)
                                || getActivity() == null) {
                            return;
                        }
                        DeleteEventHelper helper = new DeleteEventHelper(getActivity());
                        if (repeating) {
                            // This instance's times are passed together with the chosen list
                            // index.
                            helper.deleteRepeatingEvent(mEventModel, mStartMillis, mEndMillis, position);
                        } else {
                            helper.delete(mEventModel);
                        }
                        Toast.makeText(getActivity(), R.string.event_deleted, Toast.LENGTH_SHORT).show();
                        // The screen finishes with RESULT_OK once the delete has been issued and
                        // the toast shown.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }).create().show();
    }
}
