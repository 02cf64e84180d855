/*
 * Drives BriefingActivity against a real calendar provider and a local HTTPS weather host that
 * answers with WeatherProviderTest.openWeatherMap. setUp places a GPS fix at LAT, LON, agrees to
 * location collection, and runs WeatherLoader once so the forecast is loaded before the screen
 * opens. The test then checks the empty screen's weather line, stores an event and tasks, reads
 * the list through rows(), refreshes it with a synthetic drag from pull(), and taps the event.
 */
package net.daum.android.solcalendar.briefing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.TestCalendar;
import net.daum.android.solcalendar.briefing.pulltorefresh.PullToRefreshListView;
import net.daum.android.solcalendar.task.TasksContract.Tasks;
import net.daum.android.solcalendar.task.TasksDatabaseHelper;
import net.daum.android.solcalendar.update.UpdateManager;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherLoader;
import net.daum.android.solcalendar.weather.WeatherProviderTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;

import standin.HostServer;

@RunWith(RobolectricTestRunner.class)
public class BriefingTest {
    /**
     * The fix is placed at this point and the expected temperature is computed for the same point,
     * so both uses must stay equal.
     */
    static final double LAT = 48.14, LON = 11.58;
    private final Application app = RuntimeEnvironment.getApplication();
    private HostServer weatherHost;

    @Before
    public void setUp() throws Exception {
        // Robolectric's emulated clock is set to the real UTC time, so times read through it fall
        // on the same day as the LocalDate.now values used in the test.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        weatherHost = HostServer.startHttps(443, WeatherProviderTest::openWeatherMap);
        // The phone is at the point and has agreed to share it; the widgets' loader fetches the forecast.
        ShadowGeocoder.setIsPresent(false);
        UpdateManager.getInstance().setAppInfoModel(null);
        // The cache is emptied so the weather shown comes from this setUp's fetch, not from an
        // earlier test.
        WeatherCache.getInstance().clear();
        PreferenceUtils.setAgreeCollectLocation(app, true);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        List<Object> loaded = new ArrayList<>();
        // WeatherLoader.create runs on its own thread and reports through loaded::add. join only
        // waits for that thread, and waitUntil then holds until the callback has delivered a
        // result.
        Thread worker = new Thread(() -> WeatherLoader.create(app, loaded::add, false));
        worker.start();
        worker.join();
        TestCalendar.waitUntil(() -> !loaded.isEmpty());
    }

    @After
    public void tearDown() {
        weatherHost.stop();
    }

    /**
     * Builds each row anew from the adapter, with no recycled view, and joins its time and title
     * texts. The result therefore does not depend on which rows the ListView has laid out.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.briefing_item_time)).getText() + " "
                    + ((TextView) row.findViewById(R.id.briefing_item_title)).getText());
        }
        return rows;
    }

    /**
     * Synthesizes a vertical drag at x 100 with one shared down time: down at from, then a move
     * every 60 px starting 20 below it while not past to, then up at to. For pull(list, 10, 400)
     * the moves land at 30, 90, 150, 210, 270, 330 and 390.
     */
    static void pull(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (float y = from + 20; y <= to; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, to, 0));
    }

    @Test
    public void todaysEventsTasksAndWeatherAPullReloadsAndATapOpensTheItem() {
        BriefingActivity briefing = Robolectric.buildActivity(BriefingActivity.class,
                BriefingActivity.createIntent(app, null, false)).setup().get();
        ShadowLooper.idleMainLooper();
        // Nothing stored yet: the empty view shows today's weather from the stand-in host.
        View empty = briefing.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertNotNull(briefing.findViewById(R.id.weather_bg).getBackground());
        // The expected line is the condition text, then the temperature the host serves for LAT,
        // LON formatted in the stored unit, then a degree sign.
        assertEquals("Clear " + DisplayUtils.formatTemperature(AppWidgetPrefs.getTemperatureUnit(app),
                (float) WeatherProviderTest.temp(LAT, LON, 0)) + "\u00B0", ((TextView) briefing.findViewById(R.id.briefing_weather)).getText());
        assertEquals(View.GONE, briefing.findViewById(R.id.briefing_write).getVisibility());

        // An event and a task stored for today show up as they are saved.
        ZoneId zone = ZoneId.systemDefault();
        // Today at 12:00 in the default zone; the tap at the end must report this value as
        // beginTime.
        long noon = LocalDate.now(zone).atTime(12, 0).atZone(zone).toInstant().toEpochMilli();
        long eventId = TestCalendar.saveEvent(app, TestCalendar.localCalendar(app, "Mine", 0xff3366cc), "Lunch", "",
                noon, noon + 3600000L, false);
        // This is 09:00 UTC on today's local date. For epoch day 20000 it is 1,728,000,000,000 +
        // 32,400,000 = 1,728,032,400,000 ms. The second task is due one day later and must not be
        // listed.
        long dueToday = LocalDate.now(zone).toEpochDay() * 86400000L + 9 * 3600000L;
        ContentValues task = new ContentValues();
        task.put(Tasks.TITLE, "Water the plants");
        task.put(Tasks.DUE, dueToday);
        app.getContentResolver().insert(Tasks.CONTENT_URI, task);
        task.put(Tasks.TITLE, "Pack for the trip");
        task.put(Tasks.DUE, dueToday + 86400000L);
        app.getContentResolver().insert(Tasks.CONTENT_URI, task);
        PullToRefreshListView list = briefing.findViewById(R.id.briefing_list);
        ListView rows = list.getRefreshableView();
        TestCalendar.waitUntil(() -> rows.getAdapter().getCount() == 2, () -> rows(rows));
        // The event's time text depends on locale and format, so it is read from the first row and
        // only checked for being non-empty.
        String lunchTime = rows(rows).get(0).replace(" Lunch", "");
        assertEquals(List.of(lunchTime + " Lunch", "Task Water the plants"), rows(rows));
        assertFalse(lunchTime.isEmpty());
        assertEquals(View.VISIBLE, briefing.findViewById(R.id.briefing_write).getVisibility());

        // A task written where no observer sees it shows after a pull, which ends when the loads are back.
        task.put(Tasks.TITLE, "Call the bank");
        task.put(Tasks.DUE, dueToday);
        new TasksDatabaseHelper(app).getWritableDatabase().insert("tasks", null, task);
        pull(list, 10, 400);
        // The list's first child is the pull header. Right after the drag its height is above zero
        // and its first TextView reads Refreshing; both reset once the reloads complete.
        View header = list.getChildAt(0);
        TextView label = TestCalendar.findAll(header, TextView.class).get(0);
        assertEquals("Refreshing", label.getText().toString());
        assertTrue(header.getLayoutParams().height > 0);
        TestCalendar.waitUntil(() -> header.getLayoutParams().height == 0);
        assertEquals("Pull to refresh", label.getText().toString());
        assertEquals(List.of(lunchTime + " Lunch", "Task Water the plants", "Task Call the bank"), rows(rows));

        // A tap on the event opens it on the component screen.
        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(briefing).getNextStartedActivity();
        assertEquals(ComponentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(eventId, open.getLongExtra("component_id", -1));
        assertEquals(noon, open.getLongExtra("beginTime", -1));
    }
}
