/*
 * Runs the weather content providers against two local HostServer hosts: HTTPS on port 443
 * answering OpenWeatherMap and geocoder paths, and HTTP on port 80 answering the region weather
 * API in XML. Each value a host returns comes from the requested latitude and longitude through
 * temp and cityId, so tests recompute expected numbers instead of storing them. Every request path
 * is recorded in asked, letting tests assert which hosts were hit and in what order, including the
 * region cache expiring after an hour and the fall back to OpenWeatherMap. A last test reads rows
 * through SampleForecastActivity's list.
 */
package net.daum.android.solcalendar.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.weather.provider.CurrentWeatherUris;
import net.daum.android.solcalendar.weather.provider.DailyForecastUris;
import net.daum.android.solcalendar.weather.provider.Forecast3HourUris;
import net.daum.android.solcalendar.weather.provider.HistoryUris;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.HostServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

    /**
     * Set once when the class loads, so all replies and expectations in a run share the same first
     * timestamp.
     */
    public static final long BASE = System.currentTimeMillis() / 1000; // the stand-in's first entry, in Unix seconds

    HostServer openWeather, region;
    /**
     * Read by the region handler, which may run on a server thread, so a test's change must be
     * visible there.
     */
    volatile boolean regionDown;
    /**
     * Synchronized because both handlers append from server threads while tests read and clear it.
     */
    final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    /** Temperatures the stand-in computes from the point and the entry's index. */
    public static double temp(double lat, double lon, int i) {
        // Rounded to one decimal: lat 48.14, lon 11.58, i 3 gives 48.14 - 1.158 + 3 = 49.982,
        // times 10 is 499.82, rounded 500, so 50.0.
        return Math.round((lat - lon / 10 + i) * 10) / 10.0;
    }

    static int cityId(double lat, double lon) {
        // 48.14 × 1000 + 11.58 = 48151.58 rounds to 48152; 36.0, 127.0 gives 36127.
        return (int) Math.round(lat * 1000 + lon);
    }

    @Before
    public void setUp() throws Exception {
        openWeather = HostServer.startHttps(443, request -> {
            asked.add(request.path);
            return openWeatherMap(request);
        });
        region = HostServer.start(80, request -> {
            asked.add(request.path);
            if (regionDown) {
                return new HostServer.Reply(500, "down");
            }
            // fpos carries "lat,lon", for example "37.5,127.0".
            String[] pos = request.params().get("fpos").split(",");
            double lat = Double.parseDouble(pos[0]), lon = Double.parseDouble(pos[1]);
            StringBuilder xml = new StringBuilder("<result><address><item><region3>R" + lat + "</region3></item></address>"
                    + "<now><item><ddate>2023-11-15</ddate><temp>" + temp(lat, lon, 0) + "</temp><icon40>01</icon40></item></now><land>");
            // Three land days with temperature index 20 × i, so the third day for 37.5, 127.0 is
            // 37.5 - 12.7 + 40 = 64.8.
            for (int i = 0; i < 3; i++) {
                xml.append("<item><ddate>2023-11-1" + (5 + i) + "</ddate><pmtemp>" + temp(lat, lon, 20 * i)
                        + "</pmtemp><pmicon40>05</pmicon40></item>");
            }
            return new HostServer.Reply(200, xml.append("</land></result>").toString());
        });
    }

    /**
     * The stand-in of OpenWeatherMap (and of the geocoder, which names the point's country "XX"): every
     * value is computed from the point asked for. Other tests of the built weather code use it too.
     */
    public static HostServer.Reply openWeatherMap(HostServer.Request request) {
        Map<String, String> p = request.params();
        // History ignores the point and returns one entry at BASE whose temperature is the city id
        // modulo 1000, e.g. 48152 gives 152.
        if (request.path.equals("/data/2.5/history/city")) {
            int id = Integer.parseInt(p.get("id"));
            return new HostServer.Reply(200, "{\"list\":[" + item(BASE, "\"main\":{\"temp\":" + id % 1000 + "}") + "]}");
        }
        // The geocoder path passes latlng as one "lat,lng" value; the weather paths pass lat and
        // lon apart.
        String[] point = p.containsKey("latlng") ? p.get("latlng").split(",") : new String[] {p.get("lat"), p.get("lon")};
        double lat = Double.parseDouble(point[0]), lon = Double.parseDouble(point[1]);
        String coord = "\"coord\":{\"lat\":" + lat + ",\"lon\":" + lon + "}";
        switch (request.path) {
            case "/maps/api/geocode/json":
                return new HostServer.Reply(200, "{\"status\":\"OK\",\"results\":[{\"address_components\":["
                        + "{\"long_name\":\"P" + lat + "\",\"short_name\":\"P" + lat + "\",\"types\":[\"locality\",\"political\"]},"
                        + "{\"long_name\":\"Xland\",\"short_name\":\"XX\",\"types\":[\"country\",\"political\"]}]}]}");
            case "/data/2.5/weather":
                // substring(1) drops the entry's opening brace so its fields continue this object
                // instead of nesting.
                return new HostServer.Reply(200, "{\"cod\":200,\"id\":" + cityId(lat, lon) + ",\"name\":\"P" + lat
                        + "\",\"sys\":{\"country\":\"XX\"}," + coord + "," + item(BASE, "\"main\":{\"temp\":" + temp(lat, lon, 0)
                        + ",\"temp_min\":0,\"temp_max\":0,\"humidity\":70}").substring(1));
            case "/data/2.5/forecast":
            case "/data/2.5/forecast/daily":
                boolean daily = request.path.endsWith("daily");
                StringBuilder list = new StringBuilder();
                // Daily replies give cnt entries one day (86400 s) apart with temperature index 10
                // × i; 3-hour replies give 8 entries 10800 s apart with index i.
                for (int i = 0; i < (daily ? Integer.parseInt(p.get("cnt")) : 8); i++) {
                    double t = temp(lat, lon, daily ? 10 * i : i);
                    list.append(i == 0 ? "" : ",").append(item(BASE + i * (daily ? 86400 : 10800),
                            daily ? "\"temp\":{\"day\":" + t + ",\"min\":0,\"max\":0}" : "\"main\":{\"temp\":" + t + "}"));
                }
                return new HostServer.Reply(200, "{\"cod\":\"200\",\"message\":0,\"city\":{\"id\":" + cityId(lat, lon) + ",\"name\":\"P"
                        + lat + "\",\"country\":\"XX\"," + coord + "},\"list\":[" + list + "]}");
            default:
                return new HostServer.Reply(404, "");
        }
    }

    /**
     * temp is a raw JSON fragment placed right after dt, so it may hold "main" or "temp" objects
     * alike.
     */
    static String item(long dt, String temp) {
        return "{\"dt\":" + dt + "," + temp + ",\"humidity\":70,\"speed\":3,\"deg\":180,\"wind\":{\"speed\":3,\"deg\":180},"
                + "\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear\"}]}";
    }

    @After
    public void tearDown() {
        openWeather.stop();
        region.stop();
    }

    static Cursor query(Uri uri, double lat, double lon) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The providers read the point from lat and lng query parameters.
        return resolver.query(uri.buildUpon().appendQueryParameter("lat", Double.toString(lat))
                .appendQueryParameter("lng", Double.toString(lon)).build(), null, null, null, null);
    }

    static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each row prints as seconds=temperature, matching the BASE-based timestamps the hosts
            // send.
            rows.add(cursor.getLong(cursor.getColumnIndexOrThrow("timeMillis")) / 1000 + "=" + cursor.getDouble(cursor.getColumnIndexOrThrow("temp")));
        }
        return rows;
    }

    @Test
    public void aPointsThreeHourDailyCurrentAndHistoryRowsComeFromOpenWeatherMap() {
        double lat = 48.14, lon = 11.58;
        List<String> hours = rows(query(Forecast3HourUris.OPEN_WEATHER_URI, lat, lon));
        assertEquals(8, hours.size());
        assertEquals((BASE + 3 * 10800) + "=" + temp(lat, lon, 3), hours.get(3));
        List<String> days = rows(query(DailyForecastUris.OPEN_WEATHER_URI, lat, lon));
        // Seven rows means the provider asked for cnt 7, since the host returns exactly cnt daily
        // entries.
        assertEquals(7, days.size());
        assertEquals((BASE + 6 * 86400) + "=" + temp(lat, lon, 60), days.get(6));

        Cursor now = query(CurrentWeatherUris.OPEN_WEATHER_URI, lat, lon);
        assertEquals(List.of(BASE + "=" + temp(lat, lon, 0)), rows(now));
        assertEquals("P48.14", now.getExtras().getString("name"));
        assertEquals(cityId(lat, lon), now.getExtras().getInt("cityId"));

        // History: the city of the current weather, then its past rows before the current row.
        asked.clear();
        // The first row's temperature is 48152 modulo 1000, which prints as 152.0.
        assertEquals(List.of(BASE + "=" + (double) (cityId(lat, lon) % 1000), BASE + "=" + temp(lat, lon, 0)),
                rows(query(HistoryUris.OPEN_WEATHER_URI, lat, lon)));
        // The history query first needs the current weather for its city id, so the geocoder is
        // never asked.
        assertEquals(List.of("/data/2.5/weather", "/data/2.5/history/city"), asked);
    }

    @Test
    public void daumRowsComeFromTheRegionHostOnceAnHourAndFallBackToOpenWeatherMap() {
        double lat = 37.5, lon = 127.0;
        Cursor days = query(DailyForecastUris.DAUM_URI, lat, lon);
        // Three rows, one for each land item in the region reply.
        assertEquals(3, days.getCount());
        days.moveToLast();
        assertEquals(temp(lat, lon, 40), days.getDouble(days.getColumnIndexOrThrow("temp")), 0);
        // The name comes from the reply's region3 element, "R" plus the latitude.
        assertEquals("R37.5", days.getExtras().getString("name"));
        // The current weather comes from the kept reply. It has no 3-hour entries: the host is asked again, then OpenWeatherMap.
        Cursor now = query(CurrentWeatherUris.DAUM_URI, lat, lon);
        now.moveToFirst();
        assertEquals(temp(lat, lon, 0), now.getDouble(now.getColumnIndexOrThrow("temp")), 0);
        assertEquals(8, query(Forecast3HourUris.DAUM_URI, lat, lon).getCount());
        assertEquals(List.of("/search_direct/weatherApi", "/search_direct/weatherApi", "/data/2.5/forecast"), asked);

        // An hour on, the region host is asked again; when it fails, OpenWeatherMap answers.
        regionDown = true;
        SharedPreferences prefs = PreferenceUtils.getSharedPreferences(RuntimeEnvironment.getApplication());
        // Moving the saved fetch time back 61 minutes makes the kept reply older than an hour
        // without waiting.
        prefs.edit().putLong("_pref_weather_cache_daum_time", prefs.getLong("_pref_weather_cache_daum_time", 0) - 61 * 60000L).commit();
        asked.clear();
        assertEquals(7, query(DailyForecastUris.DAUM_URI, lat, lon).getCount());
        // The region host answers 500, so the daily rows come from OpenWeatherMap's daily path
        // instead.
        assertEquals(List.of("/search_direct/weatherApi", "/data/2.5/forecast/daily"), asked);
    }

    @Test
    public void theSampleScreenListsTheRowsOfTheChosenUri() throws Exception {
        // The "id" extra selects which URI the sample screen lists.
        SampleForecastActivity activity = Robolectric.buildActivity(SampleForecastActivity.class,
                new Intent().putExtra("id", 1)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, idling the main looper so rows delivered from background
        // work reach the list.
        while (list.getCount() == 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The header names the place; then the seven days of the fixed point 36.0, 127.0.
        assertEquals(8, list.getCount());
        // The header joins name, city id, latitude, longitude and country; the city id for 36.0,
        // 127.0 is 36127.
        assertEquals("P36.0," + cityId(36.0, 127.0) + ",36.0,127.0,XX", ((TextView) list.getAdapter().getView(0, null, list)).getText());
        TextView day = list.getAdapter().getView(3, null, list).findViewById(android.R.id.text2);
        // List position 3 is the third day, index 2, so its temperature uses index 20: 36.0 - 12.7
        // + 20 = 43.3.
        assertEquals(String.valueOf(temp(36.0, 127.0, 20)), day.getText().toString());
    }
}
