package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.DailySplitView;
import net.daum.android.solcalendar.view.EventCalendarView;
import net.daum.android.solcalendar.view.widget.DateTimePicker;
import net.daum.android.solcalendar.view.widget.PopupView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Test support for the event jobs: calendars in the stand-in provider, waits, and reading rows back. */
final class EventRows {
    private EventRows() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A writable visible calendar as a sync adapter would create it; returns its id. */
    static long addCalendar(String name, String owner, String accountType) {
        Uri uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, owner).appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, owner);
        v.put(Calendars.ACCOUNT_TYPE, accountType);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.OWNER_ACCOUNT, owner);
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        v.put(Calendars.CALENDAR_COLOR, 0xFF3366CC);
        v.put(Calendars.VISIBLE, 1);
        return Long.parseLong(app().getContentResolver().insert(uri, v).getLastPathSegment());
    }

    /** Runs the main looper, its clock going on, until the condition holds (the provider answers on worker threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10000000000L;
        while (true) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits half a second: the screens ignore a click that follows another sooner (by the wall clock). */
    static void later() {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Rows of a provider table as string lists in projection order. */
    static List<List<String>> rows(Uri uri, String selection, String[] args, String... projection) {
        List<List<String>> rows = new ArrayList<List<String>>();
        Cursor c = app().getContentResolver().query(uri, projection, selection, args, "_id");
        while (c.moveToNext()) {
            List<String> row = new ArrayList<String>();
            for (int i = 0; i < projection.length; i++) {
                row.add(c.getString(i));
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }

    /** An event row as a sync adapter would write it (a _sync_id makes "only this" offered for a series); returns its id. */
    static long addEvent(long calendarId, String title, long start, long end, String rrule, String syncId) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        v.put(Events._SYNC_ID, syncId);
        if (rrule == null) {
            v.put(Events.DTEND, end);
        } else {
            v.put(Events.RRULE, rrule);
            v.put(Events.DURATION, "P" + (end - start) / 1000 + "S");
        }
        Uri uri = Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
        return Long.parseLong(app().getContentResolver().insert(uri, v).getLastPathSegment());
    }

    /** Local time of today at the given hour and minute, days from today. */
    static long today(int days, int hour, int minute) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        c.set(java.util.Calendar.HOUR_OF_DAY, hour);
        c.set(java.util.Calendar.MINUTE, minute);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static EventCalendarView page(CalendarActivity main) {
        return (EventCalendarView) ((CalendarPager) main.findViewById(R.id.calendar)).getCurrentObject();
    }

    /** The events the month pane's current page shows, after its load. */
    @SuppressWarnings("unchecked")
    static List<AbstractEventModel> monthEvents(CalendarActivity main) {
        EventCalendarView page = page(main);
        try {
            java.lang.reflect.Field f = EventCalendarView.class.getDeclaredField("mEvents");
            f.setAccessible(true);
            return (List<AbstractEventModel>) f.get(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Titles of the month pane's events (after a reload). */
    static List<String> monthTitles(CalendarActivity main) {
        List<String> titles = new ArrayList<String>();
        for (AbstractEventModel e : monthEvents(main)) {
            titles.add(e.title);
        }
        return titles;
    }

    /** Opens the day of the event once the month page shows it. */
    static EventCalendarView openDayOf(CalendarActivity main, String title, long day) {
        waitFor(() -> monthTitles(main).contains(title));
        return openDay(main, day);
    }

    /** Taps the day on the month page (once its events are loaded), which opens the day's list. */
    static EventCalendarView openDay(CalendarActivity main, long day) {
        waitFor(() -> {
            EventCalendarView page = page(main);
            boolean open = page.isExpand() && dayList(page, day) != null;
            if (!open) {
                page.open(day);
                finishAnimations(page);
            }
            return open;
        });
        ShadowLooper.idleMainLooper();
        return page(main);
    }

    /** The month pane's new-event action: the editor, once it has loaded the calendars. */
    static EditCalendarEventActivity newEvent(CalendarActivity main) {
        main.findViewById(R.id.actionbar_add).performClick();
        EditCalendarEventActivity editor = startNext(main, EditCalendarEventActivity.class);
        waitFor(() -> editor.findViewById(R.id.event_scroll_container).isShown());
        return editor;
    }

    /** Taps the day on the month page, then long-presses the event's row in the day list: the quick popup. */
    static PopupView longPress(CalendarActivity main, String title, long day) {
        EventCalendarView page = openDayOf(main, title, day);
        ListView list = dayList(page, day);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AbstractEventModel && title.equals(((AbstractEventModel) item).title) && position < 0) {
                position = i;
            }
        }
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        return descendants(main.getWindow().getDecorView(), PopupView.class).get(0);
    }

    /** The list of the day in the page's open week, or null. */
    static ListView dayList(EventCalendarView page, long day) {
        for (DailySplitView d : descendants(page.getSplitView(), DailySplitView.class)) {
            if (android.text.format.DateFormat.format("yyyyMMdd", d.getDate()).equals(android.text.format.DateFormat.format("yyyyMMdd", day))) {
                return descendants(d, ListView.class).get(0);
            }
        }
        return null;
    }

    /** Robolectric draws nothing, so view animations never run: each started one is taken to its end here. */
    static void finishAnimations(View root) {
        for (View v : descendants(root, View.class)) {
            android.view.animation.Animation a = v.getAnimation();
            if (a != null && !a.hasEnded()) {
                android.view.animation.Transformation t = new android.view.animation.Transformation();
                long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
                a.getTransformation(now, t);
                a.getTransformation(now + 60000, t);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> List<T> descendants(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(descendants(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Sets the open date-time picker's date and time (24-hour) and presses done. */
    static void pickDateTime(FragmentActivity activity, int year, int month, int day, int hour, int minute) {
        ShadowLooper.idleMainLooper();
        DateTimePicker picker = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DateTimePicker) {
                picker = (DateTimePicker) f;
            }
        }
        picker.datePickerView.year = year;
        picker.datePickerView.month = month;
        picker.datePickerView.date = day;
        picker.timePickerView.hour = hour % 12 == 0 ? 12 : hour % 12;
        picker.timePickerView.isAm = hour < 12;
        picker.timePickerView.minute = minute;
        picker.getView().findViewById(R.id.done).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the activity the given one asked for last. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The first visible view under root whose text equals the given text. */
    static View withText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
