/*
 * Robolectric tests of how the calendar fetches, caches and shows the weather. They run against
 * two local HostServers: one on port 80 for the region weather host, and one over HTTPS on 443 for
 * the geocoder, OpenWeatherMap and app-info paths. Both answer from the Place records and log each
 * service asked in asked. setUp clears the weather cache and rebuilds the guide and update
 * singletons. A test then sets the device zone and GPS fix, waits with waitFor while the main
 * looper runs, and checks hosts() and the shown views against the Place data. tearDown stops both
 * servers and restores the default zone.
 */
package net.daum.android.solcalendar.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.StartCalendar;
import net.daum.android.solcalendar.actionbar.ActionBarMenuView;
import net.daum.android.solcalendar.settings.SettingPreferenceActivity;
import net.daum.android.solcalendar.update.UpdateManager;
import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.UpdateHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.HostServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /** A place the stand-in hosts know: its names, position and time zone, and its weather from today on. */
    record Place(String district, String city, String country, String countryName, double lat, double lon,
            String zone, double nowTemp, String nowSky, double[] temps, String[] skies) {
    }

    /**
     * Seoul has a district, so its geocoder answer carries a sublocality that the menu shows, and
     * its KR country puts it on the region weather host; temps[i] and skies[i] are the day i days
     * after today in the place's zone, index 0 being today.
     */
    static final Place SEOUL = new Place("Jongno-gu", "Seoul", "KR", "South Korea", 37.5729, 126.9794, "Asia/Seoul",
            3.4, "Light rain", new double[] {5, 7, -2, -4, 1, 2, 6}, new String[] {"Cloudy", "Rain", "Snow", "Clear",
                    "Clear", "Thunderstorm", "Light rain"});
    /**
     * Reykjavik has no district, so its geocoder answer starts at the locality; being outside
     * Korea, its forecast comes from OpenWeatherMap unless globalApi turns weather off abroad.
     */
    static final Place REYKJAVIK = new Place(null, "Reykjavik", "IS", "Iceland", 64.1466, -21.9426, "Atlantic/Reykjavik",
            -1.5, "Snow", new double[] {-1, 0, 2, 4, 3, -3, -6}, new String[] {"Snow", "Cloudy", "Rain", "Rain",
                    "Clear", "Snow", "Cloudy"});
    /**
     * find checks these in this order and returns the first one near enough.
     */
    static final Place[] PLACES = {SEOUL, REYKJAVIK};

    // How each provider codes the sky the app shows as these labels.
    static final Map<String, String> REGION_CODES = Map.of("Clear", "01", "Cloudy", "05", "Rain", "08",
            "Light rain", "15", "Snow", "19", "Thunderstorm", "39");
    /**
     * Every sky label used by the two places has an entry in both maps, so regionXml and
     * openMapSky find a code for each label.
     */
    static final Map<String, Integer> OPEN_MAP_IDS = Map.of("Clear", 800, "Cloudy", 804, "Rain", 501,
            "Light rain", 500, "Snow", 601, "Thunderstorm", 211);

    /**
     * Each string is a host without its port followed by a path, the form the servers add to
     * asked, so hosts() can be compared with lists of these; REGION is logged as this constant
     * whatever path the region host is asked for.
     */
    static final String GEOCODER = "maps.googleapis.com/maps/api/geocode/json", REGION = "weather.example/search_direct/weatherApi",
            OPEN_MAP_DAILY = "api.openweathermap.org/data/2.5/forecast/daily", OPEN_MAP_NOW = "api.openweathermap.org/data/2.5/weather",
            APP_INFO = "api.example/solcalendar/v1/info.json";

    /**
     * Started in setUp and stopped in tearDown, so ports 80 and 443 are free again for the next
     * test.
     */
    HostServer regionServer, tlsServer;
    /**
     * Set by a test and read by the region server's handler, hence volatile.
     */
    volatile boolean regionServerDown;
    // The app-info host's switch for weather outside Korea.
    volatile String globalApi = "on";
    /**
     * Handlers append while the test thread reads and clears it; hosts() holds the list's lock
     * while streaming it.
     */
    final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /**
     * Captured when the test instance is built, before a test changes the default zone, so
     * tearDown can put it back.
     */
    TimeZone defaultZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Requests for any other host get 404 and are not logged; a region request is logged, then
        // fails with 500 while regionServerDown is set, or else gets the XML of the place whose
        // fpos matches.
        regionServer = HostServer.start(80, request -> {
            if (!request.host.startsWith("weather.example")) {
                return new HostServer.Reply(404, "");
            }
            asked.add(REGION);
            return regionServerDown ? new HostServer.Reply(500, "down")
                    : new HostServer.Reply(200, regionXml(find(request.params().get("fpos"))));
        });
        // Every HTTPS request is logged first, so unknown paths show in hosts() too. The geocoder
        // sends latlng and OpenWeatherMap sends lat and lon, joined here into the same form:
        // lat=37.57 and lon=126.98 become "37.57,126.98" and find picks SEOUL.
        tlsServer = HostServer.startHttps(443, request -> {
            Map<String, String> params = request.params();
            asked.add(request.host.replaceAll(":.*", "") + request.path);
            if (request.path.equals("/solcalendar/v1/info.json")) {
                return new HostServer.Reply(200, appInfo());
            }
            Place place = find(params.containsKey("latlng") ? params.get("latlng") : params.get("lat") + "," + params.get("lon"));
            switch (request.path) {
                case "/maps/api/geocode/json": return new HostServer.Reply(200, geocode(place));
                // The app's cnt asks for a number of days; openMapDaily lists at most seven
                // whatever it is.
                case "/data/2.5/forecast/daily": return new HostServer.Reply(200, openMapDaily(place, Integer.parseInt(params.get("cnt"))));
                case "/data/2.5/weather": return new HostServer.Reply(200, openMapNow(place));
                default: return new HostServer.Reply(404, "");
            }
        });
        // With the platform geocoder reported absent, the app resolves the fix through the
        // geocoder host, which is why GEOCODER leads the hosts() lists below.
        ShadowGeocoder.setIsPresent(false);
        // Aligns the shadow SystemClock with the wall clock, so times the app reads from it agree
        // with the System.currentTimeMillis values the tests count days from.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The cache is a process-wide singleton; without clearing, an earlier test's forecast
        // could be shown with no request made.
        WeatherCache.getInstance().clear();
        // The user has been through the first-run guide and agreed there to share the location.
        Context app = RuntimeEnvironment.getApplication();
        // Singletons of an earlier test would write to that test's preferences.
        StartCalendar.forget(UpdateHelper.class);
        StartCalendar.forget(GuideHelper.class);
        // getInstance after forget builds the helpers anew on this test's application, so the
        // marks below land in its preferences.
        UpdateHelper.getInstance(app).setNewEntance();
        GuideHelper.getInstance(app).confirmGuide(GuideHelper.GuideType.WALK_THROUGH);
        PreferenceUtils.setAgreeCollectLocation(app, true);
        // With no app info in memory, the request in startCalendarAt has to fetch it from the
        // HTTPS host.
        UpdateManager.getInstance().setAppInfoModel(null);
    }

    @After
    public void tearDown() {
        regionServer.stop();
        tlsServer.stop();
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void theCalendarShowsTheWeekOfWeatherOfTheDevicesPlaceAndRefusesARefreshWithinAMinute() throws Exception {
        CalendarActivity activity = startCalendarAt(SEOUL);
        // loadedMenu returns once the weather is visible. The Fahrenheit check below expects 3.4 ×
        // 1.8 + 32 = 38.12, cut to "38".
        ActionBarMenuView menu = loadedMenu(activity);

        // In Korea the forecast comes from the region weather host.
        assertEquals(List.of(GEOCODER, REGION), hosts());
        // The phone's US locale shows Fahrenheit.
        assertEquals(String.valueOf((int) (SEOUL.nowTemp * 1.8 + 32)), text(menu, R.id.gnb_menu_weather_temp));
        assertEquals(SEOUL.district, text(menu, R.id.gnb_menu_weather_city));
        // Only the tail of the date text is checked, the sky after ". "; the whole text is the
        // failure message.
        assertTrue(text(menu, R.id.gnb_menu_weather_date), text(menu, R.id.gnb_menu_weather_date).endsWith(". " + SEOUL.nowSky));
        // Today is checked through the menu; days 1 to 6 are read from the cache at now plus whole
        // days, so day 6 must be "Light rain" at 6 degrees.
        for (int day = 1; day < 7; day++) {
            WeatherModel model = WeatherCache.getInstance().get(System.currentTimeMillis() + day * 86400000L);
            assertEquals(SEOUL.skies[day], WeatherHelper.getInstance().getLabel(RuntimeEnvironment.getApplication(), model.type));
            assertEquals(SEOUL.temps[day], model.temp, 0);
        }
        // The month cells of today and the next six days carry an icon, the others none.
        Map<Long, Object> icons = new TreeMap<>();
        collectCellIcons(activity.findViewById(R.id.calendar), icons);
        // Seoul's midnight today in epoch milliseconds. A cell one day earlier gives day -1, which
        // is also below 7, so the key >= today test is what keeps past cells expected without an
        // icon.
        long today = LocalDate.now(ZoneId.of(SEOUL.zone)).atStartOfDay(ZoneId.of(SEOUL.zone)).toInstant().toEpochMilli();
        for (Map.Entry<Long, Object> cell : icons.entrySet()) {
            long day = (cell.getKey() - today) / 86400000L;
            assertEquals("day " + day, cell.getKey() >= today && day < 7, cell.getValue() != null);
        }

        // A tap on the weather within a minute of the load is refused.
        asked.clear();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the menu ignores taps while it slides
        menu.findViewById(R.id.gnb_menu_weather_wrap).performClick();
        assertEquals("Try again in a moment.", ShadowToast.getTextOfLatestToast());
        // Runs whatever the tap posted, so a refused refresh that still queued a request would
        // show up in asked.
        ShadowLooper.idleMainLooper();
        assertTrue(asked.isEmpty());
    }

    /**
     * Reykjavik through WeatherLoader with no activity: abroad, the daily forecast and the current
     * reading both come from OpenWeatherMap.
     */
    @Test
    public void theWidgetsGetTheSameForecastThroughTheWeatherLoader() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(REYKJAVIK.zone));
        feedLocation(REYKJAVIK);
        List<WeatherCache> loaded = new ArrayList<>();
        // Widget services ask from their worker thread.
        Thread worker = new Thread(() -> WeatherLoader.create(RuntimeEnvironment.getApplication(), loaded::add, false));
        // join only waits for create to return; the cache reaches loaded::add later, hence
        // waitFor.
        worker.start();
        worker.join();
        waitFor(() -> !loaded.isEmpty());

        WeatherCache cache = loaded.get(0);
        assertEquals(REYKJAVIK.city, cache.getCity());
        // Today's values come from the current-weather answer (-1.5, "Snow"), while day 6 comes
        // from the daily list ("Cloudy").
        WeatherModel today = cache.get(System.currentTimeMillis());
        assertEquals(REYKJAVIK.nowTemp, today.temp, 0);
        assertEquals(REYKJAVIK.nowSky, WeatherHelper.getInstance().getLabel(RuntimeEnvironment.getApplication(), today.type));
        assertEquals(REYKJAVIK.skies[6], WeatherHelper.getInstance().getLabel(RuntimeEnvironment.getApplication(),
                cache.get(System.currentTimeMillis() + 6 * 86400000L).type));
        // No region request is made abroad, and the geocoder comes before both OpenWeatherMap
        // calls.
        assertEquals(List.of(GEOCODER, OPEN_MAP_DAILY, OPEN_MAP_NOW), hosts());
    }

    @Test
    public void whenTheRegionHostFailsTheAppInfoIsFetchedAgainAndOpenWeatherMapGivesTheForecast() throws Exception {
        // From here the region host answers 500, though it still logs REGION.
        regionServerDown = true;
        // The user picks Celsius in settings.
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        settings.findPreference(PreferenceUtils.Key.DISPLAY_WEATHER_UNIT).getView(null, settings.getListView())
                .findViewById(R.id.toggle_1).performClick();
        ActionBarMenuView menu = loadedMenu(startCalendarAt(SEOUL));
        // asked was cleared after startCalendarAt's own app-info fetch, so APP_INFO here is a
        // second fetch that follows the failed region request and comes before OpenWeatherMap.
        assertEquals(List.of(GEOCODER, REGION, APP_INFO, OPEN_MAP_DAILY, OPEN_MAP_NOW), hosts());
        // In Celsius the value is cut to an int: 3.4 shows as "3".
        assertEquals(String.valueOf((int) SEOUL.nowTemp), text(menu, R.id.gnb_menu_weather_temp));
        assertEquals(SEOUL.district, text(menu, R.id.gnb_menu_weather_city));
        assertTrue(text(menu, R.id.gnb_menu_weather_date).endsWith(". " + SEOUL.nowSky));
    }

    @Test
    public void whenTheAppInfoTurnsGlobalWeatherOffNothingIsFetchedAbroadAndTheMenuSaysSo() throws Exception {
        // The app info fetched in startCalendarAt now carries global off.
        globalApi = "off";
        ActionBarMenuView menu = loadedMenu(startCalendarAt(REYKJAVIK));
        assertEquals(List.of(GEOCODER), hosts());
        assertEquals("Weather is turned off.", text(menu, R.id.gnb_menu_weather_message_loading_failed));
        // The message text is set, yet its wrap stays hidden, while loadedMenu has already seen
        // the weather wrap visible.
        assertEquals(View.GONE, menu.findViewById(R.id.gnb_menu_weather_message_wrap).getVisibility());
    }

    @Test
    public void weatherTurnedOffInSettingsIsNeitherFetchedNorShown() throws Exception {
        PreferenceUtils.putSharedPreference(RuntimeEnvironment.getApplication(), PreferenceUtils.SHARED_PREFS_NAME,
                PreferenceUtils.Key.DISPLAY_WEATHER_ENABLED, false);
        CalendarActivity activity = startCalendarAt(SEOUL);
        ActionBarMenuView menu = (ActionBarMenuView) activity.getActionBarController().getActionBarMenuView();
        // No view change marks the end of loading here, so a fixed wait and a looper run give any
        // background fetch time to start before the checks.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, menu.findViewById(R.id.gnb_menu_weather_wrap).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.gnb_menu_weather_loading_wrap).getVisibility());
        // asked was cleared after the app-info fetch, so empty means no geocoder or weather
        // request was made.
        assertTrue(asked.isEmpty());
    }

    @Test
    public void theCacheKeepsTodayAndTheNextSixDaysForHalfAnHour() {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        ForecastModel forecast = new ForecastModel();
        // Nine days from yesterday to day 7; each type is day + 1, so the day can be read back
        // from it, except day 3, whose type is -1.
        for (int day = -1; day <= 7; day++) {
            WeatherModel model = new WeatherModel();
            model.time = now + day * 86400000L;
            model.type = day == 3 ? -1 : day + 1;
            forecast.add(model);
        }
        WeatherCache cache = WeatherCache.getInstance();
        cache.put(app, forecast);
        // Only today through day 6 are kept: yesterday and day 7 come back null, and so does day
        // 3, whose type -1 counts as unknown.
        assertNull(cache.get(now - 86400000L));
        assertEquals(1, cache.get(now).type);
        assertNull("unknown weather", cache.get(now + 3 * 86400000L));
        assertEquals(7, cache.get(now + 6 * 86400000L).type);
        assertNull(cache.get(now + 7 * 86400000L));

        // The looper clock moves 29 minutes, still within half an hour; 2 more make 31, past it,
        // after which even today returns null.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        assertEquals(1, cache.get(now).type);
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(cache.isExpired());
        assertNull(cache.get(now));
    }

    // ---- the stand-in hosts: answers computed from the places above ----

    static Place find(String latLng) {
        // Splits "lat,lng" and returns the first place within 0.1 degree on both axes, or null
        // when none is that near.
        String[] parts = latLng.split(",");
        for (Place p : PLACES) {
            if (Math.abs(p.lat - Double.parseDouble(parts[0])) < 0.1 && Math.abs(p.lon - Double.parseDouble(parts[1])) < 0.1) {
                return p;
            }
        }
        return null;
    }

    /**
     * An unknown place gets ZERO_RESULTS with an empty list. Components run from sublocality (only
     * with a district) to locality to country, whose short name is the code, e.g. KR with long
     * name South Korea.
     */
    static String geocode(Place p) {
        if (p == null) {
            return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
        }
        String components = (p.district == null ? "" : component(p.district, p.district, "sublocality") + ",")
                + component(p.city, p.city, "locality") + "," + component(p.countryName, p.country, "country");
        return "{\"status\":\"OK\",\"results\":[{\"address_components\":[" + components + "]}]}";
    }

    /**
     * Korea's switch is always on; the global one is read from globalApi on each request, so a
     * test can change it before the app asks.
     */
    String appInfo() {
        return "{\"retcode\":\"200\",\"retmsg\":\"OK\",\"data\":{\"versionInfo\":{\"availableMarkets\":\"am\","
                + "\"criticalUpdate\":\"false\",\"latestVersionCode\":\"1\",\"latestVersionString\":\"1.0.0\","
                + "\"updateUrl\":\"market://details\",\"updateWebUrl\":\"http://www.example/\"},"
                + "\"weatherApi\":{\"korea\":\"on\",\"global\":\"" + globalApi + "\"}}}";
    }

    /**
     * One address component, tagged with its type and political.
     */
    static String component(String longName, String shortName, String type) {
        return "{\"long_name\":\"" + longName + "\",\"short_name\":\"" + shortName + "\",\"types\":[\"" + type + "\",\"political\"]}";
    }

    /**
     * Dates follow the place's own zone: the now item holds the district and today's reading, and
     * the land list has one item per index i, dated today plus i, with that day's temperature, sky
     * code and label.
     */
    static String regionXml(Place p) {
        LocalDate today = LocalDate.now(ZoneId.of(p.zone));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><address><item><region3>")
                .append(p.district).append("</region3></item></address><now><item><ddate>").append(today)
                .append("</ddate><temp>").append(p.nowTemp).append("</temp><icon40>").append(REGION_CODES.get(p.nowSky))
                .append("</icon40><wtext5s>").append(p.nowSky).append("</wtext5s></item></now><land>");
        for (int i = 0; i < p.temps.length; i++) {
            xml.append("<item><ddate>").append(today.plusDays(i)).append("</ddate><pmtemp>").append(p.temps[i])
                    .append("</pmtemp><pmicon40>").append(REGION_CODES.get(p.skies[i])).append("</pmicon40><pmwtext>")
                    .append(p.skies[i]).append("</pmwtext></item>");
        }
        return xml.append("</land></result>").toString();
    }

    /**
     * Lists min(count, 7) days; each dt is local noon of its day in epoch seconds, and min and max
     * sit 3 degrees either side of the day value.
     */
    static String openMapDaily(Place p, int count) {
        LocalDate today = LocalDate.now(ZoneId.of(p.zone));
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < Math.min(count, p.temps.length); i++) {
            long noon = today.plusDays(i).atTime(12, 0).atZone(ZoneId.of(p.zone)).toEpochSecond();
            list.append(i == 0 ? "" : ",").append("{\"dt\":").append(noon).append(",\"temp\":{\"day\":").append(p.temps[i])
                    .append(",\"min\":").append(p.temps[i] - 3).append(",\"max\":").append(p.temps[i] + 3)
                    .append("},\"humidity\":80,\"speed\":4,\"deg\":270,\"weather\":[").append(openMapSky(p.skies[i])).append("]}");
        }
        return "{\"cod\":\"200\",\"message\":0.01,\"city\":{\"name\":\"" + p.city + "\",\"country\":\"" + p.country
                + "\",\"coord\":{\"lat\":" + p.lat + ",\"lon\":" + p.lon + "}},\"cnt\":" + count + ",\"list\":[" + list + "]}";
    }

    /**
     * Stamped with the present time in seconds, with min and max 2 degrees either side of nowTemp.
     */
    static String openMapNow(Place p) {
        return "{\"cod\":200,\"name\":\"" + p.city + "\",\"sys\":{\"country\":\"" + p.country + "\"},\"coord\":{\"lat\":" + p.lat
                + ",\"lon\":" + p.lon + "},\"dt\":" + System.currentTimeMillis() / 1000 + ",\"main\":{\"temp\":" + p.nowTemp
                + ",\"temp_min\":" + (p.nowTemp - 2) + ",\"temp_max\":" + (p.nowTemp + 2) + ",\"humidity\":75},"
                + "\"wind\":{\"speed\":5,\"deg\":90},\"weather\":[" + openMapSky(p.nowSky) + "]}";
    }

    /**
     * One weather entry: the provider id for the label, the label as main and its lower-case form
     * as description.
     */
    static String openMapSky(String sky) {
        return "{\"id\":" + OPEN_MAP_IDS.get(sky) + ",\"main\":\"" + sky + "\",\"description\":\"" + sky.toLowerCase() + "\"}";
    }

    // ---- the device ----

    /** The phone sits at the place, in its time zone, with GPS on. */
    static void feedLocation(Place p) {
        // Enables GPS and posts a fix at the place stamped with the current time, so the app finds
        // a recent position.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(p.lat);
        fix.setLongitude(p.lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** The calendar starts at the place, with the app info of an earlier start at hand. */
    CalendarActivity startCalendarAt(Place p) throws Exception {
        // Fetches app info first and waits until it is saved, then clears asked so only the
        // calendar's own requests count; the zone and fix are set before launch so the first load
        // sees them.
        Context app = RuntimeEnvironment.getApplication();
        UpdateManager.getInstance().request(app);
        waitFor(() -> PreferenceUtils.getLastRequestedAppInfoTime(app) > 0);
        asked.clear();
        TimeZone.setDefault(TimeZone.getTimeZone(p.zone));
        feedLocation(p);
        return (CalendarActivity) StartCalendar.launch().get();
    }

    /**
     * Returns once the weather part of the menu is visible; waitFor fails the test after 20
     * seconds otherwise.
     */
    static ActionBarMenuView loadedMenu(CalendarActivity activity) throws InterruptedException {
        ActionBarMenuView menu = (ActionBarMenuView) activity.getActionBarController().getActionBarMenuView();
        waitFor(() -> menu.findViewById(R.id.gnb_menu_weather_wrap).getVisibility() == View.VISIBLE);
        return menu;
    }

    /**
     * Polls done every 20 ms for up to 20 seconds, running the main looper each round so callbacks
     * that background work posted to it get to run.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The services asked, in order (a client retry of one call counts once). */
    List<String> hosts() {
        // Streaming a synchronized list needs its lock; distinct keeps each entry's first
        // position, so [GEOCODER, REGION, REGION] becomes [GEOCODER, REGION].
        synchronized (asked) {
            return asked.stream().distinct().toList();
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The month cells shown: each one's day and its weather icon, or null. */
    static void collectCellIcons(View view, Map<Long, Object> icons) throws Exception {
        // Depth first; a view counts as a cell only when its class is named EventCellView and its
        // tag is a Long, and its private icon field is read by reflection, null when there is
        // none. A cell's children are not searched.
        if (view.getTag() instanceof Long && view.getClass().getSimpleName().equals("EventCellView")) {
            Field icon = view.getClass().getDeclaredField("mWeatherIconBitmap");
            icon.setAccessible(true);
            icons.put((Long) view.getTag(), icon.get(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCellIcons(((ViewGroup) view).getChildAt(i), icons);
            }
        }
    }
}
