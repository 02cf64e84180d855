/*
 * Drives the agenda pane: it saves one event at the time DayPaneTest.at(0, 9) gives and one two
 * months later into a local calendar, switches the menu to the agenda and checks that only the
 * near event is listed until the footer loads more. It then clicks the near event's row and checks
 * that the details activity it starts carries that event's id. Last, it feeds the list a
 * two-finger gesture whose fingers close in, until the main pane holds the day fragment. rows
 * reads the listed titles and pinch builds each touch event of the gesture.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.actionbar.ActionBarMenuView;
import net.daum.android.solcalendar.model.AgendaModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AgendaPaneTest {

    /**
     * Items that are not AgendaModel, or whose event is null, are skipped, so only event titles
     * come back, in adapter order. The count is read from the adapter on every call, so rows
     * loaded since the last call are included.
     */
    static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AgendaModel && ((AgendaModel) item).event != null) titles.add(((AgendaModel) item).event.title);
        }
        return titles;
    }

    /**
     * Both fingers sit on the line y 400, centred on x 400 and gap pixels apart: a gap of 600 puts
     * them at x 100 and 700. Pointer 1 gets id 1 and pointer 0 keeps the default 0. The caller
     * passes the same down time for every event of one gesture, while the event time is read fresh
     * each call.
     */
    static MotionEvent pinch(int action, long down, float gap) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 400 - gap / 2;
        coords[1].x = 400 + gap / 2;
        coords[0].y = coords[1].y = 400;
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theAgendaListsTheMonthsAroundTodayLoadsMoreOpensARowAndPinchesToTheDay() throws Exception {
        CalendarActivity activity = (CalendarActivity) StartCalendar.launch().get();
        long calendarId = TestCalendar.localCalendar(activity, "Home", 0x6a1b9a);
        Calendar now = DayPaneTest.at(0, 9);
        Calendar later = DayPaneTest.at(0, 9);
        // Two months on and the day set to 15, so the event lies beyond what the agenda first
        // lists (asserted below) but inside what the footer adds.
        later.add(Calendar.MONTH, 2);
        later.set(Calendar.DAY_OF_MONTH, 15);
        // The id is kept to match the event_id extra of the details intent.
        long nowId = TestCalendar.saveEvent(activity, calendarId, "Now", null, now.getTimeInMillis(), now.getTimeInMillis() + 3600000, false);
        TestCalendar.saveEvent(activity, calendarId, "Later", null, later.getTimeInMillis(), later.getTimeInMillis() + 3600000, false);

        ((ActionBarMenuView) activity.getActionBarController().getActionBarMenuView()).performMenuClick(ActionBarMenuView.MENU_AGENDA_VIEW);
        // The agenda loads after the menu click, so the test waits for both the list view and the
        // Now row instead of asserting at once.
        TestCalendar.waitUntil(() -> activity.findViewById(R.id.agenda_list) != null && rows((ListView) activity.findViewById(R.id.agenda_list)).contains("Now"));
        ListView list = (ListView) activity.findViewById(R.id.agenda_list);
        assertFalse(rows(list).contains("Later"));

        // "Load more" below the list adds the next two months.
        AgendaFragment agenda = (AgendaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        agenda.mFooterView.performClick();
        TestCalendar.waitUntil(() -> rows(list).containsAll(List.of("Now", "Later")));

        // A row opens the event's details.
        int row = 0;
        // Steps past rows that are not events until the one titled Now; the loop has no bound, so
        // the earlier wait must have shown that row exists.
        while (!(list.getAdapter().getItem(row) instanceof AgendaModel) || ((AgendaModel) list.getAdapter().getItem(row)).event == null
                || !"Now".equals(((AgendaModel) list.getAdapter().getItem(row)).event.title)) row++;
        list.performItemClick(null, row, row);
        TestCalendar.waitUntil(() -> true);
        // The row starts the details screen for a result, so it is read from the results queue,
        // not the plain started-activity queue.
        ShadowActivity.IntentForResult details = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EventInfoActivity.class.getName(), details.intent.getComponent().getClassName());
        assertEquals(nowId, details.intent.getLongExtra("event_id", -1));

        // Pinching the list in opens the day pane.
        long down = SystemClock.uptimeMillis();
        // The pointer index 1 goes into the action's index bits, so this is the second finger
        // landing while the two are 600 apart.
        list.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 600));
        // Ten moves take the gap from 550 down to 100 in steps of 50, bringing the fingers
        // together.
        for (float gap = 550; gap >= 100; gap -= 50) list.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, down, gap));
        TestCalendar.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof DailyFragment);
        // The day pane is also expected to hold the calendar view.
        assertTrue(activity.findViewById(R.id.calendar) != null);
    }
}
