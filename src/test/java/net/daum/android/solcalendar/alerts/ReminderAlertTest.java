/*
 * Tests the event reminder path: a scheduled CalendarAlerts row, its AlarmManager alarm, the
 * notification, the QuickResponseActivity list and the services its buttons start. The
 * notification settings and the share action are covered as well. Each test inserts events with a
 * 10-minute reminder into the in-process calendar provider, fires the matching alarm by hand and
 * then drives the UI. Robolectric neither runs started services nor delivers alarms by itself, so
 * fireNextAlert and runStartedServices do that work. states() condenses the alert table into one
 * digit per row, so each step's effect can be compared as a string, and the share tests answer the
 * share API with the local handler share().
 */
package net.daum.android.solcalendar.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Reminders;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.time.Clock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.EventInfoActivity;
import net.daum.android.solcalendar.EventInfoTest;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.api.APITools;
import net.daum.android.solcalendar.settings.PreferenceNotificationActivity;
import net.daum.android.solcalendar.settings.SettingPreferenceActivity;
import net.daum.android.solcalendar.settings.SettingsTest;
import net.daum.android.solcalendar.util.PreferenceUtils.Key;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.HostServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlertTest {
    /**
     * The provider and the alert receiver are registered on this application, and every helper
     * reads through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Aligns Robolectric's clock with wall time, so alarm times the app computes agree with
        // the event times the tests derive from System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Robolectric registers manifest receivers with their actions only; the manifest's filter also
        // names the content scheme the provider's broadcast carries.
        IntentFilter filter = new IntentFilter(CalendarContract.ACTION_EVENT_REMINDER);
        filter.addDataScheme("content");
        app.registerReceiver(new AlertReceiver(), filter);
    }

    /** An event at the given time with a 10-minute reminder. */
    static long eventWithReminder(String title, long start) {
        long eventId = EventInfoTest.insertEvent(title, start, null);
        // METHOD 1 is Reminders.METHOD_ALERT; with MINUTES 10, the alert's alarm time is the event
        // start minus 600000 ms.
        EventInfoTest.insert(Reminders.CONTENT_URI, Reminders.EVENT_ID, eventId, Reminders.MINUTES, 10, Reminders.METHOD, 1);
        // Lets the provider's reaction to the new reminder run, which creates the scheduled alert
        // row and its alarm.
        ShadowLooper.idleMainLooper();
        return eventId;
    }

    /** Sets off the alarm AlarmManager holds for the earliest scheduled alert, as its time had come. */
    void fireNextAlert() {
        long alarmTime;
        // Only rows in state 0 (scheduled) are read, ordered by alarm time, so the first row is
        // the earliest pending alert.
        try (Cursor c = app.getContentResolver().query(CalendarAlerts.CONTENT_URI, new String[] { CalendarAlerts.ALARM_TIME },
                CalendarAlerts.STATE + "=0", null, CalendarAlerts.ALARM_TIME)) {
            assertTrue(c.moveToFirst());
            alarmTime = c.getLong(0);
        }
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm due = null;
        // Keeps the last alarm whose trigger time equals that alert time; alarms set for other
        // times are left unfired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            due = alarm.triggerAtTime == alarmTime ? alarm : due;
        }
        assertNotNull("no alarm at " + alarmTime, due);
        // fireAlarm sends the alarm's PendingIntent; idling then delivers it, so the notification
        // is posted before this returns.
        alarms.fireAlarm(due);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Every alert is posted under the single id AlertUtils.NOTIFICATION_ID; this returns null when
     * nothing is posted.
     */
    Notification notification() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AlertUtils.NOTIFICATION_ID);
    }

    /** The alert list the notification opens, once its rows are loaded. */
    ListView openList(int rows) throws Exception {
        // The list activity is built from the intent saved in the notification's content
        // PendingIntent, which is what a tap on the notification would start.
        Intent intent = Shadows.shadowOf(notification().contentIntent).getSavedIntent();
        Activity list = Robolectric.buildActivity(QuickResponseActivity.class, intent).setup().get();
        ListView view = (ListView) list.findViewById(R.id.alert_list);
        // Rows load asynchronously, so this waits for exactly the expected number of rows.
        EventInfoTest.waitFor(() -> view.getChildCount() == rows);
        return view;
    }

    /** Runs the services the app started, as the system would. */
    void runStartedServices() throws Exception {
        // Takes each queued start in turn until none is left, so services started by a running
        // service are run too.
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null;) {
            Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // create, then startCommand with flags 0 and start id 1, as for a first start by the
            // system.
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
    }

    /**
     * One digit per alert row, ordered by alarm time: 0 scheduled, 1 fired, 2 dismissed, as
     * CalendarAlerts.STATE defines them; for example "20" is a dismissed alert followed by a newly
     * scheduled one.
     */
    static String states() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarAlerts.CONTENT_URI,
                new String[] { CalendarAlerts.STATE }, null, null, CalendarAlerts.ALARM_TIME)) {
            while (c.moveToNext()) {
                sb.append(c.getInt(0));
            }
        }
        return sb.toString();
    }

    @Test
    public void aDueReminderIsListedWithTheTimeLeftAndComesBackAfterASnooze() throws Exception {
        // The event starts 630000 ms ahead, ten and a half minutes, so its 10-minute reminder
        // falls 30 seconds from now.
        eventWithReminder("Dentist", System.currentTimeMillis() + 630000L);
        assertEquals("0", states());
        fireNextAlert();
        assertEquals("1", states());
        assertEquals("Dentist", notification().extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification().fullScreenIntent);
        // With the default settings, the alert plays the default notification sound and adds no
        // default vibration.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification().sound);
        assertEquals(0, notification().defaults & Notification.DEFAULT_VIBRATE);

        View row = openList(1).getChildAt(0);
        assertEquals("Dentist", ((TextView) row.findViewById(R.id.alert_title)).getText().toString());
        String time = ((TextView) row.findViewById(R.id.alert_time)).getText().toString();
        assertTrue(time, time.endsWith("10 minutes before"));
        // Snooze dismisses the fired row and schedules a new, later one; that gives "20" once the
        // started service has run and the notification is cleared.
        row.findViewById(R.id.alert_snooze).performClick();
        runStartedServices();
        EventInfoTest.waitFor(() -> states().equals("20") && notification() == null);

        fireNextAlert();
        // The snoozed alert fires like any other; OK on its row then dismisses it, giving "22".
        assertEquals("21", states());
        openList(1).getChildAt(0).findViewById(R.id.alert_ok).performClick();
        runStartedServices();
        EventInfoTest.waitFor(() -> states().equals("22") && notification() == null);
    }

    @Test
    public void theAlertSettingsTakeAwayThePopUpAndTheSoundAddVibrationOrBlockTheAlert() throws Exception {
        PreferenceNotificationActivity alerts = Robolectric.buildActivity(PreferenceNotificationActivity.class).setup().get();
        SettingsTest.tap(alerts, Key.VIBRATION);
        SettingsTest.pick("Always");
        SettingsTest.tap(alerts, Key.NOTIFICATION_SOUND);
        ShadowActivity shadow = Shadows.shadowOf(alerts);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        SettingsTest.tap(settings, Key.POPUP_NOTIFICATION);
        eventWithReminder("Gym", System.currentTimeMillis() + 630000L);
        fireNextAlert();
        assertNull(notification().fullScreenIntent);
        assertNull(notification().sound);
        assertEquals(Notification.DEFAULT_VIBRATE, notification().defaults & Notification.DEFAULT_VIBRATE);

        // Cleared so that notification() reports only what the blocked alert posts.
        app.getSystemService(NotificationManager.class).cancelAll();
        SettingsTest.tap(settings, Key.NOTIFICATION_BLOCKED);
        eventWithReminder("Swim", System.currentTimeMillis() + 630000L);
        fireNextAlert();
        // With alerts blocked, the fired alarm posts nothing.
        assertNull(notification());
    }

    @Test
    public void tappingOneOfTwoAlertsOpensItsEventAndDismissesBoth() throws Exception {
        // Both events share one start, so their alerts have the same alarm time and a single fired
        // alarm fires both rows, giving "11".
        long start = System.currentTimeMillis() + 630000L;
        long first = eventWithReminder("Bus", start);
        eventWithReminder("Call mum", start);
        fireNextAlert();
        assertEquals("11", states());

        // The first listed row is the first event; tapping its content dismisses every fired
        // alert, not only its own.
        openList(2).getChildAt(0).findViewById(R.id.alert_content).performClick();
        runStartedServices();
        EventInfoTest.waitFor(() -> states().equals("22") && notification() == null
                && Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), opened.getComponent().getClassName());
        // The event screen opens for the tapped event's id.
        assertEquals(first, opened.getLongExtra("event_id", -1));
    }

    /** The share API: the event's iCalendar data in, a link named after its SUMMARY out; a wrong key is refused. */
    static HostServer.Reply share(HostServer.Request request) {
        // Any request whose x-apikey header differs from the app's key is refused with 403 and an
        // empty body.
        if (!APITools.getApiKey().equals(request.header("x-apikey"))) {
            return new HostServer.Reply(403, "");
        }
        // The first SUMMARY line of the posted icaldata parameter names the link, with spaces
        // turned to hyphens, so "Team dinner" becomes "Team-dinner"; without such a line, the body
        // carries a 400 retcode inside a 200 reply.
        Matcher summary = Pattern.compile("SUMMARY:(.*)\\r?\\n").matcher(request.params().get("icaldata"));
        return new HostServer.Reply(200, summary.find() ? "{\"retcode\":\"200\",\"retmsg\":\"ok\",\"url\":\"https://share-api.example/s/"
                + summary.group(1).replace(' ', '-') + "\"}" : "{\"retcode\":\"400\",\"retmsg\":\"no event\"}");
    }

    /** Shares the listed alert, as its share button does, and starts the share screen the service opens. */
    Activity shareFromAlert(String title) throws Exception {
        eventWithReminder(title, System.currentTimeMillis() + 630000L);
        fireNextAlert();
        // The share button's click starts a service; running that service queues the start of the
        // share screen.
        openList(1).getChildAt(0).findViewById(R.id.alert_share).performClick();
        runStartedServices();
        EventInfoTest.waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ShareEventResponseActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
    }

    // The JDK's TLS (not Robolectric's Conscrypt) reads the test trust store (surefire names it).
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void anAlertSharesItsEventWithTheLinkFromTheShareApi() throws Exception {
        // Serves HTTPS on port 443, with share() answering every request; the server is stopped in
        // finally even when an assert fails.
        HostServer server = HostServer.startHttps(443, ReminderAlertTest::share);
        try {
            Activity screen = shareFromAlert("Team dinner");
            EventInfoTest.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
            Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            String[] lines = text.split("\n");
            // The text is five lines: the title, a time line containing a digit, "Cafe", one
            // unchecked line, and the fetched link.
            assertEquals(text, 5, lines.length);
            assertEquals("Team dinner", lines[0]);
            assertTrue(text, lines[1].matches(".*\\d.*"));
            assertEquals("Cafe", lines[2]);
            assertEquals("https://share-api.example/s/Team-dinner", lines[4]);
            // next(0) returns the first recorded request; the share API is called with POST.
            assertEquals("POST", server.next(0).method);
        } finally {
            server.stop();
        }
    }

    @Test
    public void whenTheShareLinkCannotBeFetchedTheDetailsOpenInstead() throws Exception {
        // No server is started in this test, so the request for the share link fails and the
        // screen offers a dialog instead.
        Activity screen = shareFromAlert("Team dinner");
        EventInfoTest.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.positive_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), opened.getComponent().getClassName());
        // This is the only event the test inserts, so it has id 1 in the freshly set up provider.
        assertEquals(1, opened.getLongExtra("event_id", -1));
        // Started over the calendar, their declared parent, so Back leads into the app.
        assertEquals(CalendarActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The share screen finishes once it has handed off to both activities.
        assertTrue(screen.isFinishing());
    }
}
