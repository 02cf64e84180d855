/*
 * Stores two one-hour events on consecutive days in a local calendar through the calendar
 * provider. It then reads them back through the support provider's whenbyday URI, by Julian day
 * range, as another app would. titles asks only for the title column, sorted by begin time, so
 * each assertion compares an ordered list of titles.
 */
package net.daum.android.solcalendar.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Instances;
import android.text.format.Time;

import com.android.providers.calendar.CalendarProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.TestCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app reads this calendar's instances of a day through the exported support provider. */
@RunWith(RobolectricTestRunner.class)
public class SupportProviderTest {

    @Test
    public void anotherAppReadsTheInstancesOfTheDaysItAsksFor() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Context context = RuntimeEnvironment.getApplication();
        long calendar = TestCalendar.localCalendar(context, "Home", 0xff3366cc);
        long day = 1773136800000L; // 2026-03-10 10:00 UTC
        TestCalendar.saveEvent(context, calendar, "Dentist", null, day, day + 3600000L, false);
        // 86400000 ms is one day, and 90000000 - 86400000 = 3600000, so the lesson is also one
        // hour long, on the next day.
        TestCalendar.saveEvent(context, calendar, "Piano lesson", null, day + 86400000L, day + 90000000L, false);

        // Gives the Julian day of the first event in the default time zone, which is the day
        // numbering the URI takes. The zone offset is passed in seconds.
        int julianDay = Time.getJulianDay(day, TimeZone.getDefault().getOffset(day) / 1000);
        assertEquals(List.of("Dentist"), titles(julianDay, julianDay));
        // Both ends of the range count. Days j to j+1 hold both events, and days two to nine after
        // hold none.
        assertEquals(List.of("Dentist", "Piano lesson"), titles(julianDay, julianDay + 1));
        assertEquals(List.of(), titles(julianDay + 2, julianDay + 9));
        // Only the by-day path is served.
        assertNull(context.getContentResolver().query(Uri.parse("content://net.daum.android.solcalendar.support/instances/when/0/1"),
                null, null, null, null));
    }

    static List<String> titles(int startDay, int endDay) {
        // The start and end days are path segments: whenbyday/start/end.
        Uri uri = Uri.parse("content://net.daum.android.solcalendar.support/instances/whenbyday/" + startDay + "/" + endDay);
        List<String> titles = new ArrayList<String>();
        // Try-with-resources closes the cursor once the titles are read.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] { Instances.TITLE }, null, null, Instances.BEGIN)) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }
}
