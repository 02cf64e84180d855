/*
 * Robolectric tests that change the app's settings through its own screens and then check the
 * effect elsewhere: the month grid's first cell, event instances in the calendar provider, stored
 * preferences, the next sync's range, a row's warning icon and a calendar's row in the provider.
 * Most tests use the two helpers in a fixed order. tap opens a preference's dialog, and pick then
 * chooses a row in the most recent dialog, so pick must follow a tap that opened a list dialog.
 * Each test gets the calendar provider registered afresh before it runs, and the tests that read
 * events or calendars go through it.
 */
package net.daum.android.solcalendar.settings;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.providers.calendar.CalendarProvider;

import java.util.Calendar;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.ColorPickerAdapter;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.file.IcsFileTest;
import net.daum.android.solcalendar.model.CalendarListViewModel;
import net.daum.android.solcalendar.sync.SyncContext;
import net.daum.android.solcalendar.StartCalendar;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.CalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void provider() {
        // Registers the provider under the calendar authority so that resolver queries and inserts
        // made by the app and by the helpers reach it; @Before makes this happen again before
        // every test.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    /** Taps the preference with this key on the screen. */
    public static Preference tap(PreferenceActivity screen, String key) {
        // findPreference gives null for an unknown key, and performClick then throws, so keys must
        // match the preference XML exactly.
        Preference preference = screen.findPreference(key);
        preference.performClick(screen.getPreferenceScreen());
        // Runs the work the click posted, such as showing the dialog, so that pick can find it
        // afterwards.
        ShadowLooper.idleMainLooper();
        return preference;
    }

    /** Picks the row of the open list dialog whose text starts with label. */
    public static void pick(String label) {
        // Takes whichever dialog opened last, which is why pick only works right after the tap
        // that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by prefix, so "Seoul" matches a row whose label continues past the city
            // name; when two rows share the prefix, the earlier row wins.
            if (adapter.getItem(i).toString().startsWith(label)) {
                // No row view is passed; both the position and the id are the row index.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test outright instead of leaving the dialog open and asserting on an unchanged
        // setting.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void theFirstDayOfWeekChosenInSettingsStartsTheMonthGrid() throws Exception {
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        Preference firstDay = tap(settings, "preferences_first_day_of_week");
        pick("Monday");
        // The summary shows the chosen label, which proves the choice was stored and the row was
        // refreshed.
        assertEquals("Monday", firstDay.getSummary());

        // The calendar is launched only after the setting is saved, so the grid is built with
        // Monday as its first column.
        Activity calendar = StartCalendar.launch().get();
        CalendarView month = (CalendarView) ((CalendarPager) calendar.findViewById(R.id.calendar)).getCurrentObject();
        Calendar firstCell = Calendar.getInstance();
        // getFirstDayOfMonth gives the millis of the grid's first cell; Calendar reads its weekday
        // in the default zone.
        firstCell.setTimeInMillis(month.getFirstDayOfMonth(month.getDate()));
        assertEquals(Calendar.MONDAY, firstCell.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void theAppTimeZoneMovesEventsToTheDaysOfThatZone() throws Exception {
        // 2030-01-01 21:00 UTC is 2 January 06:00 in Seoul
        IcsFileTest.addEvent(IcsFileTest.addCalendar("Home"), "Late call", 1893531600000L, null);

        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        Preference zone = tap(settings, "preferences_app_tmz");
        pick("Seoul");
        // TimeUtils reads the stored zone id, not the label shown in the dialog.
        assertEquals("Asia/Seoul", TimeUtils.getTimeZone(settings));
        assertEquals(true, zone.getSummary().toString().startsWith("Seoul"));
        // The second argument is a UTC offset in seconds: 9 * 3600 is +9 hours. The START_DAY
        // stored for the instance must therefore be the Julian day of the event in Seoul.
        assertEquals(Time.getJulianDay(1893531600000L, 9 * 3600), startDayOf("Late call"));

        // Opens a fresh dialog; the earlier one has already closed after the first pick.
        tap(settings, "preferences_app_tmz");
        pick("Automatic");
        // Automatic returns to the device zone, which this assertion takes to be offset 0, so the
        // same event falls back to its UTC day.
        assertEquals(Time.getJulianDay(1893531600000L, 0), startDayOf("Late call"));
    }

    /**
     * Encodes a month as year * 12 + month so that months compare as one int; for example, March
     * 2030 is 2030 * 12 + 2 = 24362.
     */
    static int shownMonth(Activity calendar) {
        // Reads the month from the fragment in the main pane rather than from a view.
        Calendar shown = ((BaseCalendarFragment) ((CalendarActivity) calendar).getSupportFragmentManager().findFragmentById(R.id.main_pane)).getCurrent();
        return shown.get(Calendar.YEAR) * 12 + shown.get(Calendar.MONTH);
    }

    @Test
    public void afterAZoneChangeBackwardsTheCalendarReopensOnTheMonthItShowed() throws Exception {
        // Stores Seoul as the app zone before the launch, so the launch time in the intent is read
        // in Seoul.
        PreferenceUtils.putSharedPreference(RuntimeEnvironment.getApplication(), PreferenceUtils.SHARED_PREFS_NAME,
                PreferenceUtils.Key.APP_TIMEZONE, "Asia/Seoul");
        StartCalendar.launch();
        // The month of 1 March 2030, 02:00 in Seoul (still February in London).
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class,
                CalendarActivity.newLaunchIntent(RuntimeEnvironment.getApplication(), 1, 1898528400000L)).setup();
        Activity calendar = controller.get();
        // In Seoul the launch instant already falls in March.
        assertEquals(2030 * 12 + Calendar.MARCH, shownMonth(calendar));
        // The settings button starts the settings screen for a result; the next line collects that
        // request.
        calendar.findViewById(R.id.actionbar_setting).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(calendar).getNextStartedActivityForResult();
        // Builds settings from the very intent the calendar sent, so whatever it carries reaches
        // the screen.
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class, request.intent).setup().get();
        tap(settings, "preferences_app_tmz");
        pick("London");
        // Hands RESULT_OK back to the calendar, as if the settings screen had closed after the
        // change.
        Shadows.shadowOf(calendar).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Pausing and resuming lets the calendar act on the result, and it does so by starting a
        // new calendar activity, which the next line builds.
        controller.pause().resume();
        Activity reopened = Robolectric.buildActivity(CalendarActivity.class, Shadows.shadowOf(calendar).getNextStartedActivity()).setup().get();
        // The reopened calendar keeps March, the month it showed, even though the same instant is
        // in February in London.
        assertEquals(2030 * 12 + Calendar.MARCH, shownMonth(reopened));
    }

    @Test
    public void theAlertSettingsStoreTheDefaultReminderAndTheSound() throws Exception {
        PreferenceNotificationActivity alerts = Robolectric.buildActivity(PreferenceNotificationActivity.class).setup().get();
        // The reminder for events that are not all-day.
        Preference reminder = tap(alerts, "preference_default_alarm_not_allday");
        pick("10 minutes");
        assertEquals("10 minutes before", reminder.getSummary());
        // The minutes are stored as an int that PreferenceUtils reads back.
        assertEquals(10, PreferenceUtils.getDefaultReminderMinuteNotAllday(alerts));

        // Unlike the other rows, the sound row opens no dialog; it starts the system ringtone
        // picker for a result.
        Preference sound = tap(alerts, "preference_notification_sound");
        ShadowActivity shadow = Shadows.shadowOf(alerts);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // A null picked URI is how the picker reports "silent".
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        // Silent is stored as an empty string, which is different from an absent key.
        assertEquals("", PreferenceUtils.getSharedPreferences(alerts).getString("preference_notification_sound", null));
        assertEquals(alerts.getString(R.string.preference_ringtone_silent), sound.getSummary());
    }

    @Test
    public void theSyncRangeGoesToEveryAccountsNextSync() throws Exception {
        // An account of the app's own type, with the custom CalDAV profile data that SyncContext
        // needs in order to build a sync.
        Account account = new Account("me@example.com", AccountInfo.ACCOUNT_TYPE);
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(manager).addAccount(account);
        manager.setUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE", "User Custom");
        manager.setUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE_CUSTOM_ROOT_URL", "https://dav.example/cal/");

        PreferenceSyncCalendarActivity range = Robolectric.buildActivity(PreferenceSyncCalendarActivity.class).setup().get();
        Preference past = tap(range, "preference_sync_range_past");
        pick("1 year");
        assertEquals("1 year", past.getSummary());
        SyncContext sync = SyncContext.createInstance(range, account, new Bundle());
        // A past range of one year puts the range start in the year before the current one; a run
        // during year Y expects Y - 1.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1, sync.rangeStart.get(Calendar.YEAR));
    }

    @Test
    public void theSyncAccountsRowWarnsUntilTheDeviceHasAnAccount() throws Exception {
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        Preference row = settings.findPreference("preference_sync_account");
        // getView builds the row anew each time, so its warning icon reflects the accounts the
        // device has at that moment.
        assertEquals(View.VISIBLE, row.getView(null, settings.getListView()).findViewById(R.id.warning).getVisibility());
        // Any account hides the warning, even one whose type is not the app's own.
        Shadows.shadowOf(AccountManager.get(settings)).addAccount(new Account("me@example.com", "com.google"));
        assertEquals(View.GONE, row.getView(null, settings.getListView()).findViewById(R.id.warning).getVisibility());
    }

    @Test
    public void theCalendarListRenamesAndRecoloursACalendar() throws Exception {
        // addCalendar returns the new calendar's id, which the query below uses to find the row.
        long id = IcsFileTest.addCalendar("Work");
        PreferenceCalendarActivity list = Robolectric.buildActivity(PreferenceCalendarActivity.class).setup().get();
        ListView rows = list.getListView();
        // If no row is named "Work", the loop walks past the end and the adapter throws.
        int row = 0;
        while (!"Work".equals(((CalendarListViewModel) rows.getAdapter().getItem(row)).displayName)) row++;
        // A long click opens the dialog for editing the name and colour.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, row);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.calendar_title_input)).setText("Office");
        GridView colours = (GridView) dialog.findViewById(R.id.gridlist);
        // Builds the colour cell at index 2 and clicks it, which selects that colour in the
        // dialog.
        colours.getAdapter().getView(2, null, colours).performClick();
        dialog.findViewById(R.id.positive_button).performClick();
        // Lets the save run before the provider is queried.
        ShadowLooper.idleMainLooper();

        Cursor c = resolver().query(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id),
                new String[] {CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR}, null, null, null);
        c.moveToFirst();
        assertEquals("Office", c.getString(0));
        // The colour table holds values without alpha, so "#FF" is added in front to get the
        // opaque int the provider stores.
        assertEquals(Color.parseColor("#FF" + ColorPickerAdapter.SELECTABLE_COLORS[2]), c.getInt(1));
        c.close();
        // The open list shows the new name without being rebuilt.
        assertEquals("Office", ((CalendarListViewModel) rows.getAdapter().getItem(row)).displayName);
    }

    private static int startDayOf(String title) {
        // The Instances URI takes its begin and end millis as path segments; 1893400000000 to
        // 1893700000000 brackets the event's start at 1893531600000.
        Uri uri = CalendarContract.Instances.CONTENT_URI.buildUpon().appendPath("1893400000000").appendPath("1893700000000").build();
        Cursor c = resolver().query(uri, new String[] {CalendarContract.Instances.START_DAY},
                CalendarContract.Instances.TITLE + "=?", new String[] {title}, null);
        try {
            // If no instance matches, moveToFirst is false and getInt throws, so a missing event
            // fails the test.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    static android.content.ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
