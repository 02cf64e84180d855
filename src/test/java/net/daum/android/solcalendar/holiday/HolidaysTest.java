/*
 * Checks that the calendar's first run downloads the holiday calendar for the device's network
 * country and that the month view shows it. The holidays come from an HTTPS server answered
 * in-process by reply. Each test fills holidays or sets serverDown before firstRun, because reply
 * reads both while the app makes its requests. firstRun starts the calendar, runs the
 * initialisation service, waits for the default calendar and marks the walk-through as seen. It
 * then builds a fresh CalendarActivity for the assertions to query. setUp and tearDown start and
 * stop the server around each test.
 */
package net.daum.android.solcalendar.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.android.providers.calendar.CalendarProvider;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.InitializeServiceHelper;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.TestCalendar;
import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.sync.CalendarSyncContentHelper;
import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.EventCalendarView;
import net.daum.android.solcalendar.view.MonthBars;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.HostServer;

@RunWith(RobolectricTestRunner.class)
public class HolidaysTest {

    /** The holiday API's data: country code and name, then per country [first day, last day, title, day off]. */
    static final String[][] COUNTRIES = {{"kr", "Korea"}, {"jp", "Japan"}};
    /**
     * Rows of [country code, DTSTART, DTEND, title, day-off flag]. reply serves only the rows
     * whose code matches the requested country.
     */
    final List<String[]> holidays = new ArrayList<String[]>();
    /**
     * Written on the test thread and read while requests are answered; volatile makes the write
     * visible to the thread serving them.
     */
    volatile boolean serverDown;
    HostServer api;

    /**
     * Formats the calendar day in UTC with US digits. A Calendar on the 10th gives a string ending
     * in 10, whatever its UTC hour.
     */
    static String yyyyMMdd(Calendar day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(day.getTime());
    }

    /**
     * Rethrows errors from building the JSON as unchecked, so answer declares no checked exception
     * when passed as this::answer.
     */
    HostServer.Reply answer(HostServer.Request request) {
        try {
            return reply(request);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    HostServer.Reply reply(HostServer.Request request) throws org.json.JSONException {
        // The checks run in this order: an outage answers 503 before any key check, a wrong appkey
        // or missing deviceuid answers 403, and a path matching neither route answers 404.
        if (serverDown) return new HostServer.Reply(503, "");
        Map<String, String> params = request.params();
        if (!"YOUR_APP_KEY".equals(params.get("appkey")) || params.get("deviceuid") == null) return new HostServer.Reply(403, "");
        JSONObject reply = new JSONObject().put("code", "200").put("message", "ok");
        // The list route returns both countries whatever the device's country is. Choosing which
        // one to keep is the app's job.
        if (request.path.equals("/solcalendar/v1/holidays.json")) {
            JSONArray countries = new JSONArray();
            for (String[] c : COUNTRIES) countries.put(new JSONObject().put("country_code", c[0]).put("name", c[1]));
            return new HostServer.Reply(200, reply.put("countries", countries).toString());
        }
        if (request.path.startsWith("/solcalendar/v1/holiday/")) {
            // The country is the last path segment without .json; for example,
            // /solcalendar/v1/holiday/kr.json gives kr.
            String country = request.path.substring("/solcalendar/v1/holiday/".length()).replace(".json", "");
            JSONArray calendar = new JSONArray();
            for (String[] h : holidays) {
                if (h[0].equals(country)) {
                    calendar.put(new JSONObject().put("DTSTART", h[1]).put("DTEND", h[2]).put("SUMMARY", h[3]).put("X-DAYOFF", h[4]));
                }
            }
            // The request must carry an updated number, and the reply echoes it plus one along
            // with the matching events. For example, updated=5 gets 6.
            return new HostServer.Reply(200, reply.put("updated", Long.parseLong(params.get("updated")) + 1).put("calendar", calendar).toString());
        }
        return new HostServer.Reply(404, "");
    }

    @Before
    public void setUp() throws Exception {
        // Listens for HTTPS on port 443, the default HTTPS port.
        api = HostServer.startHttps(443, this::answer);
        // Sets the network country to kr, which is why the first test expects only the kr calendar
        // to be kept.
        Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** First run: the calendar hands over to the guide and starts the initialisation; it runs, then the user ends the guide. */
    CalendarActivity firstRun() {
        // Sets the emulated clock to real UTC time, so the current month is the one the holidays
        // were built in.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.buildActivity(CalendarActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        // Runs the initialisation directly, with flags 0 and start id 1.
        Robolectric.buildService(InitializeServiceHelper.class).create().startCommand(0, 1);
        // Polls until the initialisation has stored a default calendar id.
        TestCalendar.waitUntil(() -> PreferenceUtils.getDefaultCalendarId(app) > 0);
        // Marks the walk-through as seen, so the next CalendarActivity shows the month instead of
        // handing over to the guide.
        GuideHelper.getInstance(app).confirmGuide(GuideHelper.GuideType.WALK_THROUGH);
        return Robolectric.buildActivity(CalendarActivity.class).setup().get();
    }

    @Test
    public void theFirstRunFetchesTheCountrysHolidaysAndTheMonthShowsThem() throws Exception {
        // The holiday starts on the 10th of the current UTC month; after is three days later, the
        // 13th.
        Calendar first = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        first.set(Calendar.DAY_OF_MONTH, 10);
        Calendar after = (Calendar) first.clone();
        after.add(Calendar.DAY_OF_MONTH, 3);
        holidays.add(new String[] {"kr", yyyyMMdd(first), yyyyMMdd(after), "Harvest Festival", "Y"});
        holidays.add(new String[] {"jp", yyyyMMdd(first), yyyyMMdd(after), "Elsewhere", "Y"});

        CalendarActivity activity = firstRun();

        // Only the device country's calendar is kept, visible, with its three-day holiday.
        List<HolidayCalendar> calendars = HolidayHelper.selectHolidayCalendars(activity, null, null, null);
        assertEquals(1, calendars.size());
        assertEquals("kr", calendars.get(0).getCode());
        List<HolidayEvent> stored = HolidayHelper.selectHolidayEvents(activity, null, null, null);
        assertEquals(1, stored.size());
        // A DTEND of the 13th is stored with an end day two after the start, so the span covers
        // the 10th to the 12th: three days.
        assertEquals(2, stored.get(0).endDay - stored.get(0).startDay);

        CalendarPager pager = (CalendarPager) activity.findViewById(R.id.calendar);
        EventCalendarView page = (EventCalendarView) pager.getCurrentObject();
        // The month bars fill in after the page is shown, so the title is polled until it appears.
        TestCalendar.waitUntil(() -> MonthBars.titles(page).contains("Harvest Festival"));
    }

    @Test
    public void aFailedFetchLeavesTheCalendarWorking() throws Exception {
        // Every request now gets 503 for the whole run.
        serverDown = true;
        CalendarActivity activity = firstRun();

        assertTrue(HolidayHelper.selectHolidayCalendars(activity, null, null, null).isEmpty());
        // The local account still has its calendars after the failed fetch.
        assertTrue(new CalendarSyncContentHelper(activity, AccountInfo.getLocalAccount()).getCountByAccount(AccountInfo.getLocalAccount()) > 0);
        assertNotNull(((CalendarPager) activity.findViewById(R.id.calendar)).getCurrentObject());
    }
}
