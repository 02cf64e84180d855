/*
 * Checks ComponentPickerActivity's paged event list and the pick it returns, then that the search
 * screen started with ACTION_PICK returns a tapped event the same way. Events are seeded around
 * the current time through helpers in other test classes. Pages are moved with the list's previous
 * and next controls and with the action bar's date action. A tap must finish the screen with the
 * event's id and times.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.actionbar.DailyActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ComponentPickerTest {

    /** The shown one of the views with that id (the list's header or footer, or the empty view's button). */
    static void press(Activity activity, int id) {
        // Every view under the decor view is searched; the first shown one with the id is clicked
        // and the search stops, otherwise the test fails.
        for (View view : TestCalendar.findAll(activity.getWindow().getDecorView(), View.class)) {
            if (view.getId() == id && view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shown to press");
    }

    static void assertPicked(Activity activity, long id, long begin) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        assertEquals(id, result.getLongExtra("component_id", -1));
        assertEquals(begin, result.getLongExtra("beginTime", -1));
        // The end is expected one hour (3,600,000 ms) after the begin.
        assertEquals(begin + 3600000L, result.getLongExtra("endTime", -1));
    }

    @Test
    public void thePickerPagesByFourWeeksAndReturnsTheTappedEventAsTheSearchDoesWhenPicking() {
        SearchTest.setUpCalendar();
        long now = System.currentTimeMillis();
        // With four-week pages starting at the current window, the event 2 days ahead is on the
        // first page, the one 20 days back only on the previous page and the one 30 days ahead
        // only on the next.
        EventInfoTest.insertEvent("Dentist", now + 2 * SearchTest.DAY, null);
        long tripStart = now - 20 * SearchTest.DAY;
        long trip = EventInfoTest.insertEvent("Old trip", tripStart, null);
        long concertStart = now + 30 * SearchTest.DAY;
        long concert = EventInfoTest.insertEvent("Concert", concertStart, null);

        // As the D-day widget's setup starts it.
        ComponentPickerActivity picker = Robolectric.buildActivity(ComponentPickerActivity.class,
                new Intent().setClass(RuntimeEnvironment.getApplication(), ComponentPickerActivity.class)).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list);
        // The second lambda supplies the current titles for the failure message.
        TestCalendar.waitUntil(() -> SearchTest.titles(list).equals(List.of("Dentist")), () -> SearchTest.titles(list));

        press(picker, R.id.agenda_more_previous);
        TestCalendar.waitUntil(() -> SearchTest.titles(list).equals(List.of("Old trip")), () -> SearchTest.titles(list));
        press(picker, R.id.agenda_more_next);
        TestCalendar.waitUntil(() -> SearchTest.titles(list).equals(List.of("Dentist")), () -> SearchTest.titles(list));
        press(picker, R.id.agenda_more_next);
        TestCalendar.waitUntil(() -> SearchTest.titles(list).equals(List.of("Concert")), () -> SearchTest.titles(list));


        // The bar's date selector moves the picker to the weeks around the chosen day.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(tripStart);
        // The date action takes the year, the zero-based Calendar month and the day of month of
        // the trip's start.
        picker.backStack.performAction(DailyActionBar.ACTION_MOVE_DATE, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TestCalendar.waitUntil(() -> SearchTest.titles(list).equals(List.of("Old trip")), () -> SearchTest.titles(list));

        // Tapping a row of the picker finishes it with that event as the pick.
        SearchTest.tap(list, "Old trip");
        assertPicked(picker, trip, tripStart);

        // The search screen is opened with ACTION_PICK so a tapped result is returned the same way
        // instead of being opened.
        SearchActivity search = SearchTest.search(new Intent(Intent.ACTION_PICK), "concert");
        ListView results = (ListView) search.findViewById(R.id.list);
        TestCalendar.waitUntil(() -> SearchTest.titles(results).equals(List.of("Concert")), () -> SearchTest.titles(results));
        SearchTest.tap(results, "Concert");
        assertPicked(search, concert, concertStart);
    }
}
