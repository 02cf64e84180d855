/*
 * Checks navigation on three widget kinds over one today event. The month-calendar arrows change
 * the month that a tap on the background opens. The month widget's back button, run through its
 * service, does the same, and its write button opens a blank editor. In the agenda widget, the
 * date header and a list row open the calendar and the event's details. Each tap goes through
 * WidgetHost.tap or tapRow. Where redrawing runs on loader threads, await keeps tapping until the
 * opened month matches, with monthsFromNow turning each result into a month offset.
 */
package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService;

import java.util.Calendar;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.EditCalendarEventActivity;
import net.daum.android.solcalendar.EventInfoActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.agenda.v11.AppWidgetAgendaProviderV11Extended;
import net.daum.android.solcalendar.appwidget.agenda.v11.AppWidgetAgendaService;
import net.daum.android.solcalendar.appwidget.service.CalendarAppWidgetSerivceByMonth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: prev and next move the month; taps on a day, a row or the write button open those screens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetNavigationTest {

    @Test
    public void arrowsMoveTheMonthAndTapsOpenTheScreens() throws Exception {
        WidgetHost host = new WidgetHost();
        // The event starts now and lasts one hour, and its id is kept so the event opened from the
        // agenda row can be compared with it.
        long event = host.event(host.calendar(0x0000FF), "Dentist", 0);

        int calendar = host.place(AppWidgetMonthCalendar4x2.class, R.layout.app_widget_monthcalendar_layout_4x2);
        host.tap(calendar, R.id.btn_arr_next_btn);
        // Taps on the arrows only move the widget's month. Tapping the background reports that
        // month through the viewDate of the intent it starts.
        assertEquals(1, monthsFromNow(host.tap(calendar, R.id.bg)));
        host.tap(calendar, R.id.btn_arr_prev_btn);
        host.tap(calendar, R.id.btn_arr_prev_btn);
        // One step forward and then two back leaves the widget one month before the current month.
        assertEquals(-1, monthsFromNow(host.tap(calendar, R.id.bg)));

        int month = host.place(AppWidgetByMonth4x4.class, R.layout.app_widget_month_layout);
        // Placing the widget starts the month service; run builds that service with the start
        // intent and calls onStartCommand, as the system would.
        host.run(CalendarAppWidgetSerivceByMonth.class);
        host.await(() -> host.view(month).findViewById(R.id.month_view).getVisibility() == View.VISIBLE);
        // The back arrow asks for the service again, so it has to be run again before the new
        // month can be drawn.
        host.tap(month, R.id.view_prev_month);
        host.run(CalendarAppWidgetSerivceByMonth.class);
        // The month is redrawn asynchronously, so the tap is repeated inside await until the
        // opened month is the previous one.
        host.await(() -> monthsFromNow(host.tap(month, R.id.calendar_widget)) == -1);
        Intent write = host.tap(month, R.id.add_event);
        assertEquals(EditCalendarEventActivity.class.getName(), write.getComponent().getClassName());
        // An event_id of -1 here asks the editor for a new event and not for an existing one.
        assertEquals(-1L, write.getLongExtra("event_id", 0));

        int agenda = host.place(AppWidgetAgendaProviderV11Extended.class, R.layout.app_widget_agenda_layout_type1_v11);
        assertEquals(CalendarActivity.class.getName(), host.tap(agenda, R.id.widget_agenda_day).getComponent().getClassName());
        // The factory is built directly from the widget's RemoteViewsService with the intent a
        // list host would send. The customExtras value is passed as it stands.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(AppWidgetAgendaService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, agenda).putExtra("customExtras", 14));
        // onCreate has to run before onDataSetChanged, which starts the row load that await then
        // waits for.
        rows.onCreate();
        rows.onDataSetChanged();
        host.await(() -> rows.getCount() > 1);
        // The row at position 1 should open the event inserted above, and the event_id assert
        // below checks this.
        Intent details = host.tapRow(agenda, R.id.agenda_list, rows.getViewAt(1));
        assertEquals(EventInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(event, details.getLongExtra("event_id", -1));
    }

    /** The month the calendar screen opens at, counted from the current month. */
    private static int monthsFromNow(Intent open) {
        // MIN_VALUE never matches an expected offset, so a missing intent or one for another
        // screen makes await keep trying.
        if (open == null || !CalendarActivity.class.getName().equals(open.getComponent().getClassName())) {
            return Integer.MIN_VALUE;
        }
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(open.getLongExtra("viewDate", 0));
        Calendar now = Calendar.getInstance();
        // Months are counted across years. For example, a date shown in January with the current
        // month December of the year before gives 12 + 0 − 11 = 1.
        return (shown.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + shown.get(Calendar.MONTH) - now.get(Calendar.MONTH);
    }
}
