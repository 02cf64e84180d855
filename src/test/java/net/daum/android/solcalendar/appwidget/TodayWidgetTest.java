/*
 * Checks the today tile end to end on a Robolectric home screen built by WidgetHost, which
 * supplies the calendar provider, the placed widget and its drawn view. The first test saves a
 * style and colour through the configuration screen, then reads them back from the widget's own
 * preferences, the redrawn background, a freshly populated view and the intent a tap starts. The
 * second test writes settings for one placed tile, exports them to a file through the provider's
 * broadcast and imports that file into a second tile.
 */
package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.buzz.AbsBuzzConfigDataProvider;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.today.AppWidgetTodayConfigActivity;
import net.daum.android.solcalendar.appwidget.today.AppWidgetTodayEx;
import net.daum.android.solcalendar.appwidget.today.AppWidgetTodayView;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The today tile: its configuration, what it draws, where a tap leads, and the launcher's export and import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodayWidgetTest {

    @Test
    public void theStoredStyleColourAndCountOfTodayShowAndATapOpensTheMonth() {
        // A new host resets the system clock to the wall clock and registers the calendar
        // provider, so each test starts from an empty provider.
        WidgetHost host = new WidgetHost();
        long calendar = host.calendar(0x00FF00);
        // Only hour and minute are cleared, so this instant keeps the current seconds and
        // milliseconds and may lie up to a minute after midnight.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        // The three 30-minute events start at 00:01 and 02:00 today and at 02:00 tomorrow (26 h
        // on), so exactly two fall on today.
        event(host, calendar, midnight.getTimeInMillis() + 60000L);
        event(host, calendar, midnight.getTimeInMillis() + 2 * 3600000L);
        event(host, calendar, midnight.getTimeInMillis() + 26 * 3600000L);
        // Placing the tile runs its onUpdate, which the configuration screen needs in order to
        // find the widget's provider.
        int id = host.place(AppWidgetTodayEx.class, R.layout.widget_today_layout_empty);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() takes the activity through create, start and resume, so the screen's views exist
        // before the clicks below.
        Activity screen = Robolectric.buildActivity(AppWidgetTodayConfigActivity.class, configure).setup().get();
        screen.findViewById(R.id.widget_today_type_layout_01).performClick();
        screen.findViewById(R.id.color_button_3).performClick();
        // The count option is already checked without any click, so the count should appear on the
        // tile drawn later.
        assertTrue(((CheckBox) screen.findViewById(R.id.configShowCountCheck)).isChecked());
        screen.findViewById(R.id.bt_ok).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Settings are kept per widget id, so the values are read from this widget's own
        // preference file.
        SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(host.app, id);
        assertEquals(1, prefs.getInt("app_widget_today_type", -1));
        // The colour is stored as a full ARGB value, with the alpha byte included.
        assertEquals(0xFFF42A2A, prefs.getInt("app_widget_today_color", 0));

        // Style 1 fills the tile with the chosen red.
        ShadowLooper.idleMainLooper();
        // The idle above lets the screen's update reach the tile, so its background image is the
        // redrawn one.
        Bitmap tile = ((BitmapDrawable) ((ImageView) host.view(id).findViewById(R.id.app_widget_today_bg)).getDrawable()).getBitmap();
        // The stored colour passes hasColor's test: red 0xF4 (244) leads green and blue 0x2A (42)
        // by 202, more than the 0x60 margin.
        assertTrue(WidgetHost.hasColor(tile, 0xFF0000));

        // The tile the provider draws counts today's two events, not tomorrow's.
        AppWidgetTodayView drawn = new AppWidgetTodayView(host.app, id);
        // A separate view object is populated here and its text fields are read directly, without
        // going through the manager's view.
        drawn.populate(host.app);
        TextView count = (TextView) drawn.findViewById(R.id.app_widget_today_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        // The count includes only the two events that start today: the one 26 hours on is left
        // out.
        assertEquals("2", count.getText().toString());
        // The centre field shows the day of the month of the local date.
        assertEquals(String.valueOf(midnight.get(Calendar.DAY_OF_MONTH)),
                ((TextView) drawn.findViewById(R.id.app_widget_today_center)).getText().toString());

        // tap returns the last activity started by the click, or null if nothing was started.
        Intent open = host.tap(id, R.id.app_widget_today_parent_layout);
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        // The tap opens the calendar screen with viewType 1.
        assertEquals(1, open.getIntExtra("viewType", 0));
    }

    @Test
    public void launcherExportAndImportRoundTripTheTileSettings() throws Exception {
        WidgetHost host = new WidgetHost();
        // Two tiles are placed: the first provides the settings to export, and the second starts
        // with none and receives the import.
        int saved = host.place(AppWidgetTodayEx.class, R.layout.widget_today_layout_empty);
        int restored = host.place(AppWidgetTodayEx.class, R.layout.widget_today_layout_empty);
        // commit() writes the values synchronously, so the export broadcast below already sees
        // them.
        PreferenceUtils.getAppWidgetSharedPreference(host.app, saved).edit().putInt("app_widget_today_type", 5)
                .putInt("app_widget_today_color", 0xFFF42A2A).putInt("app_widget_today_transparency", 40).commit();
        // The home-pack file lives in the app's files directory, and its Uri goes out as the data
        // of both broadcasts.
        File homepack = new File(host.app.getFilesDir(), "homepack");

        // The export must come first, because the import reads the file that the export writes.
        launcher(host, AbsBuzzConfigDataProvider.ACTION_GET_CONFIG_DATA, saved, homepack);
        launcher(host, AbsBuzzConfigDataProvider.ACTION_SET_CONFIG_DATA, restored, homepack);
        SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(host.app, restored);
        assertEquals(5, prefs.getInt("app_widget_today_type", -1));
        assertEquals(0xFFF42A2A, prefs.getInt("app_widget_today_color", 0));
        assertEquals(40, prefs.getInt("app_widget_today_transparency", -1));
        // The restored tile is drawn at once: style 5 is a border in the chosen red.
        Bitmap tile = ((BitmapDrawable) ((ImageView) host.view(restored).findViewById(R.id.app_widget_today_bg)).getDrawable()).getBitmap();
        // Importing redraws the restored tile right away, with no extra idle or tap, and its
        // style-5 border holds the stored red.
        assertTrue(WidgetHost.hasColor(tile, 0xFF0000));
    }

    /** What the launcher sends when it saves or restores a home screen. */
    private static void launcher(WidgetHost host, String action, int appWidgetId, File data) {
        // The broadcast is addressed to the tile's provider class explicitly and carries the
        // target widget id and the file Uri.
        host.app.sendBroadcast(new Intent(action, Uri.fromFile(data)).setClass(host.app, AppWidgetTodayEx.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        // Idling the main looper delivers the broadcast before the caller reads preferences or
        // views.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Inserts a 30-minute event at an exact instant, unlike WidgetHost.event, which counts whole
     * days from now. The start time goes into the title so each title is different.
     */
    private static void event(WidgetHost host, long calendarId, long start) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, "Event " + start);
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, start + 1800000L);
        values.put(Events.EVENT_TIMEZONE, "UTC");
        host.app.getContentResolver().insert(Events.CONTENT_URI, values);
    }
}
