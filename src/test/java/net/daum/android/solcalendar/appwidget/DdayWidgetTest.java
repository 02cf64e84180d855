/*
 * Drives the D-day widget under Robolectric as a home screen would. A WidgetHost places the
 * widget, and the configure intent starts the set-up activity, which asks for an event and then
 * starts the style screen. The host's drawn view is then read back for title, count and
 * background. Each test chains set-up and style through the shared helpers: configure starts the
 * set-up, styled answers its event request with a given event id and confirms the style, and
 * startNext builds the activity the last step started. Days are moved by setting the system clock
 * and handing the date-changed broadcast to the host.
 */
package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.DialogTabHost;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.dday.AppWidgetDday;
import net.daum.android.solcalendar.appwidget.dday.AppWidgetDdayConfigurationActivity;
import net.daum.android.solcalendar.appwidget.dday.AppWidgetDdayDialogActivity;
import net.daum.android.solcalendar.appwidget.dday.AppWidgetDdayPreConfigActivity;
import net.daum.android.solcalendar.view.widget.DateTimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** The D-day widget: its set-up and style, the count as days pass, and the dialog a tap opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DialogTabHost.class)
public class DdayWidgetTest {

    @Test
    public void theSetUpAddsAnEventAndTheStyledWidgetCountsDownToIt() throws Exception {
        WidgetHost host = new WidgetHost();
        // The returned value is used as an event's CALENDAR_ID in the other tests, so it is the id
        // of the new calendar.
        host.calendar(0x3366CC);
        // The returned app widget id is what every later step (configure, view, tap) is keyed on.
        int id = host.place(AppWidgetDday.class, R.layout.widget_dday_type_01);
        Activity setUp = configure(id);

        // The set-up opens the event page; the user names the event and moves it ten days on.
        IntentForResult insert = shadowOf(setUp).getNextStartedActivityForResult();
        // The page is built from the very intent the set-up started for a result, so its result
        // can be handed back to the set-up below.
        ComponentActivity page = Robolectric.buildActivity(ComponentActivity.class, insert.intent).setup().get();
        // The event form is not there as soon as setup returns, so the test polls until its scroll
        // container exists.
        host.await(() -> page.findViewById(R.id.event_scroll_container) != null);
        ((EditText) page.findViewById(R.id.event_title)).setText("Exam");
        // Ten days from now in the default time zone, which the widget shows as D-10 below.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
        page.findViewById(R.id.from_date).performClick();
        // Clicking the date opens the picker as a fragment; idling the looper commits it so
        // getFragments can find it.
        ShadowLooper.idleMainLooper();
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            // The picker's fields are set directly and applied with its done button; month takes
            // Calendar's zero-based value, e.g. 0 for January.
            if (f instanceof DateTimePicker) {
                ((DateTimePicker) f).datePickerView.year = day.get(Calendar.YEAR);
                ((DateTimePicker) f).datePickerView.month = day.get(Calendar.MONTH);
                ((DateTimePicker) f).datePickerView.date = day.get(Calendar.DAY_OF_MONTH);
                f.getView().findViewById(R.id.done).performClick();
            }
        }
        Thread.sleep(510); // the page ignores a click that follows another sooner
        page.findViewById(R.id.actionbar_done).performClick();
        // The page may finish only after its save has run, so the test waits for isFinishing
        // instead of checking it at once.
        host.await(page::isFinishing);
        // Hands the page's result to the set-up as the system would, which lets the set-up go on
        // to the style screen.
        shadowOf(setUp).receiveResult(insert.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(setUp).getResultCode());
        // The set-up's own result carries the widget id back to the host; -1 would mean the extra
        // is missing.
        assertEquals(id, shadowOf(setUp).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Then the style screen: the oval border in the red, 30 % transparent.
        Activity style = startNext(setUp, AppWidgetDdayConfigurationActivity.class);
        style.findViewById(R.id.widgetDdayType02).performClick();
        style.findViewById(R.id.color_button_3).performClick();
        ((SeekBar) style.findViewById(R.id.transparency_seekbar)).setProgress(30);
        style.findViewById(R.id.bt_ok).performClick();
        // The OK click finishes the screen at once, while the widget redraw it causes is queued on
        // the main looper and only runs on idle.
        assertTrue(style.isFinishing());
        ShadowLooper.idleMainLooper();

        View widget = host.view(id);
        assertEquals("Exam", text(widget, R.id.widgetDdayTitle));
        assertEquals("D-10", text(widget, R.id.widgetDdayDday));
        Bitmap bg = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widgetDdayBg)).getDrawable()).getBitmap();
        // Searching the drawn background bitmap for red shows the chosen colour reached the
        // widget.
        assertTrue(WidgetHost.hasColor(bg, 0xFF0000));
    }

    @Test
    public void theCountFollowsTheDaysAndADeletedEventGivesTheAddState() {
        WidgetHost host = new WidgetHost();
        // An event two days ahead titled Trip, which the widget shows as D-2.
        long event = host.event(host.calendar(0x3366CC), "Trip", 2);
        int id = host.place(AppWidgetDday.class, R.layout.widget_dday_type_01);
        // false keeps the plain count, where the event day itself is the D-day.
        styled(host, id, event, false);
        // A second widget on the same event counts the event day as day 1.
        int dayOne = host.place(AppWidgetDday.class, R.layout.widget_dday_type_01);
        // The day-one option is ticked here; before the event both counts still agree at D-2.
        styled(host, dayOne, event, true);
        assertEquals("D-2", text(host.view(id), R.id.widgetDdayDday));
        assertEquals("D-2", text(host.view(dayOne), R.id.widgetDdayDday));
        // An event with no title is counted too.
        int untitled = host.place(AppWidgetDday.class, R.layout.widget_dday_type_01);
        // A null title still yields a count: three days ahead gives D-3.
        styled(host, untitled, host.event(host.calendar(0x3366CC), null, 3), false);
        assertEquals("D-3", text(host.view(untitled), R.id.widgetDdayDday));

        // One row per day that passes, for the plain widget and the day-one widget; e.g. two days
        // on the plain one reaches the event and shows Today while the day-one one shows D+1.
        String[][] following = { { "D-1", "D-1" }, { "Today", "D+1" }, { "D+1", "D+2" } };
        long now = System.currentTimeMillis();
        for (String[] counts : following) {
            now += 24 * 3600000L;
            // The clock moves first so the redraw that the broadcast causes reads the new day.
            SystemClock.setCurrentTimeMillis(now);
            host.systemBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            assertEquals(counts[0], text(host.view(id), R.id.widgetDdayDday));
            assertEquals(counts[1], text(host.view(dayOne), R.id.widgetDdayDday));
        }

        // Deleting the event through the resolver is what the provider reports as a change.
        host.app.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, event), null, null);
        // The provider announces the change; the system hands its broadcast to the widget.
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast sent by the app is the provider-changed one; it is checked before
        // being delivered.
        assertEquals(Intent.ACTION_PROVIDER_CHANGED, sent.get(sent.size() - 1).getAction());
        host.systemBroadcast(sent.get(sent.size() - 1));
        View widget = host.view(id);
        // With its event gone the widget shows the add state: count hidden, add image shown and
        // the date line inviting a new event.
        assertEquals(View.GONE, widget.findViewById(R.id.widgetDdayDday).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetDdayAddImage).getVisibility());
        assertEquals("Add an event", text(widget, R.id.widgetDdayDate));
    }

    @Test
    public void aTapOpensTheDialogThatShowsTheEventOrTheStyleScreen() {
        WidgetHost host = new WidgetHost();
        // Five days ahead, so the count reads D-5.
        long start = System.currentTimeMillis() + 5 * 24 * 3600000L;
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, host.calendar(0x3366CC));
        values.put(Events.TITLE, "Concert");
        values.put(Events.DTSTART, start);
        // An RFC 5545 duration of 5400 seconds, i.e. 90 minutes; the end time checked below is
        // start + 5,400,000 ms.
        values.put(Events.DURATION, "P5400S");
        values.put(Events.EVENT_TIMEZONE, "UTC");
        // The insert returns the new event's URI, whose last segment is its id.
        long event = ContentUris.parseId(host.app.getContentResolver().insert(Events.CONTENT_URI, values));
        int id = host.place(AppWidgetDday.class, R.layout.widget_dday_type_01);
        styled(host, id, event, false);
        assertEquals("D-5", text(host.view(id), R.id.widgetDdayDday));

        // The intent the widget's click on its whole layout would start.
        Intent tap = host.tap(id, R.id.widgetDdayLayout);
        assertEquals(AppWidgetDdayDialogActivity.class.getName(), tap.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(AppWidgetDdayDialogActivity.class, tap).setup().get();
        // With an event set, the dialog hides its add-event entry.
        assertEquals(View.GONE, dialog.findViewById(R.id.widgetDialogGoAddEvent).getVisibility());
        dialog.findViewById(R.id.widgetDialogGoViewEvent).performClick();
        Intent view = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ComponentActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // component_id, beginTime and endTime together tell the event page which occurrence to
        // show.
        assertEquals(event, view.getLongExtra("component_id", 0));
        assertEquals(start, view.getLongExtra("beginTime", 0));
        assertEquals(start + 5400000L, view.getLongExtra("endTime", 0));

        // A fresh dialog from the same tap intent tests the settings entry apart from the first
        // one.
        dialog = Robolectric.buildActivity(AppWidgetDdayDialogActivity.class, tap).setup().get();
        dialog.findViewById(R.id.widgetDialogGoSetting).performClick();
        assertTrue(dialog.isFinishing());
        // The style screen opened from the dialog gets the same widget id, so it restyles that
        // widget.
        assertEquals(id, startNext(dialog, AppWidgetDdayConfigurationActivity.class).getIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** The host's configure start of a just placed widget. */
    private static Activity configure(int id) {
        // Mirrors the launcher's configure start: the widget id rides in the standard extra.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(AppWidgetDdayPreConfigActivity.class, configure).setup().get();
    }

    /** The set-up with the event page answering the given event, then the style screen's OK. */
    private static void styled(WidgetHost host, int id, long event, boolean asDayOne) {
        // The set-up starts the event page for a result at once; that request is read and answered
        // without running the page.
        Activity setUp = configure(id);
        IntentForResult insert = shadowOf(setUp).getNextStartedActivityForResult();
        // RESULT_OK with component_id is the answer the event page gives after a save, here
        // carrying an existing event.
        shadowOf(setUp).receiveResult(insert.intent, Activity.RESULT_OK, new Intent().putExtra("component_id", event));
        Activity style = startNext(setUp, AppWidgetDdayConfigurationActivity.class);
        if (asDayOne) {
            style.findViewById(R.id.widgetDdayAsPlusOne).performClick();
        }
        style.findViewById(R.id.bt_ok).performClick();
        ShadowLooper.idleMainLooper();
        // Empties the application's list of started activities so later reads of it see only later
        // starts.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // the event page the set-up asked for: answered above
        }
    }

    private static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Checking the class first makes a wrong route fail here with a clear message instead of
        // inside the build.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
