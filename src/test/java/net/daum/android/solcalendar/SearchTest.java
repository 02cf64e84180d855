package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.task.TasksContract.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static final long DAY = 24 * 3600 * 1000L;

    /** The calendar provider stand-in, with the clock at the real time. */
    static void setUpCalendar() {
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof SimpleComponent) titles.add(((SimpleComponent) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    static void tap(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof SimpleComponent && title.equals(((SimpleComponent) item).getTitle())) list.performItemClick(null, i, i);
        }
    }

    static SearchActivity search(Intent intent, String keyword) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        ((TextView) search.findViewById(R.id.keyword)).setText(keyword);
        return search;
    }

    @Test
    public void aKeywordListsTheMatchingEventsAndTasksATapOpensTheEventAndNoMatchShowsTheEmptyState() {
        setUpCalendar();
        long now = System.currentTimeMillis();
        long dentist = EventInfoTest.insertEvent("Dentist appointment", now + DAY, null);
        EventInfoTest.insertEvent("Team lunch", now + 2 * DAY, null);
        ContentValues task = new ContentValues();
        task.put(Tasks.TITLE, "Pay the dentist");
        task.put(Tasks.DUE, (now / DAY + 3) * DAY);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Tasks.CONTENT_URI, task);

        SearchActivity search = search(new Intent(), "dentist");
        ListView list = (ListView) search.findViewById(R.id.list);
        TestCalendar.waitUntil(() -> titles(list).equals(List.of("Dentist appointment", "Pay the dentist")), () -> titles(list));

        // An event saved while the results show joins them.
        EventInfoTest.insertEvent("Dentist follow-up", now + 9 * DAY, null);
        TestCalendar.waitUntil(() -> titles(list).contains("Dentist follow-up"), () -> titles(list));

        tap(list, "Dentist appointment");
        Intent opened = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(dentist, opened.getLongExtra("event_id", -1));

        // A keyword with a quote is a value, not SQL: it just finds nothing.
        ((TextView) search.findViewById(R.id.keyword)).setText("dentist's");
        TestCalendar.waitUntil(() -> list.getCount() == 0 && list.getEmptyView().getVisibility() == View.VISIBLE);
        assertEquals("No events", ((TextView) list.getEmptyView()).getText().toString());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(search).getResultCode());
    }
}
