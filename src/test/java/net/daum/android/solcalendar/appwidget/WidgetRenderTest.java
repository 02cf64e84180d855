/*
 * Checks that placed widgets show only the events in their range. The month and week widgets are
 * run through their services and their drawn bitmaps are searched with WidgetHost.hasColor for the
 * calendar's primary colour. The agenda, older list and clock widgets are checked through the
 * visible texts that texts gathers from their rows or views. Each widget is drawn off the main
 * thread, so every check waits in WidgetHost.await until the view appears or the expected content
 * shows.
 */
package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.agenda.AppWidgetAgendaProvider;
import net.daum.android.solcalendar.appwidget.agenda.v11.AppWidgetAgendaProviderV11Extended;
import net.daum.android.solcalendar.appwidget.agenda.v11.AppWidgetAgendaService;
import net.daum.android.solcalendar.appwidget.service.AppWidgetListService;
import net.daum.android.solcalendar.appwidget.service.CalendarAppWidgetSerivceByMonth;
import net.daum.android.solcalendar.appwidget.service.CalendarAppWidgetSerivceByWeek;
import net.daum.android.solcalendar.appwidget.service.FrameTodayAgendaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: each widget placed on the home screen shows the events of its range from the calendar provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRenderTest {
    /**
     * The two calendars use pure primary colours, so hasColor can tell a near event's pixels from
     * a far event's pixels.
     */
    private static final int NEAR = 0x0000FF;
    private static final int FAR = 0x00FF00;

    @Test
    public void monthAndWeekImagesDrawTheEventsOfTheirRange() throws Exception {
        WidgetHost host = new WidgetHost();
        host.event(host.calendar(NEAR), "Dentist", 0);
        // The trip starts 120 days from now, which is outside both the shown month and the shown
        // week.
        host.event(host.calendar(FAR), "Trip", 120);

        int month = host.place(AppWidgetByMonth4x4.class, R.layout.app_widget_month_layout);
        host.run(CalendarAppWidgetSerivceByMonth.class);
        // The image view becomes visible only after the service has loaded the events and drawn
        // them.
        host.await(() -> host.view(month).findViewById(R.id.month_view).getVisibility() == View.VISIBLE);
        Bitmap monthImage = image(host.view(month), R.id.month_view);
        assertTrue(WidgetHost.hasColor(monthImage, NEAR));
        assertFalse(WidgetHost.hasColor(monthImage, FAR));

        int week = host.place(AppWidgetByWeek4x2.class, R.layout.app_widget_week_layout);
        // A provider change that comes while the first load is pending is dropped; the load still draws.
        host.run(CalendarAppWidgetSerivceByWeek.class).withIntent(new Intent(Intent.ACTION_PROVIDER_CHANGED)).startCommand(0, 2);
        // The second start passes a provider change; the week service receives it while its first
        // load is still running.
        host.await(() -> host.view(week).findViewById(R.id.content_view).getVisibility() == View.VISIBLE);
        Bitmap weekImage = image(host.view(week), R.id.content_view);
        assertTrue(WidgetHost.hasColor(weekImage, NEAR));
        assertFalse(WidgetHost.hasColor(weekImage, FAR));
    }

    @Test
    public void theMonthWidgetDrawsTheLastWeekOfAShownMonthLongerThanThisOne() throws Exception {
        WidgetHost host = new WidgetHost();
        // The first coming month of six weeks (Sunday first), and the Sunday of its last week.
        Calendar shown = Calendar.getInstance();
        // Counting starts from the first of the current month, so each step of the loop lands on
        // the first of a later month.
        shown.set(Calendar.DAY_OF_MONTH, 1);
        int months = 0;
        do {
            shown.add(Calendar.MONTH, 1);
            months++;
        } while (shown.get(Calendar.DAY_OF_WEEK) - 1 + shown.getActualMaximum(Calendar.DAY_OF_MONTH) <= 35);
        // From the first, which has DAY_OF_WEEK d, adding 36 − d days reaches day 37 − d, the
        // Sunday of the sixth row. For a Friday (d = 6), adding 30 days gives the 31st, which is a
        // Sunday.
        shown.add(Calendar.DATE, 36 - shown.get(Calendar.DAY_OF_WEEK));
        // LocalDate counts months from 1 where Calendar counts them from 0, hence the + 1. The
        // event starts that many whole days from now, at the current time of day.
        host.event(host.calendar(NEAR), "Picnic", (int) ChronoUnit.DAYS.between(LocalDate.now(),
                LocalDate.of(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1, shown.get(Calendar.DAY_OF_MONTH))));

        int month = host.place(AppWidgetByMonth4x4.class, R.layout.app_widget_month_layout);
        host.run(CalendarAppWidgetSerivceByMonth.class);
        host.await(() -> host.view(month).findViewById(R.id.month_view).getVisibility() == View.VISIBLE);
        // The widget is moved forward one month per loop step, `months` times in total, until it
        // shows the six-week month.
        for (int i = 0; i < months; i++) {
            Bitmap before = image(host.view(month), R.id.month_view);
            host.tap(month, R.id.view_next_month);
            host.run(CalendarAppWidgetSerivceByMonth.class);
            // Each redraw puts in a new bitmap, so a comparison by reference is enough to tell
            // when the next month has been drawn.
            host.await(() -> image(host.view(month), R.id.month_view) != before);
        }
        // The colour of the last-row event shows that the sixth week is drawn.
        host.await(() -> WidgetHost.hasColor(image(host.view(month), R.id.month_view), NEAR));
    }

    @Test
    public void agendaAndFrameWidgetsListTheComingEvents() throws Exception {
        // The events fall today, in 3 days and in 30 days; the first two should be listed and the
        // third left out.
        WidgetHost host = new WidgetHost();
        long calendar = host.calendar(NEAR);
        host.event(calendar, "Dentist", 0);
        host.event(calendar, "Review", 3);
        host.event(calendar, "Trip", 30);

        // Hosts with list support: the rows come from the widget's RemoteViewsService.
        int agenda = host.place(AppWidgetAgendaProviderV11Extended.class, R.layout.app_widget_agenda_layout_type1_v11);
        // The widget id tells the factory which widget's settings and rows to load.
        Intent adapter = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, agenda).putExtra("customExtras", 14);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(AppWidgetAgendaService.class).create().get().onGetViewFactory(adapter);
        rows.onCreate();
        rows.onDataSetChanged();
        // The rows load asynchronously after onDataSetChanged, so count is zero until the load
        // completes.
        host.await(() -> rows.getCount() > 0);
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is inflated without a parent so its visible texts can be collected.
            texts(rows.getViewAt(i).apply(host.app, null), listed);
        }
        assertTrue(listed.toString(), listed.contains("Dentist") && listed.contains("Review") && !listed.contains("Trip"));

        // Older hosts: AppWidgetListService adds the rows to the widget itself.
        int old = host.place(AppWidgetAgendaProvider.class, R.layout.app_widget_agenda_layout_type1);
        // Here the service adds the rows to the widget's own list view, so the children of that
        // view are read.
        host.run(AppWidgetListService.class);
        host.await(() -> ((ViewGroup) host.view(old).findViewById(R.id.agenda_list)).getChildCount() > 0);
        listed = texts(host.view(old).findViewById(R.id.agenda_list), new ArrayList<String>());
        assertTrue(listed.toString(), listed.contains("Dentist") && listed.contains("Review") && !listed.contains("Trip"));

        // The clock widget shows today only.
        int frame = host.place(FrameTodayAgenda.class, R.layout.app_widget_frame_agenda);
        // The controller is kept so the clock service can be destroyed at the end of the test.
        ServiceController<FrameTodayAgendaService> clock = host.run(FrameTodayAgendaService.class);
        host.await(() -> texts(host.view(frame).findViewById(R.id.widget_list), new ArrayList<String>()).contains("Dentist"));
        // The event in 3 days is missing from the whole widget, not only from its list.
        assertFalse(texts(host.view(frame), new ArrayList<String>()).contains("Review"));
        // Destroying the service ends its lifecycle inside the test.
        clock.destroy();
    }

    /**
     * Expects the ImageView to hold a BitmapDrawable and fails with a ClassCastException if it
     * holds anything else.
     */
    private static Bitmap image(View widget, int id) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Walks the tree depth first and adds the text of each visible TextView in order. Visibility
     * is checked only on TextViews, so the children of a hidden ViewGroup are still walked. The
     * same list is returned so calls can be chained.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
