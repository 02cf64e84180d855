/*
 * Opens DailyMoreActivity with a day and two given events and checks that it lists them in order.
 * Tapping a row must start ComponentActivity for result with that event's id and begin, and back
 * must finish with a result naming the day.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.daum.android.solcalendar.calendar.SimpleComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DailyMoreActivityTest {

    @Test
    public void theDayListShowsTheGivenEventsATapOpensOneAndBackMovesTheCalendarToTheDay() {
        long day = EventRows.today(2, 0, 0);
        ArrayList<SimpleComponent> events = new ArrayList<SimpleComponent>(Arrays.asList(
                new SimpleComponent(11, "Breakfast", day + 8 * 3600000L, day + 9 * 3600000L),
                new SimpleComponent(12, "Review", day + 14 * 3600000L, day + 15 * 3600000L)));
        DailyMoreActivity list = Robolectric.buildActivity(DailyMoreActivity.class,
                DailyMoreActivity.createIntent(EventRows.app(), day, events)).setup().get();
        // Idling the main looper lets the list lay out its rows before they are read as children.
        ShadowLooper.idleMainLooper();

        ListView rows = (ListView) list.findViewById(R.id.daily_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.agenda_item_content)).getText().toString());
        }
        assertEquals(Arrays.asList("Breakfast", "Review"), titles);

        // Position 1 is the second row, so the started intent must carry id 12 and Review's begin,
        // day + 14 h = day + 50,400,000 ms.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        ShadowActivity shadow = Shadows.shadowOf(list);
        Intent opened = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ComponentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(12, opened.getLongExtra("component_id", -1));
        assertEquals(day + 14 * 3600000L, opened.getLongExtra("beginTime", -1));

        list.onBackPressed();
        assertTrue(list.isFinishing());
        // Back finishes with result code 2 and the listed day as moveDate.
        assertEquals(2, shadow.getResultCode());
        assertEquals(day, shadow.getResultIntent().getLongExtra("moveDate", -1));
    }
}
