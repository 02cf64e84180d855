package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.agenda.v11.AppWidgetAgendaProviderV11Extended;
import net.daum.android.solcalendar.appwidget.service.CalendarAppWidgetSerivceByMonth;
import net.daum.android.solcalendar.appwidget.service.CalendarAppWidgetSerivceByWeek;
import net.daum.android.solcalendar.appwidget.service.FrameTodayAgendaService;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Job 5: a change in the calendar provider, the date or the time zone redraws the placed widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {

    @Test
    public void providerDateAndTimeZoneChangesRedrawThePlacedWidgets() throws InterruptedException {
        WidgetHost host = new WidgetHost();
        int month = host.place(AppWidgetByMonth4x4.class, R.layout.app_widget_month_layout);
        int week = host.place(AppWidgetByWeek4x2.class, R.layout.app_widget_week_layout);
        int frame = host.place(FrameTodayAgenda.class, R.layout.app_widget_frame_agenda);
        int agenda = host.place(AppWidgetAgendaProviderV11Extended.class, R.layout.app_widget_agenda_layout_type1_v11);
        int calendar = host.place(AppWidgetMonthCalendar2x2.class, R.layout.app_widget_monthcalendar_layout_2x2);
        host.startedService(CalendarAppWidgetSerivceByMonth.class);
        host.startedService(CalendarAppWidgetSerivceByWeek.class);
        PreferenceUtils.getAppWidgetSharedPreference(host.app, agenda).edit().putBoolean("app_widget_update", false).commit();

        // Time passes: the month provider drops a provider change that comes within 5 s of the
        // broadcast before it (here the one that enabled it).
        Thread.sleep(5100);
        // A write to the calendar provider: the system hands its PROVIDER_CHANGED broadcast to the widgets.
        host.event(host.calendar(0x0000FF), "Dentist", 0);
        ShadowLooper.idleMainLooper();
        List<Intent> sent = Shadows.shadowOf(host.app).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_PROVIDER_CHANGED, changed.getAction());
        assertEquals("content://com.android.calendar", changed.getDataString());
        host.systemBroadcast(changed);
        assertArrayEquals(new int[] {month}, host.startedService(CalendarAppWidgetSerivceByMonth.class).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertArrayEquals(new int[] {week}, host.startedService(CalendarAppWidgetSerivceByWeek.class).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals(frame, host.startedService(FrameTodayAgendaService.class).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The list widget asks its RemoteViewsService to load the rows again.
        assertTrue(PreferenceUtils.getAppWidgetSharedPreference(host.app, agenda).getBoolean("app_widget_update", false));

        // A new day takes the calendar widget back to the month of today.
        host.tap(calendar, R.id.btn_arr_next_btn);
        host.systemBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        Intent open = host.tap(calendar, R.id.bg);
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(open.getLongExtra("viewDate", 0));
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), shown.get(Calendar.MONTH));

        host.systemBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertNotNull(host.startedService(CalendarAppWidgetSerivceByMonth.class));
        assertNotNull(host.startedService(CalendarAppWidgetSerivceByWeek.class));
    }
}
