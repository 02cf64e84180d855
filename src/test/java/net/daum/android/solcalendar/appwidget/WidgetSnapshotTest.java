/*
 * Checks that SnapshotReceiver reports to a local HTTP collector when a date-change broadcast
 * lands on the first of the month: first the app's settings, then one entry per placed widget. On
 * any other day it must report nothing. setUp starts the collector, initializes TiaraManager,
 * stores preferences and places four widgets. Each test then shifts the default time zone so the
 * JVM clock reads the wanted day, sends the broadcast, and reads the hits back with events().
 * tearDown uninitializes tracking before it stops the collector.
 */
package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.SnapshotReceiver;
import net.daum.android.solcalendar.appwidget.shortcut.AppWidgetShortcut4x1;
import net.daum.android.solcalendar.appwidget.today.AppWidgetTodayEx;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.HostServer;

/** The monthly snapshot: on the 1st the settings and every placed widget reach the analytics collector. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSnapshotTest {
    private HostServer collector;
    private WidgetHost host;

    @Before
    public void setUp() throws Exception {
        // The collector on port 80 answers every request with status 200 and an empty body;
        // events() reads the hits it received.
        collector = HostServer.start(80, request -> new HostServer.Reply(200, ""));
        host = new WidgetHost();
        // Tracking is initialized on the host's application before any widget is placed, and
        // uninitialized in tearDown.
        TiaraManager.getInstance().initializeEventTrack(host.app, "SolCalendar");
        // The first two snapshot entries are checked against these two values: weather off gives X
        // for the weather consent, and location collection on gives O for the location consent.
        // The other settings entries keep whatever values setUp leaves untouched.
        PreferenceUtils.getSharedPreferences(host.app).edit()
                .putBoolean("preference_weather_enabled", false).putBoolean("preference_collect_location", true).commit();
        // Each place call returns the new widget id, which keys that widget's own preference file.
        int shortcut = place(AppWidgetShortcut4x1.class, R.layout.widget_shortcut_type_4x1_01);
        PreferenceUtils.getAppWidgetSharedPreference(host.app, shortcut).edit().putInt("app_widget_shortcut_type", 2).commit();
        place(AppWidgetTodayEx.class, R.layout.widget_today_layout_empty);
        int month = place(AppWidgetByMonth4x4.class, R.layout.app_widget_month_layout);
        // The month widget's stored theme is expected verbatim, as ThemeInfo.THEME_BLUE, in the
        // third field of its entry.
        PreferenceUtils.getAppWidgetSharedPreference(host.app, month).edit().putInt("app_widget_theme", ThemeInfo.THEME_BLUE).commit();
        place(AppWidgetTaskBoard.class, R.layout.app_widget_task_board);
    }

    @After
    public void tearDown() {
        TiaraManager.getInstance().uninitializeTiara(host.app);
        collector.stop();
    }

    @Test
    public void onTheFirstOfTheMonthTheSettingsAndEachPlacedWidgetAreReported() throws Exception {
        dateChangesTo(1);
        // Nine hits are expected: five settings entries and one for each of the four placed
        // widgets.
        List<String> events = events(9);
        assertTrue(events.toString(), events.contains("날씨 동의(스냅샷)|X|"));
        assertTrue(events.toString(), events.contains("위치 동의(스냅샷)|O|"));
        assertTrue(events.toString(), events.contains("알림 차단(스냅샷)|X|"));
        assertTrue(events.toString(), events.contains("팝업알림 사용(스냅샷)|O|"));
        assertTrue(events.toString(), events.contains("목표 설정(스냅샷)|X|"));
        assertTrue(events.toString(), events.contains("위젯 설치(스냅샷)|바로가기 위젯 4x1|White"));
        assertTrue(events.toString(), events.contains("위젯 설치(스냅샷)|오늘날짜 위젯|Rect white"));
        assertTrue(events.toString(), events.contains("위젯 설치(스냅샷)|AppWidgetByMonth4x4|" + ThemeInfo.THEME_BLUE));
        assertTrue(events.toString(), events.contains("위젯 설치(스냅샷)|할일위젯 보드형|"));
    }

    @Test
    public void onAnyOtherDayNothingIsReported() throws Exception {
        // Day 2 is not the first, so events(0) waits one second per poll and must end with no hit
        // at all.
        dateChangesTo(2);
        assertEquals(new ArrayList<String>(), events(0));
    }

    /** Places a widget and lists its provider among the installed ones, as the launcher's manager does. */
    private int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(host.app, provider);
        host.widgets.addInstalledProvider(info);
        return host.place(provider, layout);
    }

    /**
     * The system announces a new date, the given day of the month. The receiver reads the JVM's own
     * clock (Calendar.getInstance), which the host's SystemClock does not reach, so the default zone
     * moves instead: the nearest such day at noon is at most about 16 days away, within a zone offset.
     */
    private void dateChangesTo(int day) {
        long now = System.currentTimeMillis();
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        target.setTimeInMillis(now);
        target.set(Calendar.DAY_OF_MONTH, day);
        target.set(Calendar.HOUR_OF_DAY, 12);
        // Worked case: now is the 20th at 08:00 UTC in a 30-day month and day is 1. The 1st at
        // 12:00 of this month lies 18 days 20 hours back, past the 12-day bound, so a month is
        // added and the target becomes 11 days 4 hours ahead.
        if (target.getTimeInMillis() - now < -12 * 24 * 3600000L) {
            target.add(Calendar.MONTH, 1);
        }
        TimeZone zone = TimeZone.getDefault();
        // The difference becomes the raw offset of a new default zone, so Calendar.getInstance in
        // the receiver reads the target's UTC wall time, noon on that day. The bound above keeps
        // the difference within about 16 days, which fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now), "Day " + day));
        try {
            Intent dateChanged = new Intent(Intent.ACTION_DATE_CHANGED);
            // The broadcast goes explicitly to SnapshotReceiver, and only if the package manager
            // lists that receiver for ACTION_DATE_CHANGED. Without that registration nothing is
            // sent and the reporting test fails.
            for (ResolveInfo receiver : host.app.getPackageManager().queryBroadcastReceivers(dateChanged, 0)) {
                if (receiver.activityInfo.name.equals(SnapshotReceiver.class.getName())) {
                    host.app.sendBroadcast(dateChanged.setClass(host.app, SnapshotReceiver.class));
                }
            }
            // The receiver runs while the main looper idles, and this must happen before the
            // finally block restores the real default zone.
            ShadowLooper.idleMainLooper();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The event hits (te1|te2|te3) the collector gets: the expected number, then none for a second more. */
    private List<String> events(int expected) throws Exception {
        List<String> events = new ArrayList<String>();
        // Each poll waits up to five seconds while fewer than the expected hits have arrived, and
        // one second after that. The loop ends at the first poll that returns null, so extra hits
        // still end up in the list.
        for (HostServer.Request hit; (hit = collector.next(events.size() < expected ? 5000 : 1000)) != null; ) {
            Map<String, String> params = hit.params();
            // Hits without a te1 parameter are skipped. A missing te2 or te3 becomes an empty
            // field, which gives expected entries such as those ending in |X|.
            if (params.containsKey("te1")) {
                events.add(params.get("te1") + "|" + params.getOrDefault("te2", "") + "|" + params.getOrDefault("te3", ""));
            }
        }
        return events;
    }
}
