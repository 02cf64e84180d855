/*
 * Checks two shortcut entry points under Robolectric. The 4x1 bar widget is configured on its
 * settings screen, then drawn and tapped through a WidgetHost, with its stored style read from the
 * widget's shared preferences. The launcher shortcut is created through ACTION_CREATE_SHORTCUT on
 * the 1x1 picker. Its result intent is started to reach the calendar's list view.
 */
package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

import net.daum.android.solcalendar.AgendaFragment;
import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.StartCalendar;
import net.daum.android.solcalendar.TestCalendar;
import net.daum.android.solcalendar.appwidget.shortcut.AppWidgetShortcut1x1ConfigurationActivity;
import net.daum.android.solcalendar.appwidget.shortcut.AppWidgetShortcut4x1;
import net.daum.android.solcalendar.appwidget.shortcut.AppWidgetShortcut4x1ConfigurationActivity;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The 4x1 shortcut bar and the launcher's calendar shortcut. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutWidgetTest {

    @Test
    public void theConfiguredBarShowsTodayInItsStyleAndItsButtonsOpenMonthAndList() {
        WidgetHost host = new WidgetHost();
        int id = host.place(AppWidgetShortcut4x1.class, R.layout.widget_shortcut_type_4x1_01);

        // The intent the launcher sends right after placing the widget, keyed by its id.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity screen = Robolectric.buildActivity(AppWidgetShortcut4x1ConfigurationActivity.class, configure).setup().get();
        // Type 02 is stored as 2 under app_widget_shortcut_type, as the assertion below checks.
        screen.findViewById(R.id.widgetShortcutType02).performClick();
        ((SeekBar) screen.findViewById(R.id.transparency_seekbar)).setProgress(30);
        screen.findViewById(R.id.bt_ok).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // 0 is the default when nothing was stored, so a missing save fails here.
        assertEquals(2, PreferenceUtils.getAppWidgetSharedPreference(host.app, id).getInt("app_widget_shortcut_type", 0));

        // The screen's broadcast redraws the bar: white at 70 % opacity, today's date and weekday.
        ShadowLooper.idleMainLooper();
        View bar = host.view(id);
        Bitmap bg = ((BitmapDrawable) ((ImageView) bar.findViewById(R.id.widgetShortcutBg)).getDrawable()).getBitmap();
        // Progress 30 leaves 70 % opacity: 70 × 255 / 100 = 178 with integer division, with 1 of
        // slack for rounding in the bitmap.
        assertEquals(70 * 255 / 100, Color.alpha(bg.getPixel(0, 0)), 1);
        // Full blue with a little slack shows the white style, as white has all channels at 255.
        assertEquals(255, Color.blue(bg.getPixel(0, 0)), 2);
        Calendar today = Calendar.getInstance();
        // %2d pads one-digit numbers with a space, so March 5 reads " 3. 5".
        assertEquals(String.format("%2d.%2d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)),
                ((TextView) bar.findViewById(R.id.widgetShortcutDate)).getText().toString());
        // EEE gives the short weekday name in the default locale, as the bar must show.
        assertEquals(DateFormat.format("EEE", today).toString(), ((TextView) bar.findViewById(R.id.widgetShortcutDayOfWeek)).getText().toString());

        Intent month = host.tap(id, R.id.widgetShortcutMonth);
        assertEquals(CalendarActivity.class.getName(), month.getComponent().getClassName());
        // viewType picks the calendar's view: 1 for the month button, 3 for the list button.
        assertEquals(1, month.getIntExtra("viewType", 0));
        assertEquals(3, host.tap(id, R.id.widgetShortcutList).getIntExtra("viewType", 0));
    }

    @Test
    public void theLauncherShortcutOfTheStylePickedOpensItsView() throws Exception {
        StartCalendar.launch();
        Activity picker = Robolectric.buildActivity(AppWidgetShortcut1x1ConfigurationActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // Style 07's icon, checked below by resource name, is the white list image.
        picker.findViewById(R.id.widgetShortcut1x1_07).performClick();
        picker.findViewById(R.id.bt_ok).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The shortcut icon is given as a resource name, so it is compared with the name of the
        // expected drawable.
        assertEquals(picker.getResources().getResourceName(R.drawable.setting_img_list_white_selected), icon.resourceName);

        // The launcher starts what the shortcut holds: the calendar at its list.
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, shortcut).setup().get();
        // Polls until the main pane holds the agenda fragment, the list the shortcut points to.
        TestCalendar.waitUntil(() -> calendar.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof AgendaFragment);
    }
}
